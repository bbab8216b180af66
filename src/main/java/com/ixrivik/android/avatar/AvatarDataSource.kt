/*
 * Shows avatar bitmaps in ImageViews and RemoteViews, for addressables or for fixed drawables, and
 * caches them in memory and in a database. Each request checks the memory cache first. On a miss
 * for an addressable with a server avatar, an AvatarLoaderTask runs on a five-thread pool. The
 * task reads the database or else downloads and decodes the image, stores it in both caches and
 * posts it to the main thread. Each ImageView is mapped to the icon id it last asked for, and
 * every step compares against that map so a rebound view never shows a stale bitmap. When no
 * avatar is available, a default vector drawable chosen by addressable type is shown instead.
 */
package com.ixrivik.android.avatar

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.widget.ImageView
import android.widget.RemoteViews
import com.ixrivik.android.R
import com.ixrivik.android.enums.AddressableType
import com.ixrivik.android.server.service.AddressableApiService
import com.ixrivik.android.util.Res
import com.ixrivik.android.util.conversion.BitmapConverter
import com.ixrivik.android.util.logging.ExceptionHandler
import com.ixrivik.android.util.logging.Log
import com.ixrivik.restclient.model.AddressableReference
import com.ixrivik.restclient.model.Attachment
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Koin must be started before addressableApiService or res is first read, since both are injected
 * lazily through inject().
 */
class AvatarDataSource (private val context: Context) : KoinComponent {


    ////region DEPENDENCY INJECTION
    ////////////////////////////////////////////////////////////////
    val addressableApiService: AddressableApiService by inject()
    val res: Res by inject()
    ////endregion DEPENDENCY INJECTION

    ////region ATTRIBUTES
    ////////////////////////////////////////////////////////////////
    protected val compositeDisposable = CompositeDisposable()

    /**
     * getDefaultAvatarResId reads this whenever a default is built, so a change only affects
     * person defaults created afterwards; while true they use the unknown-person drawable.
     */
    var isInIncomingCallList = false

    ////////////////////////////////////////////////////////////////
    private val avatarMemoryCache = AvatarMemoryCache()
    /**
     * Second cache level, keyed by avatarIconId: loaders read it before downloading and write each
     * decoded download to it, and clearMemory empties it along with the memory cache.
     */
    private val avatarDatabase = AvatarDatabaseHelper(context)

    ////////////////////////////////////////////////////////////////
    private val TAG = Log.getTag(
        AvatarDataSource::class.java,
        Log.Cat.AVATAR
    )

    ////////////////////////////////////////////////////////////////
    private val EXCEPTION_HANDLER = ExceptionHandler(TAG)

    ////////////////////////////////////////////////////////////////
    private val imageViewsWithAvatarOids = Collections.synchronizedMap(WeakHashMap<ImageView, String>())
    /**
     * Up to five loads run at once and further tasks wait in the pool's queue. These threads read
     * the view map and both caches while the main thread also uses them, which is why the view map
     * is wrapped as a synchronized map.
     */
    private val executorService: ExecutorService = Executors.newFixedThreadPool(5)

    ////////////////////////////////////////////////////////////////
    private val displayAvatarOnUiHandler = Handler(Looper.getMainLooper())

    ////endregion ATTRIBUTES

    ////region PUBLIC FUNCTIONS
    ////////////////////////////////////////////////////////////////

    fun displayAvatar(imageView: ImageView, drawableResId: Int) {
        // A load still pending for the view's earlier addressable counts as reused and is dropped.
        imageViewsWithAvatarOids.remove(imageView)
        // If rasterizing runs out of memory, the view loads the resource itself instead.
        try {
            setAvatar(getAvatarFromResource(context, drawableResId), imageView)
        } catch (e: OutOfMemoryError) {
            imageView.setImageResource(drawableResId)
        }
    }

    /**
     * RemoteViews are not tracked in the view map, so no pending load for the same slot is dropped
     * and it can still set its bitmap later.
     */
    fun displayAvatar(remoteViews: RemoteViews, remoteViewId: Int, drawableResId: Int) {
        try {
            val bitmapFromVectorDrawable = getAvatarFromResource(context, drawableResId)
            setAvatar(bitmapFromVectorDrawable, remoteViews, remoteViewId)
        }
        catch(e: OutOfMemoryError)
        {
            remoteViews.setImageViewResource(remoteViewId,drawableResId)
        }
    }

