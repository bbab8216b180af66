package com.ixrivik.restclient.json

import com.fasterxml.jackson.databind.ObjectMapper
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import com.ixrivik.restclient.util.MyStringFormatter

object GsonIxrivik {
    val mapper: ObjectMapper
    private const val BACKUP_JSON = ""
    private val GSON = GsonBuilder().create()

    init {
        mapper = ObjectMapper()
    }

    @JvmStatic
    fun toJson(`object`: Any?): String {
        // A null object serialises to the empty string rather than the JSON literal "null", so
        // callers can treat empty as absent.
        return if (`object` != null) GSON.toJson(`object`) else BACKUP_JSON
    }

    /**
     * Retrieves the value of an enum and returns as a string. Removes leading and trailing
     * quotes from the string.
     * @param enumValue The enum
     * @return A string of the enum value.
     */
    @JvmStatic
    fun <E : Enum<E>> toJson(enumValue: E?): String {
        return """${toJson(enumValue as Any?)}""".run {
            // Both the empty backup value and Jackson's "null" map back to the empty string, so a
            // missing enum never becomes the text "null".
            if (this != "" && this != "null")
            {
                MyStringFormatter.removeBeginningAndEndQuotes(this)
            }
            else
            {
                BACKUP_JSON
            }
        }
    }

    /**
     * Reading uses Gson like writing, so the names of SerializedName round-trip.
     */
    @JvmStatic
    @Throws(JsonParseException::class)
    fun <T> fromJson(string: String?, type: Class<T>?): T = GSON.fromJson(string, type)

}
