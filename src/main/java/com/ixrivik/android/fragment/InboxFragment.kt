/*
 * Shows each contact's most recent communication in a paging list fed by the InboxViewModel's
 * recentCommunicationItems LiveData. onActivityCreated builds the adapter, wires it into the
 * LoadingRecyclerView and observes the LiveData. onResume and the reloadList callback reset the
 * adapter and request fresh data. Each loaded batch ends the loading state and clears missed-call
 * and voicemail notifications for call-log contacts. A touch listener asks for more data on
 * certain drag gestures. Clicks open an email viewer, expand a call log or navigate to the
 * contact's communication screen, and long clicks create a to-do.
 */
package com.ixrivik.android.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.lifecycle.observe
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.bosphere.filelogger.FL
import com.ixrivik.android.R
import com.ixrivik.android.activity.MainActivity
import com.ixrivik.android.enums.CommunicationInputType
import com.ixrivik.android.enums.IxrivikCommandBarType
import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailViewer
import com.ixrivik.android.interfaces.ActivityToFragmentCommunicationCallback
import com.ixrivik.android.preferences.CapabilityPrefs
import com.ixrivik.android.recycler.RecentContactContentAdapter
import com.ixrivik.android.server.service.ToDoApiService
import com.ixrivik.android.util.IxrivikNotifications
import com.ixrivik.android.util.analytics.AnalyticsScreen
import com.ixrivik.android.util.data.Me
import com.ixrivik.android.util.logging.Log
import com.ixrivik.android.util.publisher.AppEvent
import com.ixrivik.android.util.publisher.AppEventPublisher
import com.ixrivik.android.view.DateHeader
import com.ixrivik.android.view.LoadingRecyclerView
import com.ixrivik.android.view.IxrivikMediaController
import com.ixrivik.android.view.snackbar.ErrorSnackbar
import com.ixrivik.android.view.snackbar.Snackbar
import com.ixrivik.android.viewmodel.AuthViewModel
import com.ixrivik.android.viewmodel.InboxViewModel
import com.ixrivik.android.viewmodel.SettingsViewModel
import com.ixrivik.restclient.model.Communication
import com.ixrivik.restclient.model.Contact
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Presents list of last communication of contact.
 */
class InboxFragment : BaseFragmentCommandBar(), LoadingRecyclerView.LoadingRecyclerListListener, RecentContactContentAdapter.RecentContactClickListener, KoinComponent {

    /**
     * Created in onActivityCreated and null before that, so every use goes through a safe call.
     */
    var adapter: RecentContactContentAdapter? = null
    /**
     * Offset of the first attached child's top from the list's top padding, recorded on MOVE and
     * UP; an UP with the same non-zero offset means the last drag did not move the list.
     */
    var previousScrollY = 0
    /**
     * Raw y of the last ACTION_DOWN, used at ACTION_UP to measure how far the finger travelled
     * upward.
     */
    var realScrollY = 0F
    private val appEventPublisher: AppEventPublisher by inject()
    val ixrivikNotifications: IxrivikNotifications by inject()
    val todoApiService: ToDoApiService by inject()
    val capabilityPrefs: CapabilityPrefs by inject()
    val me: Me by inject()
    internal val viewModel: InboxViewModel by viewModel()
    private val authViewModel: AuthViewModel by viewModel()
    private val settingsViewModel: SettingsViewModel by viewModel()

