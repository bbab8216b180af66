/*
 * Lets the user add a name passed in as commonName as a new person, a new organisation, or a new
 * e-mail or phone telecom address, optionally tied to a person, an organisation and a job title,
 * and saves the result through the view model. The arguments read in onCreate decide a TargetType
 * in initViews, and that type picks which fixed and search rows are shown. The search dialogs and
 * clear buttons fill or reset the shared reference, existing-object and job-title fields, and
 * refreshVisibility recomputes the save button and employment rows after each change. Saving runs
 * a chain of asynchronous steps: create person, create organisation, patch employment, patch
 * telecom address, join the unknown addressable. Each step is started from the completion callback
 * of the one before, and the chain ends in the addressable overview or an error dialog. Every
 * request's disposable is added to compositeDisposable.
 */
package com.ixrivik.android.fragment

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.ixrivik.android.R
import com.ixrivik.android.enums.AddressableType
import com.ixrivik.android.fragment.dialogs.DialogSearchObjectReference
import com.ixrivik.android.interfaces.CallbackSearchObjectReference
import com.ixrivik.android.interfaces.CommandBarOwner
import com.ixrivik.android.model.EmailAddress
import com.ixrivik.android.model.PhoneNumber
import com.ixrivik.android.model.IxrivikObjectReference
import com.ixrivik.android.navigation.StartAddressableOverviewHandler
import com.ixrivik.android.server.model.RetrofitException
import com.ixrivik.android.server.model.asRetrofitException
import com.ixrivik.android.util.logging.ExceptionHandler
import com.ixrivik.android.util.logging.Log
import com.ixrivik.android.viewmodel.NewAddressableCreatorViewModel
import com.ixrivik.restclient.json.PatchDocument
import com.ixrivik.restclient.json.PatchDocument.PatchOperation
import com.ixrivik.restclient.model.Addressable
import com.ixrivik.restclient.model.AddressableReference
import com.ixrivik.restclient.model.Employee
import com.ixrivik.restclient.model.Organisation
import com.ixrivik.restclient.model.Person
import com.ixrivik.restclient.model.TelecomAddress
import com.ixrivik.restclient.model.TelecomAddress.TelecomType
import com.ixrivik.restclient.model.IxrivikObject
import com.ixrivik.restclient.model.IxrivikObjectType
import io.reactivex.rxjava3.functions.Action
import io.reactivex.rxjava3.functions.Consumer
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * KoinComponent is what lets the inject() delegate below resolve the overview handler inside a
 * fragment.
 */
class NewAddressableCreatorFragment : BaseFragment(), KoinComponent {

    private val TAG = Log.getTag(NewAddressableCreatorFragment::class.java)
    /**
     * Resolved lazily by Koin on first use. It is only used at the end of a successful chain to
     * open the overview of the created or patched person or organisation.
     */
    val startAddressableOverviewHandler: StartAddressableOverviewHandler by inject()
    /**
     * Every server call goes through this view model. After a call completes, the callbacks read
     * the result back from it (addressableReference or getAddressable()), so they rely on it
     * holding the last response.
     */
    private val viewModel: NewAddressableCreatorViewModel by viewModel()


    /**
     * The text being added. It becomes the new person's or organisation's name, or the e-mail or
     * phone value of a telecom target, and it is shown quoted in the header.
     */
    private var commonName: String? = null
    /**
     * Decided once in initViews. It stays null when no addressable type was passed, or when an
     * unknown addressable is neither a phone number nor an e-mail address; executeSave then does
     * nothing.
     */
    private var targetType: TargetType? = null
    private var addressableType: AddressableType? = null
    /**
     * When present, it is joined into whichever addressable received the telecom address. When
     * absent, the telecom flow finishes right after the patch.
     */
    private var unknownAddressable: Addressable? = null
    override lateinit var commandBarOwner: CommandBarOwner

    /**
     * The job title of the employment to create or use. An empty string means no employment. It is
     * set by typing, by picking a new employment, or from the first employment of a picked person.
     */
    private var newJobTitle: String? = null

    /**
     * Each reference/existing pair works the same way. The reference is what the search dialog
     * returned and may be a new, unsaved object. The existing field holds the full object fetched
     * from the server or returned after creating it. The clear listeners reset the members of each
     * pair together.
     */
    private var personObjectReference: IxrivikObjectReference? = null
    private var existingPerson: Person? = null
    private var organisationObjectReference: IxrivikObjectReference? = null
    private var existingOrganisation: Organisation? = null
    private var employeeObjectReference: IxrivikObjectReference? = null
    private var existingEmployee: Employee? = null
    /**
     * Employments of the picked existing person. They are offered as choices in the employment
     * search dialog and are used to resolve a picked employment by its oid.
     */
    private var alEmployee: MutableList<Employee> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Every argument is optional, and a missing key leaves its field null. A present
        // addressableType or unknownAddressable value must have the cast type, otherwise the cast
        // throws.
        if (arguments?.containsKey("commonName") == true) {
            commonName = arguments?.getString("commonName")
        }

        if (arguments?.containsKey("addressableType") == true) {
            addressableType = arguments?.get("addressableType") as AddressableType
        }

