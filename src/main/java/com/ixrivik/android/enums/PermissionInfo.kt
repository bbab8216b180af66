/*
 * Each constant bundles the permission names that are requested as one set with a fixed English
 * text for the denied case. The sets overlap: READ_CONTACTS appears in ALL, CONTACTS_READ and
 * IXRIVIK_CONTACT, and CALL_PHONE appears in both ALL and CALL.
 */
package com.ixrivik.android.enums

import android.Manifest

/**
 * A group of Android permissions that one job of the app needs, with the text shown when the user
 * denied them.
 */
enum class PermissionInfo(val permissions: Array<String>, val permissionsDeniedDialogText: String) {
    /**
     * ALL covers every permission of CALL, CONTACTS_READ and IXRIVIK_CONTACT, plus
     * READ_PHONE_NUMBERS and RECORD_AUDIO. It leaves out camera and storage.
     */
    ALL(
        arrayOf(
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_PHONE_NUMBERS,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS
        ),
        "The app needs access to phone calls, the microphone and contacts. Please allow these permissions in the settings."
    ),
    CALL(
        arrayOf(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE),
        "To make phone calls the app needs the phone permission. Please allow it in the settings."
    ),
    CONTACTS_READ(
        arrayOf(Manifest.permission.READ_CONTACTS),
        "To search your contacts the app needs the contacts permission. Please allow it in the settings."
    ),
    DEVICE_CAMERA(
        arrayOf(Manifest.permission.CAMERA),
        "To take a picture the app needs the camera permission. Please allow it in the settings."
    ),
    /**
     * Read and write storage are listed as one pair, and the denied text covers both opening and
     * saving files.
     */
    EXTERNAL_STORAGE(
        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
        "To open and save files the app needs the storage permission. Please allow it in the settings."
    ),
    /**
     * Adds WRITE_CONTACTS to the single permission of CONTACTS_READ.
     */
    IXRIVIK_CONTACT(
        arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS),
        "To show callers' names the app keeps a contact in your phone book and needs the contacts permission. Please allow it in the settings."
    )
}
