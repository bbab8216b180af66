/*
 * Edits an Organisation through a form. onCreate takes the organisation from the fragment
 * arguments, populateView copies its fields into the views, and text watchers then write each edit
 * back into that same object and store it again with setAddressableInArgs. Saving reads the
 * telecom and delivery address lists from their editor views and marks the object Modified. It
 * then shows an error dialog if any telecom address is empty, or otherwise sends the object with
 * viewModel.putAddressable, keeping a progress bar visible until either callback runs.
 */
package com.ixrivik.android.fragment

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import com.ixrivik.android.R
import com.ixrivik.android.fragment.dialogs.DialogError
import com.ixrivik.android.server.model.asRetrofitException
import com.ixrivik.android.view.EditorDeliveryAddresses
import com.ixrivik.android.view.EditorTelecomAddresses
import com.ixrivik.restclient.model.Organisation
import com.ixrivik.restclient.model.IxrivikObject

class OrganisationEditorFragment : BaseAddressableEditorFragment<Organisation>() {

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Without an "organisation" key, addressableFromArgs is not assigned here. The cast throws
		// if the stored value is null or is not an Organisation.
		if (arguments != null && requireArguments().containsKey("organisation")) {
			val organisation = requireArguments().get("organisation") as Organisation
			addressableFromArgs = organisation
		}
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		return inflater.inflate(R.layout.edit_organisation, container, false)
	}

	/**
	 * Listeners are attached only after every field is filled, so the setText calls here do not
	 * fire onTextChanged and store the unchanged values again.
	 */
	override fun populateView(addressable: Organisation) {
		// The header shows commonName, which is read-only in this form and never written back.
		val etName = requireView().findViewById<TextView>(R.id.editOrganisationHeader)
		etName.text = addressable.commonName
		val etOrgName = requireView().findViewById<EditText>(R.id.etEditOrganisationName)
		etOrgName.setText(addressable.name)
		val etFieldOfBusiness = requireView().findViewById<EditText>(R.id.etEditOrganisationFieldOfBusiness)
		etFieldOfBusiness.setText(addressable.fieldOfBusiness)
		val etVatNumber = requireView().findViewById<EditText>(R.id.etEditOrganisationVatNumber)
		etVatNumber.setText(addressable.btwNumber)
		val etChamberOfCommerceNumber = requireView().findViewById<EditText>(R.id.etEditOrganisationChamberOfCommerceNumber)
		etChamberOfCommerceNumber.setText(addressable.kvkNumber)

		val deliveryAddresses = requireView().findViewById<EditorDeliveryAddresses>(R.id.llEditorDeliveryAddresses)
		deliveryAddresses.setDeliveryAddresses(addressable.addresses)

        val telecomAddresses = requireView().findViewById<EditorTelecomAddresses>(R.id.llEditorTelecomAddresses)
        telecomAddresses.setTelecomAddresses(addressable.telecomAddresses)

		setValueChangedListeners()
	}

	/**
	 * There is one value for each editable text field, and it tells the shared watcher class which
	 * Organisation property to update.
	 */
	private enum class MemberName {
		OrganisationName, FieldOfBusiness, VatNumber, ChamberOfCommerceNumber
	}

	private inner class TextChangedListener(private val memberName: MemberName) : TextWatcher {
		override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
		/**
		 * Each change overwrites the whole property with the field's current text, so clearing a
		 * field stores an empty string rather than null.
		 */
		override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
			val organisation = addressableFromArgs

			when (memberName) {
				MemberName.OrganisationName -> {
					val etOrganisation = requireView().findViewById<EditText>(R.id.etEditOrganisationName)
					organisation.name = etOrganisation.text.toString()
				}

				MemberName.FieldOfBusiness -> {
					val etFieldOfBusiness = requireView().findViewById<EditText>(R.id.etEditOrganisationFieldOfBusiness)
					organisation.fieldOfBusiness = etFieldOfBusiness.text.toString()
				}

				MemberName.VatNumber -> {
					val etVatNumber = requireView().findViewById<EditText>(R.id.etEditOrganisationVatNumber)
					organisation.btwNumber = etVatNumber.text.toString()
				}

				MemberName.ChamberOfCommerceNumber -> {
					val etChamberOfCommerceNumber = requireView().findViewById<EditText>(R.id.etEditOrganisationChamberOfCommerceNumber)
					organisation.kvkNumber = etChamberOfCommerceNumber.text.toString()
				}
			}
			// This runs after every keystroke, whichever field changed.
			setAddressableInArgs(organisation)
		}

		override fun afterTextChanged(s: Editable) {}
	}

