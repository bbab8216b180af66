/*
 * Builds an alarm model from a push Bundle: a title and message that fall back to localized
 * defaults, and an AlarmReference parsed with GsonIxrivik from the JSON under the communication
 * key. The Context supplies the default strings and is transient, so serialization leaves it out.
 * All parsing runs in the constructor, which is declared to throw JsonParseException.
 */
package com.ixrivik.android.model

import android.content.Context
import android.os.Bundle

import com.google.gson.JsonParseException
import com.google.gson.annotations.SerializedName
import com.ixrivik.android.R
import com.ixrivik.restclient.json.GsonIxrivik
import com.ixrivik.restclient.validation.Validateable

import java.io.Serializable

class AlarmMessage @Throws(JsonParseException::class) constructor(
    @Transient private val context: Context,
    bundle: Bundle?
) : Serializable, Validateable {

    val title: String?
    val message: String?
    val alarmReference: AlarmReference?
    private val DEFAULT_ALARM_TITLE = context.getString(R.string.alarm_title)
    private val DEFAULT_ALARM_MESSAGE = context.getString(R.string.alarm_message)

    init {
        // An empty default means a bundle without the communication key hands an empty string to
        // the JSON parser.
        val alarmString = getStringFromBundle(bundle, KeysAlarmPush.COMMUNICATION, "")
        title = getStringFromBundle(bundle, KeysAlarmPush.TITLE, DEFAULT_ALARM_TITLE)
        message = getStringFromBundle(bundle, KeysAlarmPush.MESSAGE, DEFAULT_ALARM_MESSAGE)
        alarmReference = GsonIxrivik.fromJson(alarmString, AlarmReference::class.java)
    }

    /**
     * Example: a null bundle gives null whatever the default, while a bundle lacking the key gives
     * the default, so title is null only when the bundle is null.
     */
    fun getStringFromBundle(bundle: Bundle?, key: KeysAlarmPush, defaultValue: String): String? {
        var string: String? = null
        if (bundle != null) {
            string = bundle.getString(key.bundleName, defaultValue)
        }
        return string
    }

    /**
     * bundleName is the real Bundle key, for example TITLE is read from label.
     */
    enum class KeysAlarmPush(val bundleName: String) {
        TITLE("label"), MESSAGE("message"), COMMUNICATION("communication");
    }

    /**
     * Gson fills these from the JSON keys name and oid; the private setters keep other code
     * read-only.
     */
    inner class AlarmReference : Serializable {
        @SerializedName("name")
        var name: String? = null
            private set

        @SerializedName("oid")
        var oid: String? = null
            private set
    }
}
