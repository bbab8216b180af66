/*
 * Shows the communication history of one addressable and lets the user write chat, SMS or email
 * messages to it. After the base class reports the full addressable as loaded, capability checks
 * run, the view model fetches pages of communication, and LiveData observers push the items into
 * the adapter and correct the scroll position. The chosen input type is kept in a field and also
 * written into the fragment arguments, so a recreated screen restores it without forcing the input
 * open again. Sending goes through the chat or SMS handler, which report back to the success,
 * error and validation callbacks here. After the first load, a broadcast receiver merges incoming
 * chat refreshes into the list.
 */
package com.ixrivik.android.fragment

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

import com.bosphere.filelogger.FL
import com.ixrivik.android.R
import com.ixrivik.android.enums.AddressableHeaderFunction
import com.ixrivik.android.enums.CommunicationFunction
import com.ixrivik.android.enums.CommunicationInputType
import com.ixrivik.android.enums.Feature
import com.ixrivik.android.fragment.dialogs.DialogError
import com.ixrivik.android.fragment.dialogs.DialogFileAttachment
import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailComposer
import com.ixrivik.android.interfaces.ActivityToFragmentCommunicationCallback
import com.ixrivik.android.interfaces.IChatSessionScreen
import com.ixrivik.android.model.dto.RepliedCommunication
import com.ixrivik.android.model.notification.ChatNotification
import com.ixrivik.android.navigation.StartCallHandler
import com.ixrivik.android.preferences.CapabilityPrefs
import com.ixrivik.android.preferences.VersionPrefs
import com.ixrivik.android.preferences.IxrivikPreferences
import com.ixrivik.android.recycler.CommunicationContentAdapter
import com.ixrivik.android.server.model.RetrofitException
import com.ixrivik.android.server.model.asRetrofitException
import com.ixrivik.android.util.ExternalAppOpener
import com.ixrivik.android.util.Flags
import com.ixrivik.android.util.InputManager
import com.ixrivik.android.util.SpeechHandler
import com.ixrivik.android.util.IxrivikNotifications
import com.ixrivik.android.util.analytics.AnalyticsEvent
import com.ixrivik.android.util.communication.ChatConceptHandler
import com.ixrivik.android.util.communication.ChatHandler
import com.ixrivik.android.util.communication.SmsHandler
import com.ixrivik.android.util.conversion.StringFormatter
import com.ixrivik.android.util.data.Me
import com.ixrivik.android.util.logging.ExceptionHandler
import com.ixrivik.android.util.logging.Log
import com.ixrivik.android.view.AddressableHeader
import com.ixrivik.android.view.CommunicationInput
import com.ixrivik.android.view.CommunicationParticipantsView
import com.ixrivik.android.view.CommunicationTypeFab
import com.ixrivik.android.view.CommunicationTypeFabContainer
import com.ixrivik.android.view.DateHeader
import com.ixrivik.android.view.LoadingRecyclerView
import com.ixrivik.android.view.IxrivikMediaController
import com.ixrivik.android.view.snackbar.Snackbar
import com.ixrivik.android.viewmodel.AddressableViewModel
import com.ixrivik.restclient.model.Addressable
import com.ixrivik.restclient.model.ChatAttachment
import com.ixrivik.restclient.model.ChatMessage
import com.ixrivik.restclient.model.Communication
import com.ixrivik.restclient.model.Organisation
import com.ixrivik.restclient.model.Person
import com.ixrivik.restclient.model.TelecomAddress
import com.ixrivik.restclient.model.UnknownAddressable
import com.ixrivik.restclient.model.X1Object
import com.ixrivik.restclient.model.XCCChatSession
import com.ixrivik.restclient.util.DateFormatter

import java.io.File
import java.util.Date
import kotlin.jvm.internal.Ref

import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Implements many listener interfaces so that the adapter, input view, handlers, participants
 * view, type buttons and file opener can all report back to this one fragment. Dependencies come
 * from Koin, and the view model is scoped to this fragment.
 */
