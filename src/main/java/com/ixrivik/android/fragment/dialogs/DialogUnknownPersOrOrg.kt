/*
 * Asks whether an unknown name should be added as a person or as an organisation, and reports the
 * choice through AddressableTypeChosenListener. newInstance sets the layout, a title built from
 * the name and a close icon, and the caller then chains setAddressableTypeChosenListener.
 * initContent gives each of the two option views its own click listener carrying its
 * AddressableType. A click notifies the listener and then dismisses the dialog.
 */
package com.ixrivik.android.fragment.dialogs

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ixrivik.android.R
import com.ixrivik.android.enums.AddressableType

class DialogUnknownPersOrOrg : BaseDialogFragment() {


    companion object {
        fun newInstance(context: Context, addressableName: String): DialogUnknownPersOrOrg {
            val dialog = DialogUnknownPersOrOrg()
            dialog.setContentResource(R.layout.dialog_unknown_pers_or_org)
            dialog.setTitle(getTitle(context, addressableName))
            dialog.setTitleHasCloseIcon(true)
            return dialog
        }

        private fun getTitle(context: Context, addressableName: String): String {
            // addressableName fills the placeholder in the add_x_as string resource.
            return String.format(context.getString(R.string.add_x_as), addressableName)
        }
    }

    /**
     * Optional; with none set, choosing an option still dismisses the dialog but reports nothing.
     */
    private var addressableTypeChosenListener: AddressableTypeChosenListener? = null

    fun setAddressableTypeChosenListener(addressableTypeChosenListener: AddressableTypeChosenListener) : DialogUnknownPersOrOrg{
        this.addressableTypeChosenListener = addressableTypeChosenListener
        return this
    }

    interface AddressableTypeChosenListener {
        fun onAddressableTypeChosen(addressableType: AddressableType)
    }

    override fun initContent(view: ViewGroup): ViewGroup {
        val returnValue = super.initContent(view)

        returnValue.findViewById<TextView>(R.id.tvChoosePerson).setOnClickListener(OnAddressableTypeChosen(AddressableType.PERSON))
        returnValue.findViewById<TextView>(R.id.tvChooseOrganisation).setOnClickListener(OnAddressableTypeChosen(AddressableType.ORGANISATION))
        return returnValue
    }

    private inner class OnAddressableTypeChosen(private val addressableType: AddressableType) : View.OnClickListener {

        override fun onClick(view: View) {
            // The listener is called before dismiss, so it runs while the dialog is still showing.
            addressableTypeChosenListener?.onAddressableTypeChosen(addressableType)
            dismiss()
        }

    }
}
