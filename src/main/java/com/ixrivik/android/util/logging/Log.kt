/*
 * Every level has a tag form and an object form; the object form derives a tag from the class's
 * simple name and forwards to the tag form. Categories passed in a call are prefixed by getTag. A
 * tag already built with categories therefore gets the new ones in front, e.g. "_API_ _PHONE_ X".
 */
package com.ixrivik.android.util.logging

/**
 * The app's logger: writes to the Android log under a tag that starts with its categories, e.g.
 * getTag(CallLogHandler::class.java, Cat.PHONE) gives "_PHONE_ CallLogHandler". An object passed
 * instead of a tag stands for its class's simple name.
 */
object Log {
    private const val CAT_FILTER_DIVIDER = "_"

    fun v(tag: String, msg: String, vararg categories: Cat) { android.util.Log.v(getTag(tag, *categories), msg) }
    /**
     * A String argument picks the tag overload above, since it is more specific than Any, so a tag
     * string is never replaced by "String".
     */
    fun v(someObject: Any, msg: String, vararg categories: Cat) = v(getTag(someObject), msg, *categories)

    fun d(tag: String, msg: String, vararg categories: Cat) { android.util.Log.d(getTag(tag, *categories), msg) }
    fun d(someObject: Any, msg: String, vararg categories: Cat) = d(getTag(someObject), msg, *categories)

    fun i(tag: String, msg: String, vararg categories: Cat) { android.util.Log.i(getTag(tag, *categories), msg) }
    fun i(someObject: Any, msg: String, vararg categories: Cat) = i(getTag(someObject), msg, *categories)

    fun w(tag: String, msg: String, vararg categories: Cat) { android.util.Log.w(getTag(tag, *categories), msg) }
    fun w(someObject: Any, msg: String, vararg categories: Cat) = w(getTag(someObject), msg, *categories)

    fun e(tag: String, msg: String, vararg categories: Cat) { android.util.Log.e(getTag(tag, *categories), msg) }
    fun e(someObject: Any, msg: String, vararg categories: Cat) = e(getTag(someObject), msg, *categories)

    fun getTag(someObject: Any, vararg categories: Cat): String = getTag(someObject.javaClass.simpleName, *categories)

    fun getTag(someClass: Class<*>, vararg categories: Cat): String = getTag(someClass.simpleName, *categories)

    /**
     * Categories come first, then the tag; with no categories the tag is returned as it is.
     */
    fun getTag(logTag: String, vararg categories: Cat): String {
        if (categories.isEmpty()) return logTag
        // Each category gets a leading divider and one more closes the list; e.g. API and PHONE
        // with tag "X" give "_API_PHONE_ X".
        return categories.joinToString("") { CAT_FILTER_DIVIDER + it } + CAT_FILTER_DIVIDER + " " + logTag
    }

    /**
     * Names appear in tags as they are, so renaming a constant changes the text that log filters
     * match.
     */
    enum class Cat { API, AVATAR, CONTACT, NAVIGATION, NOTIFICATION, PERMISSIONS, PHONE, PUSH, STORAGE, TIMER }
}
