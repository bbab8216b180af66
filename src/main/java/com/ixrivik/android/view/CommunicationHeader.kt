/*
 * Draws the header row for one communication: time, type icon, sender and recipient lines, flag
 * and attachment markers, and, for chats, a forward action. Subclasses supply the layout, the type
 * icon and the status rendering, while `init` fills the shared views in a fixed order and asks a
 * `CommunicationParticipantsHandler` for participant text. Forwarding is a chain started by a tap:
 * a search dialog on `activity`, a chat-session lookup for the chosen reference, then a forward
 * request. Both requests deliver results on the main thread and are held in `compositeDisposable`.
 */
package com.ixrivik.android.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.bosphere.filelogger.FL
import com.ixrivik.android.R
import com.ixrivik.android.fragment.dialogs.DialogSearchObjectReference
import com.ixrivik.android.interfaces.CallbackSearchObjectReference
import com.ixrivik.android.interfaces.CommunicationParticipantsHandler
import com.ixrivik.android.model.IxrivikObjectReference
import com.ixrivik.android.preferences.CapabilityPrefs
import com.ixrivik.android.preferences.VersionPrefs
import com.ixrivik.android.server.service.ChatApiService
import com.ixrivik.android.util.logging.Log
import com.ixrivik.android.view.snackbar.Snackbar
import com.ixrivik.restclient.model.Addressable
import com.ixrivik.restclient.model.ChatForward
import com.ixrivik.restclient.model.Communication
import com.ixrivik.restclient.model.ForwardChatSession
import com.ixrivik.restclient.model.XCCChatSession
import com.ixrivik.restclient.model.IxrivikObjectType
import com.ixrivik.restclient.util.DateFormatter
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

abstract class CommunicationHeader : FrameLayout, KoinComponent {

    constructor(context: Context): this(context, null)
    constructor(context: Context, set: AttributeSet?) : this(context, set, 0)
    /**
     * Every shorter constructor ends here, so the layout is inflated exactly once, before any
     * `findViewById` below can succeed.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        // `layoutResource` is read while the base class is still being constructed, when subclass
        // property initializers have not yet run, so an override should return a constant layout
        // id rather than a value stored in a subclass field.
        inflate(context, layoutResource, this)
    }

    /**
     * These three are injected lazily by Koin, resolved the first time they are accessed rather
     * than at construction.
     */
    val versionPrefs: VersionPrefs by inject()
    val chatApiService: ChatApiService by inject()
    val capabilityPrefs: CapabilityPrefs by inject()

    /**
     * Hosts the forward search dialog and the success snackbar; while it is null, tapping the
     * forward icon does nothing.
     */
    var activity: FragmentActivity? = null

    /**
     * Collects the session lookup and the nested forward request started from the forward icon.
     */
    protected val compositeDisposable = CompositeDisposable()

    internal val TAG = CommunicationHeader::class.java.getSimpleName()

    protected abstract val layoutResource: Int

    protected abstract fun getCommunicationTypeIconResource(communication: Communication?): Int

    abstract fun renderCommunicationStatus(communication: Communication?)

    /**
     * Compares against the `Voicemail` status constant; enum identity and equality agree here.
     */
    protected fun isVoicemail(communication: Communication): Boolean {
        return (communication.getStatus() === Communication.CommunicationStatus.Voicemail)
    }

    /**
     * Fills every view that does not depend on the subclass, in the order time, type icon,
     * participants, flag, attachment, then forward icon; it can be called again to rebind the
     * header to another communication.
     */
    fun init(
        communication: Communication, participantsHandler: CommunicationParticipantsHandler, account: Addressable?)
    {
        (findViewById<View>(R.id.tvCommunicationTime) as TextView).text = getCommunicationTimeString(communication)
        (findViewById<View>(R.id.ivCommunicationType) as ImageView).setImageResource(
            getCommunicationTypeIconResource(
                communication
            )
        )

        // Participants can return early without touching either participant line, but the later
        // render steps still run because they are separate calls.
        renderParticipants(communication, account, participantsHandler)
        renderFlaggedIcon(communication)
        renderAttachmentIcon(communication)

        // When either flag is off, the forward icon is not touched at all and keeps whatever
        // visibility it last had or the layout gave it.
        if (versionPrefs.isChatConceptSupported && capabilityPrefs.emailEnabledForIxrivik) {
            renderForwardIcon(communication)
        }
    }

    /**
     * Only email items change, and only when the chat concept is supported; for example, `isOpen`
     * = true shows `ic_email_open_grey`, false shows `ic_email_grey`. Other types keep the icon
     * set by `init`.
     */
    fun refreshCommunicationTypeResource(communication: Communication, isOpen: Boolean) {
        if (versionPrefs.isChatConceptSupported && communication.getCommunicationType() === Communication.CommunicationType.EMAIL) {
            (findViewById<View>(R.id.ivCommunicationType) as ImageView).setImageResource(if (isOpen) R.drawable.ic_email_open_grey else R.drawable.ic_email_grey)
        }
    }

    private fun getCommunicationTimeString(communication: Communication): String? {
        // Keeps only the 24-hour clock time, so a date of 14:05 on any day shows "14:05".
        return DateFormatter.format(communication.getDate(), "HH:mm")
    }

