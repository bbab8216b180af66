package com.ixrivik.android.util.communication

import android.app.Activity
import android.content.ContentProviderOperation
import android.content.ContentProviderResult
import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.ContactsContract
import android.telecom.TelecomManager
import com.bosphere.filelogger.FL
import com.ixrivik.android.enums.PermissionInfo
import com.ixrivik.android.model.PhoneNumber
import com.ixrivik.android.model.IxrivikContact
import com.ixrivik.android.preferences.CapabilityPrefs
import com.ixrivik.android.timer.IxrivikContactResetTimer
import com.ixrivik.android.util.PermissionRequester
import com.ixrivik.android.util.conversion.StringFormatter
import com.ixrivik.android.util.logging.ContentLogger
import com.ixrivik.android.util.logging.ExceptionHandler
import com.ixrivik.android.util.logging.Log
import com.ixrivik.android.util.systemservicewrappers.TelephonyManagerWrapper
import com.ixrivik.restclient.model.CallStrategy
import com.ixrivik.restclient.util.Finally
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class IxrivikContactManager(private val context: Context) : KoinComponent {

    private val ixrivikContactResetTimer: IxrivikContactResetTimer by inject()
    val permissionRequester: PermissionRequester by inject()
    val telephonyManagerWrapper: TelephonyManagerWrapper by inject()
    val ixrivikAccountManager: IxrivikAccountManager by inject()
    val stringFormatter: StringFormatter by inject()
    val capabilityPrefs: CapabilityPrefs by inject()

    private val TAG = Log.getTag(IxrivikContactManager::class.java, Log.Cat.PHONE, Log.Cat.CONTACT)
    private val EXCEPTION_HANDLER = ExceptionHandler(TAG)
    private val SELECTION_IXRIVIK_CONTACT = "account_type='" + ixrivikAccountManager.IXRIVIK_ACCOUNT_TYPE + "'" // Only contacts that belong to the Ixrivik account
    private val SELECTION_NAME = ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'"
    private val SELECTION_PHONE_NUMBER_WORK = ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'" + " AND " + ContactsContract.CommonDataKinds.Phone.TYPE + "='" + ContactsContract.CommonDataKinds.Phone.TYPE_WORK + "'"
    private val SELECTION_NOTE = ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE + "'"
    private val SELECTION_PHOTO = ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'"

    var contactCreatedListener: IxrivikContactCreatedListener? = null

    interface IxrivikContactCreatedListener {
        fun onIxrivikContactCreationFinished(result: IxrivikContactCreationResult)
    }

    enum class IxrivikContactCreationResult {
        CREATED,
        NOT_CREATED_FAILED,
        NOT_CREATED_ANONYMOUS,
        NOT_CREATED_PERMISSIONS_DENIED,
        RESET,
        NOT_RESET_ALREADY_DEFAULT,
        NOT_RESET_CALL_BUSY,
        RESET_FAILED
    }

    private val newOperationBuilderForDelete: ContentProviderOperation.Builder
        get() {
            val builder = ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI)
            builder.withSelection(getSelectionWithIxrivikContact(), null)
            return builder
        }

    @Throws(UnableToReadContacts::class, ReadContactsSecurityException::class)
    private fun getNumberOfIxrivikContacts(): Int {
        var cursor: Cursor? = null
        return try {
            val uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI
            cursor = getCursorForIxrivikContact(uri, null)
            cursor.count
        } finally {
            Finally.close(cursor)
        }
    }

    // Public API
    // --------------------------------------------------------------------------------------------

    /**
     * Get the existing IxrivikContact.
     *
     * @return the existing IxrivikContact
     * @throws IxrivikContactNotFound if no Ixrivik contact exists or it could not be read
     */
    @Throws(IxrivikContactNotFound::class)
    fun getExistingIxrivikContact(): IxrivikContact {
        if (!isContactsPermissionsAccepted) {
            throw IxrivikContactNotFound(this, "Could not find IxrivikContact: permissions not accepted")
        }
        var cursor: Cursor? = null
        try {
            val projection =
                arrayOf(ContactsContract.Data.DATA1) // The Data1 will give us the associated phone number
            val uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI
            cursor = getCursorForIxrivikContact(uri, projection)
            return if (cursor.count > 0) {
                getExistingIxrivikContact(
                    PhoneNumber(
                        cursor.getString(
                            cursor.getColumnIndex(
                                ContactsContract.Contacts.Data.DATA1
                            )
                        )
                    )
                )
            } else throw IxrivikContactNotFound(this, "IxrivikContact does not exist")
        } catch (e: UnableToReadContacts) {
            val ixrivikContactNotFound = IxrivikContactNotFound(this, "Could not find IxrivikContact", e)
            EXCEPTION_HANDLER.logAndReport(ixrivikContactNotFound)
            throw ixrivikContactNotFound // Do not create ixrivikContact in this case.
        } catch (e: ReadContactsSecurityException) {
            val ixrivikContactNotFound = IxrivikContactNotFound(this, "Could not find IxrivikContact", e)
            EXCEPTION_HANDLER.logAndReport(ixrivikContactNotFound)
            throw ixrivikContactNotFound // Do not create ixrivikContact in this case.
        } finally {
            Finally.close(cursor)
        }
    }

    // Internal functions
    // --------------------------------------------------------------------------------------------
    private val contentResolver: ContentResolver
        private get() = context.contentResolver

    /**
     * @return true if the user has accepted the permissions to read/write contacts
     * @see PermissionInfo.IXRIVIK_CONTACT
     */
    private val isContactsPermissionsAccepted: Boolean
        private get() = permissionRequester.areAllPermissionsGranted(PermissionInfo.IXRIVIK_CONTACT)

    private val resetIxrivikContactPermissionCallback: PermissionRequester.PermissionRequestListener
        private get() = object : PermissionRequester.PermissionRequestListener {
            override fun allPermissionsGranted() {
                resetIxrivikContact()
            }

            override fun notAllPermissionsGranted() {}
            override fun anyPermissionDeniedAndDoNotAskAgain() {}
        }

    fun create(ixrivikContact: IxrivikContact) {
        create(null, ixrivikContact)
    }

    fun create(activity: Activity?, ixrivikContact: IxrivikContact) {
        val hasPermissionOrRequestedPermission =
            requestPermissionsOrCallbackIfContactsPermissionsAccepted(
                activity,
                getCreateIxrivikContactPermissionCallback(
                    ixrivikContact
                )
            )
        if (!hasPermissionOrRequestedPermission) {
            onIxrivikContactCreationFinished(IxrivikContactCreationResult.NOT_CREATED_PERMISSIONS_DENIED)

            FL.i(TAG, "Test Contact Creation create NO PERMISSION")

            return
        } else {
            FL.i(TAG, "Test Contact Creation create HAS PERMISSION")
        }
        // else: waiting for permission, permissionsRequest will call createIxrivikContact()
    }

    private fun createIxrivikContact(ixrivikContact: IxrivikContact) {
        var result: IxrivikContactCreationResult = IxrivikContactCreationResult.NOT_CREATED_FAILED
        try {
            val numberOfIxrivikContacts = getNumberOfIxrivikContacts()
            FL.i(TAG, "numberOfIxrivikContacts=$numberOfIxrivikContacts")
            // Edit or create contact
            result =
                if (numberOfIxrivikContacts == 0) createNewIxrivikContact(ixrivikContact) else editIxrivikContact(
                    ixrivikContact
                )
        } catch (e: UnableToReadContacts) {
            // Do not create ixrivikContact in this case.

            FL.i(TAG, "Test Contact Creation createIxrivikContact1: " + e.message)
            EXCEPTION_HANDLER.printStackTrace(e)
        } catch (e: ReadContactsSecurityException) {
            // Do not create ixrivikContact in this case.

            FL.i(TAG, "Test Contact Creation createIxrivikContact2: " + e.message)
            EXCEPTION_HANDLER.logAndReport(e)
        } catch (e: IxrivikContactNotFound) {

            FL.i(TAG, "Test Contact Creation createIxrivikContact3: " + e.message)
            EXCEPTION_HANDLER.logAndReport(e)
        } finally {
            onIxrivikContactCreatedOrChanged(result)
        }
    }

    private fun createNewIxrivikContact(ixrivikContact: IxrivikContact): IxrivikContactCreationResult {
        var result: IxrivikContactCreationResult = IxrivikContactCreationResult.NOT_CREATED_FAILED
        FL.d(TAG, "Test Contact Creation createNewIxrivikContact")

        if (ixrivikContact.isAnonymous) {
            // Not necessary in every case, but to ensure we will never show an anonymous contact:

            FL.d(TAG, "Test Contact Creation Do not create contact: ixrivikContact is anonymous")

            result = IxrivikContactCreationResult.NOT_CREATED_ANONYMOUS
            return result
        }
        if (!ixrivikContact.isValid()) {
            EXCEPTION_HANDLER.logAndReport(
                "Test Contact Creation ixrivikContact not valid: name and/or number for IxrivikContact not set"
            )

            return result
        }
        if (!isCorrectNumberOfIxrivikContacts(0)) {
            EXCEPTION_HANDLER.logAndReport(
                "Test Contact Creation Do not create contact: invalid number of contacts (not 0)"
            )

            return result
        }
        FL.d(TAG, "Test Contact Creation create new contact: $ixrivikContact")

        val ops = ArrayList<ContentProviderOperation>()

        // Create new raw contact in the Ixrivik account, all data rows below refer back to it
        ops.add(
            ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI).run {
                withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, ixrivikAccountManager.IXRIVIK_ACCOUNT_TYPE)
                withValue(ContactsContract.RawContacts.ACCOUNT_NAME, ixrivikAccountManager.IXRIVIK_ACCOUNT_NAME)
                build()
            }
        )

        // Name
        ops.add(
            getNewOperationBuilderForInsertWithBackReference(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE).run {
                withValue(ContactsContract.Data.DATA2, ixrivikContact.readableName) // Set the name
                build()
            }
        )

        ops.add(
            getNewOperationBuilderForInsertWithBackReference(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE).run {
                withValue( // Phone type
                    ContactsContract.CommonDataKinds.Phone.TYPE,
                    ContactsContract.CommonDataKinds.Phone.TYPE_WORK
                )
                withValue(
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ixrivikContact.phoneNumber!!.number
                ) // Set the main phone number to the contact
                build()
            }
        )

        // Note
        ops.add(
            getNewOperationBuilderForInsertWithBackReference(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE).run {
                withValue(ContactsContract.CommonDataKinds.Note.NOTE, ixrivikContact.note) // Set note
                build()
            }
        )

        // Photo
        ops.add(
            getNewOperationBuilderForInsertWithBackReference(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE).run {
                withValue(
                    ContactsContract.CommonDataKinds.Photo.PHOTO,
                    ixrivikContact.photo
                )
                build()
            }
        )

        // Ask the Contact provider to create a new contact
        return try {
            val results = contentResolver.applyBatch(ContactsContract.AUTHORITY, ops)
            dumpResults("createNewIxrivikContact", results)
            if (results.size > 0 && results.size == ops.size) IxrivikContactCreationResult.CREATED else result
        } catch (e: Exception) {
            EXCEPTION_HANDLER.logAndReport(e)

            FL.i(TAG, "Test Contact Creation createIxrivikContact4: " + e.message)

            result
        }
    }

    private fun onIxrivikContactCreatedOrChanged(result: IxrivikContactCreationResult) {
        Log.v(TAG, "Test Contact Creation onIxrivikContactCreatedOrChanged: $result")
        onIxrivikContactCreationFinished(result)
        IxrivikContact.isCreatedOrChanged()
        if (result == IxrivikContactCreationResult.CREATED) {
            Log.v(TAG, "Test Contact Creation RESET TIMER")
            startIxrivikContactResetTimer(!capabilityPrefs.useNewMeCallsApi)
        }
    }

    private fun onIxrivikContactCreationFinished(result: IxrivikContactCreationResult) {
        if (contactCreatedListener != null) {
            contactCreatedListener!!.onIxrivikContactCreationFinished(result)
            // Only notify once:
            contactCreatedListener = null
        }
    }

    private fun startIxrivikContactResetTimer(force: Boolean = true) {
        val telecomManager = context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
        if (context.packageName != telecomManager.defaultDialerPackage && force) {

            FL.i(TAG, "Test Contact startIxrivikContactResetTimer IxrivikContactResetTimer")
            ixrivikContactResetTimer.start(object : IxrivikContactResetTimer.IxrivikContactResetTimerCallback {
                override fun onFinishIxrivikContactResetCountDown() {
                    reset()
                }
            })
        }
    }

    fun initDefaultIxrivikContact() {
        if (CallStrategy.DIRECT != capabilityPrefs.callStrategy) {

            FL.i(TAG, "Test Contact Creation FROM initDefaultIxrivikContact")
            create(IxrivikContact.getDefault(context, IxrivikContact.DEFAULT_IXRIVIK_CONTACT_PHONE_NUMBER))
        }
    }

    // Reset the IxrivikContact to the default contact
    fun reset() {
        if (CallStrategy.DIRECT != capabilityPrefs.callStrategy) {

            FL.i(TAG, "Test Contact Creation reset")
            ixrivikContactResetTimer.stop()
            performCallbackIfContactsPermissionsAccepted(resetIxrivikContactPermissionCallback)
        }
    }

    private fun resetIxrivikContact() {

        FL.i(TAG, "Test Contact resetIxrivikContact")

        try {
            val ixrivikContact = IxrivikContact.getDefault(context, IxrivikContact.DEFAULT_IXRIVIK_CONTACT_PHONE_NUMBER)
            editIxrivikContact(ixrivikContact)
        } catch (e: IxrivikContactNotFound) {
            EXCEPTION_HANDLER.logAndReport(e)
        }
    }

    @Throws(IxrivikContactNotFound::class)
    private fun editIxrivikContact(ixrivikContact: IxrivikContact): IxrivikContactCreationResult {

        FL.i(TAG, "Test Contact Creation editIxrivikContact")

        val isDefault = ixrivikContact.isDefault
        var result: IxrivikContactCreationResult = if (isDefault) {
            IxrivikContactCreationResult.RESET_FAILED
        } else {
            IxrivikContactCreationResult.NOT_CREATED_FAILED
        }
        if (ixrivikContact.isAnonymous) {
            // Not necessary in every case, but to ensure we will never show an anonymous contact:

            FL.i(TAG, "Test Contact Creation Do not edit IxrivikContact to anonymous: $ixrivikContact")

            result = IxrivikContactCreationResult.NOT_CREATED_ANONYMOUS
            return result
        }
        if (!ixrivikContact.isValid()) {
            EXCEPTION_HANDLER.logAndReport(
                "Test Contact Creation ixrivikContact not valid: name and/or number for IxrivikContact not set"
            )

            FL.i(
                TAG,
                "Test Contact Creation ixrivikContact not valid: name and/or number for IxrivikContact not set"
            )

            return result
        }
        if (!isCorrectNumberOfIxrivikContacts(1)) {
            EXCEPTION_HANDLER.logAndReport(
                "Test Contact Creation Do not edit contact: invalid number of contacts (not 1)"
            )

            FL.i(TAG, "Test Contact Creation Do not edit contact: invalid number of contacts (not 1)")

            return result
        }
        val ixrivikContactOld = getExistingIxrivikContact()
        val dislayMyPhotoInNotesMe = !IxrivikContact.isLatestVersion
        if (isDefault && ixrivikContactOld.isDefault && !dislayMyPhotoInNotesMe) {
            // The only contacts that has our own phone number, is the default contact. No need to reset it twice
            FL.i(
                TAG,
                "Test Contact Creation Do not reset the IxrivikContact if it is already default: $ixrivikContact"
            )

            result = IxrivikContactCreationResult.NOT_RESET_ALREADY_DEFAULT
            return result
        } else if (isDefault && !telephonyManagerWrapper.isPhoneIdle()) {
            // Calling someone right now

            FL.d(
                TAG,
                "Test Contact RESET TIMER IxrivikContactResetTimer Creation Don't reset the IxrivikContact to default while the phone is ringing or while calling."
            )

            startIxrivikContactResetTimer() // We can't reset the contact, so deny the reset. Start a timer to reschedule the operation
            result = IxrivikContactCreationResult.NOT_RESET_CALL_BUSY
            return result
        }

        // Ready to edit ixrivikContact!
        // -----------------------------------------------------------------------------------------
        FL.i(
            TAG,
            "Test Contact Creation Edit contact. From: $ixrivikContactOld to: $ixrivikContact"
        )
        val ops = ArrayList<ContentProviderOperation>()

        // Name
        ops.add( // Name
            newOperationBuilderForUpdateWithSelection(SELECTION_NAME)
                .withValue(ContactsContract.Data.DATA2, ixrivikContact.readableName).build()
        )


        // Phone number only set for non-default contact
        if (!isDefault) {
            ops.add(
                newOperationBuilderForUpdateWithSelection(SELECTION_PHONE_NUMBER_WORK).run {
                    withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, ixrivikContact.phoneNumber!!.number) // Set the main phone number to the contact
                    build()
                }
            )
        }
        if (dislayMyPhotoInNotesMe) {
            ops.add(
                newOperationBuilderForUpdateWithSelection(SELECTION_NOTE).run {
                    withValue(ContactsContract.CommonDataKinds.Note.NOTE, ixrivikContact.note) // Set note
                    build()
                }
            )

            ops.add(
                if (!ixrivikContactOld.hasPhoto) {
                    getNewOperationBuilderForInsert(ixrivikContactOld.rawContactId, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE).run {
                        withValue( // Values are used directly, instead of referred (like on create)
                            ContactsContract.CommonDataKinds.Photo.PHOTO,
                            ixrivikContact.photo
                        )
                        build()
                    }
                } else {
                    newOperationBuilderForUpdateWithSelection(SELECTION_PHOTO).run {
                        withValue( // Values can't be referred, so they are used directly:
                            ContactsContract.CommonDataKinds.Photo.PHOTO,
                            ixrivikContact.photo
                        )
                        build()
                    }
                }
            )
        }

        // Ask the Contact provider to edit the contact
        result = try {
            val results = contentResolver.applyBatch(ContactsContract.AUTHORITY, ops)
            dumpResults("editIxrivikContact", results)
            if (results.size > 0 && results.size == ops.size) if (isDefault) IxrivikContactCreationResult.RESET else IxrivikContactCreationResult.CREATED else result
        } catch (e: Exception) {
            EXCEPTION_HANDLER.logAndReport(e)

            FL.i(TAG, "Test Contact Creation createIxrivikContact ERROR: " + e.message)

            result
        }
        return result
    }

    fun removeAllIxrivikContacts() {
        Log.i(TAG, "removeAllIxrivikContacts")
        val ops = ArrayList<ContentProviderOperation>()
        ops.add(newOperationBuilderForDelete.build())
        try {
            val results = contentResolver.applyBatch(ContactsContract.AUTHORITY, ops)
            dumpResults("removeAllIxrivikContacts", results)
        } catch (e: Exception) {
            EXCEPTION_HANDLER.logAndReport(e)
        }
    }

    fun removeIxrivikContactUsingID(id: String) {
            val cr = contentResolver
            val cur = cr.query(ContactsContract.RawContacts.CONTENT_URI, null, null, null, null)
            if (cur == null) return
            try {

                FL.i(TAG, "Test Contact removeIxrivikContactUsingID id is: $id")

                //Work the cursor as long you are not in last record
                if (cur.moveToFirst()) {
                    do {
                        if (cur.getString(cur.getColumnIndex("_id")) == id) {
                            val uri = Uri.withAppendedPath(ContactsContract.RawContacts.CONTENT_URI, id)
                            //Finally remove the record
                            cr.delete(uri, null, null)

                            FL.i(
                                TAG,
                                "Test Contact removeIxrivikContactUsingID $id removed!!"
                            )

                            break
                        }
                    } while (cur.moveToNext())
                }
            } catch (e: Exception) {

                FL.e(TAG, "Error Test Contact Creation removeIxrivikContactUsingID " + e.message)

            } finally {
                cur.close()
            }

    }

    private fun getNewOperationBuilderForInsertWithBackReference(mimeType: String): ContentProviderOperation.Builder {
        val builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
        builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
        builder.withValue(ContactsContract.Data.MIMETYPE, mimeType)
        return builder
    }

    private fun getNewOperationBuilderForInsert(
        rawContactIndex: Int,
        mimeType: String
    ): ContentProviderOperation.Builder {
        val builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
        builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactIndex)
        builder.withValue(ContactsContract.Data.MIMETYPE, mimeType)
        return builder
    }

    private fun newOperationBuilderForUpdateWithSelection(selection: String): ContentProviderOperation.Builder {
        val builder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
        builder.withSelection(getSelectionWithIxrivikContact(selection), null)
        return builder
    }

    private fun isCorrectNumberOfIxrivikContacts(requiredAmount: Int): Boolean {
        var result = false
        var numberOfIxrivikContacts = 0
        try {
            numberOfIxrivikContacts = getNumberOfIxrivikContacts()
        } catch (e: UnableToReadContacts) {
            return result // false
        } catch (e: ReadContactsSecurityException) {
            EXCEPTION_HANDLER.logAndReport(e)
            return result // false
        }
        if (numberOfIxrivikContacts > 1) {
            val tooManyContactsException = TooManyIxrivikContactsFoundException(
                    "Found "
                            + numberOfIxrivikContacts
                            + " IxrivikContacts, this should never happen! Do not create, remove or edit the contacts to prevent corrupting the Android contact register!"
            )
            EXCEPTION_HANDLER.logAndReport(tooManyContactsException)
            return result // false
        }
        result = numberOfIxrivikContacts == requiredAmount
        return result
    }

    @Throws(UnableToReadContacts::class, IxrivikContactNotFound::class)
    private fun getExistingIxrivikContact(phoneNumber: PhoneNumber): IxrivikContact {
        var cursor: Cursor? = null
        try {
            // Query for contact with specific record id (phone number)
            val uri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber.number)
            )
            val projection =
                arrayOf(ContactsContract.Contacts._ID, ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.Contacts.LOOKUP_KEY)
            cursor = getCursorForIxrivikContact(uri, projection)

            FL.i(
                TAG,
                "Test Contact getExistingIxrivikContact================= cursor count is " + cursor.count
            )

            if (cursor.count <= 0) {

                FL.i(TAG, "Test Contact getExistingIxrivikContact================= IxrivikContact does not exist")

                throw IxrivikContactNotFound(this, "IxrivikContact does not exist")
            }
            var contact = getContactFromCursor(cursor, phoneNumber)
            if (cursor.count > 1) {

                FL.i(
                    TAG,
                    "Test Contact getExistingIxrivikContact================= position more than 1 " + contact.rawContactId
                )

                cursor.moveToPosition(-1)
                while (cursor.moveToNext()) {
                    if (cursor.position == 0) {
                        contact = getContactFromCursor(cursor, phoneNumber)
                    } else {
                        try {
                            //Extract lookup key
                            val lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY))
                            //Prepare Uri along with lookup key
                            val lookupUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey)
                            contentResolver.delete(lookupUri, null, null)

                            FL.i(
                                TAG, "Test Contact getExistingIxrivikContact================= WILL DELETE New Cursor uri is: $lookupUri"
                            )

                        } catch (e: Exception) {

                            FL.e(TAG, "ERROR Test Contact getExistingIxrivikContact================= New Cursor uri is: " + e.message)

                        }
                    }
                }
                cursor.close()
                cursor = getCursorForIxrivikContact(uri, projection)

                FL.i(TAG, "Test Contact ================= getExistingIxrivikContact AFTER DELETE cursor count is " + cursor.count)
            }
            ContentLogger.logCursor(TAG, cursor)
            return contact
        } finally {
            Finally.close(cursor)
        }
    }

    private fun getContactFromCursor(
        cursor: Cursor,
        phoneNumber: PhoneNumber
    ): IxrivikContact {
        val name = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME))
        val contactId = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts._ID))
        val rawContactId = getRawContactId(contactId)
        val hasPhoto = hasPhoto(contactId)
        val contact = IxrivikContact(context, name, phoneNumber, null)
        contact.rawContactId = rawContactId
        contact.hasPhoto = hasPhoto
        return contact
    }

    @Throws(UnableToReadContacts::class, IxrivikContactNotFound::class)
    private fun getRawContactId(contactId: Int): Int {
        var cursor: Cursor? = null
        try {
            val projection = arrayOf(ContactsContract.RawContacts._ID)
            val selectionArgs = arrayOf(contactId.toString())
            val uri = ContactsContract.RawContacts.CONTENT_URI
            cursor = getCursor(uri, projection, getSelectionWithIxrivikContact(ContactsContract.RawContacts.CONTACT_ID + "=?"), selectionArgs, null)
            if (cursor.count > 0) {
                val rawContactId =
                    cursor.getInt(cursor.getColumnIndex(ContactsContract.RawContacts._ID))
                FL.v(TAG, "getRawContactId: $rawContactId. Was retrieved with contactId: $contactId")
                return rawContactId
            } else {

                FL.i(TAG, "Contact ================= IxrivikContact does not exist")

                throw IxrivikContactNotFound(this, "IxrivikContact does not exist")
            }
        } finally {
            Finally.close(cursor)
        }
    }

    @Throws(UnableToReadContacts::class)
    private fun hasPhoto(contactId: Int): Boolean {
        var cursor: Cursor? = null
        return try {
            val uri = ContactsContract.Data.CONTENT_URI
            cursor = getCursorForIxrivikContact(uri, null, (ContactsContract.Data.CONTACT_ID + "=" + contactId + " AND " + SELECTION_PHOTO))
            cursor.count > 0
        } finally {
            Finally.close(cursor)
        }
    }

    // Helper functions
    // --------------------------------------------------------------------------------------------
    @Throws(UnableToReadContacts::class, ReadContactsSecurityException::class)
    private fun getCursorForIxrivikContact(uri: Uri, projection: Array<String>?, vararg extraSelections: String): Cursor {
        if (!ixrivikAccountManager.createIxrivikAccountIfNotExists()) {
            throw UnableToReadContacts(this, "Could not find or create Ixrivik account")
        }
        return getCursor(uri, projection, getSelectionWithIxrivikContact(*extraSelections), null, null)
    }

    /**
     * Use this function to query on Contacts
     */
    private fun getSelectionWithIxrivikContact(vararg extraSelections: String): String {
        return StringBuilder(SELECTION_IXRIVIK_CONTACT).apply {
            for (selection in extraSelections) {
                stringFormatter.addOptionalDelimiterAndString(this, " AND ", selection)
            }
        }.toString()
    }

    @Throws(UnableToReadContacts::class, ReadContactsSecurityException::class)
    private fun getCursor(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor {
        val cursor: Cursor?
        try {
            cursor = contentResolver.query(uri, projection, selection, selectionArgs, sortOrder)
        } catch (e: SecurityException) {
            throw ReadContactsSecurityException(e)
        } catch (e: Exception) {
            throw UnableToReadContacts(this, e)
        }
        if (cursor == null) {
            throw UnableToReadContacts(this, "Cursor == null")
        }
        cursor.moveToFirst()
        return cursor
    }

    private fun dumpResults(info: String, results: Array<ContentProviderResult>) {
        for (result in results) {
            Log.v(TAG, "$info ContentProviderResult:$result")
        }
    }

    private fun performCallbackIfContactsPermissionsAccepted(callback: PermissionRequester.PermissionRequestListener): Boolean {
        return requestPermissionsOrCallbackIfContactsPermissionsAccepted(null, callback)
    }

    private fun requestPermissionsOrCallbackIfContactsPermissionsAccepted(
        activity: Activity?,
        callback: PermissionRequester.PermissionRequestListener
    ): Boolean {
        return permissionRequester.requestPermissionsAndCallbackIfAllGranted(activity, callback, PermissionInfo.IXRIVIK_CONTACT)
    }

    // Removes any previous contact for this IxrivikContact before creating it again
    private fun getCreateIxrivikContactPermissionCallback(ixrivikContact: IxrivikContact): PermissionRequester.PermissionRequestListener {
        return object : PermissionRequester.PermissionRequestListener {
            override fun allPermissionsGranted() {
                FL.i(TAG, "allPermissionsGranted Test Contact try to remove first: " + ixrivikContact.rawContactId)
                removeIxrivikContactUsingID(ixrivikContact.rawContactId.toString())
                try {
                    if (ixrivikContact.phoneNumber != null) {
                        FL.i(TAG, "allPermissionsGranted Test Contact try to remove based on number: " + ixrivikContact.rawContactId)
                        val contact = getExistingIxrivikContact(ixrivikContact.phoneNumber!!)
                        removeIxrivikContactUsingID(contact.rawContactId.toString())
                    }
                } catch (e: Exception) {
                    FL.i(TAG, "allPermissionsGranted Test Contact try to remove based on number -> does not exist")
                }
                createIxrivikContact(ixrivikContact)
                FL.i(TAG, "Test Contact Creation getCreateIxrivikContactPermissionCallback GRANTED")
            }

            override fun notAllPermissionsGranted() {
                FL.i(TAG, "Test Contact Creation getCreateIxrivikContactPermissionCallback notAllPermissionsGranted")
                onIxrivikContactCreationFinished(IxrivikContactCreationResult.NOT_CREATED_PERMISSIONS_DENIED)
            }

            override fun anyPermissionDeniedAndDoNotAskAgain() {
                FL.i(TAG, "Test Contact Creation getCreateIxrivikContactPermissionCallback anyPermissionDeniedAndDoNotAskAgain")
                onIxrivikContactCreationFinished(IxrivikContactCreationResult.NOT_CREATED_PERMISSIONS_DENIED)
            }
        }
    }

    inner class ReadContactsSecurityException(e: SecurityException) : SecurityException("No contact-permission accepted, so cannot read (Ixrivik) contact", e) {
        init {
            Log.w(TAG, "No permission for Read contacts!")
        }
    }

    class UnableToReadContacts : Exception {
        private val owner: IxrivikContactManager

        constructor(owner: IxrivikContactManager, message: String) : super(message) {
            this.owner = owner
            owner.EXCEPTION_HANDLER.logAndReport(this)
        }

        constructor(owner: IxrivikContactManager, e: Exception) : super("Could not read contacts because of an unexpected reason", e) {
            this.owner = owner
            owner.EXCEPTION_HANDLER.logAndReport(this)
        }
    }

    class IxrivikContactNotFound : Exception {
        private val owner: IxrivikContactManager

        constructor(owner: IxrivikContactManager, message: String) : super(message) {
            this.owner = owner
        }

        constructor(owner: IxrivikContactManager, message: String, cause: Exception) : super(message, cause) {
            this.owner = owner
        }
    }

    inner class TooManyIxrivikContactsFoundException(message: String) : Exception(message)
}