    /**
     * Rasterized drawables are cached under "ICON_FOR_DRAWABLE_" plus the resource id, so id 42
     * gives key "ICON_FOR_DRAWABLE_42". They share the memory cache with addressable avatars, so
     * each resource is rasterized once until the cache is cleared.
     */
    private fun getAvatarFromResource(context: Context, resourceDrawableId: Int): Bitmap? {
        val avatarId = "ICON_FOR_DRAWABLE_$resourceDrawableId"
        return if (avatarMemoryCache.hasAvatar(avatarId)) {
            avatarMemoryCache.get(avatarId)
        } else {
            val bitmapFromVectorDrawable = res.getBitmapFromVectorDrawable(context, resourceDrawableId)
            avatarMemoryCache.put(avatarId, bitmapFromVectorDrawable)
            bitmapFromVectorDrawable
        }
    }

    fun displayAvatar(imageView: ImageView, addressableReference: AddressableReference) {
        // The description string is formatted with the addressable's common name.
        imageView.contentDescription = context.getString(R.string.description_avatar_from).format(addressableReference.commonName)
        val addressableAvatarImageView = AddressableAvatarImageView(addressableReference, imageView)
        // Recording the icon id before loading makes this request the current one for the view.
        // Any older task still running for the same view now fails imageViewReused and drops its
        // result.
        imageViewsWithAvatarOids[imageView] = addressableAvatarImageView.avatarIconId
        displayAvatar(addressableAvatarImageView)
    }

    fun displayAvatar(remoteViews: RemoteViews, remoteViewId: Int, addressableReference: AddressableReference) {
        val addressableAvatarRemoteView = AddressableAvatarRemoteView(addressableReference, remoteViews, remoteViewId)
        displayAvatar(addressableAvatarRemoteView)
    }

    /**
     * There are three outcomes. A cache hit is set synchronously on the caller's thread. An
     * addressable with a server avatar gets a background task. Otherwise the type default is built
     * and set right away, without being cached.
     */
    private fun displayAvatar(addressableAvatarView: AddressableAvatarView) {
        val avatarIconId = addressableAvatarView.avatarIconId
        // The task is built even on a cache hit; in the last branch it only serves to compute the
        // default bitmap.
        val avatarLoaderTask = AvatarLoaderTask(context, addressableAvatarView)
        if (avatarMemoryCache.hasAvatar(avatarIconId)) {
            val avatar = avatarMemoryCache.get(avatarIconId)
            setAvatar(avatar, addressableAvatarView)
        } else if (addressableAvatarView.addressableReference.hasAvatar()) {
            queueAvatar(avatarLoaderTask)
        } else {
            Log.d(TAG, "${addressableAvatarView.addressableReference} has no avatar and no default found in memory: save default avatar: $addressableAvatarView")
            try { setAvatar(avatarLoaderTask.getDefaultAvatar(context, addressableAvatarView), addressableAvatarView) }
            catch (e: OutOfMemoryError) { EXCEPTION_HANDLER.logAndReport(e) }
        }
    }



    /**
     * Only the memory cache is consulted, keyed by iconId, so a miss returns null and never starts
     * a load.
     */
    fun getAvatar(addressableReference: AddressableReference): Bitmap? {
        val iconId = addressableReference.iconId
        return if (avatarMemoryCache.hasAvatar(iconId)) {
            avatarMemoryCache.get(iconId)
        } else {
            null
        }
    }

    private fun queueAvatar(avatarLoaderTask: AvatarLoaderTask) {
        executorService.submit(avatarLoaderTask)
    }

    /**
     * Views of any other subtype are left unchanged.
     */
    private fun setAvatar(avatar: Bitmap?, addressableAvatarView: AddressableAvatarView) {
        if (addressableAvatarView is AddressableAvatarImageView) {
            setAvatar(avatar, addressableAvatarView.imageView)
        } else if (addressableAvatarView is AddressableAvatarRemoteView) {
            setAvatar(avatar, addressableAvatarView.remoteViews, addressableAvatarView.remoteViewId)
        }
    }

    private fun setAvatar(avatar: Bitmap?, imageView: ImageView) {
        imageView.setImageBitmap(avatar)
    }

    private fun setAvatar(avatar: Bitmap?, remoteViews: RemoteViews, remoteViewId: Int) {
        // When the RemoteViews are applied, the method named setImageBitmap is called on the
        // target view with this bitmap.
        remoteViews.setBitmap(remoteViewId, "setImageBitmap", avatar)
    }

    /**
     * Both caches are emptied, but pending tasks, running subscriptions and the view map are left
     * as they are.
     */
    fun clearMemory() {
        avatarMemoryCache.clear()
        avatarDatabase.clear()
    }

    ////endregion PUBLIC FUNCTIONS

