/*
 * Stores avatar bitmaps as PNG-encoded blobs in a SQLite table keyed by avatar icon id.
 * SQLiteOpenHelper runs onCreate when the database is first created and onUpgrade when
 * DATABASE_VERSION is higher than the stored version. The upgrade drops and recreates the table,
 * so saved avatars are discarded. getAvatar reads and decodes one row, saveAvatar encodes and
 * writes one, and clear empties the table.
 */
package com.ixrivik.android.avatar

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import android.graphics.Bitmap
import com.ixrivik.android.util.conversion.BitmapConverter
import com.ixrivik.android.util.logging.ExceptionHandler
import com.ixrivik.android.util.logging.Log
import com.ixrivik.restclient.util.Finally

/**
 * Database helper class for when avatars are requested or persisted in storage.
 */
class AvatarDatabaseHelper(context: Context)
    : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        /**
         * Raising this makes onUpgrade drop all saved avatars on the next open.
         */
        private val DATABASE_VERSION = 2

        private val DATABASE_NAME = "Avatars"
    }

    /*
     * The table name in the database
     */
    val TABLE_AVATARS = "IxrivikAvatars"

    /**
     * As the primary key, this column allows one row per icon id, which is what lets saveAvatar's
     * replace-on-conflict overwrite an older avatar.
     */
    val COL_ID = "_id"

    val COL_AVATAR = "avatar"

    /*
     * The database create statement
     */
    private val CREATE_DATABASE = "CREATE TABLE " +
            TABLE_AVATARS + " (" +
            COL_ID + " TEXT PRIMARY KEY," +
            COL_AVATAR + " BLOB" +
            ")"

    /*
     * The Columns we are interested in from the database
     */
    private val AVATAR_DB_COLUMNS = arrayOf(COL_ID, COL_AVATAR)

    /*
     * Exception handler
     */
    private val EXCEPTION_HANDLER = ExceptionHandler()

    private val TAG = Log.getTag(this, Log.Cat.STORAGE, Log.Cat.AVATAR)


    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(CREATE_DATABASE)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        Log.w(TAG, "Upgrading avatar database from version $oldVersion to $newVersion")
        db.execSQL("DROP TABLE IF EXISTS $TABLE_AVATARS")
        onCreate(db)
    }

    fun getAvatar(avatarIconId: String): Bitmap? {
        var avatar: Bitmap? = null
        val whereClause = "$COL_ID = ?"
        var cursor: Cursor? = null
        try {
            // The id is bound as a query argument, not written into the SQL text. Because the id
            // is the primary key, at most one row comes back, and a missing row or a null blob
            // leaves the result null.
            cursor = readableDatabase.query(
                    TABLE_AVATARS, AVATAR_DB_COLUMNS, whereClause, arrayOf(avatarIconId), null, null, null)
            if (cursor != null && cursor.moveToFirst()) {
                cursor.moveToFirst()
                val temp = cursor.getBlob(cursor.getColumnIndex(COL_AVATAR))
                if (temp != null) {
                    avatar = BitmapConverter.convertToBitmap(temp)
                    Log.v(TAG, "loaded avatar: $avatarIconId")
                }
            }
        } catch (e: SQLiteException) {
            // A SQLiteException is passed to the exception handler, and the method still returns
            // null.
            EXCEPTION_HANDLER.logAndReport(e)
        } finally {
            Finally.close(cursor)
        }

        return avatar
    }

    fun saveAvatar(avatarIconId: String, avatar: Bitmap) {
        Log.v(TAG, "save avatar: $avatarIconId")
        val temp = BitmapConverter.convertToByteArray(avatar, Bitmap.CompressFormat.PNG)
        val values = ContentValues()
        values.put(COL_ID, avatarIconId)
        values.put(COL_AVATAR, temp)
        // CONFLICT_REPLACE removes any row with the same id before inserting, so saving twice
        // keeps only the latest bitmap; a failed insert returns -1, which is only logged.
        val result = writableDatabase.insertWithOnConflict(
                TABLE_AVATARS, null, values, SQLiteDatabase.CONFLICT_REPLACE)

        // -1: failed
        if (result < 0) {
            Log.d(TAG, "database.insert failed for avatarIconId: $avatarIconId")
        }
    }

    fun clear() {
        // A null where clause deletes every row, and delete returns how many rows went.
        val deleted = writableDatabase.delete(TABLE_AVATARS, null, null)
        val msg = "ClearDatabase(): Deleted $deleted avatars"
        Log.d(TAG, msg)
    }

}