/**
 * Each field gets its own watcher instance, tagged with its MemberName.
 */
private fun setValueChangedListeners() {
    requireView().findViewById<EditText>(R.id.etEditOrganisationName).addTextChangedListener(
        TextChangedListener(MemberName.OrganisationName)
    )

    requireView().findViewById<EditText>(R.id.etEditOrganisationFieldOfBusiness)
        .addTextChangedListener(TextChangedListener(MemberName.FieldOfBusiness))

    requireView().findViewById<EditText>(R.id.etEditOrganisationVatNumber).addTextChangedListener(
        TextChangedListener(MemberName.VatNumber)
    )

    requireView().findViewById<EditText>(R.id.etEditOrganisationChamberOfCommerceNumber)
        .addTextChangedListener(
            TextChangedListener(MemberName.ChamberOfCommerceNumber)
        )
}

	override fun saveAddressable(addressableFromArgs: Organisation) {
		// Address lists are read from their editor views only at save time, while text fields are
		// copied into the object as the user types.
		addressableFromArgs.telecomAddresses = requireView().findViewById<EditorTelecomAddresses>(R.id.llEditorTelecomAddresses).telecomAddresses
		addressableFromArgs.addresses = requireView().findViewById<EditorDeliveryAddresses>(R.id.llEditorDeliveryAddresses).alDeliveryAddress
		// changeType is set before the check, so the object stays marked Modified even when the
		// save is refused.
		addressableFromArgs.changeType = IxrivikObject.ChangeType.Modified

		// Every telecom address must be filled in before saving
		var hasEmptyAddress = false
		// For example, with two telecom addresses where the second has a null or empty address,
		// the loop stops there, the dialog is shown and nothing is sent. Delivery addresses are
		// not checked.
		for (telecomAddress in addressableFromArgs.telecomAddresses) {
			if (telecomAddress.address.isNullOrEmpty()) {
				hasEmptyAddress = true
				break
			}
		}

		if (hasEmptyAddress) {
			val dialog: DialogError =
					DialogError.newInstance(
							requireContext(),
							requireActivity().getString(R.string.provide_address_error)
					)
			dialog.show(activity)
		} else {
			// The request is started first and the progress bar is shown after it, and each of the
			// two callbacks below hides the bar again.
			modifyOrganisation(addressableFromArgs)

			val pbSaveOrganisation = requireView().findViewById<ProgressBar>(R.id.pbSaveOrganisation)
			pbSaveOrganisation.visibility = View.VISIBLE
		}
		}

	private fun modifyOrganisation(organisation: Organisation) {
		// The subscription is kept in compositeDisposable, so it can be disposed together with the
		// fragment's other subscriptions.
		compositeDisposable.addAll(
				viewModel.putAddressable(organisation)
						.subscribe (
						{
							val pbSavePerson = requireView().findViewById<ProgressBar>(R.id.pbSaveOrganisation)
							pbSavePerson.visibility = View.INVISIBLE
							// On success, onAddressableModifiedSuccess receives the same object
							// that was sent.
							onAddressableModifiedSuccess(organisation)
						},

						{
							val pbSavePerson = requireView().findViewById<ProgressBar>(R.id.pbSaveOrganisation)
							pbSavePerson.visibility = View.INVISIBLE
							// On failure, the throwable is converted with asRetrofitException for
							// the error dialog, and the object keeps its edits and its Modified
							// mark.
							messageListener.showRetrofitErrorDialog(it.asRetrofitException())
						}
				))
			}
		}
