/*
 * Shows a list of email addresses with one marked as selected, passes the tapped address to a
 * callback and then closes. newInstance writes the list and the preselected address into the
 * arguments bundle under the Args names. initContent reads them back and attaches a linear
 * RecyclerView, the adapter and a vertical divider. setCallback has to be called before the user
 * taps a row, because the click listener force-unwraps the callback.
 */
package com.ixrivik.android.fragment.dialogs

import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixrivik.android.R
import com.ixrivik.android.interfaces.CallbackEmailAddressSelected
import com.ixrivik.android.recycler.SelectTelecomAddressContentAdapter
import com.ixrivik.restclient.model.TelecomAddress

class DialogSelectEmailAddress : BaseDialogFragment() {

    private var callback : CallbackEmailAddressSelected? = null

    /**
     * The method returns this so it can be chained onto newInstance.
     */
    fun setCallback(callback: CallbackEmailAddressSelected): DialogSelectEmailAddress {
        this.callback = callback
        return this
    }

    override fun initContent(view: ViewGroup): ViewGroup {
        val rootView = super.initContent(view)

        // The keys and types must match what newInstance wrote. A missing or differently typed
        // value makes these casts throw.
        val emailAddresses: ArrayList<TelecomAddress> = getArgumentsForDialog().getSerializable(Args.EMAIL_ADDRESSES.name) as ArrayList<TelecomAddress>
        val selectedEmailAddress: TelecomAddress = getArgumentsForDialog().getSerializable(Args.SELECTED_EMAIL_ADDRESS.name) as TelecomAddress

        rootView.findViewById<RecyclerView>(R.id.rvSelectTelecomAddress).layoutManager = LinearLayoutManager(context)
        rootView.findViewById<RecyclerView>(R.id.rvSelectTelecomAddress).adapter = SelectTelecomAddressContentAdapter(emailAddresses, selectedEmailAddress, EmailClickedListener())

        val divider = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        // If there is no activity or no drawable, the decoration keeps its default divider.
        val dividerDrawable = activity?.getDrawable(R.drawable.divider_recycler_view)
        if (dividerDrawable != null) {
            divider.setDrawable(dividerDrawable)
        }
        rootView.findViewById<RecyclerView>(R.id.rvSelectTelecomAddress).addItemDecoration(divider)

        return rootView
    }

    /**
     * The enum names serve as bundle keys, so the writer in newInstance and the reader in
     * initContent share one spelling.
     */
    private enum class Args {
        EMAIL_ADDRESSES,
        SELECTED_EMAIL_ADDRESS
    }

    companion object {

        fun newInstance(
            context: Context,
            allEmailAddresses: ArrayList<TelecomAddress>,
            primaryEmailAddress: TelecomAddress
        ): DialogSelectEmailAddress {

            val dialogSelectEmailAddress = DialogSelectEmailAddress()

            dialogSelectEmailAddress.setContentResource(R.layout.dialog_content_list_select_telecom_address)
            dialogSelectEmailAddress.setTitle(context.getString(R.string.choose_email_address))

            val args: Bundle = Bundle()
            args.putSerializable(Args.EMAIL_ADDRESSES.name, allEmailAddresses)
            args.putSerializable(Args.SELECTED_EMAIL_ADDRESS.name, primaryEmailAddress)
            dialogSelectEmailAddress.arguments = args

            return dialogSelectEmailAddress
        }
    }

    protected inner class EmailClickedListener : SelectTelecomAddressContentAdapter.TelecomAddressSelectListener {

        override fun onItemSelected(item: TelecomAddress) {
            // The callback runs before dismiss. A callback that was never set throws
            // NullPointerException here, and the dialog then stays open.
            callback!!.onEmailAddressSelected(item)
            dismiss()
        }
    }
}
