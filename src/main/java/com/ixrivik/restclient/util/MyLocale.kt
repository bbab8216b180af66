package com.ixrivik.restclient.util

import java.util.Locale

/**
 * Util class for getting the language.
 */
object MyLocale {
    /**
     * Fixed Dutch (NL) [Locale].
     */
    @JvmField
    val LOCALE = Locale("nl", "NL")

    fun getDefault(): Locale {
        return Locale.getDefault()
    }

    @JvmStatic
    fun getLocaleForTranslationAndSigns(): Locale = getDefault()
}
