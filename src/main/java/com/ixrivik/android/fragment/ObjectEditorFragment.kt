/*
 * Edits an X1Object's name and telecom addresses and saves the result through the shared view
 * model. The object comes in through the fragment arguments in onCreate, populateView copies its
 * values into the layout, and text watchers then write each name edit back into the same object.
 * On save, the addresses from the editor view are copied in, every address must be non-empty, and
 * only then is the modified object sent, with a progress bar shown until the call succeeds or
 * fails.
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
import com.ixrivik.android.view.EditorTelecomAddresses
import com.ixrivik.restclient.model.X1Object
import com.ixrivik.restclient.model.IxrivikObject

class ObjectEditorFragment : BaseAddressableEditorFragment<X1Object>() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val args = arguments
    args?.let {
      if (it.containsKey("x1object")) {
        // The unchecked cast throws if the value stored under x1object is null or not an X1Object;
        // when the key is absent the base class's addressableFromArgs keeps its previous value.
        addressableFromArgs = it["x1object"] as X1Object
      }
    }
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.edit_x1_object, container, false)
  }

  override fun populateView(addressable: X1Object) {
    requireView().findViewById<TextView>(R.id.editX1ObjectHeader).text = addressable.commonName
    requireView().findViewById<EditText>(R.id.etEditX1ObjectName).setText(addressable.commonName)
    requireView().findViewById<EditorTelecomAddresses>(R.id.llEditorTelecomAddresses)
      .setTelecomAddresses(addressable.getTelecomAddresses())
    // Listeners are attached only after the fields are filled, so the setText call above does not
    // fire onTextChanged or write the object back into the arguments.
    setValueChangedListeners()
  }

  override fun saveAddressable(addressableFromArgs: X1Object) {
    addressableFromArgs.setTelecomAddresses(requireView().findViewById<EditorTelecomAddresses>(R.id.llEditorTelecomAddresses).telecomAddresses)
    // The object is marked Modified before the address check, so it stays marked even when the
    // check fails and nothing is sent.
    addressableFromArgs.changeType = IxrivikObject.ChangeType.Modified
    val allAddressesFilled =
      addressableFromArgs.getTelecomAddresses().none { it.address.isNullOrEmpty() }
    if (allAddressesFilled) {
      modifyObject(addressableFromArgs)
      requireView().findViewById<ProgressBar>(R.id.pbSaveX1Object).visibility = View.VISIBLE
    } else {
      DialogError.newInstance(
        requireContext(),
        requireActivity().getString(R.string.provide_address_error)
      ).show(activity)
    }
  }

  /**
   * Sets listeners that are fired when any value is changed.
   */
  private fun setValueChangedListeners() {
    val etX1Name = requireView().findViewById<EditText>(R.id.etEditX1ObjectName)
    etX1Name.addTextChangedListener(TextChangedListener(MemberName.Name))
  }

  /**
   * Modifies the current x1Object
   */
  private fun modifyObject(object_: X1Object) {
    // Adding the subscription to compositeDisposable ties its lifetime to that container, so
    // disposing the container cancels a pending save.
    compositeDisposable.addAll(
      viewModel.putAddressable(object_)
        .subscribe({
          requireView().findViewById<ProgressBar>(R.id.pbSaveX1Object).visibility =
            View.INVISIBLE
          // Both outcomes hide the progress bar first; only success reports the saved object
          // through onAddressableModifiedSuccess, and failure converts the error into a
          // RetrofitException for the dialog.
          onAddressableModifiedSuccess(object_)

        }) {
          requireView().findViewById<ProgressBar>(R.id.pbSaveX1Object).visibility =
            View.INVISIBLE
          messageListener.showRetrofitErrorDialog(it.asRetrofitException())
        }
    )
  }

  /**
   * One watcher instance is created per edited field, and memberName selects which property of the
   * object that watcher updates.
   */
  private inner class TextChangedListener(private val memberName: MemberName) :
    TextWatcher {
    override fun beforeTextChanged(arg0: CharSequence, arg1: Int, arg2: Int, arg3: Int) {
    }

    override fun onTextChanged(
      s: CharSequence,
      start: Int,
      before: Int,
      count: Int
    ) {
      // addressable refers to the same object as addressableFromArgs, so the assignment below
      // changes that object directly before it is stored again.
      var addressable = addressableFromArgs
      var text: String
      when (memberName) {
        MemberName.Name -> {
          // The text is read back from the EditText and is not taken from s, so it is the field's
          // full current content after the edit.
          text = requireView().findViewById<EditText>(R.id.etEditX1ObjectName).getText().toString()
          addressable.commonName = text
        }

      }
      // Runs on every keystroke, so the stored argument always holds the latest name even if the
      // screen is recreated before a save.
      setAddressableInArgs(addressable)
    }

    override fun afterTextChanged(arg0: Editable) {
    }
  }

  /**
   * The only entry, Name, is the only field that has a text watcher; a new editable field needs a
   * new entry here and a matching branch in onTextChanged.
   */
  enum class MemberName {
    Name
  }
}
