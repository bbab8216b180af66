/*
 * Shows a dialog in which the user searches for an object reference of the type stored in its
 * arguments, then hands the chosen entry to a callback. initContent builds the views, the result
 * adapter, a text watcher and a CallbackTimer, and runs a first load. Each edit resets the timer,
 * and when the timer fires it reloads the results. startLoadingItems picks a source by object
 * type: a server call observed on the main thread, or the employee list given through setCallback.
 * Every result handler clears and refills the single shared list and then notifies the adapter.
 * Clicking an entry clears the pending subscriptions and dismisses the dialog.
 */
package com.ixrivik.android.fragment.dialogs

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.RadioButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixrivik.android.R
import com.ixrivik.android.enums.AddressElementType
import com.ixrivik.android.interfaces.CallbackSearchObjectReference
import com.ixrivik.android.model.SpecialIxrivikSearchReference
import com.ixrivik.android.model.IxrivikObjectReference
import com.ixrivik.android.recycler.SearchResultContentAdapter
import com.ixrivik.android.server.error.RetrofitErrorDialogFactory
import com.ixrivik.android.server.model.RetrofitException
import com.ixrivik.android.server.model.asRetrofitException
import com.ixrivik.android.server.service.AddressableApiService
import com.ixrivik.android.server.service.SettingsApiService
import com.ixrivik.android.server.service.WallboardApiService
import com.ixrivik.android.timer.CallbackTimer
import com.ixrivik.restclient.model.AddressableReference
import com.ixrivik.restclient.model.Employee
import com.ixrivik.restclient.model.Wallboard
import com.ixrivik.restclient.model.XCCPhoneLine
import com.ixrivik.restclient.model.IxrivikObjectType
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.functions.Consumer
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class DialogSearchObjectReference : BaseEditTextDialogFragment(),
    CallbackTimer.TimerCallback, SearchResultContentAdapter.SearchInputListener, KoinComponent {

    /**
     * The Koin services are resolved lazily through inject() the first time they are used.
     */
    val wallboardApiService: WallboardApiService by inject()
    val settingsApiService: SettingsApiService by inject()
    val addressableApiService: AddressableApiService by inject()
    private val TAG = DialogSearchObjectReference::class.java.simpleName

    private var callback: CallbackSearchObjectReference? = null
    private var textWatcher: TextWatcher? = null
    private var callbackTimer: CallbackTimer? = null
    /**
     * initContent creates this list and passes it to the adapter. Each handler clears and refills
     * this same instance and then calls notifyDataSetChanged; it never builds a new list.
     */
    private lateinit var alIxrivikObjectReference: MutableList<IxrivikObjectReference>
    private var searchResultContentAdapter: SearchResultContentAdapter? = null
    private lateinit var dialogView: ViewGroup
    /**
     * Holds every server subscription started by a loader. A new one is created in each
     * initContent, and it is cleared when a result is clicked.
     */
    protected lateinit var compositeDisposable: CompositeDisposable
    /**
     * Only the two-argument setCallback sets this. showEmployments reads it with !!, so the
     * Employee type needs it set before the first load in initContent.
     */
    private var alEmployee: List<Employee>? = null

    /**
     * Returns the base class's input. The adapter calls this through SearchInputListener, and each
     * loader uses it as its filter.
     */
    override fun getSearchInput(): String {
        return input
    }

    /**
     * Read from the dialog arguments on each access, under the key that newInstance stores. It is
     * not cached.
     */
    val ixrivikObjectType: IxrivikObjectType
        get() = getArgumentsForDialog().getSerializable(Args.IXRIVIK_OBJECT_TYPE.name) as IxrivikObjectType

    /**
     * Fluent setter that returns this, so it can be chained after newInstance.
     */
    fun setCallback(callback: CallbackSearchObjectReference): DialogSearchObjectReference {
        this.callback = callback
        return this
    }

    /**
     * Same as the one-argument form, but also supplies the list that the Employee type shows.
     */
    fun setCallback(
        callback: CallbackSearchObjectReference,
        alEmployee: List<Employee>
    ): DialogSearchObjectReference {
        this.callback = callback
        this.alEmployee = alEmployee
        return this
    }

    override fun getEditTextViewId(): Int {
        return R.id.etDialogSearchObjectFilter
    }

    override fun initContent(view: ViewGroup): ViewGroup {
        // The base class inflates the view first. Every lookup below runs on the view it returns.
        dialogView = super.initContent(view)

        // The safe call lets layouts without the To/Cc/Bcc buttons work. A listener is attached
        // only to buttons that are found.
        dialogView.findViewById<RadioButton>(R.id.rbEmailTo)?.setOnClickListener(
            RadioButtonClicked(
                R.id.rbEmailTo
            )
        )
        dialogView.findViewById<RadioButton>(R.id.rbEmailCc)?.setOnClickListener(
            RadioButtonClicked(
                R.id.rbEmailCc
            )
        )
        dialogView.findViewById<RadioButton>(R.id.rbEmailBcc)?.setOnClickListener(
            RadioButtonClicked(
                R.id.rbEmailBcc
            )
        )

        compositeDisposable = CompositeDisposable()

        // HIDE_FILTER_FIELD hides the edit text. The dialog then still loads once with the current
        // input.
        if (getArgumentsForDialog().getBoolean(Args.HIDE_FILTER_FIELD.name)) {
            editText.visibility = View.GONE
        } else {
            editText.visibility = View.VISIBLE
        }

        // Only the first call creates and registers the watcher, so running initContent again does
        // not add a second listener.
        if (textWatcher == null) {
            textWatcher = KeyWatcher()
            editText.addTextChangedListener(textWatcher)
        }

        // The timer gets this dialog as its TimerCallback and the value 500. KeyWatcher resets it,
        // and timerCallback reloads.
        if (callbackTimer == null) {
            callbackTimer = CallbackTimer(this, 500)
        }

        // A fresh empty list is created for each initContent, and the new adapter is built around
        // it.
        alIxrivikObjectReference = ArrayList()
        searchResultContentAdapter =
            SearchResultContentAdapter(
                alIxrivikObjectReference,
                this,
                SearchResultClicked()
            )

        dialogView.findViewById<RecyclerView>(R.id.rvSearchResults).layoutManager =
            LinearLayoutManager(context)
        dialogView.findViewById<RecyclerView>(R.id.rvSearchResults).adapter =
            searchResultContentAdapter

        // Loads results straight away with the current input, so the list is filled before the
        // user types.
        startLoadingItems()

        return dialogView
    }

    override fun onStart() {
        super.onStart()

        // If the dialog or its window is missing, onStart returns without dimming. Otherwise
        // FLAG_DIM_BEHIND is added to the existing flags with a dim amount of 0.3.
        val dialog = dialog ?: return
        val window = dialog.window ?: return
        val params = window.attributes
        params.dimAmount = 0.3f
        params.flags = params.flags or WindowManager.LayoutParams.FLAG_DIM_BEHIND
        window.attributes = params
    }

    /**
     * Runs when the CallbackTimer fires. It reloads using whatever text is entered at that moment.
     */
    override fun timerCallback() {
        startLoadingItems()
    }

    /**
     * Object types that are not listed fall to the empty else branch, so no load happens and the
     * list stays as it is.
     */
    private fun startLoadingItems() {
        val filter = getSearchInput()
        when (ixrivikObjectType) {
            IxrivikObjectType.XCCPhoneLine -> loadPhonelines(filter)
            IxrivikObjectType.X1Object, IxrivikObjectType.Person, IxrivikObjectType.Addressable, IxrivikObjectType.UnknownAddressable -> loadAddressables(
                filter
            )
            IxrivikObjectType.XCCWallboardEntry -> loadWallboards(filter)
            IxrivikObjectType.Organisation -> loadOrganisations(filter)
            IxrivikObjectType.Employee -> showEmployments(filter)
            else -> {}
        }
    }

    /**
     * Errors from every server loader go through onAddressableReferencesLoadedError.
     */
    private fun loadAddressables(filter: String) {
        compositeDisposable.add(
            addressableApiService.getAddressableReferences(filter)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { this.onAddressableReferencesLoaded(it) },
                    { this.onAddressableReferencesLoadedError(it.asRetrofitException()) })
        )
    }

    private fun onAddressableReferencesLoaded(addressables: List<AddressableReference>) {
        // Results can arrive after the fragment is detached. This return stops requireContext from
        // being called in that state.
        if (!isAdded) return

        alIxrivikObjectReference.clear()

        // The input is read again when the results arrive, so it can differ from the filter that
        // was sent.
        val searchInput = getSearchInput()
        // When the input is not empty, a search entry built from the typed text goes first.
        if (searchInput.isNotEmpty()) {
            alIxrivikObjectReference.add(
                SpecialIxrivikSearchReference.add(
                    requireContext(),
                    searchInput
                )
            )
        }

        // True only when both the list and the results are empty. For example, input "ab" with no
        // results leaves just the search entry, while empty input with no results gives the
        // no-results entry.
        if (shouldAddNoResultsEntry(addressables)) {
            addNoResultsEntry()
        } else {
            addressables.forEach {
                // Entries with an empty common name are skipped. Type Addressable accepts any
                // object type; for example, a Person search drops an Organisation entry.
                if (it.commonName.isNotEmpty()) {
                    if (ixrivikObjectType == IxrivikObjectType.Addressable || it.objectType == ixrivikObjectType) {
                        alIxrivikObjectReference.add(IxrivikObjectReference(it))
                    }
                }
            }
        }

        // Refreshes the whole list, because it was rebuilt from scratch.
        searchResultContentAdapter?.notifyDataSetChanged()
    }

    private fun loadPhonelines(filter: String) {
        compositeDisposable.add(
            settingsApiService.getPhoneLines(filter)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { this.onPhoneLinesLoaded(it) },
                    { this.onAddressableReferencesLoadedError(it.asRetrofitException()) })
        )
    }

    /**
     * Phone lines get no search entry, so an empty result always gives the no-results entry.
     */
    private fun onPhoneLinesLoaded(phoneLines: List<XCCPhoneLine>) {
        if (!isAdded) return

        alIxrivikObjectReference.clear()

        if (shouldAddNoResultsEntry(phoneLines)) {
            addNoResultsEntry()
        } else {
            phoneLines.forEach {
                alIxrivikObjectReference.add(IxrivikObjectReference(it))
            }
        }

        searchResultContentAdapter?.notifyDataSetChanged()
    }

    private fun loadWallboards(filter: String) {
        compositeDisposable.add(
            wallboardApiService.getWallBoardsList(filter)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<List<Wallboard>> { wallboards ->
                    if (!isAdded) return@Consumer
                    onWallboardsLoaded(wallboards)
                },
                    Consumer { throwable ->
                        Log.e(TAG, "getCalendarAppointments()::Failed", throwable)
                        onAddressableReferencesLoadedError(throwable.asRetrofitException())
                    }
                )
        )
    }

    private fun onWallboardsLoaded(wallboards: List<Wallboard>) {
        if (!isAdded) return

        alIxrivikObjectReference.clear()

        if (shouldAddNoResultsEntry(wallboards)) {
            addNoResultsEntry()
        } else {
            wallboards.forEach {
                alIxrivikObjectReference.add(IxrivikObjectReference(it))
            }
        }

        searchResultContentAdapter?.notifyDataSetChanged()
    }

    /**
     * Uses the addressable endpoint and keeps only Organisation references before calling the
     * handler.
     */
    private fun loadOrganisations(filter: String) {
        compositeDisposable.add(
            addressableApiService.getAddressableReferences(filter)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { this.onOrganisationsLoaded(it.filter { reference -> reference.objectType == IxrivikObjectType.Organisation }) },
                    { this.onAddressableReferencesLoadedError(it.asRetrofitException()) })
        )
    }

    private fun onOrganisationsLoaded(organisations: List<AddressableReference>) {
        if (!isAdded) return

        alIxrivikObjectReference.clear()
        // The search entry is added even when the input is empty. The list is then never empty, so
        // the no-results check below is always false here.
        alIxrivikObjectReference.add(
            SpecialIxrivikSearchReference.add(
                requireContext(),
                getSearchInput()
            )
        )

        if (shouldAddNoResultsEntry(organisations)) {
            addNoResultsEntry()
        } else {
            organisations.forEach {
                alIxrivikObjectReference.add(IxrivikObjectReference(it))
            }
        }

        searchResultContentAdapter?.notifyDataSetChanged()
    }

    /**
     * No server call is made. The entries come straight from alEmployee without text filtering;
     * the filter only decides whether a search entry is added.
     */
    private fun showEmployments(filter: String) {
        if (!isAdded) return

        alIxrivikObjectReference.clear()

        if (filter.isNotEmpty()) {
            alIxrivikObjectReference.add(
                SpecialIxrivikSearchReference.add(requireContext(), filter)
            )
        }

        if (shouldAddNoResultsEntry(alEmployee!!)) {
            addNoResultsEntry()
        } else {
            alEmployee!!.forEach {
                alIxrivikObjectReference.add(IxrivikObjectReference(it))
            }
        }

        searchResultContentAdapter?.notifyDataSetChanged()
    }

    /**
     * Must run after the special entries are added, because those entries count toward the list
     * being non-empty.
     */
    private fun <T> shouldAddNoResultsEntry(newObjects: List<T>): Boolean {
        return (alIxrivikObjectReference.isEmpty() && newObjects.isEmpty()
                )
    }

    /**
     * Adds the no-results marker entry. SearchResultClicked does not pass it to the callback.
     */
    private fun addNoResultsEntry() {
        alIxrivikObjectReference.add(SpecialIxrivikSearchReference.noResults(requireContext()))
    }

    /**
     * Builds an error dialog for the exception on the activity. Nothing is shown once the fragment
     * is detached.
     */
    private fun onAddressableReferencesLoadedError(retrofitException: RetrofitException) {
        if (!isAdded) return

        val retrofitErrorDialog = RetrofitErrorDialogFactory().createDialog(
            retrofitException,
            requireActivity()
        )
        retrofitErrorDialog.show(activity)
    }

    // Keeps the To/Cc/Bcc radio buttons mutually exclusive.
    private inner class RadioButtonClicked(private val resourceId: Int) :
        View.OnClickListener {

        /**
         * Unchecks the other two buttons. The !! lookups mean all three buttons must be in the
         * layout once any one of them has this listener.
         */
        override fun onClick(v: View) {
            when (resourceId) {
                R.id.rbEmailTo -> {
                    dialogView.findViewById<RadioButton>(R.id.rbEmailCc)!!.isChecked = false
                    dialogView.findViewById<RadioButton>(R.id.rbEmailBcc)!!.isChecked = false
                }
                R.id.rbEmailCc -> {
                    dialogView.findViewById<RadioButton>(R.id.rbEmailTo)!!.isChecked = false
                    dialogView.findViewById<RadioButton>(R.id.rbEmailBcc)!!.isChecked = false
                }
                R.id.rbEmailBcc -> {
                    dialogView.findViewById<RadioButton>(R.id.rbEmailTo)!!.isChecked = false
                    dialogView.findViewById<RadioButton>(R.id.rbEmailCc)!!.isChecked = false
                }
            }
        }
    }

    /**
     * Only afterTextChanged does anything; the other two TextWatcher methods are left empty.
     */
    @Suppress("UNUSED_PARAMETER")
    private inner class KeyWatcher : TextWatcher {

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        /**
         * Each edit resets the timer, and the reload happens in timerCallback.
         */
        override fun afterTextChanged(s: Editable) {
            callbackTimer?.reset()
        }
    }

    protected inner class SearchResultClicked : SearchResultContentAdapter.SearchResultClickListener {

        override fun onItemClicked(item: IxrivikObjectReference) {
            // The no-results marker is not forwarded. In both cases pending loads are cleared and
            // the dialog closes.
            if (item.isEmptyResultObject.not()) {
                callback?.onObjectReferenceSelected(item)
            }

            compositeDisposable.clear()
            dismiss()
        }
    }

    companion object {

        @JvmOverloads
        fun newInstance(
            context: Context,
            ixrivikObjectType: IxrivikObjectType,
            hideFilterField: Boolean,
            addressElementType: AddressElementType? = null
        ): DialogSearchObjectReference {
            return newInstance(
                ixrivikObjectType,
                hideFilterField,
                getTitle(context, ixrivikObjectType),
                addressElementType
            )
        }

        @JvmOverloads
        fun newInstance(
            ixrivikObjectType: IxrivikObjectType,
            hideFilterField: Boolean,
            customTitle: String,
            addressElementType: AddressElementType? = null
        ): DialogSearchObjectReference {
            // Content layout, title and close icon are set on the instance. The three settings go
            // into the arguments bundle, keyed by Args names.
            val dialogSearchObjectReference = DialogSearchObjectReference()

            dialogSearchObjectReference.setContentResource(R.layout.dialog_content_search_object_reference)
            dialogSearchObjectReference.setTitle(customTitle)
            dialogSearchObjectReference.setTitleHasCloseIcon(true)

            val arguments = Bundle()
            arguments.putSerializable(Args.IXRIVIK_OBJECT_TYPE.name, ixrivikObjectType)
            arguments.putBoolean(Args.HIDE_FILTER_FIELD.name, hideFilterField)
            arguments.putSerializable(Args.ADDRESS_ELEMENT_TYPE.name, addressElementType)
            dialogSearchObjectReference.arguments = arguments

            return dialogSearchObjectReference
        }

        /**
         * Maps each listed type to a string resource. Any other type falls back to its enum name.
         */
        private fun getTitle(context: Context, ixrivikObjectType: IxrivikObjectType): String {
            return when (ixrivikObjectType) {
                IxrivikObjectType.XCCPhoneLine -> context.getString(R.string.phone_line)
                IxrivikObjectType.Person -> context.getString(R.string.person)
                IxrivikObjectType.Organisation -> context.getString(R.string.organisation)
                IxrivikObjectType.X1Object -> context.getString(R.string.x1object)
                IxrivikObjectType.Addressable -> context.getString(R.string.addressable)
                IxrivikObjectType.UnknownAddressable -> context.getString(R.string.unknown_addressable)
                IxrivikObjectType.Employee -> context.getString(R.string.employment)
                IxrivikObjectType.XCCWallboardEntry -> context.getString(R.string.wallboard_entry_title)
                else -> ixrivikObjectType.name
            }
        }
    }

    /**
     * The names of these constants are used as the keys in the arguments bundle.
     */
    private enum class Args {
        IXRIVIK_OBJECT_TYPE, HIDE_FILTER_FIELD, ADDRESS_ELEMENT_TYPE
    }
}
