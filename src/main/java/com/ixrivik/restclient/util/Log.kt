/*
 * Sends tagged messages to one java.util.logging logger, but only after setShouldLog(true) has
 * been called, because the switch starts off. Every message is built as optional category
 * prefixes, then the tag, then ": " and the text. Overloads that take an object use its runtime
 * class's simple name as the tag.
 */
package com.ixrivik.restclient.util

import java.util.logging.Level
import java.util.logging.Logger

object Log {
    private val BASE_LOGTAG = "Ixrivik_Java"
    private val CAT_FILTER_DIVIDER = "_"

    private val LOGGER = Logger.getLogger(BASE_LOGTAG)
    /**
     * Shared switch for fine, i, w and e; while false their messages are dropped without being
     * formatted.
     */
    private var shouldLog = false

    fun setShouldLog(shouldLog: Boolean) {
        Log.shouldLog = shouldLog
        // This INFO record is written whatever the switch value, so turning logging off is itself
        // logged.
        LOGGER.log(Level.INFO, getMessage("shouldLog = $shouldLog", Log::class.java.simpleName))
    }

    fun fine(someClass: Any, msg: String, vararg categories: Cat) {
        fine(getClassName(someClass), msg, *categories)
    }

    fun fine(logTag: String, msg: String, vararg categories: Cat) {
        if (shouldLog) {
            // Whether FINE records appear also depends on the level configured on the logger and
            // its handlers.
            LOGGER.log(Level.FINE, getMessage(msg, logTag, *categories))
        }
    }

    fun i(someClass: Any, msg: String, vararg categories: Cat) {
        i(getClassName(someClass), msg, *categories)
    }

    @JvmStatic
    fun i(logTag: String, msg: String, vararg categories: Cat) {
        if (shouldLog) {
            LOGGER.log(Level.INFO, getMessage(msg, logTag, *categories))
        }
    }

    fun w(someClass: Any, msg: String, vararg categories: Cat) {
        w(getClassName(someClass), msg, *categories)
    }

    @JvmStatic
    fun w(logTag: String, msg: String, vararg categories: Cat) {
        if (shouldLog) {
            LOGGER.log(Level.WARNING, getMessage(msg, logTag, *categories))
        }
    }

    fun e(someClass: Any, msg: String, vararg categories: Cat) {
        e(getClassName(someClass), msg, *categories)
    }

    @JvmStatic
    fun e(logTag: String, msg: String, vararg categories: Cat) {
        if (shouldLog) {
            LOGGER.log(Level.SEVERE, getMessage(msg, logTag, *categories))
        }
    }

    private fun getClassName(someClass: Any): String {
        return someClass.javaClass.simpleName
    }

    /**
     * For example, getMessage("done", "Api", Cat.API) gives "_API_ Api: done".
     */
    private fun getMessage(msg: String, logTag: String, vararg categories: Cat): String {
        return getTag(logTag, *categories) + ": " + msg
    }

    @JvmStatic
    fun getTag(someClass: Any, vararg categories: Cat): String {
        return getTag(getClassName(someClass), *categories)
    }

    fun getTag(logTag: String, vararg categories: Cat): String {
        return getTag(*categories) + getTagSuffix(logTag)
    }

    /**
     * Each category gets a leading "_", and a final "_ " closes the list, so (API, TEST) gives
     * "_API_TEST_ "; with no categories the result is empty.
     */
    fun getTag(vararg categories: Cat): String {
        val sb = StringBuilder()
        for (cat in categories) {
            sb.append(CAT_FILTER_DIVIDER).append(cat.toString())
        }
        if (categories.isNotEmpty()) {
            sb.append(CAT_FILTER_DIVIDER).append(" ")
        }

        return sb.toString()
    }

    private fun getTagSuffix(logTag: String?): String {
        val sb = StringBuilder()
        if (logTag != null) {
            sb.append(logTag)
        }

        return sb.toString()
    }

    enum class Cat { TEST, API, DATABASE, GCM, PREFS, TIMER }
}
