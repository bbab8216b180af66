/*
 * Presents phone numbers as a selectable list with one preselected, reports the tapped number to a
 * callback and closes itself. newInstance stores the numbers and the preselected entry as
 * serializable arguments keyed by the Args names. initContent restores them and wires a linear
 * RecyclerView, the adapter and a vertical divider. The callback is not part of the arguments, so
 * it must be set through setCallback before a row is tapped.
 */
package com.ixrivik.android.fragment.dialogs

import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixrivik.android.R
import com.ixrivik.android.interfaces.CallbackPhoneNumberSelected
import com.ixrivik.android.recycler.SelectTelecomAddressContentAdapter
import com.ixrivik.restclient.model.TelecomAddress

class DialogSelectPhoneNumber : BaseDialogFragment() {

    private var callback : CallbackPhoneNumberSelected? = null

    /**
     * Returning the dialog allows newInstance(...).setCallback(...) in one expression.
     */
    fun setCallback(callback: CallbackPhoneNumberSelected): DialogSelectPhoneNumber {
        this.callback = callback
        return this
    }

    override fun initContent(view: ViewGroup): ViewGroup {
        val rootView = super.initContent(view)

        // newInstance stores an ArrayList, and it is read back here as a List. Mismatched keys or
        // types make the casts throw.
        val phoneNumbers: List<TelecomAddress> = getArgumentsForDialog().getSerializable(Args.PHONE_NUMBERS.name) as List<TelecomAddress>
        val selectedPhoneNumber: TelecomAddress = getArgumentsForDialog().getSerializable(Args.SELECTED_PHONE_NUMBER.name) as TelecomAddress

        rootView.findViewById<RecyclerView>(R.id.rvSelectTelecomAddress).layoutManager = LinearLayoutManager(context)
        rootView.findViewById<RecyclerView>(R.id.rvSelectTelecomAddress).adapter = SelectTelecomAddressContentAdapter(phoneNumbers, selectedPhoneNumber, PhoneNumberClickedListener())

        val divider = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        // When the activity is null or the drawable is missing, the decoration's default divider
        // remains.
        val dividerDrawable = activity?.getDrawable(R.drawable.divider_recycler_view)
        if (dividerDrawable != null) {
            divider.setDrawable(dividerDrawable)
        }
        rootView.findViewById<RecyclerView>(R.id.rvSelectTelecomAddress).addItemDecoration(divider)

        return rootView
    }

    /**
     * These names are the only link between the values written in newInstance and those read in
     * initContent.
     */
    private enum class Args {
        PHONE_NUMBERS,
        SELECTED_PHONE_NUMBER
    }

    companion object {

        fun newInstance(
            context: Context,
            allPhoneNumbersForSms: ArrayList<TelecomAddress>,
            primaryPhoneNumberForSms: TelecomAddress
        ): DialogSelectPhoneNumber {

            val dialogSelectPhoneNumber = DialogSelectPhoneNumber()

            dialogSelectPhoneNumber.setContentResource(R.layout.dialog_content_list_select_telecom_address)
            dialogSelectPhoneNumber.setTitle(context.getString(R.string.choose_phone_number))

            val args: Bundle = Bundle()
            args.putSerializable(Args.PHONE_NUMBERS.name, allPhoneNumbersForSms)
            args.putSerializable(Args.SELECTED_PHONE_NUMBER.name, primaryPhoneNumberForSms)
            dialogSelectPhoneNumber.arguments = args

            return dialogSelectPhoneNumber
        }
    }

    protected inner class PhoneNumberClickedListener : SelectTelecomAddressContentAdapter.TelecomAddressSelectListener {

        override fun onItemSelected(item: TelecomAddress) {
            // The selection is delivered first and the dialog is dismissed after it. A null
            // callback throws before dismiss is reached.
            callback!!.onPhoneNumberSelected(item)
            dismiss()
        }
    }
}
