/*
 * Renders one row per telecom address into this LinearLayout. Each row shows the address styled as
 * clickable, plus a label formatted by the injected StringFormatter. Tapping an address starts a
 * call and logs an analytics event only for phone-like types. Call handling, analytics and
 * formatting come from Koin-injected dependencies resolved lazily. Each call to
 * addTelephoneAddresses appends rows without clearing earlier ones.
 */
package com.ixrivik.android.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import com.ixrivik.android.R
import com.ixrivik.android.interfaces.MessageListener
import com.ixrivik.android.model.AddressableToCall
import com.ixrivik.android.model.PhoneNumber
import com.ixrivik.android.navigation.StartCallHandler
import com.ixrivik.android.util.CallScreenHandler
import com.ixrivik.android.util.analytics.AnalyticsEvent
import com.ixrivik.android.util.analytics.IxrivikAnalytics
import com.ixrivik.android.util.conversion.StringFormatter
import com.ixrivik.android.util.display.TextSpanUtil
import com.ixrivik.restclient.model.Addressable
import com.ixrivik.restclient.model.AddressableReference
import com.ixrivik.restclient.model.TelecomAddress
import com.ixrivik.restclient.model.TelecomAddress.TelecomType

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class PhoneNumberList(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), KoinComponent {
	val callScreenHandler: CallScreenHandler by inject()
	val startCallHandler: StartCallHandler by inject()
	val ixrivikAnalytics: IxrivikAnalytics by inject()
	val stringFormatter: StringFormatter by inject()

	fun addTelephoneAddresses(alTelecomAddress: List<TelecomAddress>,
									 addressable: Addressable,
									 messageListener: MessageListener,
									 activity: FragmentActivity) {
		// An empty list adds no rows, and existing rows stay.
		for (telecomAddress in alTelecomAddress) {
			val viewItem = View.inflate(context, R.layout.item_phone_number_and_label, null)
			setTelecomAddress(activity, viewItem, telecomAddress, addressable, messageListener)
			setTelecomLabel(viewItem, telecomAddress)
			addView(viewItem)
		}
	}

	private fun setTelecomAddress(
			activity: FragmentActivity,
			view: View,
			telecomAddress: TelecomAddress,
			addressable: Addressable,
			messageListener: MessageListener,
	) {
		val address = telecomAddress.address
		// Every address is styled as clickable, but the listener below acts only for phone types.
		// For any other type, a tap does nothing.
		TextSpanUtil.showTextIsClickable(context, view.findViewById(R.id.tvPhoneItemNumber), address)
		view.findViewById<TextView>(R.id.tvPhoneItemNumber).setOnClickListener {
			if (isPhoneNumber(telecomAddress.addressType)) {
				val number = PhoneNumber(address)
				// The addressable is stored on callScreenHandler before the call is started.
				callScreenHandler.callAddressable = addressable
				// Precondition: addressable must be an AddressableReference, or this cast throws
				// ClassCastException when the number is tapped.
				startCallHandler.execute(AddressableToCall(addressable as AddressableReference, number), activity, messageListener, false)
				ixrivikAnalytics.logEvent(AnalyticsEvent.MAKE_PHONE_CALL)
			}
		}
	}

	/**
	 * Only Mobile, Telephone and Telephone_and_SMS count as callable numbers.
	 */
	private fun isPhoneNumber(type: TelecomType) =
			type == TelecomType.Mobile
					|| type == TelecomType.Telephone
					|| type == TelecomType.Telephone_and_SMS

	private fun setTelecomLabel(view: View, telecomAddress: TelecomAddress) {
		val label = view.findViewById<TextView>(R.id.tvPhoneItemLabel)
		label.text = stringFormatter.createOptionalSuffixBetweenBrackets(telecomAddress.label)
	}
}
