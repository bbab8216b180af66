/*
 * Shows a paged list of an addressable's calendar appointments, loads more as the user scrolls
 * toward the end, and lets users with the right permissions open, create or delete appointments.
 * Once the full addressable arrives, it sets the view model's oid if missing and requests the
 * first page; later pages come from the scroll listener or reloadList. An AtomicBoolean stops the
 * scroll listener from starting a second page request while one is running, and both result
 * callbacks clear it. A click fetches the full appointment before navigating to the editor, while
 * a long click asks for confirmation and then removes the appointment.
 */
package com.ixrivik.android.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.View
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.navigation.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixrivik.android.R
import com.ixrivik.android.enums.AddressableHeaderFunction
import com.ixrivik.android.fragment.dialogs.DialogOkCancel
import com.ixrivik.android.model.CalendarAppointment
import com.ixrivik.android.recycler.CalendarContentAdapter
import com.ixrivik.android.server.error.RetrofitErrorDialogFactory
import com.ixrivik.android.server.model.asRetrofitException
import com.ixrivik.android.util.data.Me
import com.ixrivik.android.view.LoadingRecyclerView
import com.ixrivik.android.viewmodel.AddressableViewModel
import com.ixrivik.restclient.model.Addressable
import com.ixrivik.android.util.logging.Log
import com.ixrivik.restclient.util.IxrivikCalendarUtil
import io.reactivex.rxjava3.functions.Action
import io.reactivex.rxjava3.functions.Consumer
import java.util.Calendar
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.android.synthetic.main.addressable_loading_list_calendar.*
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

open class AddressableCalendarFragment : BaseAddressableFragment(), LoadingRecyclerView.LoadingRecyclerListListener, CalendarContentAdapter.AppointmentClickListener, KoinComponent {

    private val TAG = "CalendarFragment"

    /**
     * Set by compareAndSet in the scroll listener and reset in both callbacks of
     * loadCalendarAppointments, so only one scroll-triggered page request runs at a time; the
     * initial and reloadList loads do not set it.
     */
    private val isLoadingNewCalendarEntries = AtomicBoolean(false)

    override val currentAddressableHeaderFunction: AddressableHeaderFunction
        get() = AddressableHeaderFunction.CALENDAR

    protected val appointmentClickListener: CalendarContentAdapter.AppointmentClickListener
        get() = this

    /**
     * Returns false while addressableFull is still null; otherwise the addressable's write
     * permission alone decides whether empty-day clicks may create an appointment.
     */
    private fun isAllowedToCreateAppointment(): Boolean {
        addressableFull?.let {
            return it.permissions.hasWritePermission()
        } ?: return false
    }

