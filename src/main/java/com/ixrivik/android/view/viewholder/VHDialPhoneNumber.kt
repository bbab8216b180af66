/*
 * Row view holder that shows one phone number in a dial list and reports taps to a
 * PhoneNumberClickedListener. The static dialFromVoice flag on DialogDialPhoneNumberCountDown
 * picks the layout and decides whether a numbered position label is shown. That flag is read
 * separately at inflation, in init and in loadData, so it has to stay the same across them. The
 * listener is attached either by the three-argument constructor or by initPublic, which also
 * stores the item and binds it.
 */
package com.ixrivik.android.view.viewholder

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import com.ixrivik.android.R
import com.ixrivik.android.fragment.dialogs.DialogDialPhoneNumberCountDown
import com.ixrivik.android.model.PhoneNumber
import com.ixrivik.android.model.data.TelecomAddressUtils
import com.ixrivik.android.util.conversion.StringFormatter

class VHDialPhoneNumber : BaseViewHolder<PhoneNumber>, View.OnClickListener {

    interface PhoneNumberClickedListener {
        fun onPhoneNumberClicked(phoneNumber: PhoneNumber)
    }

    private var phoneNumberClickedListener: PhoneNumberClickedListener? = null
    private var positionTextView: TextView? = null

    constructor(activityContext: Context) : super(activityContext)

    constructor(activityContext: Context, attrs: AttributeSet) : super(activityContext, attrs)

    constructor(activityContext: Context, phoneNumberClickedListener: PhoneNumberClickedListener) : super(activityContext) {
        init(phoneNumberClickedListener)
    }

    fun initPublic(phoneNumberClickedListener: PhoneNumberClickedListener, phoneNumber: PhoneNumber) {
        init(phoneNumberClickedListener)
        item = phoneNumber
        loadData(phoneNumber)
    }

    /**
     * The position label is looked up only in voice mode; otherwise positionTextView stays null
     * and the later visibility calls do nothing.
     */
    private fun init(phoneNumberClickedListener: PhoneNumberClickedListener) {
        this.phoneNumberClickedListener = phoneNumberClickedListener
        if (DialogDialPhoneNumberCountDown.dialFromVoice) {
            positionTextView = findViewById(R.id.tvDialPhoneVoiceCommand)
        }
        setOnClickListener(this)
    }

    override fun getViewHolderResource(): Int {
        return if (DialogDialPhoneNumberCountDown.dialFromVoice) R.layout.list_item_dial_user else R.layout.list_item_dial_phone_number
    }

    val phoneNumber: PhoneNumber
        get() = item

    override fun loadData(phoneNumber: PhoneNumber) {
        if (DialogDialPhoneNumberCountDown.dialFromVoice) {
            // Labels are offset by two, so the row at position 0 shows "2" and the row at position
            // 1 shows "3".
            positionTextView?.text = (position + 2).toString()
            positionTextView?.visibility = View.VISIBLE
        } else positionTextView?.visibility = View.GONE

        findViewById<TextView>(R.id.tvDialPhoneValue)?.text = phoneNumber.number
        findViewById<TextView>(R.id.tvDialPhoneRemark)?.text = TelecomAddressUtils.formatPhoneNumberMetadata(StringFormatter(context), item)
    }

    override fun onClick(v: View) {
        // Needs a listener set through init; a holder built with the one- or two-argument
        // constructor and never given one throws here on click.
        phoneNumberClickedListener!!.onPhoneNumberClicked(phoneNumber)
    }
}
