/*
 * Turns a chosen search result into a recipient address. A result with no email gets a No Email
 * toast, and a single email is taken at once. When there are several emails, a picker opens, and
 * the chosen index selects the address passed to getExactAddressSelected.
 */
package com.ixrivik.android.fragment.dialogs

import android.widget.NumberPicker
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailComposer.Companion.getExactAddressSelected
import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailComposer.Companion.getListOfEmails
import com.ixrivik.restclient.model.Addressable
import com.ixrivik.restclient.model.AddressableReference
import com.ixrivik.restclient.model.TelecomAddress

class SearchResultClickConsumer(private val activity: FragmentActivity) : io.reactivex.rxjava3.functions.Consumer<Addressable> {
    override fun accept(addressable: Addressable) {
        // A non-emailable result and an emailable one whose email list is empty both end in the
        // same toast.
        if (addressable.isEmailable()) {
            val setOfEmails = getListOfEmails(addressable)
            when {
                setOfEmails.size > 0 -> {
                    if (setOfEmails.size == 1) {
                        val address: TelecomAddress = setOfEmails.first()
                        getExactAddressSelected(address, addressable)
                    } else {
                        val setOfStringEmails = mutableListOf<String>()
                        // Strings are added in list order, so picker index n names setOfEmails[n];
                        // with emails a, b and c, newVal 1 selects b.
                        setOfEmails.forEach { setOfStringEmails.add(it.address) }
                        EmailPickerDialog.newInstance(
                            activity,
                            setOfStringEmails,
                            NumberPicker.OnValueChangeListener { _, _, newVal ->
                                val address = setOfEmails[newVal]
                                // The cast throws ClassCastException if the result is not an
                                // AddressableReference.
                                getExactAddressSelected(address, addressable as AddressableReference)
                            }
                        )
                    }
                }
                else -> {
                    Toast.makeText(activity, "No Email", Toast.LENGTH_SHORT).show()
                }
            }
        } else {
            Toast.makeText(activity, "No Email", Toast.LENGTH_SHORT).show()
        }
    }
}
