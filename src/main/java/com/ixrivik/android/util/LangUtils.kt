/*
 * Finds the device's current language from its resources. It can also load strings in English
 * whatever that language is, by using an English copy of the configuration.
 */
package com.ixrivik.android.util

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import java.util.Locale

class LangUtils {

    /**
     * On API 24 and later this uses the first entry of the locale list; older versions read the
     * single locale field.
     */
    fun langFromLocale(resources : Resources) : Locale {
        val locale: Locale
        locale = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> {
                resources.configuration.locales[0]
            }
            else -> {
                resources.configuration.locale
            }
        }
        return locale
    }

    fun getEnglishString(context: Context, id: Int): String {
        return context.createConfigurationContext(getEnglishConfiguration(context))
            .resources.getString(id)
    }

    private fun getEnglishConfiguration(context : Context): Configuration {
        val configuration = context.resources.configuration
        // The configuration is copied so the caller's context keeps its own locale.
        val englishConfiguration = Configuration(configuration)
        englishConfiguration.setLocale(Locale(Locale.ENGLISH.language))
        return englishConfiguration
    }

    fun shouldBeInEnglish(resources : Resources) : Boolean {
        val locale = langFromLocale(resources)
        // Returns true for every language except "nl". For example, "de" gives true and "nl" gives
        // false.
        return !(locale.language.contentEquals("nl"))
    }
}
