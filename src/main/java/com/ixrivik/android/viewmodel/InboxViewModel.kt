/*
 * Builds the inbox list of recent contacts by paging backwards in time through the communication
 * service. reloadData lets only one load run at a time. loadData checks the backward date limit
 * and asks for contacts before the _lastRetrieved timestamp. updateContactList merges the results
 * by oid, and setPaginationLink turns the response's previous link into the next timestamp.
 * updateContactFromPush moves a pushed contact to the top and carries its unread count forward,
 * and every list change mutates the one MutableList held in _recentCommunicationItems.
 */
package com.ixrivik.android.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.ixrivik.android.server.model.asRetrofitException
import com.ixrivik.android.server.service.CommunicationApiService
import com.ixrivik.android.util.logging.Log
import com.ixrivik.restclient.core.HATEOASRelation
import com.ixrivik.restclient.model.Contact

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

class InboxViewModel(private val communicationApiService: CommunicationApiService) : ViewModel() {
    private var paginationLink: String? = null
    private val _recentCommunicationItems = MutableLiveData<MutableList<Contact>>(mutableListOf())
    private val recentCommunicationContactIds: MutableList<String> = mutableListOf()
    /**
     * The date is copied into a new Calendar so that month steps never change the shared companion
     * constant; it starts one year back.
     */
    private var fetchUntilDate = Calendar.getInstance().apply { time = INITIAL_FETCH_UNTIL_DATE.time }
    private val fetchInProgress: AtomicBoolean = AtomicBoolean(false)
    // Starts two hours ahead of the current time
    private val _lastRetrieved = MutableLiveData<String?>(
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(
            Date(
                System.currentTimeMillis() + 7200000
            )
        )
    )
    private val compositeDisposable = CompositeDisposable()

    val lastRetrieved: LiveData<String?> get() = _lastRetrieved
    /**
     * Erasure lets the cast succeed at runtime, so observers get the same mutable list instance,
     * which is read-only only by type.
     */
    @Suppress("UNCHECKED_CAST")
    val recentCommunicationItems: LiveData<List<Contact>>
        get() = _recentCommunicationItems as LiveData<List<Contact>>

    /**
     * Stores the raw link. When the link has a before= value, it clears the link instead and
     * stores that value, cut at the next & and with %3A, %2B and + decoded, as _lastRetrieved. For
     * example, before=X+10%3A15%3A00&n=5 gives X 10:15:00.
     */
    private fun setPaginationLink(paginationLinkRaw: String?) {
        paginationLink = paginationLinkRaw
        paginationLinkRaw?.apply {
            val parts = this.split(Regex("before=")).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (parts.size > 1) {
                paginationLink = null
                this@InboxViewModel._lastRetrieved.value = parts[1]
                    .split(Regex("&")).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
                    .replace(Regex("%3A"), ":")
                    .replace("%2B", " ")
                    .replace("+", " ")
            }
        }
    }

    /**
     * With compareAndSet, a call made while a load is running returns Unit and is dropped, not
     * queued.
     */
    @Throws(ParseException::class)
    fun reloadData(reset: Boolean, loadMore: Boolean = false) =
        if (fetchInProgress.compareAndSet(false, true)) loadData(reset, loadMore) else Unit

