/*
 * Checks how the caller-name contact is stored in the phone's contacts through
 * IxrivikContactManager. It first confirms that the authenticator service is declared and binds,
 * then grants the contact permissions. It then installs a SQLite-backed provider under the
 * contacts authority, so every resolver call from the manager reaches the in-memory tables.
 * Repeated create calls are checked by reading back (raw id, name, number) rows: first an insert,
 * then an edit in place, and then a duplicate with the same number is deleted and the contact
 * written anew.
 */
package com.ixrivik.android.voice

import android.Manifest
import android.accounts.AccountManager
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE as PHONE
import android.provider.ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE as NAME
import com.ixrivik.android.model.IxrivikContact
import com.ixrivik.android.model.PhoneNumber
import com.ixrivik.android.util.communication.IxrivikAuthenticatorService
import com.ixrivik.android.util.communication.IxrivikContactManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The caller-name contact in the phone's contacts, under the app's own account. */
@RunWith(RobolectricTestRunner::class)
class PhoneContactTest {

    /**
     * Stops Koin's global context so the manager singleton does not carry into the next test.
     */
    @After fun stopApp() = stopKoin()

    @Test
    fun callerNameContactIsWrittenUpdatedAndItsDuplicatesRemovedByRawContactId() {
        val app = RuntimeEnvironment.getApplication()
        // The declared service binds the account's authenticator.
        val bind = Intent("android.accounts.AccountAuthenticator").setPackage(app.packageName)
        // single() fails if no service or more than one service answers the action.
        assertEquals(IxrivikAuthenticatorService::class.java.name, app.packageManager.queryIntentServices(bind, 0).single().serviceInfo.name)
        assertNotNull(Robolectric.buildService(IxrivikAuthenticatorService::class.java).create().get().onBind(bind))
        // Both permissions are granted before any contact is written, so the manager can reach the
        // provider.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        // Registers the fake provider under the real contacts authority, so ContentResolver calls
        // by that authority go to it.
        val contacts = Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        // Looks up the manager from Koin on each call, so every create goes through the same
        // singleton.
        fun create(name: String, number: String) = GlobalContext.get().get<IxrivikContactManager>().create(IxrivikContact(app, name, PhoneNumber(number), null))

        create("Bram", "+31201234001")
        // The first write also leaves exactly one account, of the app's own type.
        assertEquals("com.ixrivik.android.account", AccountManager.get(app).accounts.single().type)
        // The stored name gets the " (Ixrivik)" suffix, and the first raw contact gets id 1.
        assertEquals(listOf(Triple(1, "Bram (Ixrivik)", "+31201234001")), contacts.rows())
        // The one contact is edited in place.
        create("Anna", "+31201234002")
        // Changing both the name and the number still leaves raw id 1, so the row was updated and
        // not inserted again.
        assertEquals(listOf(Triple(1, "Anna (Ixrivik)", "+31201234002")), contacts.rows())

        // A duplicate by number goes; the one found is removed by its raw contact id and written anew.
        contacts.db.execSQL("INSERT INTO raw_contacts(account_type) VALUES ('com.ixrivik.android.account')")
        // The subselect takes max(_id), which ties the phone row to the raw contact just inserted,
        // id 2.
        contacts.db.execSQL("INSERT INTO data(raw_contact_id, mimetype, data1, data2) SELECT max(_id), '$PHONE', '+31201234002', '3' FROM raw_contacts")
        contacts.db.execSQL("INSERT INTO data(raw_contact_id, mimetype, data2) SELECT max(_id), '$NAME', 'Anna' FROM raw_contacts")
        create("Anna", "+31201234002")
        // Raw ids 1 and 2 are both gone, and AUTOINCREMENT never reuses an id, so the rewritten
        // contact gets 3.
        assertEquals(listOf(Triple(3, "Anna (Ixrivik)", "+31201234002")), contacts.rows())
    }