    /**
     * Decides on ACTION_UP whether to call reloadData(false, true), then hands the event back to
     * the view so normal scrolling still happens.
     */
    var onTouch: View.OnTouchListener = object : View.OnTouchListener {
        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            try {

                when (event?.action) {
                    MotionEvent.ACTION_DOWN -> {
                        realScrollY = event!!.y
                    }
                    MotionEvent.ACTION_MOVE -> {
                        // The offset is null when the RecyclerView has no attached children, and
                        // then previousScrollY keeps its old value.
                        val calculatedY = requireView().findViewById<RecyclerView>(R.id.rvIncLoading).getChildAt(0)?.top?.minus(requireView().findViewById<RecyclerView>(R.id.rvIncLoading).paddingTop)
                        if (calculatedY != null) {
                            Log.i("Inbox", "Move: " + calculatedY)
                            previousScrollY = calculatedY
                        }
                    }
                    MotionEvent.ACTION_UP -> {
                        val calculatedY = requireView().findViewById<RecyclerView>(R.id.rvIncLoading).getChildAt(0)?.top?.minus(requireView().findViewById<RecyclerView>(R.id.rvIncLoading).paddingTop)
                        Log.i("Inbox", "Move UP: " + calculatedY)
                        // The expression groups as (offset known AND unchanged AND non-zero) OR
                        // (upward travel over 500). Example: DOWN at y=1400 and UP at y=800 gives
                        // 600, so data is reloaded even when the offset changed.
                        if (calculatedY != null && (previousScrollY == calculatedY && calculatedY != 0) || (realScrollY - event!!.y) > 500) {
                            viewModel.reloadData(false, true)
                        }
                        if (calculatedY != null) {
                            previousScrollY = calculatedY
                        }
                    }
                }

                // If v is null the event counts as consumed.
                return v?.onTouchEvent(event!!) ?: true
            } catch (e: Exception) {
                // Any exception while handling the gesture is only logged, and the event is
                // reported as consumed.
                FL.e("Inbox", "Error trying to load more data OnTouch InboxFragment: ${e.localizedMessage}")
            }
            return true
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.inbox_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        commandBar.setCommandHighlight(IxrivikCommandBarType.INBOX)
        // The adapter receives the DateHeader view, messageListener, this fragment as click
        // listener and the activity.
        adapter = RecentContactContentAdapter(requireView().findViewById(R.id.dateHeader), messageListener, this, requireActivity())

        adapter?.let {
            // The callback receives an adapter position as a string and shows that item's last
            // communication date in the date header.
            requireView().findViewById<LoadingRecyclerView>(R.id.rootIncLoading).init(it, this, R.string.inbox_paging_message, object : ActivityToFragmentCommunicationCallback {
                override fun sendData(value: String) {
                    adapter?.getItem(value.toInt())?.let { item ->
                        requireView().findViewById<DateHeader>(R.id.dateHeader).let { dateView ->
                            dateView?.setText(item.lastCommunication.date)
                        }
                    }
                }
            })
        }

        // lastRetrieved is copied into the adapter right away, but the data swap and
        // loading-finished handling are posted to the RecyclerView's message queue and run on a
        // later main-thread pass.
        viewModel.recentCommunicationItems.observe(viewLifecycleOwner) { commentList ->
            adapter?.apply {
                lastRetrieved = viewModel.lastRetrieved.value
            }
            requireView().findViewById<RecyclerView>(R.id.rvIncLoading).post {
                adapter?.updateData(commentList)
                onRecentCommunicationLoadedAndFinished(commentList)
            }
        }

        // Attached only after the view exists, because the listener calls requireView on every
        // event.
        requireView().findViewById<RecyclerView>(R.id.rvIncLoading).setOnTouchListener(this.onTouch)
    }

    override fun onResume() {
        super.onResume()
        // Each resume clears the adapter and reloads unless a load is already running.
        adapter?.reset()
        requireView().findViewById<LoadingRecyclerView>(R.id.rootIncLoading).reloadDataIfNotAlreadyLoading()
        ixrivikNotifications.removeAlarmNotification()

        activity?.apply {
            ixrivikAnalytics.logScreenView(this, AnalyticsScreen.INBOX, "InboxFragment")
        }
        // A new subscription is added to compositeDisposable on every resume.
        observeAppPublisherEvents()
    }

