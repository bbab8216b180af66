/*
 * Keeps the data behind one addressable's detail screens: the addressable, its communication feed
 * and chat session, calendar appointments, colleagues and had-contact-with items. Each part is
 * loaded through an API service call that returns an Rx Single or Completable, observed on the
 * main thread and written into MutableLiveData for the UI. setOid must run first, because the
 * fetch methods read the lateinit oid. Paging state for communications (pagingCursor) and
 * calendars (lastLoadedPeriod) lives here between calls, so "initial" loads reset it and later
 * loads continue from it. The lists are changed in place, so each change is followed by
 * notifyObserver.
 */
package com.ixrivik.android.viewmodel

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.bosphere.filelogger.FL
import com.ixrivik.android.model.CalendarAppointment
import com.ixrivik.android.model.Period
import com.ixrivik.android.server.model.asRetrofitException
import com.ixrivik.android.server.service.AddressableApiService
import com.ixrivik.android.server.service.ChatApiService
import com.ixrivik.android.server.service.CommunicationApiService
import com.ixrivik.android.util.CalendarAppointmentUtil
import com.ixrivik.android.util.data.Me
import com.ixrivik.restclient.core.RESTList
import com.ixrivik.restclient.model.Addressable
import com.ixrivik.restclient.model.ChatMessage
import com.ixrivik.restclient.model.Communication
import com.ixrivik.restclient.model.HadContactWith
import com.ixrivik.restclient.model.Person
import com.ixrivik.restclient.model.XCCChatSession
import com.ixrivik.restclient.util.IxrivikCalendarUtil
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import java.util.Calendar