class AddressableCommunicationFragment : BaseAddressableFragment(),
    LoadingRecyclerView.LoadingRecyclerListListener, CommunicationContentAdapter.CommunicationUpdateListener,
    CommunicationInput.InputListener, ChatHandler.SendChatMessageListener,
    SmsHandler.SendSmsMessageListener, IChatSessionScreen, ExternalAppOpener.FileSelectionListener,
    CommunicationInput.EmoticonButtonClickListener, CommunicationInput.CameraButtonClickListener,
    CommunicationInput.AttachmentButtonClickListener,
    CommunicationParticipantsView.ParticipantsChangedListener,
    CommunicationTypeFab.CommunicationTypeClickListener, KoinComponent {

    val prefs: IxrivikPreferences by inject()
    val me: Me by inject()
    val ixrivikNotifications: IxrivikNotifications by inject()
    val startCallHandler: StartCallHandler by inject()
    val speechHandler: SpeechHandler by inject()
    val externalAppOpener: ExternalAppOpener by inject()
    /**
     * The chat and SMS handlers are set up in onActivityCreated with this fragment as their
     * listener, so their results arrive in the onSend... callbacks below.
     */
    val chatHandler: ChatHandler by inject()
    val smsHandler: SmsHandler by inject()
    val versionPrefs: VersionPrefs by inject()
    val capabilityPrefs: CapabilityPrefs by inject()
    val stringFormatter: StringFormatter by inject()
    /**
     * Holds the communication items, the current chat session and the chat-disabled flag, which
     * are all observed in initViewModelObservers.
     */
    val viewModel: AddressableViewModel by viewModel()

    val TAG = Log.getTag(AddressableCommunicationFragment::class.java)
    /**
     * Created in initLoadingListView, so it is null before onViewCreated; every use goes through a
     * safe call.
     */
    var communicationAdapter: CommunicationContentAdapter? = null
    /**
     * Stays null until registerChatListener registers it after a load, and is cleared again in
     * onDestroy. A non-null value is what stops a second registration.
     */
    private var ixrivikChatListener: IxrivikChatListener? = null
    /**
     * Set only when the state was restored; onResume reads it to skip requesting list focus on
     * ChromeBook after a recreation.
     */
    var hasSavedInstance = false
    /**
     * Exists only after a chat session has arrived and versionPrefs reports chat concept support;
     * otherwise all calls on it are skipped through safe calls.
     */
    var chatConceptHandler: ChatConceptHandler? = null
    /**
     * Built in onActivityCreated. Several methods dereference it with !!, so they require that
     * step to have run first.
     */
    private var inputManager: InputManager? = null
    /**
     * Set by OnReplyListenerImpl, passed along with chat sends, and cleared by invalidateReplyUi.
     */
    var repliedCommunication: RepliedCommunication? = null

    /**
     * addNewChat sets this to false so that the next items update skips the top-insertion scroll
     * correction. The observer always resets it to true after each update.
     */
    var handleScrollCorrection: Boolean = true

    /**
     * Tells the base class that the header belongs to the communication screen.
     */
    override val currentAddressableHeaderFunction: AddressableHeaderFunction
        get() = AddressableHeaderFunction.COMMUNICATION

    // Input type to open; once shown, the arguments are rewritten so that a recreated
    // screen doesn't open the input directly again.
    private var communicationInputType: CommunicationInputType = CommunicationInputType.NONE

    /**
     * Marked transient for Java serialization. It logs and reports failures when the paging date
     * is parsed.
     */
    @Transient
    private val exceptionHandler = ExceptionHandler()

    /**
     * Replaces the whole argument bundle with a new one holding only the input type, so any other
     * arguments set earlier are dropped.
     */
    fun setCommunicationInputTypeInArgs(communicationInputType: CommunicationInputType) {
        val fragmentArgs = Bundle()
        fragmentArgs.putSerializable(Args.COMMUNICATION_INPUT_TYPE, communicationInputType)
        arguments = fragmentArgs
    }

    /**
     * Writes back a copy of the type with the open-directly flag cleared, so that restoring from
     * the arguments only preselects the type.
     */
    private fun preventOpenInputDirectlyAgain(communicationInputType: CommunicationInputType) {
        setCommunicationInputTypeInArgs(communicationInputType.setOpenInputDirectly(false))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reads the type from the Args key first and falls back to the plain
        // "communicationInputType" key.
        communicationInputType =
            (arguments?.get(Args.COMMUNICATION_INPUT_TYPE)
                ?: arguments?.get("communicationInputType")) as CommunicationInputType
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.addressable_loading_list_communication, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter must exist before the observers are attached, because the observers write
        // items into it.
        initLoadingListView()
        initViewModelObservers()
        smsHandler.clearParticipantsView()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Groups the input container, command bar, header and type-button container so that
        // showing or hiding the input updates all of them together.
        inputManager = InputManager(
            requireView().findViewById<CommunicationInput>(R.id.inputContainer),
            commandBar,
            requireView().findViewById<AddressableHeader>(R.id.addressable_header),
            requireView().findViewById<CommunicationTypeFabContainer>(R.id.communicationTypeFabContainer)
        )

        val communicationTypeFabContainer =
            requireView().findViewById<CommunicationTypeFabContainer>(R.id.communicationTypeFabContainer)
        // Clicks in the container only keep the communicationInputType field in sync here; CALL
        // and UNDEFINED leave it as it was. The actions themselves run through the fragment's own
        // onFunctionClicked, which is registered in onFullAddressableLoaded.
        communicationTypeFabContainer.setActivityCallback(object : CommunicationTypeFab.CommunicationTypeClickListener {
            override fun onFunctionClicked(function: CommunicationFunction) {
                when (function) {
                    CommunicationFunction.CHAT -> communicationInputType =
                        CommunicationInputType.CHAT

                    CommunicationFunction.SMS -> communicationInputType =
                        CommunicationInputType.SMS

                    CommunicationFunction.EMAIL -> communicationInputType =
                        CommunicationInputType.EMAIL

                    CommunicationFunction.UNDEFINED -> { /* nothing to do */
                    }

                    CommunicationFunction.CALL -> { /* nothing to do */
                    }
                }
            }
        })
        // Starts the input view with the type read from the arguments in onCreate.
        requireView().findViewById<CommunicationInput>(R.id.inputContainer)
            .init(communicationInputType, this)
        // Even with true, the send button is enabled only when some text is already typed, because
        // toggleSendButton also checks hasInput.
        toggleSendButton(true) // enabled
        // This takes effect only if a chat concept handler already exists; a handler created later
        // gets the input manager through its constructor.
        chatConceptHandler?.setInputManager(inputManager)
        chatHandler.init(this, addressableFull)
        smsHandler.init(
            requireView().findViewById<CommunicationInput>(R.id.inputContainer),
            this,
            messageListener
        )

        // The state bundle is non-null only when the fragment is being recreated.
        savedInstanceState?.let {
            hasSavedInstance = true
        }
    }

    override fun onResume() {
        super.onResume()
        // The list is reloaded only once the full addressable is known, and not when returning
        // from an external app such as the file picker or camera. The flag is cleared afterwards
        // so the next resume reloads again.
        if (addressableFull != null) {
            if (!externalAppOpener.externalAppOpened) {
                requireView().findViewById<LoadingRecyclerView>(R.id.rootIncLoading)
                    .reloadDataIfNotAlreadyLoading()
            }
        }
        // Removes the system notification for the session that is now on screen.
        viewModel.chatSession.value?.let {
            ixrivikNotifications.removeChatNotification(it)
        }
        externalAppOpener.externalAppOpened = false

        // Text to speech is always switched off when a chat is opened
        prefs.setCommunicationTextToSpeech(false)
        if (prefs.communicationTextToSpeech) {
            activity?.let {
                speechHandler.initTTS(it, null)
            }
        }

        // On ChromeBook, list focus is requested only on a fresh start; on other devices it is
        // requested on every resume.
        if (!Flags.isChromeBook || (Flags.isChromeBook && !this.hasSavedInstance)) {
            requireView().findViewById<LoadingRecyclerView>(R.id.rootIncLoading).requestFocus()
        }
        // Restarts the chat concept handler that onPause stopped.
        chatConceptHandler?.start()
    }

    private fun initLoadingListView() {
        // The adapter receives the date header view and three callbacks: one to start a reply, one
        // to jump to a replied item, and one to scroll to the end.
        communicationAdapter = CommunicationContentAdapter(
            requireView().findViewById(R.id.dateHeader),
            this.addressableFull,
            messageListener,
            this,
            OnReplyListenerImpl(),
            OnGoToRepliedListenerImpl(),
            OnScrollListenerImpl(),
            requireActivity()
        )

        communicationAdapter?.let {
            // The list gets an empty-state message and a callback that receives an item position
            // as a string and shows that item's date in the sticky header.
            requireView().findViewById<LoadingRecyclerView>(R.id.rootIncLoading).init(
                it,
                this,
                R.string.error_message_load_communication_empty,
                object : ActivityToFragmentCommunicationCallback {
                    override fun sendData(value: String) {
                        // The value is parsed as an adapter position; if getItem returns null, the
                        // header keeps its previous text.
                        val comm: Communication? = communicationAdapter?.getItem(value.toInt())
                        comm?.let {
                            val headerView =
                                requireView().findViewById<DateHeader?>(R.id.dateHeader)
                            headerView?.setText(it.date)
                        }
                    }
                })
        }

        // Pulling down loads the next older page, which is why isInitialLoad is false.
        requireView().findViewById<LoadingRecyclerView>(R.id.rootIncLoading)
            .setPullDownListener(object : LoadingRecyclerView.PullDownListener {
                override fun onPullDown() {
                    loadCommunication(false)
                }
            })
    }

    private fun initViewModelObservers() {
        viewModel.communicationItems.observe(viewLifecycleOwner) { communicationItems: List<Communication> ->
            val numberOfItemsAdded = communicationItems.size - (communicationAdapter?.itemCount ?: 0)
            communicationAdapter?.setItems(communicationItems)
            if (handleScrollCorrection) {
                scrollCorrection(numberOfItemsAdded)
            }
            handleScrollCorrection = true
        }

        // Each session emission builds a new chat concept handler and refreshes how the adapter
        // renders the list.
        viewModel.chatSession.observe(viewLifecycleOwner) { chatSession: XCCChatSession ->
            handleChatSessionResponse(chatSession)
        }

        // Only true has an effect: it disables the chat button and hides the input. False does not
        // re-enable the button.
        viewModel.chatDisabled.observe(viewLifecycleOwner) { disabled: Boolean ->
            if (disabled) {
                val communicationTypeFabContainer =
                    requireView().findViewById<CommunicationTypeFabContainer>(R.id.communicationTypeFabContainer)
                communicationTypeFabContainer.findViewById<CommunicationTypeFab>(R.id.chatButton)
                    .setDisabled(true)
                inputManager?.hideInput()
            }
        }
    }

    private fun handleChatSessionResponse(chatSession: XCCChatSession) {
        // The handler needs the session before it can send chat messages.
        chatHandler.setChatSession(chatSession)

        if (versionPrefs.isChatConceptSupported) {
            // The callback scrolls to the last item only when the list cannot scroll further down,
            // meaning the user is already at the newest message. The scroll is posted through
            // runOnUiThread.
            chatConceptHandler = ChatConceptHandler(
                activity, viewModel, chatSession, inputManager,
                object : ActivityToFragmentCommunicationCallback {
                    override fun sendData(value: String) {
                        val rootIncLoading =
                            requireView().findViewById<LoadingRecyclerView?>(R.id.rootIncLoading)
                        val recyclerView =
                            rootIncLoading?.findViewById<RecyclerView?>(R.id.rvIncLoading)
                        val communicationAdapterItemCount = communicationAdapter?.itemCount ?: 0
                        if (communicationAdapterItemCount > 0) {
                            if (recyclerView != null && !recyclerView.canScrollVertically(1)) {
                                activity?.runOnUiThread {
                                    recyclerView.scrollToPosition(communicationAdapterItemCount - 1)
                                }
                            }
                        }
                    }
                })
            chatConceptHandler?.start()
            // Restores any text the handler kept from an earlier visit.
            chatConceptHandler?.setInputFromMemory()
        }

        ixrivikNotifications.removeChatNotification(chatSession)
        // The session type affects how the adapter renders items, so the whole list is rebound.
        val chatSessionType = chatSession.getSessionType()
        communicationAdapter?.setChatSessionType(chatSessionType)
        communicationAdapter?.notifyDataSetChanged()
    }

    /**
     * Only successful results are forwarded. The opener matches the request code and calls back
     * onFileSelected or onFileSelectionError.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && activity != null) {
            externalAppOpener.onFileSelected(requireContext(), requestCode, data, this)
        }
    }

    /**
     * The result can arrive after the fragment is detached, and requireView would throw then.
     */
    override fun onFullAddressableLoaded(fullAddressable: Addressable) {
        if (!isAdded) return
        handleCapabilities(fullAddressable)
        loadCommunication(true)
        val communicationTypeFabContainer =
            requireView().findViewById<CommunicationTypeFabContainer>(R.id.communicationTypeFabContainer)
        communicationTypeFabContainer.init(fullAddressable, requireActivity(), this)
    }

    /**
     * Compares the type currently shown in the input view with what the addressable allows. CHAT
     * needs the addressable to be chattable and the CHAT feature to be available, SMS needs
     * isSmsable, EMAIL needs isEmailable, and other types never close. For example, an SMS input
     * on an addressable whose isSmsable is false sets the field to NONE and closes the input.
     */
    private fun handleCapabilities(fullAddressable: Addressable) {
        val input = requireView().findViewById<CommunicationInput>(R.id.inputContainer)
        val inputType = input.communicationInputType
        var shouldClose = false
        if (inputType == CommunicationInputType.CHAT) {
            shouldClose = !CommunicationFunction.isChattable(fullAddressable) || !Feature.CHAT.isAvailable(capabilityPrefs)
        }
        if (inputType == CommunicationInputType.SMS) {
            shouldClose = !fullAddressable.isSmsable
        }
        if (inputType == CommunicationInputType.EMAIL) {
            shouldClose = !fullAddressable.isEmailable
        }

        if (shouldClose) {
            communicationInputType = CommunicationInputType.NONE
            closeInput()
        }
    }

    /**
     * This is the retry path. If the addressable is already loaded, the communication is reloaded;
     * otherwise the addressable is loaded again, and its callback then loads the communication.
     */
    override fun reloadList() {
        if (addressableFull != null) {
            loadCommunication(true)
        } else {
            addressableReference?.let {
                loadFullAddressable(it, viewModel)
            }
        }
    }

    /**
     * Shows progress and adds the subscription to the base class's compositeDisposable. On error,
     * the failure is turned into a RetrofitException, the list shows an error state, a dialog
     * appears and the input is hidden.
     */
    private fun loadCommunication(isInitialLoad: Boolean) {
        requireView().findViewById<LoadingRecyclerView>(R.id.rootIncLoading).inProgress()
        compositeDisposable.add(
            viewModel.fetchCommunicationItems(isInitialLoad)
                .subscribe({ result: AddressableViewModel.FetchCommunicationResult ->
                    onCommunicationLoaded(result, isInitialLoad)
                }, { error: Throwable ->
                    val retrofitException =
                        error.asRetrofitException()
                    val errorMessage =
                        requireActivity().getString(R.string.error_message_load_communication)
                    onLoadedError(retrofitException, errorMessage)
                })
        )
    }

    private fun onCommunicationLoaded(
        result: AddressableViewModel.FetchCommunicationResult,
        isInitialLoad: Boolean
    ) {
        // A page that added nothing means there is no more data. The loading state is finished in
        // both cases.
        if (result.addedItemsSize <= 0) {
            onNoMoreDataAvailable(result.fetchedUntil)
        }
        onCommunicationLoadedFinished(isInitialLoad)
    }

    /**
     * Nothing is shown when fetchedUntil is null. Otherwise a snackbar names the date reached.
     */
    private fun onNoMoreDataAvailable(fetchedUntil: String?) {
        fetchedUntil?.let {
            val messageFormat =
                requireActivity().getString(R.string.no_more_communication_available_up_to_)
            val message = String.format(messageFormat, getDateText(it))
            Snackbar().make(activity!!, messageListener, message, 0).show()
        }
    }

    /**
     * When a page of older items is inserted above, the list would otherwise jump.
     */
    fun scrollCorrection(numberOfItemsAdded: Int) {
        // Keeps the list near its previous position after items were added at the top
        val rootIncLoading = requireView().findViewById<LoadingRecyclerView?>(R.id.rootIncLoading)
        val scrollableRecyclerView = rootIncLoading?.findViewById<RecyclerView?>(R.id.rvIncLoading)

        if (scrollableRecyclerView != null) {
            if (numberOfItemsAdded > 0 && scrollableRecyclerView.childCount > 0) {
                val topListItemView = scrollableRecyclerView.getChildAt(0)
                val posTop: Int =
                    getCorrectionOfTopPositionOfFirstListItem(topListItemView)

                val layoutManager =
                    scrollableRecyclerView.layoutManager as LinearLayoutManager
                // The target is the added count minus the first visible position. For example,
                // with 20 added and the view at position 0, the list moves to position 20, which
                // is the item that was on top before, placed below the header by posTop.
                layoutManager.scrollToPositionWithOffset(
                    numberOfItemsAdded - layoutManager.findFirstVisibleItemPosition(),
                    posTop
                )
            }
        }
    }

    /**
     * Returns the date header height plus the item container's bottom padding in pixels. For
     * example, a 48 px header and 8 px padding give an offset of 56.
     */
    private fun getCorrectionOfTopPositionOfFirstListItem(topListItemView: View): Int {
        val linearLayout =
            topListItemView.findViewById<LinearLayout>(R.id.list_item_communication_container)
        val paddingBottomOfRecyclerViewItem = linearLayout.paddingBottom.toFloat()

        val dateHeader = requireView().findViewById<DateHeader>(R.id.dateHeader)
        val heightOfDateHeader = dateHeader.height.toFloat()

        // Offset so the first item ends up below the date header
        return (heightOfDateHeader + paddingBottomOfRecyclerViewItem).toInt()
    }

    /**
     * Returns "?" when the id cannot be parsed; the exception is logged and reported rather than
     * thrown.
     */
    private fun getDateText(pagingId: String): String {
        var communicationDateText = "?"
        try {
            val dateOfLastCommunicationFetched =
                getDateFromId(pagingId)
            communicationDateText =
                DateFormatter.format(dateOfLastCommunicationFetched, "yyyy-MM-dd")
        } catch (e: Exception) {
            exceptionHandler.logAndReport(e)
        }
        return communicationDateText
    }

    /**
     * The part before the first underscore, or the whole id if there is none, is read as seconds
     * since the epoch. For example, "120_ab" gives 120, which becomes Date(120000). A non-numeric
     * part throws NumberFormatException, which getDateText catches.
     */
    private fun getDateFromId(pagingID: String): Date {
        val indexSeparator = pagingID.indexOf("_")
        val timestamp =
            java.lang.Long.valueOf(pagingID.substring(0, if (indexSeparator == -1) pagingID.length else indexSeparator))
        return Date(timestamp * 1000)
    }

    /**
     * Runs after every load, initial or older page. The receiver is registered only once, and
     * showInput rewrites the arguments each time.
     */
    private fun onCommunicationLoadedFinished(isInitialLoad: Boolean) {
        requireView().findViewById<LoadingRecyclerView?>(R.id.rootIncLoading)
            ?.loadingFinished(isInitialLoad)
        registerChatListener()
        showInput(communicationInputType)
    }

    /**
     * The listener is registered only for chattable addressables, and only for the CHAT_REFRESH
     * action; the early return stops a second registration.
     */
    private fun registerChatListener() {
        if (ixrivikChatListener != null) return
        val addressableFull = addressableFull
        if (addressableFull != null && CommunicationFunction.isChattable(
                addressableFull
            )
        ) {
            ixrivikChatListener = IxrivikChatListener()
            val intentFilter = IntentFilter()
            intentFilter.addAction(Flags.CHAT_REFRESH)
            registerReceiver(ixrivikChatListener!!, intentFilter)
        }
    }

    /**
     * NONE hides the input. Any other type updates the input view, attaches the listeners for that
     * type, shows the input, clears the open-directly flag in the arguments and restores
     * remembered text.
     */
    private fun showInput(communicationInputType: CommunicationInputType) {
        if (communicationInputType == CommunicationInputType.NONE) {
            hideInput()
            return
        }
        requireView().findViewById<CommunicationInput?>(R.id.inputContainer)
            ?.changeCommunicationType(communicationInputType)
        when (communicationInputType) {
            CommunicationInputType.CHAT -> {
                // Only chat offers camera and file attachments; their results come back through
                // onActivityResult.
                requireView()
                    .findViewById<CommunicationInput?>(R.id.inputContainer)
                    ?.setCameraButtonClickListener(this)
                requireView()
                    .findViewById<CommunicationInput?>(R.id.inputContainer)
                    ?.setAttachmentButtonClickListener(this)
            }

            CommunicationInputType.SMS -> {
                // addressableFull is asserted non-null here, so SMS can only be shown after the
                // addressable is loaded.
                smsHandler.initCommunicationParticipantsView(addressableFull!!, requireActivity())
                requireView()
                    .findViewById<CommunicationInput?>(R.id.inputContainer)
                    ?.setRecipientsButtonClickListener(
                        object : CommunicationInput.RecipientsButtonClickListener {
                            override fun onRecipientsButtonClicked() {
                                smsHandler.addParticipantClicked(activity!!)
                            }
                        })
                // Text typed before switching to SMS is cut to the SMS limit at once.
                inputManager?.inputText?.let {
                    fixTooManySMSCharacters(it)
                }
            }

            else -> { /* nothing to do */
            }
        }
        inputManager?.showInput(communicationInputType)
        preventOpenInputDirectlyAgain(communicationInputType)
        chatConceptHandler?.setInputFromMemory()
    }

    /**
     * Keeps at most MAX_SMS_COUNT - 1 characters. For example, with a limit of N, a text of N + 2
     * characters is cut to its first N - 1.
     */
    private fun fixTooManySMSCharacters(text: String) {
        // Cuts the input off when it exceeds the maximum SMS length
        if (text.length > Flags.MAX_SMS_COUNT - 1) {
            inputManager?.setInput(
                requireActivity(), text.substring(
                    0,
                    Flags.MAX_SMS_COUNT - 1
                )
            )
        }
    }

    /**
     * The chat update timer is stopped as well, since no input is visible.
     */
    private fun hideInput() {
        inputManager!!.hideInput()
        chatConceptHandler?.stopChatUpdateTimer()
    }

    /**
     * After the base handling, the list shows the error instead of the loading state.
     */
    override fun onAddressableLoadedError(
        retrofitException: RetrofitException,
        errorMessage: String
    ) {
        super.onAddressableLoadedError(retrofitException, errorMessage)
        requireView().findViewById<LoadingRecyclerView?>(R.id.rootIncLoading)
            ?.loadingFinishedWithError(errorMessage)
    }

    /**
     * A failed communication load shows the error state, a dialog, and hides the input.
     */
    protected fun onLoadedError(retrofitException: RetrofitException, errorMessage: String) {
        requireView().findViewById<LoadingRecyclerView?>(R.id.rootIncLoading)
            ?.loadingFinishedWithError(errorMessage)
        messageListener.showRetrofitErrorDialog(retrofitException, errorMessage)
        hideInput()
    }

    /**
     * Stops media playback, deactivates the input, releases text to speech and stops the chat
     * concept handler; onResume starts it again.
     */
    override fun onPause() {
        super.onPause()
        IxrivikMediaController.stopAllIxrivikMediaControllers()
        inputManager!!.deactivateInput(false)

        if (prefs.communicationTextToSpeech) {
            speechHandler.destroyTTS()
        }
        chatConceptHandler?.stopChatUpdateTimer()
        chatConceptHandler?.stop()
    }

    /**
     * The receiver is unregistered only if it was registered, and the field is cleared so
     * registerChatListener can register a new one.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (ixrivikChatListener != null) {
            unregisterReceiver(ixrivikChatListener!!)
            ixrivikChatListener = null
        }
    }

    /**
     * Nothing happens until the addressable is loaded. CALL starts a call and logs an analytics
     * event; CHAT and SMS switch the input and force it open; EMAIL opens the composer; UNDEFINED
     * closes the input.
     */
    override fun onFunctionClicked(function: CommunicationFunction) {
        addressableFull?.let {
            when (function) {
                CommunicationFunction.CALL -> {
                    startCallHandler.execute(
                        it,
                        requireActivity(),
                        messageListener
                    )
                    ixrivikAnalytics.logEvent(AnalyticsEvent.MAKE_PHONE_CALL)
                }

                CommunicationFunction.CHAT -> switchCommunicationInputType(
                    CommunicationInputType.CHAT.setOpenInputDirectly(true)
                )

                CommunicationFunction.SMS -> switchCommunicationInputType(
                    CommunicationInputType.SMS.setOpenInputDirectly(true)
                )

                CommunicationFunction.EMAIL -> {
                    // Addressable types not matched below leave the list empty, which leads to the
                    // snackbar.
                    var emailAddresses: List<TelecomAddress> = ArrayList()
                    when (it) {
                        is Person -> {
                            emailAddresses = it.getPersonEmailAddresses()
                        }

                        is Organisation -> {
                            emailAddresses = it.getEmailAddresses()
                        }

                        is X1Object -> {
                            emailAddresses = it.getEmailAddresses()
                        }

                        is UnknownAddressable -> {
                            emailAddresses = it.emailAddresses
                        }
                    }

                    // Only the first address is used to prefill the composer.
                    if (emailAddresses.size > 0 && activity != null) {
                        DialogFullScreenEmailComposer.newInstance(
                            requireActivity(),
                            emailAddresses[0].address,
                            null
                        )
                    } else {
                        Snackbar().make(
                            activity!!,
                            messageListener,
                            R.string.no_email_addresses_found,
                            -1
                        ).show()
                    }
                }

                CommunicationFunction.UNDEFINED -> switchCommunicationInputType(CommunicationInputType.NONE)
            }
        }
    }

    /**
     * Null changes are ignored; others go to the view model, which updates the observed items.
     */
    override fun communicationChanged(communication: Communication?) {
        if (communication != null) {
            viewModel.onCommunicationChanged(communication)
        }
    }

    override fun onEmoticonButtonClicked() { }

    /**
     * Nothing is sent for empty text. The sending indicator is switched off again by the error and
     * validation callbacks.
     */
    override fun sendMessage() {
        if (!hasInput()) {
            return
        }
        requireView().findViewById<CommunicationInput>(R.id.inputContainer)
            .showSendingMessage(true)
        sendMessage(inputManager!!.inputText)
    }

    /**
     * Wraps the recorded file as an attachment and passes it through the same confirmation dialog
     * as a picked file; a null attachment is dropped.
     */
    override fun sendAudioMessage(file: File) {
        val audioFileSelected: Uri = Uri.fromFile(file)
        val chatAttachment: ChatAttachment? =
            externalAppOpener.getAttachmentFromSelectedFile(
                activity!!, 3, audioFileSelected
            )
        if (chatAttachment != null) {
            onFileSelected(chatAttachment)
        }
    }

    /**
     * Requires inputManager, so this cannot be called before onActivityCreated.
     */
    override fun hasInput(): Boolean {
        return inputManager!!.inputText.isNotEmpty()
    }

    /**
     * Guarded by isAdded because listeners can fire after detach.
     */
    override fun closeInput() {
        if (isAdded) {
            switchCommunicationInputType(CommunicationInputType.NONE)
        }
    }

    /**
     * Every change sends a typing notice through the chat concept handler, if one exists. In SMS
     * mode the text is also cut to the limit and the character counter is updated.
     */
    override fun onInputChanged(value: String) {
        Log.d(TAG, "onInputChanged()::$value")
        if (isAdded) {
            chatConceptHandler?.sendChatIsTyping()

            if (communicationInputType == CommunicationInputType.SMS) {
                fixTooManySMSCharacters(value)
                inputManager?.setCounter(requireActivity(), value)
            }
        }
    }

    /**
     * The arguments store the type after changeCommunicationInputTypeToNoneIfNotAvailable;
     * showInput is called with the parameter as given.
     */
    fun switchCommunicationInputType(communicationInputType: CommunicationInputType) {
        setCommunicationInputTypeInArgs(
            communicationInputType.changeCommunicationInputTypeToNoneIfNotAvailable(
                capabilityPrefs
            )
        )
        showInput(communicationInputType)
    }

    /**
     * The button is enabled only when shouldActivate is true and text is present. For example,
     * zero participants disables it even if text was typed.
     */
    private fun toggleSendButton(shouldActivate: Boolean) {
        if (isAdded) {
            val inputContainer =
                requireView().findViewById<CommunicationInput>(R.id.inputContainer)
            inputContainer.activateSendButton(shouldActivate && hasInput())
        } else {
            FL.e(TAG, "toggleSendButton()::Fragment not added")
        }
    }

    /**
     * Dispatches on the field, not on the input view. CHAT sends along the reply target; EMAIL
     * opens the composer, copies the text into its body field and clears the input; NONE does
     * nothing.
     */
    private fun sendMessage(messageText: String) {
        when (communicationInputType) {
            CommunicationInputType.CHAT -> chatHandler.sendChatMessage(
                activity!!,
                messageText,
                repliedCommunication,
                this
            )

            CommunicationInputType.SMS -> smsHandler.sendSmsMessage(messageText, this)
            // The email input type opens the composer for the addressable with the typed text as body.
            CommunicationInputType.EMAIL -> onFunctionClicked(CommunicationFunction.EMAIL).also {
                DialogFullScreenEmailComposer.view?.findViewById<EditText>(R.id.emailBody)?.setText(messageText)
                onSendMessageSuccess()
            }

            else -> { /* nothing to do */
            }
        }
    }

    /**
     * Clears the reply banner, hides the attachment progress, adds the message to the list and
     * clears the input.
     */
    override fun onSendChatMessageSuccess(newChatMessage: ChatMessage) {
        if (!isAdded) {
            return
        }
        invalidateReplyUi()
        requireView().findViewById<ProgressBar?>(R.id.chatAttachmentProgress)?.visibility =
            View.GONE
        addNewChat(newChatMessage)
        onSendMessageSuccess()
    }

    override fun onSendSmsMessageSuccess() {
        if (!isAdded) {
            return
        }
        // Confirms the dispatch with a branded message, then clears the input.
        val message = stringFormatter.getBrandedString(R.string.sms_request_dispatched)
        Snackbar().make(activity!!, messageListener, message, 0).show()
        onSendMessageSuccess()
    }

    /**
     * Both send paths end here: the text is cleared and the input view is told the message went
     * out.
     */
    private fun onSendMessageSuccess() {
        if (!isAdded) {
            return
        }
        inputManager!!.clearInput(requireActivity())
        requireView().findViewById<CommunicationInput>(R.id.inputContainer).onMessageSent()
    }

    /**
     * The flag makes the next items update skip the top-insertion correction, since the new
     * message is added at the end.
     */
    override fun addNewChat(newChatMessage: ChatMessage) {
        handleScrollCorrection = false
        viewModel.onNewChatMessageAdded(newChatMessage)

        val rootIncLoading = requireView().findViewById<LoadingRecyclerView?>(R.id.rootIncLoading)
        val recyclerView = rootIncLoading?.findViewById<RecyclerView?>(R.id.rvIncLoading)
        val communicationAdapterItemCount = communicationAdapter?.itemCount ?: 0

        // Scroll to the newest message for own messages, or for incoming ones when already at the end of the list
        if (communicationAdapterItemCount > 0 && (!newChatMessage.isIncoming || recyclerView != null && !recyclerView.canScrollVertically(
                1
            ))
        ) {
            // Scrolls at speed 20 divided by densityDpi milliseconds per pixel. For example, at
            // 400 dpi that is 0.05 ms per pixel.
            doScroll(20.0f)
        }
    }

    /**
     * A server message containing "disabled" is shown as it stands; any other failure gets the
     * generic send-error text.
     */
    override fun onSendMessageError(retrofitException: RetrofitException) {
        if (!isAdded) {
            return
        }
        invalidateReplyUi()
        requireView().findViewById<ProgressBar?>(R.id.chatAttachmentProgress)?.visibility =
            View.GONE
        requireView().findViewById<CommunicationInput>(R.id.inputContainer)
            .showSendingMessage(false)
        if (retrofitException.errorPayload?.message?.contains("disabled") == true) {
            messageListener.showRetrofitErrorDialog(
                retrofitException,
                retrofitException.errorPayload?.message
            )
        } else {
            val errorMessage =
                requireActivity().getString(R.string.error_message_send_message)
            messageListener.showRetrofitErrorDialog(retrofitException, errorMessage)
        }
    }

    /**
     * Chat validation failures also clear the reply target before the dialog is shown.
     */
    override fun onSendChatMessageValidationError(message: String?) {
        invalidateReplyUi()
        requireView().findViewById<CommunicationInput>(R.id.inputContainer)
            .showSendingMessage(false)
        val errorTitle =
            getString(R.string.error_dialog_title_send_chat)
        DialogError.newInstance(errorTitle, message).show(activity)
    }

    /**
     * Unlike the chat path, the reply state is left untouched here.
     */
    override fun onSendSmsMessageValidationError(message: String?) {
        requireView().findViewById<CommunicationInput>(R.id.inputContainer)
            .showSendingMessage(false)
        val errorTitle =
            getString(R.string.error_dialog_title_send_sms)
        DialogError.newInstance(errorTitle, message).show(activity)
    }

    /**
     * Nothing is shown when the attachment has no Base64 content.
     */
    override fun onFileSelected(chatAttachment: ChatAttachment) {
        val contentsB64String: String? = chatAttachment.attachment.contentsB64String
        if (contentsB64String != null) {
            // Decoded size of the Base64 content in megabytes
            val sizeInMegaBytes = contentsB64String.length / 4 * 3 / 1000000
            val maxSize = 10
            Log.i(TAG, "Size of file is: " + contentsB64String.length / 4 * 3)
            // The dialog's OK listener receives the limit of 10, the computed size, this fragment
            // and the attachment, each count wrapped in an IntRef.
            DialogFileAttachment.newInstance(requireContext(), chatAttachment)
                .setOkClickListener(AttachmentOkClickListener(Ref.IntRef().apply { element = maxSize },
                    Ref.IntRef().apply { element = sizeInMegaBytes }, this, chatAttachment))
                .show(activity)
        }
    }

    /**
     * Selection problems are shown as a snackbar rather than a dialog.
     */
    override fun onFileSelectionError(errorMessage: String) {
        Snackbar().make(activity!!, messageListener, errorMessage, 0).show()
    }

    /**
     * The chosen file returns through onActivityResult and then onFileSelected.
     */
    override fun onAttachmentButtonClicked() {
        externalAppOpener.startFileSelection(this, requireActivity())
    }

    override fun onCameraButtonClicked() {
        externalAppOpener.startCamera(this, requireActivity())
    }

    /**
     * Sending SMS needs at least one participant.
     */
    override fun onParticipantsChanged(numberOfParticipants: Int) {
        toggleSendButton(numberOfParticipants > 0)
    }

    /**
     * Reacts only to CHAT_REFRESH broadcasts that carry extras while the list view exists. The
     * handler merges the notification into the current items, and the message is read aloud when
     * text to speech is on.
     */
    private inner class IxrivikChatListener : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            val intentExtras = intent.extras
            if (action != null && action == Flags.CHAT_REFRESH && intentExtras != null &&
                view?.findViewById<LoadingRecyclerView?>(R.id.rootIncLoading) != null
            ) {
                val chatNotification = intentExtras.getSerializable(Flags.CHAT_NOTIFICATION) as ChatNotification
                chatHandler.updateChatList(
                    viewModel.communicationItems.value.orEmpty(),
                    chatNotification,
                    requireView().findViewById<LoadingRecyclerView>(R.id.rootIncLoading)
                )

                // read new text to speech if enabled
                if (prefs.communicationTextToSpeech) {
                    speechHandler.speak(chatNotification.message)
                }
            }
        }
    }

    /**
     * Returns false when no session is loaded yet.
     */
    fun isSameChatSession(incomingChatSessionOid: String): Boolean {
        return viewModel.chatSession.value?.oid == incomingChatSessionOid
    }

    /**
     * The same key is used when writing and reading the input type in the arguments.
     */
    object Args {
        val COMMUNICATION_INPUT_TYPE: String = "COMMUNICATION_INPUT_TYPE"
    }

    inner class OnReplyListenerImpl : CommunicationContentAdapter.OnReplyListener {
        val fragment: AddressableCommunicationFragment get() = this@AddressableCommunicationFragment

        /**
         * Null content is ignored. Otherwise the reply target is stored and shown in a banner
         * whose cancel button clears it again.
         */
        override fun onReply(communicationOid: String, communicationContent: String?) {
            if (communicationContent == null) return
            repliedCommunication = RepliedCommunication(communicationOid, communicationContent)
            val layoutReplyTo = requireView().findViewById<ConstraintLayout>(R.id.layoutReplyTo)
            layoutReplyTo?.visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvMessageToReplyTo).text =
                communicationContent
            requireView().findViewById<ImageView?>(R.id.btnCancelReply)?.setOnClickListener {
                invalidateReplyUi()
            }
        }
    }

    private inner class OnGoToRepliedListenerImpl : CommunicationContentAdapter.OnGoToRepliedListener {
        override fun onGoToReplied(communicationOid: String) {
            // Yields -1 when the adapter is missing or the id is not found, and then no scroll
            // happens.
            val repliedCommIdx = communicationAdapter?.getPositionById(communicationOid) ?: -1
            if (repliedCommIdx >= 0) {
                val rootIncLoading =
                    requireView().findViewById<LoadingRecyclerView?>(R.id.rootIncLoading)
                rootIncLoading?.scrollToPosition(repliedCommIdx)
            }
        }
    }

    private inner class OnScrollListenerImpl : CommunicationContentAdapter.OnScrollListener {
        /**
         * Asks for a scroll to the newest item at the default speed.
         */
        override fun onScroll() {
            doScroll(null)
        }
    }

    /**
     * With a speed, the scroller uses speed / densityDpi milliseconds per pixel; with null it uses
     * the default.
     */
    private fun doScroll(speed: Float?) {
        val adapter = requireView().findViewById<LoadingRecyclerView?>(R.id.rootIncLoading)
            ?.adapter

        if (adapter != null && adapter.itemCount > 0) {
            // A given speed slows the scroll down; otherwise the default speed is used
            val smoothScroller: RecyclerView.SmoothScroller = object : LinearSmoothScroller(context) {
                override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
                    return if (speed != null) {
                        speed / displayMetrics.densityDpi
                    } else {
                        super.calculateSpeedPerPixel(displayMetrics)
                    }
                }
            }
            // The scroll always targets the last item.
            val smoothScrollPos = adapter.itemCount - 1
            smoothScroller.targetPosition = smoothScrollPos
            requireView().findViewById<LoadingRecyclerView?>(R.id.rootIncLoading)
                ?.findViewById<RecyclerView?>(R.id.rvIncLoading)
                ?.layoutManager
                ?.startSmoothScroll(smoothScroller)
        }
    }

    /**
     * Hides the banner and drops the target, so the next chat send is not a reply.
     */
    fun invalidateReplyUi() {
        val layoutReplyTo = requireView().findViewById<ConstraintLayout>(R.id.layoutReplyTo)
        layoutReplyTo?.visibility = View.GONE
        repliedCommunication = null
    }
}
