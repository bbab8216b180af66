/*
 * Builds search-result entries that stand for actions or states instead of real addressables, such
 * as calling the typed text, adding it, opening the user's calendar or showing that nothing
 * matched. Each factory wraps an AddressableSearchReference whose oid is the name of a
 * SpecialOidValue and whose type is UNKNOWN. That reference carries either the search string or a
 * localized label. getSpecialOidValue reads the oid back into the enum, and iconResId picks a
 * drawable from the result. The oid must therefore stay an exact enum name for these lookups to
 * work.
 */
package com.ixrivik.android.model

import android.content.Context
import com.ixrivik.android.R
import com.ixrivik.android.enums.AddressableType
import com.ixrivik.restclient.model.AddressableReference
import com.ixrivik.restclient.model.AddressableSearchReference

class SpecialIxrivikSearchReference : IxrivikObjectReference {
    var name: String

    constructor(context: Context, specialIxrivikSearchReference: AddressableSearchReference) : super(
        specialIxrivikSearchReference
    ) {
        // The display name is set to the localized unknown text whatever search string or label
        // the reference carries.
        name = context.getString(R.string.unknown)
    }

    fun getSpecialOidValue(): SpecialOidValue {
        val addressableReference: AddressableReference? = this.addressableReference
        // This throws if the reference is null. valueOf also throws IllegalArgumentException when
        // the oid is not a SpecialOidValue name, so the method relies on the reference having been
        // built through the factories below.
        val oid = addressableReference!!.oid
        return SpecialOidValue.valueOf(oid)
    }

    val iconResId: Int
        get() {
            val specialOidValue = getSpecialOidValue()
            // CALL, CALL_PERSONAL_CONTACT and PRIVATE_CONTACT share the call icon. NO_RESULTS
            // matches no branch and falls through to the help icon below.
            when (specialOidValue) {
                SpecialOidValue.CALL, SpecialOidValue.CALL_PERSONAL_CONTACT, SpecialOidValue.PRIVATE_CONTACT -> return R.drawable.ic_call_grey
                SpecialOidValue.ADD -> return R.drawable.ic_add_grey
                SpecialOidValue.MY_CALENDAR -> return R.drawable.ic_calendar_grey
                else -> {
                }
            }
            return R.drawable.ic_help_grey
        }

    /**
     * Values used as the oid of search results that are not real addressables.
     */
    enum class SpecialOidValue {
        /**
         * These constant names are stored as oid strings. Renaming one therefore makes valueOf
         * fail for any reference built with the old name.
         */
        CALL, CALL_PERSONAL_CONTACT, ADD, MY_CALENDAR, NO_RESULTS, PRIVATE_CONTACT
    }

    companion object {
        fun call(context: Context, searchString: String): SpecialIxrivikSearchReference {
            return SpecialIxrivikSearchReference(
                context,
                getSpecialAddressable(SpecialOidValue.CALL, searchString)
            )
        }

        fun callPrivate(context: Context, searchString: String): SpecialIxrivikSearchReference {
            return SpecialIxrivikSearchReference(
                context,
                getSpecialAddressable(SpecialOidValue.PRIVATE_CONTACT, searchString)
            )
        }

        /**
         * Uses the localized call-private-contact label as the search text instead of user input.
         */
        fun callPersonalContact(context: Context): SpecialIxrivikSearchReference {
            return SpecialIxrivikSearchReference(
                context,
                getSpecialAddressable(
                    SpecialOidValue.CALL_PERSONAL_CONTACT,
                    context.getString(R.string.call_private_contact)
                )
            )
        }

        fun add(context: Context, searchString: String): SpecialIxrivikSearchReference {
            return SpecialIxrivikSearchReference(
                context,
                getSpecialAddressable(SpecialOidValue.ADD, searchString)
            )
        }

        fun myCalendar(context: Context): SpecialIxrivikSearchReference {
            return SpecialIxrivikSearchReference(
                context,
                getSpecialAddressable(
                    SpecialOidValue.MY_CALENDAR,
                    context.getString(R.string.calendar_me)
                )
            )
        }

        fun noResults(context: Context): SpecialIxrivikSearchReference {
            return SpecialIxrivikSearchReference(
                context,
                getSpecialAddressable(
                    SpecialOidValue.NO_RESULTS,
                    context.getString(R.string.no_results)
                )
            )
        }

        /**
         * The enum name becomes the oid and the given text the search string. For example, CALL
         * with "123" gives oid "CALL" and search string "123".
         */
        private fun getSpecialAddressable(
            specialOidValue: SpecialOidValue,
            searchString: String
        ): AddressableSearchReference {
            return AddressableSearchReference(
                specialOidValue.name, AddressableType.UNKNOWN, searchString
            )
        }
    }
}