    val viewModel by viewModel<AddressableViewModel>()
    val me by inject<Me>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.addressable_loading_list_calendar, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initLoadingListView()
    }

    protected fun initLoadingListView() {
        val contentAdapter = CalendarContentAdapter(appointmentClickListener)

        // The fragment registers itself as the list listener, which is how reloadList gets called
        // back.
        rootIncLoading.init(contentAdapter, this, R.string.error_message_load_favorites_empty)
        rootIncLoading.hideListItemClickAnimation()
        rootIncLoading.findViewById<RecyclerView>(R.id.rvIncLoading)
                .addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager = recyclerView.layoutManager
                val linearLayout = layoutManager as? LinearLayoutManager ?: return
                val totalItemCount = linearLayout.itemCount
                // Load more entries once the last 10 items come into view
                val matchCount = 10
                // Example: with 50 items and matchCount 10, seeing position 40 or later triggers a
                // load; with fewer than 10 items the threshold is negative, so any scroll
                // qualifies.
                if (linearLayout.findLastVisibleItemPosition() >= totalItemCount - matchCount) {
                    // Only the caller that flips false to true starts a request; the rest are
                    // ignored until a callback resets the flag.
                    if (isLoadingNewCalendarEntries.compareAndSet(false, true)) {
                        loadCalendarAppointments(false)
                    }
                }
            }


        })

        // Bound to viewLifecycleOwner so the observer stops when the view is destroyed; each
        // emission replaces the adapter's data with the full list.
        viewModel.calendarAppointments.observe(viewLifecycleOwner, Observer { appointments ->
            contentAdapter.updateData(appointments)
        })
    }

    override fun onFullAddressableLoaded(fullAddressable: Addressable) {
        initCommunicationTypeFabContainer(fullAddressable)

        // The oid is set only the first time, so a later addressable load does not overwrite an
        // oid the view model already holds.
        if(viewModel.isMissingOID()) {
            val oid = fullAddressable.oid
            viewModel.setOid(oid)
        }

        // The first load passes true, while scroll paging and reloadList pass false.
        loadCalendarAppointments(true)
    }

    protected open fun initCommunicationTypeFabContainer(fullAddressable: Addressable) {
        communicationTypeFabContainer.init(fullAddressable, requireActivity(), messageListener)
    }

    override fun reloadList() {
        loadCalendarAppointments(false)
    }

    private fun loadCalendarAppointments(initialRefresh: Boolean) {
        // Safe calls because the callbacks may run after the view and its synthetic references are
        // gone.
        rootIncLoading?.inProgress()
        compositeDisposable.addAll(
            viewModel.fetchCalendarAppointments(requireContext(), initialRefresh)
                .subscribe(Action {
                    // Finished
                    rootIncLoading?.loadingFinished(false)
                    // Clearing the flag here lets the next scroll near the end request another
                    // page.
                    isLoadingNewCalendarEntries.set(false)
                }, Consumer { throwable ->
                    Log.e(TAG, "fetchCalendarAppointments()::Failed: ${throwable.asRetrofitException()}")
                    val errorMessage = requireActivity().getString(R.string.error_message_load_calendar_appointments)
                    rootIncLoading?.loadingFinishedWithError(errorMessage)
                    messageListener.showRetrofitErrorDialog(throwable.asRetrofitException(), errorMessage)
                    // Also cleared on error; otherwise scroll paging would stay blocked after one
                    // failed request.
                    isLoadingNewCalendarEntries.set(false)
                }))

    }

    override fun onAppointmentClicked(appointment: CalendarAppointment, position: Int) {
        val appId = appointment.oid
        // Appointments without an oid are ignored, and read access follows the same rule as update
        // access.
        if (appId != null && isAllowedToReadAppointment(appointment)) {
            compositeDisposable.add(viewModel.fetchCalendarAppointment(requireContext(), appId)
                    .subscribe(Consumer { calendarAppointment ->
                        showAppointment(calendarAppointment)
                    }, Consumer { throwable ->
                        Log.e(TAG, "getCalendarAppointment()::Failed: ${throwable.asRetrofitException()}")
                        // Errors here get a dialog built directly for the activity instead of
                        // going through messageListener.
                        RetrofitErrorDialogFactory().createDialog(throwable.asRetrofitException(), requireActivity(), requireActivity().getString(R.string.error_message_load_appointment))
                            .show(activity)
                    })
            )
        }
    }

    override fun onNoAppointmentClicked(date: Calendar, position: Int) {
        // Silently ignored without write permission; showNewAppointment checks the permission a
        // second time on getAddressable().
        if (!isAllowedToCreateAppointment()) {
            return
        }
        showNewAppointment(date)
    }

    private fun showNewAppointment(day: Calendar) {
        getAddressable()?.let {
            val permissions = it.permissions
            if (permissions.hasWritePermission()) {

                showAppointment(CalendarAppointment.createNewEmptyDayAppointment(requireContext(), day, it))
            }
        }
    }

    private fun showAppointment(calendarAppointment: CalendarAppointment) {
        // Guards against the asynchronous fetch finishing after the fragment has been detached.
        if (isAdded && context != null) {
            // The editor destination receives the appointment under this key.
            val args = bundleOf("calendarAppointment" to calendarAppointment)
            activity?.findNavController(R.id.activity_left_fragment_container)?.navigate(
                    R.id.action_addressable_calendar_dest_to_appointment_editor_dest, args)

        }
    }

    override fun onAppointmentLongClicked(appointment: CalendarAppointment, position: Int) {
        // The confirmation dialog is shown only when removal is permitted, and the dialog text
        // ends with the appointment's subject.
        if (isAllowedToRemoveAppointment(appointment)) {
            DialogOkCancel.newInstance(
                    getString(R.string.delete_appointment),
                    getString(R.string.delete_appointment_message) + appointment.subject)
                    .setOkClickListener(object : DialogOkCancel.DialogOkClickListener {
                        override fun onDialogOkClick() {
                            removeAppointment(appointment, position)
                        }
                    }).show(activity)
        }
    }

    private fun removeAppointment(appointment: CalendarAppointment, position: Int) {
        // Checked again when the user confirms, because the dialog can stay open while permissions
        // change; getAddressable()!! throws if no addressable is loaded.
        if (isAllowedToRemoveAppointment(appointment)) {
            compositeDisposable.addAll(
                viewModel.removeCalendarAppointment(requireContext(), appointment, position, getAddressable()!!)
                    .subscribe(Action {
                        onAppointmentRemoved(appointment, position)
                    },
                      Consumer { throwable ->
                        Log.e(TAG, "removeCalendarAppointment()::Failed: ${throwable.asRetrofitException()}")
                        messageListener.showRetrofitErrorDialog(throwable.asRetrofitException(), this@AddressableCalendarFragment.getString(R.string.error_message_remove_appointment))
                    }))
        }
    }

    /**
     * Removal is handled as a change, so the today bar refresh logic lives in one place.
     */
    private fun onAppointmentRemoved(appointment: CalendarAppointment, position: Int) {
        onAppointmentChanged(appointment)
    }

    private fun onAppointmentChanged(appointment: CalendarAppointment) {
        // Example: deleting an appointment that starts today from the calendar that me.isMe
        // accepts refreshes the bar; one starting tomorrow, or on another addressable's calendar,
        // leaves it unchanged.
        if (me.isMe(addressableFull) && appointment.startsSameDay(IxrivikCalendarUtil.getCalendarOfToday())) {
            calendarBar.updateAppointmentsOfToday()
        }
    }

    private fun isAllowedToReadAppointment(appointment: CalendarAppointment): Boolean {
        return isAllowedToUpdateAppointment(appointment)
    }

    /**
     * The appointment's own write permission is enough; without it, the addressable's write
     * permission decides, and a null addressableFull yields false.
     */
    private fun isAllowedToUpdateAppointment(appointment: CalendarAppointment): Boolean {
        if (!appointment.permissions.hasWritePermission()) {
            addressableFull?.let {
                return it.permissions.hasWritePermission()
            } ?: return false
        }
        return true
    }

    /**
     * Same fallback as update, but based on remove permissions: the appointment's own first, then
     * the addressable's, and false when addressableFull is null.
     */
    private fun isAllowedToRemoveAppointment(appointment: CalendarAppointment): Boolean {
        if (!appointment.permissions.hasRemovePermission()) {
            addressableFull?.let {
                return it.permissions.hasRemovePermission()
            } ?: return false
        }
        return true
    }
}
