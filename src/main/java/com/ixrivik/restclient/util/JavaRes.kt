/*
 * Looks up a text in the "Strings" resource bundle for the JVM default locale and falls back to
 * the id itself when the lookup fails.
 */
package com.ixrivik.restclient.util

import java.util.MissingResourceException
import java.util.ResourceBundle

/**
 * Java-specific implementation of res class methods
 */
object JavaRes {

    @JvmStatic
    fun getString(stringId: String): String {
        // Starting with the id means a missing bundle or key returns e.g. "greeting" unchanged.
        var result = stringId
        try {
            result = ResourceBundle.getBundle("Strings", MyLocale.getDefault()).getString(stringId)
        } catch (mse: MissingResourceException) {
            Log.e("MissingResourceException", "Unittests kunnen nog niet omgaan met ResourceBundles ophalen. Gebruik stringId als fallback.")
        }

        return result
    }
}
