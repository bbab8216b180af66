package com.ixrivik.android.model

import android.content.Context
import com.ixrivik.android.R
import com.ixrivik.restclient.model.Addressable
import com.ixrivik.restclient.model.Organisation
import com.ixrivik.restclient.model.TelecomAddress

class IxrivikAddressableHelper(private val addressable: Addressable) {
    companion object {
        /**
         * @return The first telephone [TelecomAddress] of the given organisation, labelled as its primary
         * phone number, or an empty [TelecomAddress] if there is none.
         */
        fun getPrimaryOrganisationPhoneNumber(context: Context, organisation: Organisation?): TelecomAddress {
            if (organisation != null) {
                for (address in organisation.telecomAddresses) {
                    when (address.addressType) {
                        TelecomAddress.TelecomType.Telephone, TelecomAddress.TelecomType.Telephone_and_SMS -> {
                            // Overwrites the label on the organisation's own entry object, not on
                            // a new one.
                            address.label = context.getString(R.string.primary_organisation_phone_number)
                            return address
                        }
                        else -> {
                        }
                    }
                }
            }
            // A null organisation and one without a phone entry give the same empty result.
            return TelecomAddress()
        }
    }
}
