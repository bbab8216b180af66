/*
 * Shows and changes where a phone line's missed calls go: nowhere, to voicemail, or to another
 * phone line. initMissedCallTarget fills the entries from an XCCUserPhoneLine and registers a
 * listener. Picking an entry builds a patch document of replace operations and sends it through
 * SettingsApiService. On success the entries are rebuilt around the new target and the caller's
 * model is updated through UpdateModelListener. On failure an error dialog is shown and the last
 * recorded target is selected again. initMissedCallTarget must run before any patch, because the
 * error path needs the message listener it stores.
 */
package com.ixrivik.android.view.spinner

import android.content.Context
import android.util.AttributeSet

import androidx.fragment.app.FragmentActivity

import com.ixrivik.android.fragment.dialogs.DialogSearchObjectReference
import com.ixrivik.android.interfaces.ApiCallProgressListener
import com.ixrivik.android.interfaces.CallbackSearchObjectReference
import com.ixrivik.android.interfaces.MessageListener
import com.ixrivik.android.model.MissedCallTarget
import com.ixrivik.android.model.IxrivikObjectReference
import com.ixrivik.android.server.model.asRetrofitException
import com.ixrivik.android.server.service.SettingsApiService
import com.ixrivik.restclient.json.PatchDocument
import com.ixrivik.restclient.model.XCCPhoneLine
import com.ixrivik.restclient.model.XCCUserPhoneLine
import com.ixrivik.restclient.model.IxrivikObjectType

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class SpinnerMissedCallTarget : BaseSpinner<MissedCallTarget>, KoinComponent {

    /**
     * Because it lives in the companion object, one value is shared by every
     * SpinnerMissedCallTarget instance. It is set each time the entries are rebuilt and read back
     * only on the patch error path.
     */
    companion object {
        // Reselected when patching the phone line fails
        private var previousMissedCallTarget: MissedCallTarget? = null
    }

    constructor(activityContext: Context) : super(activityContext)

    constructor(activityContext: Context, attrs: AttributeSet) : super(activityContext, attrs)

    /**
     * Resolved lazily through Koin's inject(), which the KoinComponent interface makes available.
     */
    val settingsApiService: SettingsApiService by inject()
    /**
     * Set by initMissedCallTarget and used only in the error path of patchPhoneLine. That path
     * force-unwraps it, so initialisation must come before any patch.
     */
    private var messageListener: MessageListener? = null
    /**
     * Collects the subscriptions started by patchPhoneLine.
     */
    protected val compositeDisposable: CompositeDisposable = CompositeDisposable()

    fun initMissedCallTarget(
        activity: FragmentActivity?,
        xccUserPhoneLine: XCCUserPhoneLine,
        apiCallProgressListener: ApiCallProgressListener,
        messageListener: MessageListener,
    ) {
        this.messageListener = messageListener
        // Builds the first entries and selection from the line's voicemail and fallback flags
        // before the listener below is attached.
        updateMissedCallTargetItems(xccUserPhoneLine.getCurrentMissedCallTarget(context))

        setOnItemChangedListener(object : OnItemChangedListener<MissedCallTarget> {
            override fun onItemChanged(missedCallTarget: MissedCallTarget) {
                // DO_NOT_ANSWER and VOICE_MAIL patch at once, OTHER first asks for a phone line,
                // and PHONE_LINE, the already configured fallback entry, sends nothing.
                when (missedCallTarget.missedCallTargetType) {
                    MissedCallTarget.MissedCallTargetType.DO_NOT_ANSWER ->
                        patchPhoneLine(
                            getPatchDocument(false),
                            missedCallTarget,
                            apiCallProgressListener,
                            object : SpinnerMissedCallTarget.UpdateModelListener {
                                // Runs only after the server accepted the patch, so the local
                                // XCCUserPhoneLine changes only together with the server.
                                override fun updateModelOnSuccess() {
                                    xccUserPhoneLine.setIsVoicemailActive(false)
                                    xccUserPhoneLine.setIsFallbackActive(false)
                                    xccUserPhoneLine.fallback = null
                                }
                            },
                        )
                    MissedCallTarget.MissedCallTargetType.OTHER -> showSelectPhoneLineDialog(
                        xccUserPhoneLine,
                        apiCallProgressListener,
                    )
                    MissedCallTarget.MissedCallTargetType.PHONE_LINE -> {}
                    MissedCallTarget.MissedCallTargetType.VOICE_MAIL ->
                        patchPhoneLine(
                            getPatchDocument(true),
                            missedCallTarget,
                            apiCallProgressListener,
                            object : SpinnerMissedCallTarget.UpdateModelListener {
                                override fun updateModelOnSuccess() {
                                    xccUserPhoneLine.setIsVoicemailActive(true)
                                    xccUserPhoneLine.setIsFallbackActive(false)
                                    xccUserPhoneLine.fallback = null
                                }
                            },
                        )
                }
            }

            private fun showSelectPhoneLineDialog(
                xccUserPhoneLine: XCCUserPhoneLine,
                apiCallProgressListener: ApiCallProgressListener,
            ) {
                // Searches XCCPhoneLine objects. The patch is sent only from
                // onObjectReferenceSelected, after the user picks one.
                DialogSearchObjectReference.newInstance(
                    context,
                    IxrivikObjectType.XCCPhoneLine,
                    false,
                )
                    .setCallback(object : CallbackSearchObjectReference {
                        override fun onObjectReferenceSelected(ixrivikObjectReference: IxrivikObjectReference) {
                            val oid = ixrivikObjectReference.oid
                            val label = ixrivikObjectReference.label
                            // The same XCCPhoneLine becomes both the new spinner entry and the
                            // model's fallback.
                            val phoneLine = XCCPhoneLine(oid, label)

                            // Sends voicemailActive=false, fallbackActive=true and the chosen oid
                            // as /fallback.
                            patchPhoneLine(
                                getPatchDocument(
                                    false,
                                    true,
                                    oid,
                                ),
                                MissedCallTarget(
                                    context,
                                    MissedCallTarget.MissedCallTargetType.PHONE_LINE,
                                    phoneLine,
                                ),
                                apiCallProgressListener,
                                object : SpinnerMissedCallTarget.UpdateModelListener {
                                    override fun updateModelOnSuccess() {
                                        xccUserPhoneLine.setIsVoicemailActive(false)
                                        xccUserPhoneLine.setIsFallbackActive(true)
                                        xccUserPhoneLine.fallback = phoneLine
                                    }
                                },
                            )
                        }
                    })
                    .show(activity)
            }
        })
    }

    /**
     * Entries come in a fixed order: the current target first, only when it is a phone line, then
     * do not answer, voicemail and other. For example, a fallback to one line gives four entries
     * with that line on top, while voicemail gives three.
     */
    private fun updateMissedCallTargetItems(currentMissedCallTarget: MissedCallTarget) {
        val allItems = allItems
        allItems.clear()

        if (currentMissedCallTarget.missedCallTargetType == MissedCallTarget.MissedCallTargetType.PHONE_LINE) {
            allItems.add(currentMissedCallTarget)
        }

        allItems.add(MissedCallTarget.newDoNotAnswer(context))
        allItems.add(MissedCallTarget.newVoiceMail(context))
        allItems.add(MissedCallTarget.newOtherTarget(context))

        notifyDataSetChanged()
        selectMissedCallTarget(currentMissedCallTarget)

        // Recorded after selection, so a later failed patch can return to this target.
        previousMissedCallTarget = currentMissedCallTarget
    }

    /**
     * Voicemail takes precedence over an active fallback, and do not answer results only when
     * neither is set. For example, a line with both voicemail and fallback active shows as
     * voicemail.
     */
    private fun XCCUserPhoneLine.getCurrentMissedCallTarget(context: Context): MissedCallTarget {
        return when {
            this.isVoicemailActive -> MissedCallTarget.newVoiceMail(context)
            this.hasActiveFallback() -> MissedCallTarget(
                context,
                MissedCallTarget.MissedCallTargetType.PHONE_LINE,
                this.fallback,
            )
            else -> MissedCallTarget.newDoNotAnswer(context)
        }
    }

    /**
     * Each flag becomes a REPLACE operation, and the /fallback operation is added only for a
     * non-empty oid. For example, getPatchDocument(true) yields two operations:
     * /voicemailActive=true and /fallbackActive=false.
     */
    fun getPatchDocument(
        voicemailActive: Boolean,
        fallbackActive: Boolean = false,
        fallbackReferenceOid: String = "",
    ): PatchDocument {
        val operations = ArrayList<PatchDocument.PatchOperation>()

        operations.addPatch("/voicemailActive", voicemailActive)
        operations.addPatch("/fallbackActive", fallbackActive)

        if (fallbackReferenceOid.isNotEmpty()) {
            operations.addPatch("/fallback", fallbackReferenceOid)
        }

        return PatchDocument(operations)
    }

    private fun MutableList<PatchDocument.PatchOperation>.addPatch(name: String, value: Any) {
        this.add(PatchDocument.PatchOperation(PatchDocument.PatchOperator.REPLACE, name, value))
    }

    /**
     * Lets each caller of patchPhoneLine decide how its own model changes once the server call
     * succeeds.
     */
    interface UpdateModelListener {
        fun updateModelOnSuccess()
    }

    fun patchPhoneLine(
        patchDocument: PatchDocument,
        newMissedCallTarget: MissedCallTarget,
        apiCallProgressListener: ApiCallProgressListener,
        updateModelListener: SpinnerMissedCallTarget.UpdateModelListener,
    ) {
        // Progress is reported before the request, and onApiCallFinished follows on both the
        // success path and the error path.
        apiCallProgressListener.onApiCallInProgress()
        compositeDisposable.add(settingsApiService.patchPhoneLine(patchDocument)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Runs first, so the entries, selection and recorded previous target already
                    // show the new value before the model listener and progress callback run.
                    updateMissedCallTargetItems(newMissedCallTarget)
                    updateModelListener.updateModelOnSuccess()
                    apiCallProgressListener.onApiCallFinished()
                }, {
                    messageListener!!.showRetrofitErrorDialog(it.asRetrofitException())

                    // Defaults to do not answer when no target has been recorded yet.
                    if (previousMissedCallTarget == null) {
                        previousMissedCallTarget = MissedCallTarget.newDoNotAnswer(context)
                    }

                    // Moves the spinner back to the target recorded at the last rebuild of the
                    // entries, undoing the user's pick.
                    selectMissedCallTarget(previousMissedCallTarget!!)
                    apiCallProgressListener.onApiCallFinished()
                },
            ),
        )
    }

    /**
     * Both the entry rebuild and the error path select through this one method.
     */
    private fun selectMissedCallTarget(newMissedCallTarget: MissedCallTarget) {
        selectItem(newMissedCallTarget, true)
    }
}