    private fun renderParticipants(
        communication: Communication, account: Addressable?, participantsHandler: CommunicationParticipantsHandler)
    {
        // The sender text comes from the handler when an account is given; without one it is
        // filled only for group chats.
        var fromParticipantsText: String? = null
        if (account != null) {
            fromParticipantsText = participantsHandler.getFromParticipantText(context, communication, account)
        } else if (communication.getChatSessionType() === XCCChatSession.ChatSessionType.GROUP) {
            // In a group chat with no account, incoming items show the sender's common name and
            // outgoing ones show the localized "me" string; a missing sender or common name yields
            // null.
            fromParticipantsText = if (communication.isIncoming()) {
                communication.getFromParticipant()?.getCommonName()
            } else {
                getContext().getString(R.string.me)
            }
        }

        // A null sender text (no account and not a group chat, or no sender name) leaves both the
        // From and To lines exactly as they were.
        if (fromParticipantsText == null) return

        // An empty but non-null text hides the From line instead of showing a blank label.
        if (fromParticipantsText.isNotEmpty()) {
            (findViewById<View>(R.id.tvParticipantsFrom) as TextView).text = fromParticipantsText
            (findViewById<View>(R.id.tvParticipantsFrom) as TextView).visibility = View.VISIBLE
        } else {
            (findViewById<View>(R.id.tvParticipantsFrom) as TextView).visibility = View.GONE
        }

        // The handler is called here even when `account` is null, so it must accept a null
        // account.
        val toParticipantsToShow = participantsHandler.getToParticipantsToShow(communication, account)

        // With no recipients, the arrow and the To line are both hidden, even when there is no
        // account.
        if (toParticipantsToShow.isEmpty()) {
            (findViewById<View>(R.id.ivParticipantsToArrow) as ImageView).visibility = View.GONE //GONE
            (findViewById<View>(R.id.tvParticipantsTo) as TextView).visibility = View.GONE //GONE
        } else {
            if (account != null) { //Without an account object, the To Participant line is left untouched
                // The handler picks one primary recipient from the list, using the incoming flag,
                // and then builds the To text around it.
                val primaryToParticipant =
                    participantsHandler.getPrimaryToParticipant(
                        toParticipantsToShow,
                        account,
                        communication.isIncoming()
                    )
                (findViewById<View>(R.id.ivParticipantsToArrow) as ImageView).visibility = View.VISIBLE
                (findViewById<View>(R.id.tvParticipantsTo) as TextView).text = participantsHandler
                    .getToParticipantsText(context, primaryToParticipant, toParticipantsToShow)
                (findViewById<View>(R.id.tvParticipantsTo) as TextView).visibility = View.VISIBLE
            }
        }
    }

    private fun renderFlaggedIcon(communication: Communication) {
        (findViewById<View>(R.id.ivFlaggedIcon) as ImageView).visibility = if (communication.isFlagged()) View.VISIBLE else View.GONE
    }

    private fun renderAttachmentIcon(communication: Communication) {
        (findViewById<View>(R.id.ivAttachmentIcon) as ImageView).visibility = if (communication.hasAttachment()) View.VISIBLE else View.GONE
    }

    /**
     * The message has to be forwarded to a chat.
     * So first, we must search for a chat, then get that chat, and finally do the forward.
     */
    private fun renderForwardIcon(communication: Communication) {
        // Only chat items get a visible icon and a click listener; every other type hides it.
        if (communication.getCommunicationType() === Communication.CommunicationType.CHAT) {
            (findViewById<View>(R.id.ivForwardIcon) as ImageView).visibility = View.VISIBLE
            (findViewById<View>(R.id.ivForwardIcon) as ImageView).setOnClickListener(object : OnClickListener {
                override fun onClick(view: View?) {
                    // `this` inside `run` is the activity, which the dialog's `show` call and the
                    // snackbar below receive.
                    activity?.run {
                        // The dialog searches addressable objects and shows the forward hint as
                        // its prompt.
                        DialogSearchObjectReference.newInstance(
                            IxrivikObjectType.Addressable,
                            false,
                            context.getString(R.string.hint_search_forward)
                        )
                            .setCallback(object : CallbackSearchObjectReference {
                                override fun onObjectReferenceSelected(ixrivikObjectReference: IxrivikObjectReference) {
                                    Log.i(TAG, "onObjectReferenceSelected()::$ixrivikObjectReference")
                                    // The chosen reference's `oid` is used to load its chat
                                    // session; a null session ends the chain silently through
                                    // `let`.
                                    compositeDisposable.add(chatApiService.getChatSession(ixrivikObjectReference.oid)
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(
                                            { it?.let {
                                                // The forward names the selected reference as target
                                                // and carries the fetched session's `oid` as the
                                                // chat session to forward into.
                                                val chatForward = ChatForward(
                                                    ixrivikObjectReference.oid,
                                                    ForwardChatSession(it.oid)
                                                )

                                                // This request is started from inside the first
                                                // result, so it runs only after the session lookup
                                                // succeeds; it forwards this header's communication
                                                // by its own `oid`.
                                                compositeDisposable.add(
                                                    chatApiService.forwardChat(communication.oid, chatForward)
                                                        .observeOn(AndroidSchedulers.mainThread())
                                                        .subscribe(
                                                            { message ->
                                                                Log.i(
                                                                    TAG,
                                                                    "ChatForwardMessageSender::Success: $message"
                                                                )
                                                                // Success is the only outcome the user sees; both
                                                                // failure branches only write to the file log.
                                                                Snackbar().make(
                                                                    this@run,
                                                                    this@CommunicationHeader,
                                                                    getContext().getString(R.string.forwarded_message),
                                                                    -1
                                                                ).show()
                                                            },
                                                            { _ ->
                                                                FL.e(
                                                                    "TAG",
                                                                    "ChatForwardMessageSender::Failed: "
                                                                )
                                                            }))
                                            } },
                                            { _ ->
                                                FL.e(
                                                    TAG,
                                                    "AddressableChatSessionGet()::Failed:"
                                                )
                                            }))
                                }
                            })
                            .show(this)
                    }
                }
            })
        } else {
            (findViewById<View>(R.id.ivForwardIcon) as ImageView).visibility = View.GONE
        }
    }
}