        if (arguments?.containsKey("unknownAddressable") == true) {
            unknownAddressable = arguments?.get("unknownAddressable") as Addressable
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement CommandBarOwner, otherwise this cast throws
        // ClassCastException before any view is built.
        commandBarOwner = context as CommandBarOwner
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The shared command bar stays hidden while this screen is shown, because it has its own
        // back and save buttons.
        commandBarOwner.commandBar.showCommandBar(false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.new_addressable_creator_fragment, container, false)

        // This runs before onCreateView returns, so any code inside initViews that reads view
        // instead of rootView still sees no view.
        initViews(rootView)

        return rootView
    }

    private fun initViews(rootView : View) {
            // Every edit of the job title field updates newJobTitle and the save button through
            // EmploymentTextChanged.
            rootView.findViewById<EditText>(R.id.etFixedEmployment).addTextChangedListener(EmploymentTextChanged())

        // Link onClick listeners
            rootView.findViewById<LinearLayout>(R.id.llSearchPerson).setOnClickListener(AddPersonClicked())
            rootView.findViewById<ImageView>(R.id.ivClearPerson).setOnClickListener(OnClearPersonClicked())
            rootView.findViewById<LinearLayout>(R.id.llSearchOrganisation).setOnClickListener(AddOrganisationClicked())
            rootView.findViewById<ImageView>(R.id.ivClearOrganisation).setOnClickListener(OnClearOrganisationClicked())
            rootView.findViewById<LinearLayout>(R.id.llSearchEmployment).setOnClickListener(AddEmploymentClicked())
            rootView.findViewById<ImageView>(R.id.ivClearEmployment).setOnClickListener(OnClearEmploymentClicked())

        // The progress bar stays hidden until a save starts. Each save step shows it, and the
        // final or error step hides it.
        val pbBusyIndicator = rootView.findViewById<ProgressBar>(R.id.pbBusyIndicator)



        pbBusyIndicator.visibility = View.GONE
        // Starting from an empty string matters because the runners and linkTelecomAddress call
        // isEmpty or isNotEmpty on newJobTitle with a non-null assertion.
        newJobTitle = ""
        alEmployee = ArrayList<Employee>()


        // Example: type UNKNOWN_ADDRESSABLE with commonName as a valid e-mail address gives
        // NEW_EMAIL; type ORGANISATION gives NEW_ORGANISATION whatever the text is.
        if (null != addressableType) {
            when (addressableType) {
                AddressableType.PERSON -> {
                    // A person target whose name parses as a phone number or an e-mail address is
                    // handled as a new telecom address rather than a new person.
                    if (PhoneNumber.isValid(commonName)) {
                        // The common name is a phone number, so add it as a telecom address
                        targetType = TargetType.NEW_PHONE
                    } else if (EmailAddress.isValid(commonName)) {
                        targetType = TargetType.NEW_EMAIL
                    } else {
                        // The common name is neither a phone number nor an e-mail address, so create a new person
                        targetType = TargetType.NEW_PERSON
                    }
                }
                AddressableType.ORGANISATION -> {
                    // Create a new organisation
                    targetType = TargetType.NEW_ORGANISATION
                }
                // If the name is neither a phone number nor an e-mail address, targetType stays
                // null. No rows are hidden below, and saving has no effect.
                AddressableType.UNKNOWN_ADDRESSABLE -> {
                    if (PhoneNumber.isValid(commonName)) {
                        targetType = TargetType.NEW_PHONE
                    } else if (EmailAddress.isValid(commonName)) {
                        targetType = TargetType.NEW_EMAIL
                    }
                }
                // These types are reported and the method returns early, so the rows are never set
                // up.
                AddressableType.OBJECT, AddressableType.ADDRESS_LIST, AddressableType.UNKNOWN -> {
                    ExceptionHandler(TAG).logAndReport("This (new) addressable type is not (yet) implemented: " + addressableType?.name)
                    return
                }
                null -> {}
            }
        }

        // Set header and toggle fixed/searches
        setHeader()

        // What remains shown per target: a person target keeps the fixed person row and the
        // organisation search; an organisation target keeps only the fixed organisation row; a
        // telecom target keeps its fixed value plus both the person and organisation searches.
        // Employment rows are decided later by refreshVisibility.
        if (null != targetType) {
            when (targetType) {
                TargetType.NEW_PERSON -> {
                    rootView.findViewById<LinearLayout>(R.id.llSearchPerson).visibility = View.GONE
                    rootView.findViewById<LinearLayout>(R.id.llFixedEmail).visibility = View.GONE
                    rootView.findViewById<LinearLayout>(R.id.llFixedPhoneNumber).visibility = View.GONE
                    rootView.findViewById<LinearLayout>(R.id.llFixedOrganisation).visibility = View.GONE
                    rootView.findViewById<LinearLayout>(R.id.llSearchEmployment).visibility = View.GONE
                    rootView.findViewById<LinearLayout>(R.id.llFixedEmployment).visibility = View.GONE
                    rootView.findViewById<TextView>(R.id.tvFixedPerson).setText(commonName)
                }
                TargetType.NEW_ORGANISATION -> {
                    rootView.findViewById<LinearLayout>(R.id.llSearchPerson).visibility = View.GONE
                    rootView.findViewById<LinearLayout>(R.id.llSearchOrganisation).visibility = View.GONE
                    rootView.findViewById<LinearLayout>(R.id.llFixedPerson).visibility = View.GONE
                    rootView.findViewById<LinearLayout>(R.id.llSearchEmployment).visibility = View.GONE
                    rootView.findViewById<LinearLayout>(R.id.llFixedEmail).visibility = View.GONE
                    rootView.findViewById<LinearLayout>(R.id.llFixedPhoneNumber).visibility = View.GONE
                    rootView.findViewById<LinearLayout>(R.id.llFixedEmployment).visibility = View.GONE
                    rootView.findViewById<TextView>(R.id.tvFixedOrganisation).setText(commonName)
                }
                // Telecom targets keep both search rows so the address can be attached to a
                // person, an organisation, or one of a person's employments.
                TargetType.NEW_EMAIL -> {
                    rootView.findViewById<LinearLayout>(R.id.llFixedPerson).visibility = View.GONE
                    rootView.findViewById<LinearLayout>(R.id.llFixedOrganisation).visibility = View.GONE
                    rootView.findViewById<LinearLayout>(R.id.llFixedPhoneNumber).visibility = View.GONE
                    rootView.findViewById<LinearLayout>(R.id.llSearchEmployment).visibility = View.GONE
                    rootView.findViewById<LinearLayout>(R.id.llFixedEmployment).visibility = View.GONE
                    rootView.findViewById<TextView>(R.id.tvFixedEmail).setText(commonName)
                }
                TargetType.NEW_PHONE -> {
                    rootView.findViewById<LinearLayout>(R.id.llFixedPerson).visibility = View.GONE
                    rootView.findViewById<LinearLayout>(R.id.llFixedOrganisation).visibility = View.GONE
                    rootView.findViewById<LinearLayout>(R.id.llFixedEmail).visibility = View.GONE
                    rootView.findViewById<LinearLayout>(R.id.llSearchEmployment).visibility = View.GONE
                    rootView.findViewById<LinearLayout>(R.id.llFixedEmployment).visibility = View.GONE
                    rootView.findViewById<TextView>(R.id.tvFixedPhoneNumber).setText(commonName)
                }
                null -> {}
            }
        }

        // Both this call and the setHeader call above go through view?, which is still null while
        // onCreateView runs, so they change nothing yet. onViewCreated repeats them once the view
        // is set.
        refreshVisibility()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setHeader()
        refreshVisibility()
        // The button listeners use requireView(), so they can only be attached here, after the
        // view exists.
        setListeners()
    }

