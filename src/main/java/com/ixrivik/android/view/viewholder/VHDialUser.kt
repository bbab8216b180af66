/*
 * Row view holder that shows a searched user in the dial list: the common name, plus the
 * organisation through an optional bracketed suffix. Unlike VHDialPhoneNumber, it always uses the
 * voice-dial layout and always shows the numbered label. Taps go to a UserClickedListener, which
 * comes from the three-argument constructor or from initPublic; initPublic also stores the user
 * and binds it.
 */
package com.ixrivik.android.view.viewholder

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import com.ixrivik.android.R
import com.ixrivik.android.util.conversion.StringFormatter
import com.ixrivik.restclient.model.AddressableSearchReference

class VHDialUser : BaseViewHolder<AddressableSearchReference>, View.OnClickListener {

    interface UserClickedListener {
        fun onUserClicked(user: AddressableSearchReference)
    }

    private var userClickedListener: UserClickedListener? = null

    constructor(activityContext: Context) : super(activityContext)

    constructor(activityContext: Context, attrs: AttributeSet) : super(activityContext, attrs)

    constructor(activityContext: Context, userClickedListener: UserClickedListener) : super(activityContext) {
        init(userClickedListener)
    }

    /**
     * Attaches the listener, then sets item before binding, because onClick reads user from item
     * and loadData reads the current position.
     */
    fun initPublic(userClickedListener: UserClickedListener, user: AddressableSearchReference) {
        init(userClickedListener)
        item = user
        loadData(user)
    }

    private fun init(phoneNumberClickedListener: UserClickedListener) {
        userClickedListener = phoneNumberClickedListener
        setOnClickListener(this)
    }

    val user: AddressableSearchReference
        get() = item

    override fun loadData(user: AddressableSearchReference) {
        val voiceCommandView = findViewById<TextView>(R.id.tvDialPhoneVoiceCommand)
        // Same offset as the phone number rows: position 0 shows "2".
        voiceCommandView?.text = (position + 2).toString()
        findViewById<TextView>(R.id.tvDialPhoneVoiceCommand)?.visibility = View.VISIBLE
        findViewById<TextView>(R.id.tvDialPhoneValue)?.text = user.commonName
        findViewById<TextView>(R.id.tvDialPhoneRemark)?.text = StringFormatter(context).createOptionalSuffixBetweenBrackets(user.primaryOrganisationName)
    }

    override fun onClick(v: View) {
        // Throws if no listener was ever attached through init.
        userClickedListener!!.onUserClicked(user)
    }

    override fun getViewHolderResource(): Int {
        return R.layout.list_item_dial_user
    }
}
