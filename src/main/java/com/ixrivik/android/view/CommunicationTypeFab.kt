package com.ixrivik.android.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.ixrivik.android.R
import com.ixrivik.android.enums.CommunicationFunction
import com.ixrivik.android.preferences.CapabilityPrefs
import com.ixrivik.restclient.model.Addressable

/**
 * Small floating button for one communication function (call, chat, SMS, email) of the
 * CommunicationTypeFabContainer.
 */
class CommunicationTypeFab @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : DisableableButton<CommunicationFunction>(context, attrs, defStyleAttr) {

    // Set by initLayout while the base class is constructed, so it must have no initializer here.
    private lateinit var fab: FloatingActionButton
    private var communicationTypeClickListener: CommunicationTypeClickListener? = null

    interface CommunicationTypeClickListener {
        fun onFunctionClicked(function: CommunicationFunction)
    }

    private var iconResId = R.drawable.ic_communication_types

    /**
     * A new copy of the icon of the function, as shown while the button is enabled.
     */
    val iconSrcEnabled: Drawable
        get() = ContextCompat.getDrawable(context, iconResId)!!

    override fun initLayout() {
        fab = FloatingActionButton(context).apply { size = FloatingActionButton.SIZE_MINI }
        addView(fab)
    }

    override fun getButtonImageView(): ImageView = fab

    fun initButton(function: CommunicationFunction,
                   addressable: Addressable,
                   activity: FragmentActivity,
                   capabilityPrefs: CapabilityPrefs,
                   communicationTypeClickListener: CommunicationTypeClickListener) {
        this.communicationTypeClickListener = communicationTypeClickListener
        iconResId = getIconResource(function)
        getButtonImageView().setImageResource(iconResId)
        initButton(function, addressable, activity, capabilityPrefs)
    }

    override fun onButtonClick(addressableFunction: CommunicationFunction, addressable: Addressable, activity: FragmentActivity) {
        communicationTypeClickListener?.onFunctionClicked(addressableFunction)
    }

    private fun getIconResource(function: CommunicationFunction): Int = when (function) {
        CommunicationFunction.CALL -> R.drawable.ic_call_white
        CommunicationFunction.CHAT -> R.drawable.ic_chat_white
        CommunicationFunction.SMS -> R.drawable.ic_sms_grey
        CommunicationFunction.EMAIL -> R.drawable.ic_email_white
        CommunicationFunction.UNDEFINED -> R.drawable.ic_communication_types
    }
}
