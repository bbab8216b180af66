package com.ixrivik.android.avatar

import android.graphics.Bitmap
import com.ixrivik.android.util.logging.ExceptionHandler
import com.ixrivik.android.util.logging.Log
import java.util.Collections
import java.util.LinkedHashMap

/**
 *
 * A small memory cache for the avatars which are currently in use.
 * The least recently accessed avatars are evicted once the size limit is exceeded.
 *
 */
class AvatarMemoryCache {

    private val TAG = Log.getTag(this, Log.Cat.AVATAR)

    /*
     * The current total size in bytes of the cached avatars.
     */
    private var size: Long = 0
    /**
     * Overwritten in init, so this value never takes effect.
     */
    private var limit: Long = 1000000 // 1MB

    /*
     * Exception handler
     */
    private val EXCEPTION_HANDLER = ExceptionHandler()

    /**
     * The temporary memory cache.
     */
    private val tempMemoryAvatars = Collections.synchronizedMap(
            LinkedHashMap<String, Bitmap>(25, 1.5f, true))// Where to start, Load factor, true=access order (for LRU)

    init {
        // Caps the cache at a quarter of the heap; for a 256MB heap that is 64MB.
        setLimit(Runtime.getRuntime().maxMemory() / 4)
    }

    fun setLimit(newLimit: Long) {
        limit = newLimit
        Log.i(TAG, "Will use up to " + getMbFromBytes(limit) + "MB")
    }

    fun hasAvatar(avatarIconId: String): Boolean {
        return tempMemoryAvatars.containsKey(avatarIconId)
    }

    operator fun get(avatarIconId: String): Bitmap? {
        Log.v(TAG,
                "get avatar: " + avatarIconId +
                        "Avatar cache size=" + getMbFromBytes(size) + "MB, length=" + tempMemoryAvatars.size)
        return tempMemoryAvatars[avatarIconId]
    }

    fun put(avatarIconId: String, avatar: Bitmap) {
        Log.v(TAG, "put avatar: $avatarIconId")
        // Subtracting the old bitmap first keeps size equal to the sum of the entries currently
        // held.
        if (tempMemoryAvatars.containsKey(avatarIconId)) { // an avatar value has been updated - remove old value from cache size
            size -= getSizeInBytes(tempMemoryAvatars[avatarIconId])
        }
        tempMemoryAvatars[avatarIconId] = avatar
        size += getSizeInBytes(avatar)
        checkSize()
    }

    /**
     * Evicts in least-recently-accessed order until the total is back at or below the limit; a
     * single avatar larger than the limit is evicted as well, leaving the cache empty.
     */
    private fun checkSize() {
        Log.v(TAG, "Avatar cache size=" + getMbFromBytes(size) + "MB, length=" + tempMemoryAvatars.size)
        if (size > limit) {
            // The map was built with access order, so reads through get move an entry to the end.
            val iterator = tempMemoryAvatars.entries.iterator() // least recently accessed item will be the first one iterated
            while (iterator.hasNext()) {
                val entry = iterator.next()
                size -= getSizeInBytes(entry.value)
                iterator.remove()
                if (size <= limit) {
                    break
                }
            }
            Log.v(TAG,
                    "Clean cache. New size=" + getMbFromBytes(size) + "MB, length=" + tempMemoryAvatars.size)
        }
    }

    fun clear() {
        try {
            // Clear the cache
            tempMemoryAvatars.clear()
            size = 0
        } catch (e: NullPointerException) {
            EXCEPTION_HANDLER.printStackTrace(e)
        }

    }

    private fun getSizeInBytes(bitmap: Bitmap?): Long {
        // Counts the pixel buffer as row stride times height; a null bitmap counts as zero.
        return if (bitmap == null) 0 else bitmap.rowBytes.toLong() * bitmap.height.toLong()
    }

    private fun getMbFromBytes(bytes: Long): Double {
        // Rounds down to one decimal, e.g. 1,572,864 bytes gives 1.5.
        return Math.floor(bytes / 1024.0 / 1024.0 * 10) / 10 // 1 Decimal
    }

}