    /** The phone's contacts provider (Robolectric has none); contact id = raw id + 100. */
    class Contacts : ContentProvider() {
        /**
         * An in-memory database that lives as long as the provider instance; the test also reads
         * it directly through rows().
         */
        val db: SQLiteDatabase = SQLiteDatabase.create(null)
        override fun onCreate() = true.also {
            // AUTOINCREMENT keeps deleted ids from being handed out again, which the expected id 3
            // relies on.
            db.execSQL("CREATE TABLE raw_contacts(_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type, account_name)")
            // For phone rows data1 holds the number, and for name rows data2 holds the name.
            db.execSQL("CREATE TABLE data(_id INTEGER PRIMARY KEY, raw_contact_id, mimetype, data1 TEXT, data2 TEXT, data15)")
            // INTEGER as in the provider: "contact_id=?" matches a text argument
            db.execSQL("CREATE VIEW raw AS SELECT *, CAST(_id + 100 AS INTEGER) AS contact_id FROM raw_contacts")
            // Joins each data row to its raw contact and takes display_name from the name row of
            // the same raw contact; it is null when that raw contact has no name row.
            db.execSQL("CREATE VIEW v AS SELECT data.*, contact_id, account_type, (SELECT data2 FROM data n WHERE n.raw_contact_id = data.raw_contact_id AND n.mimetype = '$NAME') AS display_name FROM data JOIN raw r ON raw_contact_id = r._id")
        }

        /** (raw contact id, name, number) of each contact. */
        fun rows() = db.rawQuery("SELECT raw_contact_id, display_name, data1 FROM v WHERE mimetype = '$PHONE'", null).use { c ->
            generateSequence { if (c.moveToNext()) Triple(c.getInt(0), c.getString(1), c.getString(2)) else null }.toList()
        }

        /**
         * Dispatches on the first path segment: raw_contacts reads the raw view, phone_lookup
         * matches phone rows whose number equals the last segment and exposes contact_id as both
         * _id and lookup, and any other path reads v, adding a phone mimetype filter when the URI
         * has more than one segment.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?) = when (uri.pathSegments[0]) {
            "raw_contacts" -> db.query("raw", projection, selection, args, null, null, null)
            "phone_lookup" -> db.query("(SELECT contact_id AS _id, contact_id AS lookup, display_name, account_type FROM v WHERE mimetype = '$PHONE' AND data1 = '${uri.lastPathSegment}')", projection, selection, args, null, null, null)
            else -> db.query("v", projection, if (uri.pathSegments.size > 1) "$selection AND mimetype = '$PHONE'" else selection, args, null, null, null)
        }

        /**
         * The first path segment names the table, and the new row id is appended to the URI;
         * insertOrThrow throws instead of returning -1.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, db.insertOrThrow(uri.pathSegments[0], null, values))

        /**
         * Only data rows are changed, picked by evaluating the caller's selection against v, so it
         * can refer to contact_id or mimetype.
         */
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) =
            db.update("data", values, "_id IN (SELECT _id FROM v WHERE $selection)", args)

        // raw_contacts/<raw id> or contacts/lookup/<lookup key = contact id>
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
            // Picks raw contacts by their own id or by contact id; for example,
            // contacts/lookup/101 matches contact_id 101, which is raw contact 1.
            val raw = "_id IN (SELECT _id FROM raw WHERE ${if (uri.pathSegments[0] == "raw_contacts") "_id" else "contact_id"} = ${ContentUris.parseId(uri)})"
            // Data rows go first, because once the raw contacts are deleted this subquery would
            // match nothing and leave the data rows behind.
            db.execSQL("DELETE FROM data WHERE raw_contact_id IN (SELECT _id FROM raw_contacts WHERE $raw)")
            // Returns the number of raw contacts deleted.
            return db.delete("raw_contacts", raw, null)
        }

        override fun getType(uri: Uri): String? = null
    }
}
