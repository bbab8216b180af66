/*
 * A LinearLayout that lists the other phone and email addresses of a person or organisation, one
 * inflated row per address, leaving out the number passed in. addAllTelephoneAddresses chooses the
 * address lists by addressable type and hands each list to addTelephoneAddresses. That method
 * skips the current number and, for each remaining address, fills a row through setTelecomAddress
 * and setTelecomLabel before appending it. Tapping a phone row notifies the communication callback
 * and logs an analytics event, then starts the call one second later. Tapping an email row opens
 * an email chooser after the same delay.
 */
package com.ixrivik.android.view

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.ixrivik.android.R
import com.ixrivik.android.interfaces.ActivityToFragmentCommunicationCallback
import com.ixrivik.android.interfaces.MessageListener
import com.ixrivik.android.model.AddressableToCall
import com.ixrivik.android.model.PhoneNumber
import com.ixrivik.android.navigation.StartCallHandler
import com.ixrivik.android.util.CallScreenHandler
import com.ixrivik.android.util.analytics.AnalyticsEvent
import com.ixrivik.android.util.analytics.IxrivikAnalytics
import com.ixrivik.android.util.conversion.StringFormatter
import com.ixrivik.android.util.display.TextSpanUtil
import com.ixrivik.android.util.logging.Log
import com.ixrivik.restclient.model.Addressable
import com.ixrivik.restclient.model.AddressableReference
import com.ixrivik.restclient.model.Organisation
import com.ixrivik.restclient.model.Person
import com.ixrivik.restclient.model.TelecomAddress
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 *  Create layout to show Telephone Detail
 **/
class AlternativesInDefaultDialerList(context: Context, attrs: AttributeSet?)  : LinearLayout(context, attrs), KoinComponent {

    /**
     * Collaborators are injected through Koin on first use. callScreenHandler receives the
     * caller's name and addressable just before a call is started.
     */
    val callScreenHandler by inject<CallScreenHandler>()
    val startCallHandler by inject<StartCallHandler>()
    val ixrivikAnalytics: IxrivikAnalytics by inject()
    val stringFormatter by inject<StringFormatter>()

    /**
     * // Alternative numbers shown in Default Dialer list
     * @param activity
     * @param alTelecomAddress
     * @param addressable
     * @param messageListener
     * @param number
     */
    public fun addTelephoneAddresses(activity: FragmentActivity,
                                     alTelecomAddress: List<TelecomAddress>,
                                     addressable: Addressable,
                                     messageListener: MessageListener,
                                     number: String,
                                     communicationCallback: ActivityToFragmentCommunicationCallback?) {
        // Each address in the list gives one row unless it matches number. Rows already present
        // are never removed here, so repeated calls append further rows.
        for (telecomAddress in alTelecomAddress) {
            var address = telecomAddress.address
            // This is an exact character comparison, so the same number written with other spacing
            // or another prefix is still listed.
            if (!address.contentEquals(number)) {
                // The row is inflated without a parent and only becomes a child of this layout
                // through addView below.
                val v = View.inflate(context, R.layout.alternatives_phone_number_layout, null)
                setTelecomAddress(activity, v, telecomAddress, addressable, messageListener, communicationCallback)
                setTelecomLabel(v, telecomAddress)
                addView(v)
            }
        }
    }

    /**
     * show alternative numbers in Default Dialer List
     * @param activity
     * @param addressable
     * @param number
     */
    public fun addAllTelephoneAddresses(activity: FragmentActivity,
                                        addressable: Addressable,
                                        number: String,
                                        communicationCallback: ActivityToFragmentCommunicationCallback?) {
        // For a Person, rows from each employment's addresses come first, then the person's own
        // addresses. An Organisation adds only its own addresses. Any other Addressable type adds
        // nothing.
        if (addressable is Person) {
            if (addressable.employments.size > 0)
                for (employee in addressable.employments) {
                    // The activity must also implement MessageListener, because this cast throws
                    // ClassCastException otherwise.
                    addTelephoneAddresses(activity,
                        employee.getTelecomAddresses(),
                        addressable,
                        activity as MessageListener,
                        number,
                        communicationCallback)
                }
            if (addressable.telecomAddresses.size > 0)
                addTelephoneAddresses(activity,
                    addressable.getTelecomAddresses(),
                    addressable,
                    activity as MessageListener,
                    number,
                    communicationCallback)
        } else if (addressable is Organisation) {
            if (addressable.telecomAddresses.size > 0)
                addTelephoneAddresses(activity, addressable.getTelecomAddresses(), addressable, activity as MessageListener, number, communicationCallback)

        }
    }

