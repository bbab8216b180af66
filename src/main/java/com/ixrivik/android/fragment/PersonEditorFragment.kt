/*
 * Edits a Person in a form: onCreate takes the person from the "person" argument, onCreateView
 * inflates edit_person, and populateView copies its names, title, gender, language, delivery and
 * telecom addresses and employments into the views before attaching change listeners. Each text or
 * spinner change writes its new value into the person returned by addressableFromArgs and passes
 * it back through setAddressableInArgs. On save, a new Person is built from the views and sent
 * with viewModel.putAddressable. A progress bar shows while the request runs, and an error dialog
 * appears on failure.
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
import com.ixrivik.android.view.EditorEmployees
import com.ixrivik.android.view.EditorTelecomAddresses
import com.ixrivik.android.view.spinner.SpinnerLanguage
import com.ixrivik.android.view.spinner.SpinnerPersonGender
import com.ixrivik.android.view.spinner.SpinnerPersonTitle
import com.ixrivik.restclient.model.Language
import com.ixrivik.restclient.model.Person
import com.ixrivik.restclient.model.IxrivikObject

class PersonEditorFragment : BaseAddressableEditorFragment<Person>() {

    /**
     * The person is read only when the arguments exist and contain the "person" key; otherwise
     * addressableFromArgs is not assigned here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if ((arguments != null) && (arguments!!.containsKey("person"))) {
            addressableFromArgs = arguments?.get("person") as Person
        }

    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.edit_person, container, false)
    }


    /**
     * The employee editor is given the hosting activity and messageListener once the view exists.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<EditorEmployees>(R.id.llEditorEmployees).setActivity(requireActivity(), messageListener)

    }

    /**
     * The header shows fullName but is not editable here. setValueChangedListeners runs last,
     * after every setText and selectItem call, so filling the fields here does not reach the new
     * listeners or write values back into the person.
     */
    override fun populateView(addressable: Person) {
        requireView().findViewById<TextView>(R.id.editPersonHeader).text = addressable.fullName
        requireView().findViewById<EditText>(R.id.etEditPersonFirstName).setText(addressable.givenName)
        requireView().findViewById<EditText>(R.id.etEditPersonInitials).setText(addressable.initials)
        requireView().findViewById<EditText>(R.id.etEditPersonNamePrefix).setText(addressable.namePrefix)
        requireView().findViewById<EditText>(R.id.etEditPersonLastName).setText(addressable.familyName)
        requireView().findViewById<EditText>(R.id.etEditPersonNameSuffix).setText(addressable.nameSuffix)

        requireView().findViewById<SpinnerPersonTitle>(R.id.spPersonTitle).selectItem(addressable.title)
        requireView().findViewById<SpinnerPersonGender>(R.id.spPersonGender).selectItem(addressable.gender)

        requireView().findViewById<SpinnerLanguage>(R.id.spLanguage).selectItem(addressable.communicationLanguage)

        requireView().findViewById<EditorDeliveryAddresses>(R.id.llEditorDeliveryAddresses).setDeliveryAddresses(addressable.addresses)
        requireView().findViewById<EditorTelecomAddresses>(R.id.llEditorTelecomAddresses).setTelecomAddresses(addressable.telecomAddresses)
        requireView().findViewById<EditorEmployees>(R.id.llEditorEmployees).setEmployees(addressable.employments)
        setValueChangedListeners()
    }

    /**
     * Each name EditText gets its own TextChangedListener, tagged with the MemberName it updates.
     * The three spinners get anonymous listeners that set the title, the gender or the
     * communication language.
     */
    private fun setValueChangedListeners() {
        requireView().findViewById<EditText>(R.id.etEditPersonFirstName).addTextChangedListener(TextChangedListener(MemberName.FirstName))
        requireView().findViewById<EditText>(R.id.etEditPersonLastName).addTextChangedListener(TextChangedListener(MemberName.LastName))
        requireView().findViewById<EditText>(R.id.etEditPersonInitials).addTextChangedListener(TextChangedListener(MemberName.Initials))
        requireView().findViewById<EditText>(R.id.etEditPersonNamePrefix).addTextChangedListener(TextChangedListener(MemberName.Prefix))
        requireView().findViewById<EditText>(R.id.etEditPersonNameSuffix).addTextChangedListener(TextChangedListener(MemberName.Suffix))

        requireView().findViewById<SpinnerPersonTitle>(R.id.spPersonTitle).titleChangedListener = object : SpinnerPersonTitle.OnTitleChangedListener {
            override fun onItemChanged(title: Person.PersonTitle) {
                // Each change reads the person from addressableFromArgs at that moment, sets one
                // field and hands it to setAddressableInArgs, so later changes build on what
                // earlier ones stored.
                val addressable: Person = addressableFromArgs
                addressable.title = title
                setAddressableInArgs(addressable)
            }
        }
        requireView().findViewById<SpinnerPersonGender>(R.id.spPersonGender).genderChangedListener = object : SpinnerPersonGender.OnGenderChangedListener {
            override fun onItemChanged(gender: Person.Gender) {
                val addressable: Person = addressableFromArgs
                addressable.gender = gender
                setAddressableInArgs(addressable)
            }
        }
        requireView().findViewById<SpinnerLanguage>(R.id.spLanguage).languageChangedListener = object : SpinnerLanguage.OnLanguageChangedListener {
            override fun onItemChanged(language: Language) {
                val addressable: Person = addressableFromArgs
                addressable.communicationLanguage = language
                setAddressableInArgs(addressable)
            }
        }
    }

    /**
     * Selects which Person name field a TextChangedListener writes to.
     */
    enum class MemberName { FirstName, LastName, Initials, Prefix, Suffix }

    /**
     * Only onTextChanged acts, and it ignores s. It rereads the EditText that matches memberName.
     * For example, typing into etEditPersonInitials under MemberName.Initials sets
     * addressable.initials to that field's whole current text.
     */
    private inner class TextChangedListener(private val memberName: MemberName) : TextWatcher {
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            val addressable: Person = addressableFromArgs
            when (memberName) {
                MemberName.FirstName -> addressable.givenName = requireView().findViewById<EditText>(R.id.etEditPersonFirstName).text.toString()
                MemberName.LastName -> addressable.familyName = requireView().findViewById<EditText>(R.id.etEditPersonLastName).text.toString()
                MemberName.Initials -> addressable.initials = requireView().findViewById<EditText>(R.id.etEditPersonInitials).text.toString()
                MemberName.Prefix -> addressable.namePrefix = requireView().findViewById<EditText>(R.id.etEditPersonNamePrefix).text.toString()
                MemberName.Suffix -> addressable.nameSuffix = requireView().findViewById<EditText>(R.id.etEditPersonNameSuffix).text.toString()
            }
            setAddressableInArgs(addressable)
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun afterTextChanged(s: Editable) {
        }
    }

    /**
     * The new Person keeps only oid, commonName and iconId from addressableFromArgs. Every other
     * field comes from the current views, and changeType is always set to Modified.
     */
    override fun saveAddressable(addressableFromArgs: Person) {
        val person: Person = Person(addressableFromArgs.oid, addressableFromArgs.commonName)
        person.iconId = addressableFromArgs.iconId
        person.givenName = requireView().findViewById<EditText>(R.id.etEditPersonFirstName).text.toString()
        person.initials = requireView().findViewById<EditText>(R.id.etEditPersonInitials).text.toString()
        person.namePrefix = requireView().findViewById<EditText>(R.id.etEditPersonNamePrefix).text.toString()
        person.familyName = requireView().findViewById<EditText>(R.id.etEditPersonLastName).text.toString()
        person.nameSuffix = requireView().findViewById<EditText>(R.id.etEditPersonNameSuffix).text.toString()
        person.gender = requireView().findViewById<SpinnerPersonGender>(R.id.spPersonGender).selectedItem
        person.title = requireView().findViewById<SpinnerPersonTitle>(R.id.spPersonTitle).selectedItem
        person.communicationLanguage = requireView().findViewById<SpinnerLanguage>(R.id.spLanguage).selectedItem
        person.addresses = requireView().findViewById<EditorDeliveryAddresses>(R.id.llEditorDeliveryAddresses).alDeliveryAddress
        person.telecomAddresses = requireView().findViewById<EditorTelecomAddresses>(R.id.llEditorTelecomAddresses).telecomAddresses
        person.employments = requireView().findViewById<EditorEmployees>(R.id.llEditorEmployees).employees
        person.changeType = IxrivikObject.ChangeType.Modified

        // saving is only allowed when no telecom address is left blank
        if (person.telecomAddresses.none { item -> item.address.isNullOrEmpty() }) {
            modifyPerson(person)
            requireView().findViewById<ProgressBar>(R.id.pbSavePerson).visibility = View.VISIBLE
        } else {
            DialogError.newInstance(requireContext(), requireActivity().getString(R.string.provide_address_error)).show(activity)

        }
    }

    /**
     * The subscription is added to compositeDisposable. Both callbacks hide pbSavePerson. Success
     * then calls onAddressableModifiedSuccess with the person that was sent, and failure converts
     * the error with asRetrofitException and hands it to messageListener.
     */
    private fun modifyPerson(person: Person) {

        compositeDisposable.addAll(viewModel.putAddressable(person).subscribe({
            requireView().findViewById<ProgressBar>(R.id.pbSavePerson).visibility = View.INVISIBLE
            onAddressableModifiedSuccess(person)
        }, { e ->
            requireView().findViewById<ProgressBar>(R.id.pbSavePerson).visibility = View.INVISIBLE
            messageListener.showRetrofitErrorDialog(e.asRetrofitException())
        }))
    }
}