    @Throws(ParseException::class)
    private fun loadData(reset: Boolean, loadMore: Boolean) {
        // A reset restarts paging from two hours ahead of now and drops the stored link.
        if (reset) {
            _lastRetrieved.value = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(
                Date(
                    System.currentTimeMillis() + 7200000
                )
            )
            setPaginationLink(null)
        }
        // Each load-more moves the lower limit back one month. The floor is checked before the
        // step, so the limit can end up to a month earlier than MAX_FETCH_UNTIL_DATE.
        if (loadMore) {
            if (fetchUntilDate.before(MAX_FETCH_UNTIL_DATE)) {
                Log.w(TAG, "loadData()::STOP")
                fetchInProgress.set(false)
                _recentCommunicationItems.notifyObserver()
                return
            }
            fetchUntilDate.add(Calendar.MONTH, FETCH_STEP_MONTHS)
        }
        // An unparseable timestamp makes parse throw ParseException. If parse returns null
        // instead, loadData returns; either way fetchInProgress is cleared first.
        val fetchAfterDate = _lastRetrieved.value?.let {
            val date = try {
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(it)
            } catch (e: ParseException) {
                fetchInProgress.set(false)
                throw e
            } ?: run {
                fetchInProgress.set(false)
                return
            }

            Calendar.getInstance().apply {
                time = date
            }
        }
        // Loading stops once the cursor is older than the lower limit, for example a cursor 13
        // months back against a limit 12 months back.
        if (fetchAfterDate != null) {
            if (fetchAfterDate.before(fetchUntilDate)) {
                Log.w(TAG, "loadData()::STOP")
                fetchInProgress.set(false)
                _recentCommunicationItems.notifyObserver()
                return
            } else {
                Log.i(TAG, "loadData()::CONTINUE")
            }
        }
        // Asks for the FETCH_PERIOD_DAYS window before _lastRetrieved. The callbacks run on the
        // main thread, which the direct value writes in setPaginationLink rely on.
        compositeDisposable.addAll(
            communicationApiService.getCommunicationRecents(FETCH_PERIOD_DAYS, _lastRetrieved.value)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    val data = response.data
                    if (data != null) {
                        if (data.size > 0) {
                            Log.d(TAG, "loadData()::Fetched ${data.size} items")
                            updateContactList(data, reset)
                        }
                        // The previous link moves _lastRetrieved on. Without one, the cursor stays
                        // where it is and the next load sends the same request.
                        for (link in response.meta.links) {
                            if (link.rel == HATEOASRelation.previous) {
                                setPaginationLink(link.href)
                            }
                        }
                        _recentCommunicationItems.notifyObserver()
                    }
                    fetchInProgress.set(false)
                }, {
                    val exc = it.asRetrofitException()
                    Log.e(TAG, "loadData()::Failed: $exc")
                    fetchInProgress.set(false)
                })
        )
    }

    /**
     * Appends contacts with a new oid in response order. A known oid is skipped unless reset is
     * true; then every entry with that oid gets the fresh addressable, last communication and
     * count. The same list instance is then posted.
     */
    private fun updateContactList(recentContacts: List<Contact>, reset: Boolean) {
        _recentCommunicationItems.value?.apply {
            recentContacts.forEach {
                val oid = it.addressable.oid

                if (!recentCommunicationContactIds.contains(oid)) {
                    _recentCommunicationItems.value?.apply {
                        add(it)
                    }
                    recentCommunicationContactIds.add(oid)
                } else if (reset) {
                    for (communicationContact in this) {
                        if (communicationContact.addressable.oid.contentEquals(oid)) {
                            communicationContact.addressable = it.addressable
                            communicationContact.lastCommunication = it.lastCommunication
                            communicationContact.notificationsCount = it.notificationsCount
                        }
                    }
                }
            }
            _recentCommunicationItems.postValue(this)
        }
    }

    /**
     * Removes the first entry with the pushed oid and puts the pushed contact at index 0, so a
     * push always moves that contact to the top.
     */
    fun updateContactFromPush(newContact: Contact) {
        var oldContact: Contact? = null
        _recentCommunicationItems.value?.apply {
            val iterator = iterator()
            while (iterator.hasNext()) {
                val communicationItem = iterator.next()
                if (newContact.addressable.oid.contentEquals(communicationItem.addressable.oid)) {
                    iterator.remove()
                    oldContact = communicationItem
                    break
                }
            }
            // The apply block always yields the non-null old contact, so in this branch too the
            // new contact is put back at index 0.
            if (oldContact == null) {
                add(0, newContact)
            } else if (
                oldContact?.apply previousContact@{
                    this.lastCommunication?.oid?.apply {
                        if (contentEquals(newContact.lastCommunication.oid)) {
                            newContact.notificationsCount = this@previousContact.notificationsCount
                            return@previousContact
                        }
                    }

                    // For a new incoming message the count grows from the old one, for example
                    // from 3 to 4. For an outgoing one, the pushed count stays as it arrived.
                    var counter = this.notificationsCount
                    if (newContact.lastCommunication.isIncoming) {
                        newContact.notificationsCount = ++counter
                    }
                    this.addressable?.iconId?.apply {
                        newContact.addressable.iconId = this
                    }
                } != null
            ) {
                add(0, newContact)
            }
        }
        _recentCommunicationItems.notifyObserver()
    }

    companion object {
        private const val TAG = "InboxViewModel"
        private const val FETCH_PERIOD_DAYS = "29"
        private const val FETCH_STEP_MONTHS = -1
        /**
         * Both bounds are computed once, when the companion is initialised, not on each load.
         */
        private val INITIAL_FETCH_UNTIL_DATE = Calendar.getInstance().apply {
            add(Calendar.YEAR, -1)
        }
        private val MAX_FETCH_UNTIL_DATE = Calendar.getInstance().apply {
            add(Calendar.YEAR, -5)
        }
    }
}
