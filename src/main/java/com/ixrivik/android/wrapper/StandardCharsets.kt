/*
 * Exposes the UTF-8 Charset and its name as constants, in a class that cannot be instantiated.
 */
package com.ixrivik.android.wrapper

import java.nio.charset.Charset

class StandardCharsets private constructor() {

    init {
        throw AssertionError("No java.nio.charset.StandardCharsets instances for you!")
    }

    companion object {

        val UTF_8 = Charset.forName("UTF-8")
        val UTF_8_STRING = UTF_8.name()
    }
}
