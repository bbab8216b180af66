/*
 * Searches the device address book by display name and emits one search reference for each
 * distinct phone number of each matching contact. On subscribe it runs a contacts query on the
 * subscribing thread, then one phone query for each contact that has numbers. It emits the whole
 * list once through onSuccess, or the failure through onError.
 */
package com.ixrivik.android.util.search

import android.content.Context
import android.database.Cursor
import android.provider.ContactsContract
import com.ixrivik.android.R
import com.ixrivik.android.model.SpecialIxrivikSearchReference
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleObserver
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.exceptions.Exceptions

class FetchAddressBookContactsSingle(
        private val context: Context,
        private val input: String
) : Single<ArrayList<SpecialIxrivikSearchReference>>() {
    override fun subscribeActual(observer: SingleObserver<in ArrayList<SpecialIxrivikSearchReference>>) {
        // The disposable is a no-op, so disposing does not stop queries that are already running.
        observer.onSubscribe(Disposable.empty())
        val contacts = ArrayList<SpecialIxrivikSearchReference>()
        try {
        val cr = context.contentResolver

        val projection: Array<out String?> = arrayOf(
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.HAS_PHONE_NUMBER
        )

        // Blank or whitespace-only input skips the name filter and lists the first contacts by
        // name. Either way, the LIMIT appended to the sort order caps the rows at NRORESULTS (30).
        var cur: Cursor? = if (input.trim().isNotEmpty()) {
            cr.query(ContactsContract.Contacts.CONTENT_URI, projection, "${ContactsContract.Contacts.DISPLAY_NAME} LIKE '%${input.replace("\'", "&quot;")}%'", null, "${ContactsContract.Contacts.DISPLAY_NAME} LIMIT $NRORESULTS")
        } else {
            cr.query(ContactsContract.Contacts.CONTENT_URI, projection, null, null, "${ContactsContract.Contacts.DISPLAY_NAME} LIMIT $NRORESULTS")
        }

        if ((cur?.count ?: 0) > 0) {
            while (cur != null && cur.moveToNext()) {
                val id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID))
                val name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))

                // Only contacts flagged as having a phone number get the phone query, which is
                // bound to this contact's id.
                if (cur.getInt(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0) {
                    val pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", arrayOf(id), null)
                    var uniqueNumbers = ArrayList<String>()
                    while (pCur != null && pCur.moveToNext()) {
                        var number = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                        number = number.replace(" ", "").trim()
                        // Skips numbers containing UNKNOWN_NUMBER, every number of a contact whose
                        // name contains the default base name, and repeats within this contact
                        // once spaces are removed, so "555 12" and "55512" give one reference.
                        if (number.contains("UNKNOWN_NUMBER") || name.contains(context.getString(R.string.ixrivik_contact_name_base_default)) || uniqueNumbers.contains(number)) {
                            continue
                        }
                        uniqueNumbers.add(number)
                        val reference = SpecialIxrivikSearchReference.callPrivate(context, number)
                        reference.name = name
                        contacts.add(reference)
                    }
                    pCur?.close()
                }
            }
        }

        cur?.close()
        } catch (e: Throwable) {
            // Fatal errors are rethrown; any other failure reaches onError and the partly built
            // list is discarded.
            Exceptions.throwIfFatal(e)
            observer.onError(e)
            return
        }
        observer.onSuccess(contacts)
    }

    companion object {
        private const val NRORESULTS = 30
    }
}