    private fun observeAppPublisherEvents() {
        compositeDisposable.addAll(
            appEventPublisher.observeEvents()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { event ->
                        Log.i("INBOX", " observeAppPublisherEvents()::New event: $event")
                        // Only ContactUpdated events change data; every other event is just
                        // logged.
                        if (event is AppEvent.ContactUpdated) {
                            viewModel.updateContactFromPush(event.contact)
                        }
                    },
                    { throwable -> Log.e("INBOX", " observeAppPublisherEvents()::Failed: ${throwable.message}") },
                )
        )
    }

    /**
     * Restarts the list load, then refreshes presence through the settings path when
     * useNewMeCallsApi is set, or otherwise by loading user info into me. Either way the calendar
     * bar is updated after the fetch completes.
     */
    override fun reloadList() {
        adapter?.reset()
        loadRecentCommunication()
        if (capabilityPrefs.useNewMeCallsApi) {
            // Errors are logged in doOnError and then swallowed by the empty error consumer, so a
            // failed fetch skips setStatusChanged without crashing.
            compositeDisposable.addAll(
                settingsViewModel
                    .fetchPresenceStatus()
                    .andThen(Completable.defer { setStatusChanged() })
                    .doOnError { FL.e("Inbox", "Error trying to get PresenceStatus ${it.message}") }
                    .subscribe({
                    }, { })
            )
        } else {
            compositeDisposable.addAll(
                authViewModel.loadUserInfo(me)
                    .andThen(Completable.defer {
                        setStatusChanged()
                    })
                    .doOnError {
                        FL.e("Inbox", "Error trying to get PresenceStatus ${it.message}")
                    }.subscribe({
                    }, {

                    })
            )
        }
    }

    /**
     * Completes even when the fragment is detached or the activity is not a MainActivity. Off the
     * main thread, runOnUiThread posts the update, so completion can come before the calendar bar
     * changes.
     */
    private fun setStatusChanged(): Completable {
        return Completable.create {
            if (isAdded) {
                (activity as? MainActivity)?.let {

                    it.runOnUiThread {
                        try {
                            // calendarBar may be gone by the time the response arrives; the
                            // failure is only logged.
                            it.calendarBar?.onUserStatusChanged(me.status)
                        } catch (e: Exception) {
                            FL.e("Inbox", "Error trying to get calendarBar. Might be null when response received: ${e.message}")
                        }
                    }
                }
            }
            // Skips signalling an emitter whose subscriber has already disposed.
            if (!it.isDisposed) it.onComplete()
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops playback in every media controller and stores the list's scroll position,
        // presumably so it can be restored when the screen returns.
        IxrivikMediaController.stopAllIxrivikMediaControllers()
        requireView().findViewById<LoadingRecyclerView>(R.id.rootIncLoading).saveScrollPosition(this)
    }

    private fun loadRecentCommunication() {
        try {
            // Sets the empty-state text and shows progress before the view model request, so the
            // list reflects a load in progress from the start.
            requireView().findViewById<LoadingRecyclerView>(R.id.rootIncLoading)?.noDataFoundText = getString(R.string.inbox_paging_message)
            requireView().findViewById<LoadingRecyclerView>(R.id.rootIncLoading)?.inProgress()
            FL.d("Inbox", "loadRecentCommunication called")
            adapter?.loading = true
            // Exceptions here, such as requireView failing when the view is gone, are logged
            // instead of propagated.
            viewModel.reloadData(true)
        } catch (e: Exception) {
            FL.e("Inbox", "loadRecentCommunication Error while trying to fetch : ${e.message}")
        }
    }

    /**
     * Called after the recent communication items are loaded; ends the loading state and clears related notifications.
     *
     * @param recentContacts list of recent communication
     */
    internal fun onRecentCommunicationLoadedAndFinished(recentContacts: List<Contact>) {
        // Ends the loading indicator without notifying; the adapter was already updated by the
        // observer.
        requireView().findViewById<LoadingRecyclerView>(R.id.rootIncLoading)?.let {
            it.loadingFinishedDoNotNotify()
        }
        updateNotifications(recentContacts)
    }

    /**
     * For every contact whose last communication is a call log with a known sender, removes both
     * the missed-call and voicemail notifications for that sender.
     */
    private fun updateNotifications(recentContacts: List<Contact>) {
        recentContacts.forEach {
            val lastCommunication = it.lastCommunication
            if (lastCommunication.communicationType === Communication.CommunicationType.CALL_LOG) {
                lastCommunication.fromAddressable?.apply {
                    // no notifications for current lastCommunication at lastCommunication List
                    ixrivikNotifications.removeMissedCallNotifications(this)
                    ixrivikNotifications.removeVoicemailNotifications(this)
                }
            }
        }
    }

    override fun onItemClicked(contact: Contact, pos: Int) {
        val addressable = contact.addressable

        // Incomplete addressables cannot be navigated to, so EMAIL opens a full-screen viewer and
        // CALL_LOG toggles inline expansion; other types do nothing.
        if (addressable.isIncompleteAddressable) { // Two cases: [email and call log]
            contact.lastCommunication?.let { lastCommunication ->
                lastCommunication.communicationType?.let { type ->
                    when (type) {
                        Communication.CommunicationType.EMAIL -> {
                            activity?.apply { DialogFullScreenEmailViewer.newInstance(this, lastCommunication) }
                        }
                        Communication.CommunicationType.CALL_LOG -> {
                            lastCommunication.isExpanded = !lastCommunication.isExpanded
                            // Redraws only the clicked row so its expanded state shows.
                            adapter?.notifyItemChanged(pos)
                        }
                        else -> {
                        }
                    }
                }
            }
        } else {
            contact.lastCommunication?.let { lastCommunication ->
                lastCommunication.communicationType?.let { type ->
                    when (type) {
                        // These four types navigate with the input type derived from the
                        // communication type and the addressable; any other type is ignored.
                        Communication.CommunicationType.CALL_LOG,
                        Communication.CommunicationType.CHAT,
                        Communication.CommunicationType.SMS,
                        Communication.CommunicationType.EMAIL -> {
                            val data = bundleOf(
                                "communicationInputType" to CommunicationInputType.getFrom(type),
                                "addressableReference" to addressable
                            )
                            // Navigation uses the controller of the activity's left fragment
                            // container, not this fragment's own host.
                            activity?.findNavController(R.id.activity_left_fragment_container)?.let { nav ->
                                nav.navigate(R.id.addressable_communication_dest_dest, data)
                            }
                        }
                        else -> {
                        }
                    }
                }
            }
        }
    }

    override fun onItemLongClick(communication: Communication) {
        addTodo(communication)
    }

    /**
     * MESSAGE communications and those without an associated oid are ignored; the !! below relies
     * on hasAssociatedOid having returned true.
     */
    private fun addTodo(communication: Communication) {
        when {
            communication.communicationType == Communication.CommunicationType.MESSAGE -> return
            !communication.hasAssociatedOid() -> return
        }

        val oid = communication.associatedOid!!

        // The result is observed on the main thread because both outcomes show a snackbar through
        // requireActivity.
        compositeDisposable.add(todoApiService.createToDo(oid, null)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    Snackbar().make(requireActivity(), messageListener, R.string.added_to_todo, -1).show()
                },
                {
                    ErrorSnackbar().make(requireActivity(), messageListener, R.string.error_message_add_todo, 0).show()
                }
            )
        )
    }
}
