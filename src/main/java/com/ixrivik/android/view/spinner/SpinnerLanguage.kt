/*
 * Offers Language values in a spinner, with SimpleEnumSpinner given the enum class through
 * getEnumType. Unlike the setter-method style, the listener is exposed as a property whose setter
 * forwards it to the base class.
 */
package com.ixrivik.android.view.spinner

import android.content.Context
import android.util.AttributeSet

import com.ixrivik.restclient.model.Language

class SpinnerLanguage : SimpleEnumSpinner<Language> {

    override fun getEnumType(): Class<Language> {
        return Language::class.java
    }

    constructor(pActvityContext: Context) : super(pActvityContext)

    constructor(pActvityContext: Context, pAttrs: AttributeSet) : super(pActvityContext, pAttrs)

    /**
     * Assigning the property, including assigning null, always also passes the value to the base
     * setOnItemChangedListener.
     */
    var languageChangedListener: OnLanguageChangedListener? = null
        set(languageChangedListener) {
            field = languageChangedListener
            super.setOnItemChangedListener(languageChangedListener)
        }

    interface OnLanguageChangedListener : OnItemChangedListener<Language>
}