    ////region EXCEPTIONS
    ////////////////////////////////////////////////////////////////
    private open class AvatarNotFound(errorMessage: String, addressableAvatarView: AddressableAvatarView) : Throwable(errorMessage + getErrorMessageSuffix(addressableAvatarView)) {
        companion object {
            /**
             * This suffix is appended to every message, giving for example "Avatar loaded from
             * API: bitmap == null. Addressable: " followed by the view's string form.
             */
            private fun getErrorMessageSuffix(addressableAvatarView: AddressableAvatarView): String {
                return ". Addressable: $addressableAvatarView"
            }
        }
    }

    /**
     * This is thrown only while handling a download result. handleThrowable logs and reports this
     * subtype, while a plain AvatarNotFound would only have its stack trace printed.
     */
    private class AvatarLoadingException(errorMessage: String, addressableAvatarView: AddressableAvatarView) : AvatarNotFound(
        errorMessage,
        addressableAvatarView
    )
    ////endregion EXCEPTIONS


    ////region INNER CLASSES
    ////////////////////////////////////////////////////////////////
    inner class AvatarLoaderTask(context: Context, private val addressableAvatarView: AddressableAvatarView) : Runnable {
        /**
         * Runs on a pool thread. An OutOfMemoryError here is passed to handleThrowable, which
         * clears the memory cache and shows the default.
         */
        override fun run() {
            try {
                val addressableReference = addressableAvatarView.addressableReference
                if (addressableReference.hasAvatar()) {
                    loadAvatar(addressableAvatarView)
                } else {
                    Log.d(TAG, "$addressableReference has no avatar and no default found in memory: save default avatar: $addressableAvatarView")
                    setDefaultAvatar(addressableAvatarView)
                }
            } catch (e: OutOfMemoryError) {
                handleThrowable(addressableAvatarView, e)
            }
        }

        private fun loadAvatar(addressableAvatarView: AddressableAvatarView) {
            // The check comes before the database read, so a view that has already been rebound
            // costs neither a disk lookup nor a download.
            if (imageViewReused(addressableAvatarView)) {
                return
            }
            val bitmapFromDatabase = avatarDatabase.getAvatar(addressableAvatarView.avatarIconId)
            if (bitmapFromDatabase != null) {
                avatarLoadedFromDatabase(addressableAvatarView, bitmapFromDatabase)
            } else {
                downloadAvatar(addressableAvatarView)
            }
        }

        /**
         * Only ImageViews can be superseded. A missing entry counts as reused, whether the
         * drawable overload removed it or the weak map dropped a collected view, and so does a
         * different icon id. RemoteViews always return false.
         */
        private fun imageViewReused(addressableAvatarViewToLoad: AddressableAvatarView): Boolean {
            if (addressableAvatarViewToLoad is AddressableAvatarImageView) {
                val tag = imageViewsWithAvatarOids[addressableAvatarViewToLoad.imageView]
                return tag == null || tag != addressableAvatarViewToLoad.avatarIconId
            }
            return false
        }

        private fun avatarLoadedFromDatabase(addressableAvatarView: AddressableAvatarView, bitmapFromDatabase: Bitmap) {
            onAvatarLoaded(bitmapFromDatabase, addressableAvatarView)
        }

        /**
         * The type default is posted first as a placeholder. Because of observeOn,
         * onAvatarDownloaded and the error callback run on the main thread, so decoding and the
         * database write happen there.
         */
        private fun downloadAvatar(addressableAvatarView: AddressableAvatarView) {
            setTemporaryAvatarWhileDownloading(addressableAvatarView)
            // doFinally removes the subscription from compositeDisposable without disposing it,
            // but it can only find the subscription through this reference once the reference is
            // set after subscribe returns.
            val subscriptionRef = AtomicReference<Disposable>()
            val subscription = addressableApiService
                .getAvatar(addressableAvatarView.addressableReference.oid)
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { subscriptionRef.get()?.let { compositeDisposable.delete(it) } }
                .subscribe({ attachment -> onAvatarDownloaded(attachment, addressableAvatarView) }) { throwable -> setDefaultAvatar(addressableAvatarView) }
            subscriptionRef.set(subscription)
            compositeDisposable.add(subscription)
            // If the request ended before add, doFinally saw an empty reference and the
            // subscription would stay in the composite, so it is removed here.
            if (subscription.isDisposed) {
                compositeDisposable.delete(subscription)
            }
        }

        private fun setTemporaryAvatarWhileDownloading(addressableAvatarView: AddressableAvatarView) {
            setDefaultAvatar(addressableAvatarView)
        }


        fun onAvatarDownloaded(attachment: Attachment, addressableAvatarView: AddressableAvatarView) {
            try {
                if (!imageViewReused(addressableAvatarView)) {
                    // A null payload or bytes that do not decode become an AvatarLoadingException,
                    // which handleThrowable reports before showing the default.
                    val contentsB64String = attachment.contentsB64String ?: throw AvatarLoadingException("Avatar loaded from API: contentsB64String == null", addressableAvatarView)
                    val decodedBytes = Base64.decode(contentsB64String, 0)

                    /** This way this particular request only decodes the image to a smaller square of the right dimension. **/
                    val bitmap = BitmapConverter.convertToBitmap(decodedBytes, 167, 167) ?: throw AvatarLoadingException(
                        "Avatar loaded from API: bitmap == null", addressableAvatarView)

                    // The bitmap is saved under the same avatarIconId that loadAvatar reads, so a
                    // later memory miss is served from the database without a network call.
                    avatarDatabase.saveAvatar(addressableAvatarView.avatarIconId, bitmap)
                    Log.i(TAG, "bitmap Avatar size is: " + bitmap.height + " / " + bitmap.width)
                    onAvatarLoaded(bitmap, addressableAvatarView)
                }
            } catch (exception: AvatarNotFound) {
                handleThrowable(addressableAvatarView, exception)
            } catch (outOfMemoryError: OutOfMemoryError) {
                handleThrowable(addressableAvatarView, outOfMemoryError)
            }
        }

        private fun onAvatarLoaded(avatar: Bitmap, addressableAvatarView: AddressableAvatarView) {
            // The bitmap is cached even when the view has been reused, so the next request for
            // this icon id is a memory hit.
            avatarMemoryCache.put(addressableAvatarView.avatarIconId, avatar)
            if (!imageViewReused(addressableAvatarView)) {
                displayAvatarOnUiThread(avatar, addressableAvatarView)
            }
        }

        /**
         * Every path ends by posting the default avatar. An OutOfMemoryError also empties the
         * memory cache to release the bitmaps it holds.
         */
        private fun handleThrowable(addressableAvatarView: AddressableAvatarView, throwable: Throwable) {
            val isOutOfMemory = throwable is OutOfMemoryError
            if (isOutOfMemory) {
                avatarMemoryCache.clear()
            }

            //Log and report known errors
            if (throwable is AvatarLoadingException || isOutOfMemory) {
                EXCEPTION_HANDLER.logAndReport(throwable)
                setDefaultAvatar(addressableAvatarView)
            } else {
                // For all other errors only a quick printout
                EXCEPTION_HANDLER.printStackTrace(throwable)
                setDefaultAvatar(addressableAvatarView)
            }
        }

        /**
         * An OutOfMemoryError while rasterizing is logged and reported, and then nothing is
         * posted.
         */
        fun setDefaultAvatar(addressableAvatarView: AddressableAvatarView) {
            try {
                displayAvatarOnUiThread(getDefaultAvatar( this@AvatarDataSource.context, addressableAvatarView), addressableAvatarView)
            } catch (e: OutOfMemoryError) {
                EXCEPTION_HANDLER.logAndReport(e)
            }
        }

        /**
         * The bitmap is rasterized anew on each call and is not put in the memory cache.
         */
        fun getDefaultAvatar(context: Context, addressableAvatarView: AddressableAvatarView): Bitmap {
            val type = addressableAvatarView.addressableReference.addressableType
            val resourceDrawableId = getDefaultAvatarResId(type)
            return res.getBitmapFromVectorDrawable(context, resourceDrawableId)
        }

        /**
         * For example, a PERSON gets unknown_person while isInIncomingCallList is true and
         * ic_person_grey otherwise, and any type without its own branch gets ic_help_grey.
         */
        private fun getDefaultAvatarResId(type: AddressableType): Int {
            return when (type) {
                AddressableType.PERSON -> {
                    if (isInIncomingCallList) {
                        R.drawable.unknown_person
                    } else {
                        R.drawable.ic_person_grey
                    }
                }
                AddressableType.ORGANISATION -> {
                    R.drawable.ic_business_grey_100
                }
                AddressableType.OBJECT -> {
                    R.drawable.ic_check_box_outline_blank_grey_100
                }
                else -> {
                    R.drawable.ic_help_grey
                }
            }
        }

        /**
         * The bitmap is posted to the main looper because callers may run on a pool thread, while
         * views are changed here on the main thread.
         */
        private fun displayAvatarOnUiThread(avatar: Bitmap, addressableAvatarView: AddressableAvatarView) {
            displayAvatarOnUiHandler.post(AvatarDisplayer(avatar, addressableAvatarView))
        }

        private inner class AvatarDisplayer(private val bitmap: Bitmap, private val addressableAvatarView: AddressableAvatarView) : Runnable {
            /**
             * The check is repeated when the runnable executes, since the view may have been
             * rebound after the post.
             */
            override fun run() {
                if (imageViewReused(addressableAvatarView)) {
                    return
                }
                setAvatar( bitmap, addressableAvatarView)
            }

        }
    }
    ////endregion INNER CLASSES
}
