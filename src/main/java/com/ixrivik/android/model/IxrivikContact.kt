/*
 * IxrivikContact holds a name, phone number and optional landline, and derives display text, a
 * note and a PNG photo from app resources and the given Context. Validation goes through
 * IxrivikContactValidator, and failures are logged and reported rather than thrown. The companion
 * object uses Koin injection to compare a stored contact version with LATEST_VERSION and to build
 * default contacts whose name starts with a branded base string. Equality and hashing use only
 * name and phoneNumber.
 */
package com.ixrivik.android.model

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.ixrivik.android.R
import com.ixrivik.android.preferences.VersionPrefs
import com.ixrivik.android.util.conversion.BitmapConverter
import com.ixrivik.android.util.conversion.StringFormatter
import com.ixrivik.android.util.logging.ExceptionHandler
import com.ixrivik.android.util.logging.Log
import com.ixrivik.android.validation.IxrivikContactValidator
import com.ixrivik.restclient.util.Objects
import com.ixrivik.restclient.validation.Validateable
import com.ixrivik.restclient.validation.ValidationException
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class IxrivikContact(
    private val context: Context,
    name: String,
    phoneNumber: PhoneNumber,
    var landLine: String?
) : Validateable {
    val name: String?

    val phoneNumber: PhoneNumber?
    var rawContactId = 0

    /**
     * JvmName makes Java callers see the getter as hasPhoto() instead of getHasPhoto().
     */
    @get:JvmName("hasPhoto")
    var hasPhoto = false

    constructor(
        context: Context,
        pushedPhoneCallAddressable: PushedPhoneCallAddressable,
        landLine: String?
    ) : this(context, pushedPhoneCallAddressable.getName(), pushedPhoneCallAddressable.phoneNumber, landLine)

    /**
     * Only ValidationException is caught and turned into false after reporting; any other
     * exception from the validator reaches the caller.
     */
    fun isValid(): Boolean {
        return try {
            IxrivikContactValidator().validate(this)
            true
        } catch (e: ValidationException) {
            EXCEPTION_HANDLER.logAndReport(e)
            false
        }
    }

    /**
     * Without a landline the branded suffix is appended. With one, the suffix_for format string
     * gets the landline as its argument, so each landline gives a distinct display name.
     */
    val readableName: String? get() {
        return if (landLine.isNullOrEmpty()) name + " " + StringFormatter(context).getBrandedString(R.string.ixrivik_contact_name_suffix) else name + " " + context.getString(
            R.string.ixrivik_contact_name_suffix_for,
            landLine
        )
    }

    /**
     * Fills the note format string with the brand name and app title in that order.
     */
    val note: String? get() {
        return String.format(
            context.getString(R.string.ixrivik_contact_note_format),
            context.getString(R.string.brand_name),
            context.getString(R.string.app_title)
        )
    }

    /**
     * Decodes the round launcher icon and compresses it to PNG on every access. If memory runs
     * out, it reports the error and returns an empty array.
     */
    val photo: ByteArray? get() {
        return try {
            val photo = BitmapFactory.decodeResource(
                context.getResources(), R.mipmap.ic_launcher_round
            )
            BitmapConverter.convertToByteArray(photo, Bitmap.CompressFormat.PNG)
        } catch (ex: OutOfMemoryError) {
            EXCEPTION_HANDLER.logAndReport(ex)
            ByteArray(0)
        }
    }

    /**
     * True for contacts built by getDefault, because of the name prefix, or for any contact whose
     * phone number equals the UNKNOWN_NUMBER sentinel.
     */
    val isDefault: Boolean
        get() = name!!.startsWith(defaultIxrivikContactNameBase) || phoneNumber == DEFAULT_IXRIVIK_CONTACT_PHONE_NUMBER
    val isAnonymous: Boolean
        get() = phoneNumber!!.isUnknown()

    override fun toString(): String {
        return if (isDefault) "[Default Ixrivik contact]" else "[name: $name, phoneNumber: $phoneNumber]"
    }

    /**
     * Requires the exact same runtime class, then compares name and phoneNumber, matching the
     * fields used by hashCode.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        val contact = other as IxrivikContact
        return Objects.equals(name, contact.name) && Objects.equals(phoneNumber, contact.phoneNumber)
    }

    override fun hashCode(): Int {
        // Kotlin's hashCode on a nullable value gives 0 for null, so this cannot throw on a null
        // property.
        return 31 * name.hashCode() + phoneNumber.hashCode()
    }

    /**
     * As a KoinComponent, versionPrefs and stringFormatter are resolved lazily on first access, so
     * Koin must be started before they are used.
     */
    companion object : KoinComponent{
        private val TAG = Log.getTag(IxrivikContact::class.java)
        private val EXCEPTION_HANDLER = ExceptionHandler(TAG)
        val DEFAULT_IXRIVIK_CONTACT_PHONE_NUMBER: PhoneNumber = PhoneNumber("UNKNOWN_NUMBER")

        val versionPrefs: VersionPrefs by inject()
        val stringFormatter: StringFormatter by inject()

        val isLatestVersion: Boolean
            get() = versionPrefs.currentIxrivikContactVersion == LATEST_VERSION

        // Stores the latest contact version when the stored one differs.
        fun isCreatedOrChanged() {
            if (!isLatestVersion) versionPrefs.updateCurrentIxrivikContactVersion(LATEST_VERSION)
        }

        /**
         * The contact has no landline, and its name is exactly the default base, so isDefault is
         * true for it.
         */
        fun getDefault(context: Context, phoneNumber: PhoneNumber): IxrivikContact {
            return IxrivikContact(
                context, defaultIxrivikContactNameBase, phoneNumber, null
            )
        }

        /**
         * Read from the injected stringFormatter on every access rather than cached.
         */
        private val defaultIxrivikContactNameBase: String
            private get() = stringFormatter.getBrandedString(R.string.ixrivik_contact_name_base_default)
        /**
         * Compared with the version stored in versionPrefs; a stored value other than 2 makes
         * isLatestVersion false.
         */
        val LATEST_VERSION = 2
    }

    /**
     * Runs after the property declarations and assigns name and phoneNumber from the constructor
     * parameters through Objects.requireNonNull.
     */
    init {
        this.name = Objects.requireNonNull(name)
        this.phoneNumber = Objects.requireNonNull(phoneNumber)
    }
}
