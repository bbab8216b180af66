/*
 * Fills the person overview's telecom list with entries built from a Person's current employments,
 * the person itself, colleagues and past contacts.
 */
package com.ixrivik.android.fragment

import com.ixrivik.android.model.TelecomInfo
import com.ixrivik.android.model.TelecomInfoColleagues
import com.ixrivik.android.model.TelecomInfoEmployee
import com.ixrivik.android.model.TelecomInfoHadContact
import com.ixrivik.android.model.TelecomInfoPrivatePerson
import com.ixrivik.restclient.model.Addressable
import com.ixrivik.restclient.model.Person

class AddressablePersonFragment : BaseAddressableOverviewFragment<Addressable>(){

    /**
     * Only appends to the given list and never clears it; a null addressable, or one that is not a
     * Person, leaves the list as it was.
     */
    override fun fillTelecomInfoForAddressable(telecomInfo: MutableList<TelecomInfo>, addressable: Addressable?) {
        addressable?.let {
            if (it is Person) {
                //add work telecom info
                it.employments.filter {
                    // Only employments whose hasEmploymentEnded() returns false get an entry, one
                    // each, placed before the private entry.
                    !it.hasEmploymentEnded()
                }.forEach {
                    telecomInfo.add(TelecomInfoEmployee(it))
                }

                //add private person telecom info
                telecomInfo.add(TelecomInfoPrivatePerson(it))
                // This tests the unfiltered list, so a person whose employments have all ended
                // still gets a colleagues entry; one ended and one current employment give four
                // entries: employee, private, colleagues, had contact.
                if (it.employments.isNotEmpty()) {
                    telecomInfo.add(TelecomInfoColleagues(addressable))
                }
                telecomInfo.add(TelecomInfoHadContact(addressable))
            }
        }
    }
}
