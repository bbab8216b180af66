/*
 * Shows a drop-down of caller IDs for one phone line and writes the user's choice back to the
 * server. initCallerIdList loads the list and rebuilds the items. If the line is anonymous it then
 * selects the anonymous entry; otherwise it first fetches the current caller ID from the server.
 * Only after this first selection does the spinner register itself as its own item-changed
 * listener. Later changes go through onItemChanged to either writeCallerId or patchAnonymous, and
 * a failed call reselects callerID and shows an error dialog. Every subscription is held in
 * compositeDisposable, which removeListeners clears.
 */
package com.ixrivik.android.view.spinner

import android.content.Context
import android.util.AttributeSet

import com.ixrivik.android.interfaces.ApiCallProgressListener
import com.ixrivik.android.interfaces.MessageListener
import com.ixrivik.android.model.CallerId
import com.ixrivik.android.server.model.asRetrofitException
import com.ixrivik.android.server.service.SettingsApiService
import com.ixrivik.restclient.json.PatchDocument
import com.ixrivik.restclient.json.PatchDocument.PatchOperation
import com.ixrivik.restclient.json.PatchDocument.PatchOperator
import com.ixrivik.restclient.model.XCCUserPhoneLine

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class SpinnerCallerId : BaseSpinner<CallerId>, BaseSpinner.OnItemChangedListener<CallerId>, KoinComponent {

    /**
     * Koin injects the service lazily on first access. The service serves the list, current-value,
     * set and patch calls.
     */
    val settingsApiService: SettingsApiService by inject()

    /**
     * Holds the subscription of every server call made by this view, so removeListeners can cancel
     * them together.
     */
    protected val compositeDisposable = CompositeDisposable()
    private var messageListener: MessageListener? = null

    private var xccUserPhoneLine: XCCUserPhoneLine? = null
    /**
     * The caller ID that selectPreviousCallerId restores after a failed call. It is set for an
     * anonymous line during initialization and after setCallerID succeeds.
     */
    var callerID: CallerId? = null
    /**
     * Becomes true as soon as initCallerIdList starts, before any data has arrived.
     * removeListeners sets it back to false.
     */
    private var isInit = false
    /**
     * Stays null until onInitializationFinished stores it, and onItemChanged ignores changes until
     * then.
     */
    var apiCallProgressListener: ApiCallProgressListener? = null

    constructor(pActivityContext: Context) : super(pActivityContext)

    fun isInit(): Boolean = isInit

    fun setXccUserPhoneLine(xccUserPhoneLine: XCCUserPhoneLine?) {
        this.xccUserPhoneLine = xccUserPhoneLine
    }

    constructor(pActivityContext: Context, pAttrs: AttributeSet) : super(pActivityContext, pAttrs)

    fun initCallerIdList(xccUserPhoneLine: XCCUserPhoneLine,
                         apiCallProgressListener: ApiCallProgressListener,
                         messageListener: MessageListener) {

        this.messageListener = messageListener

        isInit = true

        // Both the success and error paths build the item list and make a selection, so the
        // spinner is filled even when the request fails.
        compositeDisposable.add(settingsApiService.getCallerIDList(context)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                updateItems(it)
                // do not proceed until all callerIDs added to list
                selectCallerId(xccUserPhoneLine, apiCallProgressListener)
                // This reports the end of the list call. loadActualCallerId reports its own second
                // call as in progress and then as finished separately.
                apiCallProgressListener.onApiCallFinished()
            }) {
                // With an empty input, updateItems leaves only the default and anonymous entries.
                updateItems(ArrayList())
                selectCallerId(xccUserPhoneLine, apiCallProgressListener)
                messageListener.showRetrofitErrorDialog(it.asRetrofitException())
                apiCallProgressListener.onApiCallFinished()
            })
    }

    /**
     * Example: input [A with "", B with "123"] gives [anonymous, B]. Input [] or only blank IDs
     * gives [default, anonymous]. The default entry appears only when no usable number remains.
     */
    private fun updateItems(callerIds: List<CallerId>) {
        allItems.clear()

        val inputfilterList = ArrayList<CallerId>()

        if (callerIds.isNotEmpty()) {
            callerIds.forEach { id ->
                if (!id.callerId.isNullOrEmpty()) {
                    inputfilterList.add(id)
                }
            }
        }

        if (inputfilterList.isEmpty()) {
            allItems.add(CallerId.defaultCallerID(context))
        }

        allItems.add(CallerId.anonymousCallerID(context))
        allItems.addAll(inputfilterList)

        notifyDataSetChanged()
    }

    private fun selectCallerId(xccUserPhoneLine: XCCUserPhoneLine,
                               apiCallProgressListener: ApiCallProgressListener) {
        // An anonymous line needs no server lookup, because the anonymous entry always exists in
        // the list.
        if (xccUserPhoneLine.isAnonymous) {
            callerID = CallerId.anonymousCallerID(context)
            onInitializationFinished(callerID!!, xccUserPhoneLine, apiCallProgressListener)
        } else {
            loadActualCallerId(xccUserPhoneLine, apiCallProgressListener)
        }
    }

    private fun loadActualCallerId(xccUserPhoneLine: XCCUserPhoneLine,
                                   apiCallProgressListener: ApiCallProgressListener) {

        // A second progress start that is matched by onApiCallFinished in either branch below.
        apiCallProgressListener.onApiCallInProgress()

        compositeDisposable.add(settingsApiService.getCallerID(context)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                onInitializationFinished(it, xccUserPhoneLine, apiCallProgressListener)
                apiCallProgressListener.onApiCallFinished()
            }) {
                // On failure the spinner falls back to callerID, which may not have been set yet
                // at this point.
                selectPreviousCallerId()
                messageListener!!.showRetrofitErrorDialog(it.asRetrofitException())
                apiCallProgressListener.onApiCallFinished()
            })
    }

    /**
     * Stores the line and progress listener that onItemChanged requires. The item-changed listener
     * is registered only after the initial selectCallerId call.
     */
    private fun onInitializationFinished(callerId: CallerId,
                                         xccUserPhoneLine: XCCUserPhoneLine,
                                         apiCallProgressListener: ApiCallProgressListener) {
        selectCallerId(callerId)

        this.xccUserPhoneLine = xccUserPhoneLine
        this.apiCallProgressListener = apiCallProgressListener

        this.setOnItemChangedListener(this)
    }

    // Spinner changed
    override fun onItemChanged(callerId: CallerId?) {
        // Changes are ignored until initialization has stored the line and the progress listener.
        if (callerId == null || xccUserPhoneLine == null || apiCallProgressListener == null) {
            return
        }
        // ANONYMOUS only flips the line's anonymous flag. PHONE_NUMBER and DEFAULT both set a
        // caller ID, and writeCallerId then clears the flag. Any other type does nothing.
        when (callerId.callerIdType) {
            CallerId.CallerIdType.PHONE_NUMBER -> writeCallerId(callerId, xccUserPhoneLine!!, apiCallProgressListener!!)

            CallerId.CallerIdType.ANONYMOUS -> patchAnonymous(true, xccUserPhoneLine!!, apiCallProgressListener!!)

            CallerId.CallerIdType.DEFAULT -> writeCallerId(callerId, xccUserPhoneLine!!, apiCallProgressListener!!)

            else -> {
            }
        }
    }

    private fun writeCallerId(callerId: CallerId,
                              xccUserPhoneLine: XCCUserPhoneLine,
                              apiCallProgressListener: ApiCallProgressListener) {

        apiCallProgressListener.onApiCallInProgress()

        var callerID = callerId.callerId
        if (callerId.callerIdType == CallerId.CallerIdType.DEFAULT) {
            // server expects "" in case of default callerID rest endpoint
            callerID = ""
        }

        compositeDisposable.add(settingsApiService.setCallerID(callerID)
            .observeOn(AndroidSchedulers.mainThread()).subscribe({
                // callerID is updated only after the server accepts the value, so it becomes the
                // rollback target for later failures.
                this.callerID = callerId
                patchAnonymous(false, xccUserPhoneLine, apiCallProgressListener) // also calls apiCallProgressListener.onApiCallFinished()
                // On success onApiCallFinished is therefore reported here and again when the patch
                // completes.
                apiCallProgressListener.onApiCallFinished()
            }) {
                selectPreviousCallerId()
                messageListener!!.showRetrofitErrorDialog(it.asRetrofitException())
                apiCallProgressListener.onApiCallFinished()
            })
    }

    private fun patchAnonymous(newIsAnonymous: Boolean,
                               xccUserPhoneLine: XCCUserPhoneLine,
                               apiCallProgressListener: ApiCallProgressListener) {

        // A patch with a single operation that replaces the line's anonymous field with the new
        // value.
        val anonymousReplaceOp = PatchOperation(PatchOperator.REPLACE, "/anonymous", newIsAnonymous)
        val patch = ArrayList<PatchOperation>()
        patch.add(anonymousReplaceOp)

        compositeDisposable.add(settingsApiService.patchPhoneLine(PatchDocument(patch))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // The local line model changes only after the server succeeds, so later
                // isAnonymous checks match the server.
                xccUserPhoneLine.setIsAnonymous(newIsAnonymous)
                apiCallProgressListener.onApiCallFinished()
            }) {
                messageListener!!.showRetrofitErrorDialog(it.asRetrofitException())
                // Restores the spinner to callerID even when an earlier setCallerID in
                // writeCallerId has already succeeded.
                selectPreviousCallerId()
                apiCallProgressListener.onApiCallFinished()
            })
    }

    // helpers
    private fun selectCallerId(callerId: CallerId) {
        selectItem(callerId, true)
    }

    private fun selectPreviousCallerId() {
        selectItem(callerID, true)
    }

    /**
     * Cancels pending calls but keeps the item-changed listener. clear leaves compositeDisposable
     * usable for a later initCallerIdList.
     */
    fun removeListeners() {
        isInit = false
        compositeDisposable.clear()
    }
}