    private fun setListeners() {
        this.setBackButtonListener()
        this.setSaveButtonListener()
    }

    private fun setBackButtonListener() {
        requireView().findViewById<TextView>(R.id.back_button).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                // The flag is inherited from the base fragment and is set before leaving through
                // the activity's back handling.
                shouldHideKeyboard = true
                activity?.onBackPressed()
            }
        })
    }

    private fun setSaveButtonListener() {
        requireView().findViewById<TextView>(R.id.save_button).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                // The keyboard is hidden before the save chain starts, so the progress bar and any
                // error dialog are not covered.
                softKeyboard.hide(activity as Activity?)
                executeSave()
            }
        })
    }

    private fun executeSave() {
        // Telecom targets do not save directly. newTelecomAddressRunner first creates any new
        // person, organisation or employment that was picked.
        when (targetType) {
            TargetType.NEW_PERSON -> {
                newPersonRunner()
            }
            TargetType.NEW_ORGANISATION -> {
                newOrganisationRunner()
            }
            TargetType.NEW_EMAIL, TargetType.NEW_PHONE -> {
                newTelecomAddressRunner()
            }
            null -> {}
        }
    }

    /**
     * Chosen in initViews from the addressable type and commonName. It drives the header, which
     * rows are visible, the save rules and which runner executeSave starts.
     */
    enum class TargetType {
        NEW_PHONE, NEW_EMAIL, NEW_PERSON, NEW_ORGANISATION
    }


    /**
     * Creates a person. It is used for a NEW_PERSON target and for a new person picked during a
     * telecom flow. For a person target it is named after commonName; otherwise it takes the
     * picked reference's label.
     */
    private fun newPersonRunner() {
        // Show progress indicator
        requireView().findViewById<ProgressBar>(R.id.pbBusyIndicator).visibility = View.VISIBLE

        // Send request to finish task
        val addressableReference = createAddressableReference(AddressableType.PERSON, personObjectReference)
        compositeDisposable.addAll(viewModel.createAddressable(addressableReference)
                .subscribe(Action {
                // If the fragment was detached before the response arrived, the chain stops here
                // and no further request is made.
                if (isAdded) {
                    val addressable = viewModel.addressableReference
                    if (addressable != null) {
                        // The created person becomes existingPerson for later steps. Example: a
                        // new person with an existing organisation leads to createEmployment; with
                        // a new organisation, newOrganisationRunner runs first and links the
                        // employment afterwards; with no organisation, the chain finishes.
                        existingPerson = addressable as Person

                        // Check whether employment needs to be created
                        if (organisationObjectReference == null) {
                            // No organisation needs to be created, so finish task
                            onNewAddressableCreationFinishedSuccess()
                        } else if (organisationObjectReference!!.isNewObject) {
                            // First, organisation needs to be created
                            newOrganisationRunner()
                        } else {
                            // Create the employment
                            createEmployment()
                        }
                    }
                }
            }, Consumer { throwable ->
                errorFinish(throwable?.asRetrofitException())
            }))
    }

    /**
     * Creates an organisation, either as the target itself or as a new organisation picked for a
     * person. When it is reached from newPersonRunner, existingPerson is already set, so
     * createEmployment can link the two.
     */
    private fun newOrganisationRunner() {
        // Show progress indicator
        requireView().findViewById<ProgressBar>(R.id.pbBusyIndicator).visibility = View.VISIBLE

        // Send request to finish task
        val addressableReference = createAddressableReference(AddressableType.ORGANISATION, organisationObjectReference)
        compositeDisposable.addAll(viewModel.createAddressable(addressableReference)
                .subscribe(Action {
                if (isAdded) {
                    val addressable = viewModel.addressableReference
                    if (addressable != null) {
                        // The chain continues to an employment only when a job title was entered
                        // or chosen. An empty title goes straight to the finishing step.
                        existingOrganisation = addressable as Organisation

                        // Check whether employment needs to be created
                        if (newJobTitle!!.isNotEmpty()) {
                            // Create the employment
                            createEmployment()
                        } else {
                            // No employment needs to be created, finish task
                            onNewAddressableCreationFinishedSuccess()
                        }
                    }
                }
            }, Consumer { throwable ->
                errorFinish(throwable?.asRetrofitException())
            }))
    }

    /**
     * The person or organisation that is the target itself is named after commonName; any other
     * new object (a telecom target's, or a new person's organisation) after the label of the picked
     * reference, so that reference must not be null then.
     */
    private fun createAddressableReference(addressableType: AddressableType, ixrivikObjectReference: IxrivikObjectReference?): AddressableReference {
        val addressableReference: AddressableReference
        // && binds tighter than ||. So NEW_PERSON with PERSON uses commonName, NEW_PERSON with
        // ORGANISATION uses the organisation reference's label, NEW_ORGANISATION uses commonName
        // for any type, and telecom targets always use the label.
        if (targetType == TargetType.NEW_PERSON && addressableType == AddressableType.PERSON || targetType == TargetType.NEW_ORGANISATION) {
            addressableReference = AddressableReference(null, addressableType, commonName)
        } else {
            addressableReference = AddressableReference(null, addressableType, ixrivikObjectReference!!.label)
        }
        addressableReference.changeType = IxrivikObject.ChangeType.Created
        return addressableReference
    }


    /**
     * Starts at most one step and returns. Each step's chain ends in
     * onNewAddressableCreationFinishedSuccess, which links the telecom address, so returning keeps
     * the address from being linked twice. The order person, organisation, employment makes sure
     * that a new person exists before any employment is patched onto it.
     */
    private fun newTelecomAddressRunner() {

        // First finish any unfinished new person/organisation work
        if (personObjectReference != null && personObjectReference!!.isNewObject) {
           newPersonRunner()
           return
        }
        if (organisationObjectReference != null && organisationObjectReference!!.isNewObject) {
            newOrganisationRunner()
            return
        }
        // Reached when the person and organisation already exist and only the employment is new.
        // createEmployment then patches existingPerson directly.
        if (employeeObjectReference != null && employeeObjectReference!!.isNewObject) {
            createEmployment()
            return
        }

        // All preparations done, finish task by creating telecom address and linking the unknown addressable
        onNewAddressableCreationFinishedSuccess()
    }

    /**
     * Adds an employment to existingPerson. existingOrganisation must already be set, and
     * existingPerson must be non-null, otherwise no request is sent. On success the chain
     * continues in onNewAddressableCreationFinishedSuccess.
     */
    private fun createEmployment() {
        // Show progress indicator
        requireView().findViewById<ProgressBar>(R.id.pbBusyIndicator).visibility = View.VISIBLE

        // Send request to finish task
        val patchOperations = ArrayList<PatchOperation>()
        // Example: organisation oid "o1" and job title "Dev" give ADD /employment/1 with value
        // "o1", then REPLACE /employment/1/jobTitle with value "Dev". The ADD must come first so
        // the REPLACE has an entry to change.
        patchOperations.add(PatchDocument.PatchOperation(PatchDocument.PatchOperator.ADD, "/employment/1", existingOrganisation!!.oid))
        patchOperations.add(PatchDocument.PatchOperation(PatchDocument.PatchOperator.REPLACE, "/employment/1"+ "/jobTitle", newJobTitle))
        val patchDocument = PatchDocument(patchOperations)


        existingPerson?.let {
            compositeDisposable.addAll(viewModel.patchAddressable(oid =it.oid, patchDocument = patchDocument)
                    .subscribe(Action {

                        // For a telecom target this goes on to linkTelecomAddress. For a person
                        // target it opens the person's overview.
                        this@NewAddressableCreatorFragment.onNewAddressableCreationFinishedSuccess()
                    }, Consumer { throwable ->
                        errorFinish(throwable?.asRetrofitException())
                    }))
        }
    }

    /**
     * This is where every creation step ends up. Person and organisation targets are finished here
     * and open their overview. Telecom targets still need their address patched.
     */
    private fun onNewAddressableCreationFinishedSuccess() {
        when (targetType) {
            TargetType.NEW_PERSON -> {
                // Hide progress indicator
                requireView().findViewById<ProgressBar>(R.id.pbBusyIndicator).visibility = View.GONE
                // The cast requires the Person to also be an AddressableReference, and activity!!
                // requires the fragment to still be attached.
                startAddressableOverviewHandler.openAddressableOverviewIfPossible(existingPerson!! as AddressableReference, activity!!)
            }
            TargetType.NEW_ORGANISATION -> {
                // Hide progress indicator
                requireView().findViewById<ProgressBar>(R.id.pbBusyIndicator).visibility = View.GONE
                startAddressableOverviewHandler.openAddressableOverviewIfPossible(existingOrganisation!! as AddressableReference, activity!!)
            }
            TargetType.NEW_EMAIL, TargetType.NEW_PHONE -> {
                linkTelecomAddress()
            }
            null -> {}
        }
    }

    /**
     * Picks which addressable receives the new telecom address, based on which references were
     * picked and on the job title. The else branch only keeps the compiler satisfied, since this
     * is only reached for the two telecom targets.
     */
    private fun linkTelecomAddress() {
        var telecomAddress: TelecomAddress
        when (targetType) {
            TargetType.NEW_EMAIL -> {
                // The address value is commonName itself, which initViews already checked as a
                // valid e-mail address or phone number.
                telecomAddress = TelecomAddress(TelecomType.Email, commonName, null)
            }
            TargetType.NEW_PHONE -> {
                telecomAddress = TelecomAddress(TelecomType.Telephone_and_SMS, commonName, null)
            }
            else -> {
                // No others possible
                telecomAddress = TelecomAddress(TelecomType.Telephone_and_SMS, commonName, null)
            }
        }

        // Check which path and/or addressable to use
        if (newJobTitle!!.isEmpty()) {

            // With no job title and both selections made, the organisation takes precedence over
            // the person. If the matching existing field is null, the cast yields null and
            // addTelecomAddressTo sends nothing.
            if (organisationObjectReference != null) {
                // Add telecom address directly to organisation
                addTelecomAddressTo(existingOrganisation as AddressableReference?, "/telecomAddress/1", telecomAddress)
            } else if (personObjectReference != null) {
                // Add telecom address directly to person
                addTelecomAddressTo(existingPerson as AddressableReference?, "/telecomAddress/1", telecomAddress)
            }
        } else {

            // A known employment is patched through the person from the person reference. Example:
            // employee oid "e7" gives the path /employment/e7/telecomAddress/1.
            if (this@NewAddressableCreatorFragment.existingEmployee != null) {
                // Add telecom address to employment
                val path = "/employment/"+existingEmployee!!.oid+"/telecomAddress/1"
                addTelecomAddressTo(personObjectReference!!.addressableReference, path, telecomAddress)
            }
            else {

                // First, get data for indicated person, to retrieve employments for this person
                compositeDisposable.addAll(viewModel.getAddressable(existingPerson!!.oid)
                        .subscribe(Action {
                            val addressableReference = viewModel.getAddressable()
                            existingPerson = addressableReference as Person
                            this@NewAddressableCreatorFragment.requireView().findViewById<TextView>(R.id.tvSearchPerson).setText(existingPerson!!.commonName)

                            alEmployee = existingPerson!!.employments
                            // Every employment whose title equals newJobTitle gets its own patch,
                            // and each patch runs its own join or finish step. If none match,
                            // nothing is patched and the chain ends with only a visibility
                            // refresh.
                            alEmployee.forEach { employee ->
                                if (employee.jobTitle == newJobTitle) {
                                    // matching employment found, add telecom address to it
                                    val path = "/employment/" + employee.oid + "/telecomAddress/1"
                                    addTelecomAddressTo(existingPerson as AddressableReference?, path, telecomAddress)
                                }
                            }

                            this@NewAddressableCreatorFragment.refreshVisibility()
                        }, Consumer { throwable ->
                            errorFinish(throwable?.asRetrofitException())
                        }))
            }
        }
    }

    /**
     * Adds one telecom entry at path on the given addressable. Example: path /telecomAddress/1
     * gives ADD /telecomAddress/1 with "", then REPLACE /telecomAddress/1/address and REPLACE
     * /telecomAddress/1/addressType. A null addressable sends nothing.
     */
    private fun addTelecomAddressTo(addressable: AddressableReference?, path: String, telecomAddress: TelecomAddress) {
        val patchOperations = ArrayList<PatchOperation>()
        // The empty ADD creates the entry, and the two REPLACE operations after it fill its
        // fields, so this order must be kept.
        patchOperations.add(PatchDocument.PatchOperation(PatchDocument.PatchOperator.ADD, path, ""))
        patchOperations.add(PatchDocument.PatchOperation(PatchDocument.PatchOperator.REPLACE, path + "/address", telecomAddress.address))
        patchOperations.add(PatchDocument.PatchOperation(PatchDocument.PatchOperator.REPLACE, path + "/addressType", telecomAddress.addressType))
        val patchDocument = PatchDocument(patchOperations)

        addressable?.let {
            compositeDisposable.addAll(viewModel.patchAddressable(oid = it.oid, patchDocument = patchDocument)
                    .subscribe(Action {
                        // Join the unknown addressable into the patched addressable
                        if (unknownAddressable != null) {
                            // The unknown addressable is joined into the same addressable that
                            // just received the address.
                            joinUnknownAddressable(unknownAddressable!!, addressable)
                        } else {
                            finishedCompletely()
                        }
                    }, Consumer { throwable ->
                        errorFinish(throwable?.asRetrofitException())
                    }))
        }
    }

    /**
     * This is the last server step of a telecom flow that has an unknown addressable. Success
     * leads to finishedCompletely; failure leads to the error dialog.
     */
    private fun joinUnknownAddressable(unknownAddressable: Addressable, targetAddressableReference: AddressableReference) {
        compositeDisposable.addAll(viewModel.joinUnknownAddressable(unknownAddressable, targetAddressableReference)
                .subscribe(Action {
                    this@NewAddressableCreatorFragment.finishedCompletely()
                }, Consumer { throwable ->
                    errorFinish(throwable?.asRetrofitException())
                }))
    }

    /**
     * Ends the telecom flow. When both exist, the person's overview is opened in preference to the
     * organisation's. A detached fragment does nothing.
     */
    private fun finishedCompletely() {
        if (!isAdded) {
            return
        }

        // Hide progress indicator
        requireView().findViewById<ProgressBar>(R.id.pbBusyIndicator).visibility = View.GONE

        // Complete task by opening the Addressable Overview
        if (existingPerson != null) {
            startAddressableOverviewHandler.openAddressableOverviewIfPossible(existingPerson!! as AddressableReference, activity!!)
        } else if (existingOrganisation != null) {
            startAddressableOverviewHandler.openAddressableOverviewIfPossible(existingOrganisation!! as AddressableReference, activity!!)
        }
    }

    /**
     * Shared failure handler for every request. It does nothing once the fragment is detached.
     * Otherwise it hides the progress bar and shows the error through the base fragment's
     * messageListener.
     */
    private fun errorFinish(retrofitException: RetrofitException?) {
        if (!isAdded) {
            return
        }

        // Hide progress indicator
        requireView().findViewById<ProgressBar>(R.id.pbBusyIndicator).visibility = View.GONE
        // Both messageListener and the converted exception must be non-null here, or the
        // assertions throw.
        messageListener!!.showRetrofitErrorDialog(retrofitException!!)
    }

    /**
     * Called after every selection, clear or fetch, so that the save button and the employment
     * rows match the current fields.
     */
    internal fun refreshVisibility() {
        updateSaveButtonVisibility()
        updateEmploymentVisibility()
    }

    private fun updateSaveButtonVisibility() {
        // Hide save button by default
        view?.findViewById<TextView>(R.id.save_button)?.visibility = View.GONE

        // Dependent on target type, show save button
        when (targetType) {
            TargetType.NEW_PERSON -> {
                // Show save button only when person is indicated, and an employment is indicated whenever an organisation is selected
                val personLength: Int = view?.findViewById<TextView>(R.id.tvFixedPerson)?.getText()?.length?:0
                if (personLength == 0) {
                    return
                }
                // This reads the text field, not newJobTitle, so a title that came only from a
                // picked employment does not count here.
                val fixedEmploymentLength: Int = view?.findViewById<EditText>(R.id.etFixedEmployment)?.getText()?.length?:0
                if (fixedEmploymentLength == 0) {
                    val organisationLength: Int = view?.findViewById<TextView?>(R.id.tvSearchOrganisation)?.getText()?.length?:0
                    if (organisationLength > 0) {
                        return
                    }
                }
            }
            TargetType.NEW_ORGANISATION -> {
                // Show save button only when organisation is indicated
                val organisationLength: Int = view?.findViewById<TextView?>(R.id.tvFixedOrganisation)?.getText()?.length?:0
                if (organisationLength == 0) {
                    return
                }
            }
            TargetType.NEW_EMAIL, TargetType.NEW_PHONE -> {
                // Show save button only when person or organisation is indicated

                val personLength: Int = view?.findViewById<TextView?>(R.id.tvSearchPerson)?.getText()?.length?:0
                val organisationLength: Int = view?.findViewById<TextView?>(R.id.tvSearchOrganisation)?.getText()?.length?:0
                if (personLength == 0 && organisationLength == 0) {
                    return
                }
                if (personLength > 0 && organisationLength > 0 && (newJobTitle!= null && newJobTitle!!.length == 0)) {
                    return
                }

                if(newJobTitle != null && newJobTitle!!.length > 0  && ((personLength == 0 ) || (organisationLength == 0 ))){
                    return
                }
            }
            else -> {
            }
        }

        // If all checks pass, show save button
        view?.findViewById<TextView>(R.id.save_button)?.setVisibility(View.VISIBLE)
    }

    /**
     * Both employment rows start hidden, and at most one is shown again, depending on what has
     * been picked.
     */
    private fun updateEmploymentVisibility() {
        view?.findViewById<LinearLayout>(R.id.llSearchEmployment)?.setVisibility(View.GONE)
        view?.findViewById<LinearLayout>(R.id.llFixedEmployment)?.setVisibility(View.GONE)
        // When both a fetched person and a fetched organisation exist, the search row lets the
        // user pick from alEmployee or name a new employment.
        if(existingPerson!= null && existingOrganisation!= null){

            view?.findViewById<LinearLayout>(R.id.llSearchEmployment)?.setVisibility(View.VISIBLE)

        }
        else if(personObjectReference!= null && organisationObjectReference!= null){

            // When both were picked but at least one is new and unsaved, there are no employments
            // to search, so the job title is typed instead.
            view?.findViewById<LinearLayout>(R.id.llFixedEmployment)?.setVisibility(View.VISIBLE)

        }
        else if (targetType == TargetType.NEW_PERSON && (organisationObjectReference!= null|| existingOrganisation!= null)){
            // A person target's person is fixed, so choosing an organisation alone is enough to
            // ask for a job title.
            view?.findViewById<LinearLayout>(R.id.llFixedEmployment)?.setVisibility(View.VISIBLE)

        }


    }

    /**
     * Example: "Add", "Person" and commonName "X" give "Add: Person 'X'". A null targetType leaves
     * the header empty.
     */
    private fun setHeader() {
        val addString = requireActivity().getString(R.string.add)
        var headerString: String = ""
        when (targetType) {
            TargetType.NEW_PERSON -> {
                headerString = addString + ": " + requireActivity().getString(R.string.person) + " '" + commonName + "'"
            }
            TargetType.NEW_ORGANISATION -> {
                headerString = addString + ": " + requireActivity().getString(R.string.organisation) + " '" + commonName + "'"
            }
            TargetType.NEW_EMAIL, TargetType.NEW_PHONE -> {
                headerString = addString + ": " + requireActivity().getString(R.string.telecom_address) + " '" + commonName + "'"
            }
            null -> {}
        }

        // This does nothing while the view is not yet set, which is why onViewCreated calls
        // setHeader again.
        view?.findViewById<TextView>(R.id.tvHeaderLine)?.setText(headerString)
    }

    /**
     * Opens the person search and also receives its result. An existing person is fetched in full
     * and its first employment is preselected; a new person only shows its label.
     */
    private inner class AddPersonClicked : View.OnClickListener, CallbackSearchObjectReference {

        override fun onClick(v: View) {
            DialogSearchObjectReference.newInstance(requireContext(), IxrivikObjectType.Person, false)
                    .setCallback(this)
                    .show(activity)
        }

        override fun onObjectReferenceSelected(ixrivikObjectReference: IxrivikObjectReference) {
            personObjectReference = ixrivikObjectReference

            //1. Get full information of selected person
            val oid: String = personObjectReference!!.addressableReference!!.oid
            // The oid is read before this check, so even a reference to a new object must carry an
            // addressableReference.
            if(!personObjectReference!!.isNewObject){


            compositeDisposable.addAll(viewModel.getAddressable(oid = oid)
                    .subscribe(Action {
                                if (isAdded) {
                                    val addressableReference =  viewModel.getAddressable()
                                    if (addressableReference != null) {
                                        existingPerson = addressableReference as Person
                                        this@NewAddressableCreatorFragment.requireView().findViewById<TextView>(R.id.tvSearchPerson).setText(existingPerson!!.commonName)

                                        alEmployee = existingPerson!!.employments
                                        // The first employment fills the organisation and job
                                        // title. organisationObjectReference is not set on this
                                        // path; existingOrganisation alone stands for the
                                        // organisation.
                                        if (alEmployee.size > 0) {

                                            existingEmployee = alEmployee[0]
                                            existingOrganisation = existingEmployee?.organisation


                                            this@NewAddressableCreatorFragment.requireView().findViewById<TextView>(R.id.tvSearchOrganisation).setText(existingOrganisation?.label())
                                            this@NewAddressableCreatorFragment.requireView().findViewById<TextView>(R.id.tvSearchEmployment).setText(alEmployee.get(0).jobTitle)
                                            // refreshVisibility keeps this row visible, because
                                            // existingPerson and existingOrganisation are now both
                                            // set.
                                            this@NewAddressableCreatorFragment.requireView().findViewById<LinearLayout>(R.id.llSearchEmployment).visibility = View.VISIBLE
                                            newJobTitle = existingEmployee?.jobTitle
                                        }


                                        this@NewAddressableCreatorFragment.refreshVisibility()
                                    }
                                }
                            }, Consumer { throwable ->
                                errorFinish(throwable?.asRetrofitException())
                            }))
            }else{

                //2. If new person
                alEmployee.clear()
                // A new person has no employments, so anything from a previously picked person is
                // dropped. The organisation selection and newJobTitle are kept.
                existingEmployee = null
                existingPerson = null
                this@NewAddressableCreatorFragment.requireView().findViewById<TextView>(R.id.tvSearchPerson).setText(personObjectReference!!.label)
                this@NewAddressableCreatorFragment.refreshVisibility()

            }
        }
    }

    /**
     * Opens the organisation search and receives its result. An existing organisation is fetched
     * so that its common name can be shown and it can take part in employment creation.
     */
    private inner class AddOrganisationClicked : View.OnClickListener, CallbackSearchObjectReference {

        override fun onClick(v: View) {
            DialogSearchObjectReference.newInstance(requireContext(), IxrivikObjectType.Organisation, false)
                    .setCallback(this)
                    .show(activity)
        }

        override fun onObjectReferenceSelected(ixrivikObjectReference: IxrivikObjectReference) {
            organisationObjectReference = ixrivikObjectReference



            //1. get full organization information and update the view
            val oid: String = organisationObjectReference!!.addressableReference!!.oid
            if(!organisationObjectReference!!.isNewObject){

            compositeDisposable.addAll(viewModel.getAddressable(oid)
                    .subscribe(Action {
                        if (isAdded) {
                            val addressableReference = viewModel.getAddressable()
                            if (addressableReference != null) {
                                existingOrganisation = addressableReference as Organisation
                                this@NewAddressableCreatorFragment.requireView().findViewById<TextView>(R.id.tvSearchOrganisation).setText(existingOrganisation!!.commonName)

                                // A new organisation invalidates any chosen employment, so that
                                // employment and its text are cleared. newJobTitle is left as it
                                // was.
                                existingEmployee = null
                                this@NewAddressableCreatorFragment.requireView().findViewById<TextView>(R.id.tvSearchEmployment).setText("")
                                this@NewAddressableCreatorFragment.refreshVisibility()
                            }
                        }
                    }, Consumer { throwable ->
                        errorFinish(throwable?.asRetrofitException())
                    }))
            }else{


                // A new organisation is created later by newOrganisationRunner, which sets
                // existingOrganisation after creation.
                existingOrganisation = null
                existingEmployee = null
                this@NewAddressableCreatorFragment.requireView().findViewById<TextView>(R.id.tvSearchOrganisation).setText(ixrivikObjectReference!!.label)
                this@NewAddressableCreatorFragment.refreshVisibility()
            }


        }
    }

    /**
     * Opens the employment search, passing alEmployee as the candidates, and receives the chosen
     * or newly named employment.
     */
    private inner class AddEmploymentClicked : View.OnClickListener, CallbackSearchObjectReference {

        override fun onClick(v: View) {
            DialogSearchObjectReference.newInstance(requireContext(), IxrivikObjectType.Employee, false)
                    .setCallback(this, alEmployee)
                    .show(this@NewAddressableCreatorFragment.activity)


        }

        override fun onObjectReferenceSelected(ixrivikObjectReference: IxrivikObjectReference) {
            this@NewAddressableCreatorFragment.employeeObjectReference = ixrivikObjectReference
            this@NewAddressableCreatorFragment.requireView().findViewById<TextView>(R.id.tvSearchEmployment).setText(ixrivikObjectReference.label)

            // A new employment's label becomes the job title used by createEmployment. An existing
            // one is looked up in alEmployee by oid, which gives null if it is missing;
            // newJobTitle is left unchanged on that path.
            if(employeeObjectReference!!.isNewObject){

                existingEmployee = null
                newJobTitle =  ixrivikObjectReference.label
            } else {
                existingEmployee = alEmployee.firstOrNull { it.oid == ixrivikObjectReference.oid }
            }



            refreshVisibility()
        }
    }
    /**
     * Clearing the person also drops its employments and the chosen employment. The organisation
     * and newJobTitle stay as they were.
     */
    private inner class OnClearPersonClicked : View.OnClickListener {
        override fun onClick(view: View?) {
            personObjectReference = null
            existingPerson = null
            existingEmployee = null
            employeeObjectReference = null
            alEmployee.clear()
            this@NewAddressableCreatorFragment.requireView().findViewById<TextView>(R.id.tvSearchPerson).setText("")

            this@NewAddressableCreatorFragment.refreshVisibility()
        }
    }

    /**
     * Clearing the organisation drops the employment, the job title and the employment search row,
     * because an employment needs an organisation.
     */
    private inner class OnClearOrganisationClicked : View.OnClickListener {
        override fun onClick(view: View) {
            organisationObjectReference = null
            existingOrganisation = null
            existingEmployee = null
            employeeObjectReference = null
            alEmployee.clear()
            newJobTitle = ""
            this@NewAddressableCreatorFragment.requireView().findViewById<TextView>(R.id.tvSearchOrganisation).setText("")
            this@NewAddressableCreatorFragment.requireView().findViewById<LinearLayout>(R.id.llSearchEmployment).visibility = View.GONE

            this@NewAddressableCreatorFragment.refreshVisibility()
        }
    }

    private inner class OnClearEmploymentClicked : View.OnClickListener {
        override fun onClick(view: View) {
            employeeObjectReference = null
            existingEmployee = null
            newJobTitle = ""
            // Setting this text fires EmploymentTextChanged, which also sets newJobTitle to the
            // empty string and updates the save button.
            this@NewAddressableCreatorFragment.requireView().findViewById<EditText>(R.id.etFixedEmployment).setText("")
            this@NewAddressableCreatorFragment.requireView().findViewById<TextView>(R.id.tvSearchEmployment).setText("")

            this@NewAddressableCreatorFragment.refreshVisibility()
        }
    }

    /**
     * Each keystroke copies the field into newJobTitle and re-checks only the save button. The
     * employment rows are not recomputed here.
     */
    private inner class EmploymentTextChanged : TextWatcher {
        override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
            newJobTitle = charSequence.toString()

            updateSaveButtonVisibility()
        }

        override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
        override fun afterTextChanged(editable: Editable) {}
    }
}
