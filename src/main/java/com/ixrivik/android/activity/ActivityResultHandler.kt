/*
 * Turns activity results into app actions. When a contact is picked from the Android contacts app,
 * its row is read through the ContentResolver and made into a Person carrying its phone numbers,
 * which is handed to the injected StartCallHandler. onActivityResult dispatches on the request
 * code, and readIxrivikContactsAndStartDialer queries the picked contact. setTelephoneNumbers,
 * getPhoneNumbers and getTelecomType then fill in the numbers from a second query on the phone
 * data table. A cancelled default-dialer request instead switches off that preference.
 */
package com.ixrivik.android.activity

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.ContentResolver
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds
import com.ixrivik.android.R
import com.ixrivik.android.fragment.dialogs.DialogError
import com.ixrivik.android.navigation.StartCallHandler
import com.ixrivik.android.preferences.IxrivikPreferences
import com.ixrivik.android.util.Flags
import com.ixrivik.android.util.PermissionRequester
import com.ixrivik.restclient.model.Person
import com.ixrivik.restclient.model.TelecomAddress
import com.ixrivik.restclient.model.TelecomAddress.TelecomType
import com.ixrivik.restclient.util.Finally
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class ActivityResultHandler : KoinComponent {

  /**
   * The collaborators come from Koin's inject delegate, so each one is looked up lazily on first
   * use rather than when the handler is constructed.
   */
  val prefs: IxrivikPreferences by inject()

  val startCallHandler: StartCallHandler by inject()

  val permissionRequester: PermissionRequester by inject()

  fun onActivityResult(
    activity: BaseActivity,
    reqCode: Int,
    resultCode: Int,
    data: Intent?
  ) {
    // Only two request codes are handled. Any other code, a picked contact with a non-OK result,
    // or a null data URI falls through with no effect.
    if (reqCode == Flags.PICK_PRIVATE_CONTACT) {
      // Handles private contacts picked from the Android contacts.
      // The result code is -1 =ok or 0 = canceled
      if (resultCode == RESULT_OK) {
        val contactData = data?.data
        if (contactData != null) {
          readIxrivikContactsAndStartDialer(activity, contactData)
        }
      }
    } else if (reqCode == Flags.REQUEST_CODE_SET_DEFAULT_DIALER
      && resultCode == RESULT_CANCELED
    ) {
      // remember the requested of setting Ixrivik as default phone app to not request it again.
      prefs.setShouldRequestDefaultPhoneApp(false)
    }
  }

  private fun readIxrivikContactsAndStartDialer(
    activity: BaseActivity,
    contactDataUri: Uri
  ) {
    val contentResolver = activity.contentResolver
    val contactData: Cursor? = contentResolver.query(
      contactDataUri,
      null, null, null, null
    )

    // The conditions short-circuit from left to right, so the display name is read only when the
    // query returned a cursor that has a first row and READ_CONTACTS is granted. An empty cursor
    // or a missing permission shows the error dialog instead.
    if (contactData != null && contactData.moveToFirst() && hasRequiredPermission()) {

      val name = contactData.getString(
        contactData.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME)
      )

      val privateContact = Person("", name)
      setTelephoneNumbers(privateContact, contentResolver, contactData)
      startCallHandler.execute(privateContact, activity, activity)
    } else {
      val error = activity.getString(R.string.error_message_dial_private_contact)
      DialogError.newInstance(activity, error).show(activity)
    }

    // Both branches reach this line, so the cursor is handed to Finally.close even when the error
    // dialog was shown or the query returned null.
    Finally.close(contactData)
  }

  private fun hasRequiredPermission(): Boolean {
    return permissionRequester.isPermissionGranted(android.Manifest.permission.READ_CONTACTS)
  }

  private fun setTelephoneNumbers(
    addressable: Person,
    contentResolver: ContentResolver,
    contactData: Cursor
  ) {
    // When the contact reports no phone number, telecomAddresses keeps whatever value the Person
    // constructor gave it.
    if (hasPhoneNumber(contactData)) {
      addressable.telecomAddresses = getPhoneNumbers(contentResolver, contactData)
    }
  }

  private fun hasPhoneNumber(contactData: Cursor): Boolean {
    val hasPhoneNumber = contactData.getString(
      contactData.getColumnIndexOrThrow(ContactsContract.Contacts.HAS_PHONE_NUMBER)
    )

    // The flag column is compared as text, so only the value "1" counts as having a number; null
    // or "0" gives false.
    return hasPhoneNumber == "1"
  }

  private fun getPhoneNumbers(
    contentResolver: ContentResolver,
    contactData: Cursor
  ): MutableList<TelecomAddress> {
    val result = mutableListOf<TelecomAddress>()
    val contactId = contactData.getString(contactData.getColumnIndex(ContactsContract.Contacts._ID))

    // The contact id from the picked row is concatenated into the selection, so this query returns
    // one row for each phone number stored for that contact.
    val contactDataPhones = contentResolver.query(
      ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
      ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null
    )

    if (contactDataPhones != null) {

      // Each phone row adds one TelecomAddress, in cursor order, with the mapped type and a null
      // third argument. A null or empty cursor leaves the list empty.
      while (contactDataPhones.moveToNext()) {
        val phoneNumber =
          contactDataPhones.getString(contactDataPhones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))

        val type = getTelecomType(contactDataPhones)
        result.add(TelecomAddress(type, phoneNumber, null))
      }

      contactDataPhones.close()
    }

    return result
  }

  /**
   * Get the telecom type associated with the private contact.
   * Android has more types than Ixrivik.
   */
  private fun getTelecomType(contactDataPhones: Cursor): TelecomAddress.TelecomType {
    val telType = contactDataPhones.getInt(contactDataPhones.getColumnIndex(
      ContactsContract.CommonDataKinds.Phone.TYPE
    ))

    // Android's finer phone types collapse into four. For example, TYPE_WORK_MOBILE maps to
    // Mobile, TYPE_OTHER_FAX to Fax and TYPE_WORK_PAGER to Beeper, and any unlisted type such as
    // TYPE_CUSTOM falls through to Telephone.
    return when (telType) {
      CommonDataKinds.Phone.TYPE_HOME -> TelecomType.Telephone
      CommonDataKinds.Phone.TYPE_WORK -> TelecomType.Telephone
      CommonDataKinds.Phone.TYPE_OTHER -> TelecomType.Telephone
      CommonDataKinds.Phone.TYPE_MOBILE -> TelecomType.Mobile
      CommonDataKinds.Phone.TYPE_WORK_MOBILE -> TelecomType.Mobile
      CommonDataKinds.Phone.TYPE_COMPANY_MAIN -> TelecomType.Telephone
      CommonDataKinds.Phone.TYPE_MAIN -> TelecomType.Telephone
      CommonDataKinds.Phone.TYPE_FAX_HOME -> TelecomType.Fax
      CommonDataKinds.Phone.TYPE_FAX_WORK -> TelecomType.Fax
      CommonDataKinds.Phone.TYPE_OTHER_FAX -> TelecomType.Fax
      CommonDataKinds.Phone.TYPE_PAGER -> TelecomType.Beeper
      CommonDataKinds.Phone.TYPE_WORK_PAGER -> TelecomType.Beeper
      else -> TelecomType.Telephone
    }
  }
}