class AddressableViewModel(
    private val communicationApiService: CommunicationApiService,
    private val addressableApiService: AddressableApiService,
    private val chatApiService: ChatApiService,
    private val calendarAppointmentUtil: CalendarAppointmentUtil,
    private val me: Me
) : ViewModel() {
    /**
     * End of the last calendar window loaded; null means the next calendar load starts today.
     */
    private var lastLoadedPeriod: Period? = null
    private val TAG = "AddressableViewModel"
    /**
     * Each calendar call covers this many weeks past the end of its first day.
     */
    private val NUMBER_OF_WEEKS_TO_LOAD_PER_CALL = 4

    val addressable = MutableLiveData<Addressable>()
    val chatSession = MutableLiveData<XCCChatSession>()
    val chatDisabled = MutableLiveData(false)
    /**
     * Held as a mutable list that is changed in place; changing its contents does not by itself
     * update the LiveData value, hence the notifyObserver calls after changes.
     */
    val communicationItems = MutableLiveData<MutableList<Communication>>(ArrayList())
    val calendarAppointments = MutableLiveData<MutableList<CalendarAppointment>>(ArrayList())
    val colleagues = MutableLiveData<List<Person>>(ArrayList())
    val hadContactWithItems = MutableLiveData<List<HadContactWith>>(ArrayList())

    private lateinit var oid: String
    /**
     * Paging metadata from the last communication response; its nextID is sent as the cursor for
     * the next page.
     */
    private var pagingCursor: RESTList.Paging? = null
    /**
     * Bound to the main looper so the status-update methods can post observer notifications to the
     * UI thread.
     */
    private val uiHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * Must be called before any fetch. The optional addressable is published at once so the UI can
     * show it before fetchAddressable returns.
     */
    fun setOid(oid: String, addressable: Addressable? = null) {
        this.oid = oid
        if (addressable != null) {
            this.addressable.value = addressable
        }
    }

    /**
     * False when oid was never set. True only when it was set to an empty string.
     */
    fun isMissingOID(): Boolean = this::oid.isInitialized && oid.isEmpty()

    fun fetchAddressable(): Completable {
        return addressableApiService.getAddressable(oid)
            .observeOn(AndroidSchedulers.mainThread())
            .flatMapCompletable { addressable ->
                this.addressable.value = addressable

                Completable.complete()
            }
    }

    /**
     * COMMUNICATION ITEMS
     */
    fun fetchCommunicationItems(isInitialLoad: Boolean): Single<FetchCommunicationResult> {
        // An initial load drops the cursor so the first page is requested again.
        if (isInitialLoad) {
            pagingCursor = null
        }
        var fetchedUntilCursor: String? = null
        if (!isInitialLoad && pagingCursor != null) {
            fetchedUntilCursor = pagingCursor?.nextID
        }

        // fetchedUntilCursor is null for an initial load, or when no paging data has been stored
        // yet.
        return communicationApiService.getCommunicationFullResponse(oid, fetchedUntilCursor)
            .observeOn(AndroidSchedulers.mainThread())
            .map { response ->
                pagingCursor = response.meta.paging

                // Cleared before communicationSize is read, so on an initial load the added count
                // equals the number of items kept from this page.
                if (isInitialLoad) {
                    communicationItems.value?.clear()
                }

                val communicationSize = communicationItems.value?.size ?: 0

                val data = response.data ?: emptyList()

                // Each kept item is inserted at index 0, so a page [A, B, C] ends up as C, B, A
                // ahead of the older items.
                for (communication in data) {  // Skip chat messages from me
                    if (!isChatMessageFromMe(communication)) {
                        communicationItems.value?.add(0, communication)
                    }
                }

                // Fetch chat sessions that are not loaded yet
                if (chatSession.value == null) {
                    // Started as a separate subscription that is not part of the returned Single,
                    // so the result does not wait for the chat session to load.
                    fetchChatSession()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            // When information was fetched, we're fine
                        }) { e ->
                            // Fall back to the chat session of the fetched items
                            for (communication in data) {
                                // Fallback: the first fetched item that carries a chat session
                                // fills chatSession, and later items do not replace it.
                                if (communication.getChatSession() != null && chatSession.value == null)
                                    chatSession.value = communication.getChatSession()
                            }

                            // When chat is reported as disabled, disable chat in viewmodel
                            e.asRetrofitException().errorPayload?.message?.let {
                                // A server message containing "disabled" marks chat as disabled
                                // for this screen.
                                if (it.contains("disabled")) {
                                    chatDisabled.postValue(true)
                                }
                            }
                            Log.e(TAG, "fetchChatSession()::Failed: ${e.asRetrofitException()}")
                        }
                }

                communicationItems.notifyObserver()

                // addedItemsSize is the growth of the list. For example, 10 items before and a
                // page of 5 with 2 chat messages from me gives 3.
                FetchCommunicationResult(
                    (communicationItems.value?.size ?: 0) - communicationSize,
                    pagingCursor?.nextID
                )
            }
    }

    data class FetchCommunicationResult(val addedItemsSize: Int, val fetchedUntil: String?)

    fun onCommunicationChanged(communication: Communication) {
        /**
         * Replaces the first item with the same oid. If none matches, nothing changes.
         */
        communicationItems.value?.let { items ->
            for (i in items.indices) {
                if (items[i].oid == communication.oid) {
                    items[i] = communication
                    break
                }
            }
        }
    }

    /**
     * Stamps the date only on items that have no delivered date yet, so earlier dates are kept.
     */
    fun onUpdateDeliveredStatus(date: String) {
        communicationItems.value?.let { items ->
            items.forEach { communication ->
                if (communication.deliveredToReceiver.isNullOrEmpty()) {
                    communication.deliveredToReceiver = date
                }
            }
            uiHandler.post {
                communicationItems.notifyObserver()
            }
        }
    }

    /**
     * Same pattern as onUpdateDeliveredStatus, applied to the read date.
     */
    fun onUpdateReadStatus(date: String) {
        communicationItems.value?.let { items ->
            items.forEach { communication ->
                if (communication.readByReceiver.isNullOrEmpty()) {
                    communication.readByReceiver = date
                }
            }
            uiHandler.post {
                communicationItems.notifyObserver()
            }
        }
    }

    /**
     * Add a chat message
     */
    fun onNewChatMessageAdded(newChatMessage: ChatMessage) {
        // Does nothing if the list LiveData holds no value.
        communicationItems.value?.let { items ->
            FL.d(TAG, "onNewChatMessageAdded()::New message: ${newChatMessage.message} / ${newChatMessage.clientId}")

            var latestItem: ChatMessage? = null
            // Duplicate detection looks only at the last item, and only when that item is a
            // ChatMessage.
            if (items.size > 0 && items.last() is ChatMessage) {
                latestItem = items.last() as ChatMessage
                FL.d(TAG, "onNewChatMessageAdded()::Latest message: ${latestItem.message} / ${latestItem.clientId}")
            }

            // Always re-build summary
            newChatMessage.initContentSummaryWithLimit(200)

            // The message is dropped only if a latest chat message exists, the new message has a
            // client id, and it refers to that same client id. Otherwise it is appended at the
            // end, unlike fetched items, which go to the front.
            if (latestItem == null || !newChatMessage.isReferenceToSameChatMessage(latestItem.clientId) || !newChatMessage.hasClientId()) {
                items.add(newChatMessage)
            }
            communicationItems.notifyObserver()
        }
    }

    private fun isChatMessageFromMe(communication: Communication): Boolean {
        if (communication.communicationType == Communication.CommunicationType.CHAT) {
            val referenceToCheck = if (communication.isIncoming) {
                communication.fromAddressable
            } else {
                communication.toAddressables[0]
            }

            return me.isMe(referenceToCheck)
        }
        return false
    }

    /**
     * Publishes the session on the main thread. Errors are passed on to the subscriber.
     */
    fun fetchChatSession(): Completable {
        return chatApiService.getChatSession(oid)
            .observeOn(AndroidSchedulers.mainThread())
            .flatMapCompletable { chatSession ->
                this.chatSession.value = chatSession

                Completable.complete()
            }
    }

    /**
     * CALENDAR APPOINTMENTS
     */
    fun fetchCalendarAppointments(
        context: Context,
        isInitialLoad: Boolean
    ): Completable {
        // Fails instead of reading an unset lateinit oid, which would throw.
        return if (!this::oid.isInitialized)
            Completable.error(Throwable("oid is not initialised"))
        else {
            // Forgetting the last period makes this load start from today.
            if (isInitialLoad) {
                // Reset current period, because of initial load
                lastLoadedPeriod = null
            }

            val loadingStartDate = if (lastLoadedPeriod?.endTime != null) {
                // The next period starts the day after the last loaded one, e.g. a load ending on
                // the 28th makes the next one start on the 29th.
                val newLoadingStartDate = IxrivikCalendarUtil.getNewInstanceWithSameDate(lastLoadedPeriod?.endTime!!)
                newLoadingStartDate.add(Calendar.DAY_OF_YEAR, 1)
                newLoadingStartDate
            } else {
                IxrivikCalendarUtil.getCalendarOfToday()
            }

            val periodToLoad = getPeriodToLoad(loadingStartDate)

            // lastLoadedPeriod is set only after a successful response with a known owner, so a
            // failed call retries the same window next time.
            addressableApiService.getAllCalendarAppointments(oid, periodToLoad)
                .observeOn(AndroidSchedulers.mainThread())
                .flatMapCompletable { calendarAppointmentsResponse ->
                    addressable.value?.let { ownerOfCalendar ->
                        lastLoadedPeriod = periodToLoad

                        // Converts the raw server list into CalendarAppointment rows for the
                        // requested period, with the current addressable as the owner.
                        val _calendarAppointments =
                            calendarAppointmentUtil.createFromLoadedXccAppointmentList(
                                context,
                                calendarAppointmentsResponse,
                                periodToLoad,
                                ownerOfCalendar
                            )

                        // An initial load replaces the list. A later load appends the next window
                        // after the existing rows.
                        if (isInitialLoad) {
                            calendarAppointments.value?.clear()
                        }
                        this.calendarAppointments.value?.addAll(_calendarAppointments)
                        calendarAppointments.notifyObserver()

                        Completable.complete()
                    } ?: run {
                        // For safety
                        Completable.error(IllegalStateException("Owner of calendar is null"))
                    }
                }
        }
    }

    /**
     * Returns the server result directly and does not change calendarAppointments.
     */
    fun fetchCalendarAppointment(
        context: Context,
        oid: String,
    ): Single<CalendarAppointment> {
        return addressableApiService.getCalendarAppointment(context, oid)
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun removeCalendarAppointment(
        context: Context,
        appointment: CalendarAppointment,
        position: Int,
        ownerOfCalendar: Addressable
    ): Completable {
        // Without an appointment oid there is nothing to delete on the server, so an error
        // Completable is returned at once.
        appointment.oid?.let { oid ->
            return addressableApiService.removeCalendarAppointment(oid)
                .observeOn(AndroidSchedulers.mainThread())
                .andThen(
                    Completable.defer {
                        // Important: only delete the appointment after the call
                        remove(context, appointment, position, ownerOfCalendar)
                        // Notified here so the UI reflects the local removal even when a full
                        // reload follows.
                        calendarAppointments.notifyObserver()

                        // Reload completely?
                        if (appointment.xccAppointment.isHasRecurrence ||
                            // or if the appointment does not start and end on the same day
                            appointment.xccAppointment.startTime?.get(Calendar.DAY_OF_YEAR) != appointment.xccAppointment.endTime?.get(
                                Calendar.DAY_OF_YEAR
                            )
                        ) {
                            // Recurring or multi-day appointments can appear in more than one row,
                            // so removing a single row would leave stale copies. The list is
                            // reloaded from today instead. The check compares DAY_OF_YEAR only.
                            fetchCalendarAppointments(context, true)
                        } else {
                            Completable.complete()
                        }
                    }
                )
        } ?: kotlin.run {
            return Completable.error(IllegalStateException("Appointment OID is null"))
        }
    }

    /**
     * Works on list positions, so position must match the appointment's index in
     * calendarAppointments.
     */
    fun remove(
        context: Context,
        appointment: CalendarAppointment,
        position: Int,
        ownerOfCalendar: Addressable
    ) {
        // Worked out before the removal because removing shifts the neighbours. An appointment
        // alone on its day is both first and last, so its day becomes empty.
        val shouldCreateEmptyDayTile = isFirstAppointmentOfTheDay(position) && isLastAppointmentOfTheDay(position)

        // Remove from adapter
        calendarAppointments.value?.remove(appointment)

        // Create empty day tile
        if (shouldCreateEmptyDayTile) {
            val emptyDayAppointment = CalendarAppointment.createNewEmptyDayAppointment(
                context,
                appointment.date,
                ownerOfCalendar
            )
            // The empty-day row takes the removed row's index, so the day keeps its place in the
            // list.
            calendarAppointments.value?.add(position, emptyDayAppointment)
        }
    }

    /**
     * True when there is no next row. Otherwise true only if the next row starts on a different
     * day. A null current row gives false.
     */
    fun isLastAppointmentOfTheDay(position: Int): Boolean {
        val currentCalendarAppointment = calendarAppointments.value?.get(position)

        // Check next appointment
        val positionNextAppointment = position + 1
        val nextCalendarAppointment =
            if (positionNextAppointment < (calendarAppointments.value?.size ?: 0)) calendarAppointments.value?.get(
                positionNextAppointment
            ) else null

        // Return if this is the last appointment from the current day of this list
        return nextCalendarAppointment == null || currentCalendarAppointment?.startsSameDay(
            nextCalendarAppointment
        )?.not() ?: false
    }

    /**
     * True when there is no previous row. Otherwise true only if the previous row starts on a
     * different day.
     */
    fun isFirstAppointmentOfTheDay(position: Int): Boolean {
        val currentCalendarAppointment = calendarAppointments.value?.get(position)

        // Check previous appointment
        val positionPreviousAppointment = position - 1
        val didHaveAppointmentAlreadyFromCalendarOwner =
            if (positionPreviousAppointment >= 0) calendarAppointments.value?.get(
                positionPreviousAppointment
            ) else null

        // Return if this is the first appointment from the current day of this list
        return didHaveAppointmentAlreadyFromCalendarOwner == null || currentCalendarAppointment?.startsSameDay(
            didHaveAppointmentAlreadyFromCalendarOwner
        )?.not() ?: false
    }

    /**
     * Window from the start of loadingStartDate to the end of that day plus four weeks. For
     * example, a start on day 1 ends at the end of day 29, and the next load then starts on day
     * 30.
     */
    private fun getPeriodToLoad(loadingStartDate: Calendar): Period {
        val startOfThisDay = IxrivikCalendarUtil.getStartOfThisDay(loadingStartDate)
        val endOfThisDay = IxrivikCalendarUtil.getEndOfThisDay(startOfThisDay)
        endOfThisDay.add(Calendar.WEEK_OF_YEAR, NUMBER_OF_WEEKS_TO_LOAD_PER_CALL)

        val period = Period(startOfThisDay, endOfThisDay)
        Log.d(TAG,"getPeriodToLoad()::$period")
        return period
    }

    /**
     * COLLEAGUES
     */
    fun fetchColleagues(): Single<Int> {
        // Replaces the whole colleagues list and emits its size.
        return addressableApiService.getColleagues(oid)
            .observeOn(AndroidSchedulers.mainThread())
            .map { colleaguesResponse ->
                colleagues.value = colleaguesResponse

                colleaguesResponse.size
            }
    }

    /**
     * HAD CONTACT WITH
     */
    fun fetchHadContactWithItems(): Single<Int> {
        // Replaces the whole list and emits its size, the same way as fetchColleagues.
        return addressableApiService.getHadContactWith(oid)
            .observeOn(AndroidSchedulers.mainThread())
            .map { hadContactWithItemsResponse ->
                hadContactWithItems.value = hadContactWithItemsResponse

                hadContactWithItemsResponse.size
            }
    }


}
