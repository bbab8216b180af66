/*
 * Gives editor fragments for an Addressable of type T a shared lifecycle: set up the view, fill it
 * in, save, then go back. A subclass must assign addressableFromArgs before onViewCreated runs.
 * onViewCreated then writes it into the fragment arguments, wires the Cancel and Save buttons and,
 * on Chromebooks, widens the scrollbar. onActivityCreated hides the command bar on phones and
 * calls populateView, and Save calls saveAddressable. Subclasses can call
 * onAddressableModifiedSuccess to confirm the save, publish an AddressableUpdated event and go
 * back.
 */
package com.ixrivik.android.fragment

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.ixrivik.android.R
import com.ixrivik.android.enums.AddressableType
import com.ixrivik.android.util.Flags
import com.ixrivik.android.util.display.DisplayUtil
import com.ixrivik.android.util.publisher.AppEvent
import com.ixrivik.android.util.publisher.AppEventPublisher
import com.ixrivik.android.view.snackbar.Snackbar
import com.ixrivik.android.viewmodel.BaseAddressableEditorViewModel
import com.ixrivik.restclient.model.Addressable
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

abstract class BaseAddressableEditorFragment<T : Addressable>(): BaseFragment(), KoinComponent {
    private val appEventPublisher: AppEventPublisher by inject()
    val viewModel: BaseAddressableEditorViewModel by viewModel()
    val displayUtil: DisplayUtil by inject()

    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException, and
     * onViewCreated reads it.
     */
    protected lateinit var addressableFromArgs: T

    /**
     * Generifed function to set the addressable
     */
    protected fun setAddressableInArgs(addressable: T) {
        // Replaces any existing arguments with a new bundle that holds only the addressable.
        arguments = Bundle().apply {
            putSerializable(Args.ADDRESSABLE, addressable)
        }
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        // Fragment arguments are kept when the fragment is recreated, so this stores the current
        // addressable, not whatever the arguments held before.
        setAddressableInArgs(addressableFromArgs)

        setOnClickListeners(view)

        // At a density of 2.0, 10 dp becomes 20 px, used both for the scrollbar width and for the
        // right padding that keeps content clear of the wider bar.
        if (Flags.isChromeBook) {
            val scrollViewEdit: ScrollView = requireView().findViewById(R.id.editScrollbar)
            scrollViewEdit.scrollBarSize = displayUtil.pxFromDp(10F).toInt()
            requireView().findViewById<LinearLayout>(R.id.editLinearLayout).setPadding(0, 0, displayUtil.pxFromDp(10F).toInt(), 0)
        }
    }

    private fun setOnClickListeners(view: View) {
        view.findViewById<TextView>(R.id.editAddressableCancel).setOnClickListener {
            // Cancel only navigates back, so any edits are dropped without a save.
            activity?.onBackPressed()
        }

        view.findViewById<TextView>(R.id.editAddressableSave).setOnClickListener {
            // The subclass gets the same instance that populateView filled in and decides how to
            // save it.
            saveAddressable(addressableFromArgs)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        if (!Flags.isTablet) {
            commandBar.showCommandBar(false)
        }

        // This runs after onViewCreated, so addressableFromArgs is already set and stored in the
        // arguments.
        populateView(addressableFromArgs)
    }


    /**
     * Will be called when the addressable is saved successfully
     */
    protected fun onAddressableModifiedSuccess(newAddressable: Addressable) {
        Snackbar().make(
            activity as Context,
            messageListener,
            R.string.changes_saved,
            -1
        )
            .show()

        // The event goes out before navigating back, so listeners get the saved addressable while
        // this screen is still active.
        this.appEventPublisher.submitEvent(AppEvent.AddressableUpdated(newAddressable))
        shouldHideKeyboard = true
        activity?.onBackPressed()
    }

    /**
     * Abstract function to populate the editor input fields.
     */
    protected abstract fun populateView(addressable: T)

    /**
     * Abstract function to save the addressable
     */
    protected abstract fun saveAddressable(addressableFromArgs: T)

    companion object {
        // Returns true only for PERSON, ORGANISATION or OBJECT with write permission; for any
        // other type the && stops first and permissions are never checked, while a PERSON without
        // write permission returns false.
        fun isAddressableEditable(addressable: Addressable): Boolean {
            val addressableType: AddressableType = addressable.addressableType
            return (addressableType == AddressableType.PERSON || addressableType == AddressableType.ORGANISATION
                    || addressableType == AddressableType.OBJECT) && addressable.permissions.hasWritePermission()
        }
    }

    protected object Args {
        /**
         * The single bundle key under which setAddressableInArgs stores the addressable.
         */
        internal val ADDRESSABLE = "ADDRESSABLE"
    }
}