    /**
     * set values in alternate views
     * @param activity
     * @param v
     * @param telecomAddress
     * @param addressable
     * @param messageListener
     */
    private fun setTelecomAddress(activity: FragmentActivity,
                                  v: View,
                                  telecomAddress: TelecomAddress,
                                  addressable: Addressable,
                                  messageListener: MessageListener,
                                  communicationCallback: ActivityToFragmentCommunicationCallback?) {
        val address = telecomAddress.address
        // The address text is styled as clickable, and the click listener below is attached to
        // this same TextView.
        TextSpanUtil.showTextIsClickableWhite(context, v.findViewById<TextView>(R.id.tvPhoneItemNumber), address)

        // Only Email gets the email icon. Every other type gets the phone icon, including types
        // that do nothing when tapped.
        if (telecomAddress.addressType == TelecomAddress.TelecomType.Email) {
            v.findViewById<ImageView>(R.id.ivPhoneIcon).setImageResource(R.drawable.ic_email_white)
        } else {
            v.findViewById<ImageView>(R.id.ivPhoneIcon).setImageResource(R.drawable.call_answer_white)
        }

        v.findViewById<TextView>(R.id.tvPhoneItemNumber).setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View) {
                // Only these three phone types start a call and Email opens mail. A tap on any
                // other address type does nothing.
                if (telecomAddress.addressType == TelecomAddress.TelecomType.Mobile || telecomAddress.addressType == TelecomAddress.TelecomType.Telephone || telecomAddress.addressType == TelecomAddress.TelecomType.Telephone_and_SMS) {
                    val phoneNumber = PhoneNumber(address)
                    Log.i("Call", "Phone number is: " + phoneNumber.number)

                    // The host is told first with an empty string. The call itself runs 1000 ms
                    // later on the main thread.
                    communicationCallback?.sendData("")
                    ixrivikAnalytics.logEvent(AnalyticsEvent.MAKE_PHONE_CALL)
                    Handler(Looper.getMainLooper()).postDelayed({
                        Log.i("Call", "Phone number is: " + phoneNumber.number)

                        // The caller-ID name (key "0") and callAddressable are set before execute,
                        // so they are in place when the call starts.
                        callScreenHandler.addCallerIDData("0", CallScreenHandler.TypeValue.NAME, addressable.commonName)
                        callScreenHandler.callAddressable = addressable

                        // The addressable is cast to AddressableReference to build the call
                        // target, so it must implement that type.
                        startCallHandler.execute(AddressableToCall(addressable as AddressableReference, phoneNumber), activity, messageListener, false)
                    }, 1000)
                } else if (telecomAddress.addressType == TelecomAddress.TelecomType.Email) {
                    communicationCallback?.sendData("")
                    Handler(Looper.getMainLooper()).postDelayed(Runnable {
                        // Uri.fromParts builds a mailto URI from the raw address. The chooser lets
                        // the user pick the mail app.
                        val emailIntent = Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                            "mailto", telecomAddress.address, null))
                        activity.startActivity(Intent.createChooser(emailIntent, "Send email..."))
                    }, 1000)
                }
            }
        })
    }

    /**
     * set label for alternate views
     * @param v
     * @param telecomAddress
     */
    private fun setTelecomLabel(v: View, telecomAddress: TelecomAddress) {
        val label = v.findViewById<View>(R.id.tvPhoneItemLabel) as TextView
        // The label text comes from the formatter's optional bracketed suffix rather than the raw
        // label.
        label.text = (stringFormatter.createOptionalSuffixBetweenBrackets(telecomAddress.label))
    }
}
