/*
 * Shows a RecyclerView list in which each row is either a telephony Call or a SIPSession from
 * listObjects, and gives each row its own layout state and buttons. getItemViewType returns 0 for
 * a Call and 1 for anything else, and MyViewHolder.bind uses that to choose between handleGSMCall
 * and handleSIPCall. Each bind first resets the row and then fills in the name, number, avatar,
 * hold state, control buttons, chat button and alternative numbers. Bound holders are stored in
 * lstHolders by position. Once startUpdateTimer has been called, a once-per-second Timer posts to
 * the main thread, which refreshes the time, hold and status colour of every registered holder.
 * Clicks are passed to separate listener classes that receive the holder.
 */
package com.ixrivik.android.adapter

import android.os.Handler
import android.os.Looper
import android.telecom.Call
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.bosphere.filelogger.FL
import com.ixrivik.android.R
import com.ixrivik.android.activity.IncomingCallActivity
import com.ixrivik.android.dialer.CallManager
import com.ixrivik.android.dialer.GsmCall
import com.ixrivik.android.dialer.toGsmCall
import com.ixrivik.android.preferences.IxrivikPreferences
import com.ixrivik.android.recycler.adapter.ContentAdapterItemPosition
import com.ixrivik.android.sip.SIPManager
import com.ixrivik.android.sip.SIPSession
import com.ixrivik.android.sip.State
import com.ixrivik.android.util.CallScreenHandler
import com.ixrivik.android.util.Flags
import com.ixrivik.android.util.call.CallViewHandler
import com.ixrivik.android.util.communication.RunningCallsMonitor
import com.ixrivik.android.util.conversion.StringFormatter
import com.ixrivik.android.util.data.Me
import com.ixrivik.android.util.logging.Log
import com.ixrivik.android.view.AlternativesInDefaultDialerList
import com.ixrivik.android.view.AvatarWithStatusIcon
import com.ixrivik.restclient.model.Addressable
import java.util.Timer
import java.util.TimerTask
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * <h1>Class CallsAdapter</h1>
 *
 *
 * Class meant for displaying SIP and GSM phone calls.
 *
 */
class CallsAdapter(context: FragmentActivity, internal val listener: CallsAdapterListener, internal val listenerSip: SIPCallsAdapterListener) : RecyclerView.Adapter<CallsAdapter.MyViewHolder>(),
    ContentAdapterItemPosition<Any>, KoinComponent {

    /**
     * Callbacks for SIP rows, each identified by the session's callId.
     */
    interface SIPCallsAdapterListener {
        fun onMute(callId: String)
        fun onAnswer(callId: String)
        fun onConference(callId: String)
        fun onTransfer(callId: String)
        fun onHold(callId: String)
        fun onHangup(callId: String)
    }

    var loader: ProgressBar? = null
    /**
     * Assigned in the init block from the constructor parameter; it is used for strings, colours,
     * dimensions and the toGsmCall conversion.
     */
    internal var context: FragmentActivity
    /**
     * These dependencies are resolved lazily through Koin the first time they are read.
     */
    val prefs: IxrivikPreferences by inject()
    val me: Me by inject()
    val callScreenHandler: CallScreenHandler by inject()
    val callManager: CallManager by inject()
    val runningCallsMonitor: RunningCallsMonitor by inject()
    val stringFormatter: StringFormatter by inject()

    val TAG = "CallsAdapter"


    /**
     * Holds the SIP session count seen at the last SIP bind; handleSIPCall overwrites it whenever
     * SIPManager reports a different count.
     */
    internal var lastSessionsCount: Int? = 0

    /**
     * Read once from prefs when the adapter is built. A GSM number is treated as a PBX call when
     * its digits after the first one appear inside this string.
     */
    internal var PBXCallerID: String? = prefs.pbxCallerId

    /**
     * Row callbacks for the hosting screen; onFetchSession is called from handleChat when chat
     * availability is still unknown.
     */
    interface CallsAdapterListener {
        fun onClick(call: Call, type: Int)
        fun onClickTODO(number: String)
        fun onClickSIP(callId: String)
        fun onClickNewCall()

        fun onStartChat(addressable: Addressable)
        fun onFetchSession(addressable: Addressable)
    }

    /**
     * Each value maps to one background colour of the call time view in setStatus.
     */
    enum class STATUS {
        WAITING,
        CONNECTED,
        FAILED
    }

    /**
     * Entries are either Call or SIPSession objects; handleSIPCall casts every entry that is not a
     * Call to SIPSession.
     */
    var listObjects: List<Any> = ArrayList<Any>()
    /**
     * Maps an adapter position to the holder last bound there, so the timer runnable can refresh
     * each visible row.
     */
    var lstHolders: HashMap<Int, MyViewHolder> = HashMap()
    /**
     * Maps a GSM call's connectTimeMillis to the wall-clock time its hold was first seen;
     * updateHoldState(Call) uses it to show the elapsed hold time.
     */
    var lstHoldTime: HashMap<Long, Long> = HashMap()
    val tmr = Timer()
    // Need handler for callbacks to the UI thread
    private val mHandler = Handler(Looper.getMainLooper())
    // Create runnable for posting
    private val updateRemainingTimeRunnable = Runnable {
        // Each holder re-reads listObjects at its key, so the timer redraws whatever item now sits
        // at that position.
        for (entry in lstHolders.entries)
            entry.value.updateTimeRemaining(entry.key)
    }

    /**
     * The first run starts after 1000 ms and then repeats every 1000 ms on the Timer thread. The
     * work is posted to the main looper because views can only be touched on the UI thread. Each
     * call schedules one more task on the same Timer.
     */
    fun startUpdateTimer() {
        tmr.schedule(object : TimerTask() {
            override fun run() {
                mHandler.post(updateRemainingTimeRunnable)
            }
        }, 1000, 1000)
    }

    /**
     * One row view. It has a single layout for both call kinds, and bind fills it according to the
     * item type.
     */
    inner class MyViewHolder(internal var convertView: View) : RecyclerView.ViewHolder(convertView) {
        private var item: Any? = null
        /**
         * Gives the external click-listener classes access to the enclosing adapter and its
         * listeners.
         */
        val adapter get() = this@CallsAdapter
        /**
         * Wraps the avatar, name and number views so that both call kinds set them in the same
         * way.
         */
        private val callViewHandler: CallViewHandler =
            CallViewHandler(itemView.context, itemView.findViewById(R.id.call_item_avatar), itemView.findViewById(R.id.call_item_name_remote),
                itemView.findViewById(R.id.call_item_number_remote), prefs)

        /**
         * Stores the item and then fills the row. The handlers read the item again from
         * listObjects by adapterPosition.
         */
        fun bind(item: Any) {
            this.item = item


            // View type 0 comes from getItemViewType for Call items; every other type is handled
            // as a SIP session.
            if (itemViewType != 0) {
                handleSIPCall()
            } else {
                handleGSMCall()
            }

              // On devices that are not Chromebooks the button captions are hidden with INVISIBLE,
              // so they keep their layout space.
              if (!Flags.isChromeBook) {
                  itemView.findViewById<TextView>(R.id.tvHangUp).visibility=View.INVISIBLE
                  itemView.findViewById<TextView>(R.id.tvOpenChat).visibility=View.INVISIBLE
                  itemView.findViewById<TextView>(R.id.tvTransfer).visibility=View.INVISIBLE
                  itemView.findViewById<TextView>(R.id.tvConference).visibility=View.INVISIBLE
              }
        }


        /**
         * Fills a SIP row. The order matters: the reset comes first, then the caller data, then
         * the buttons and error, and the conference view comes last so it can override the name,
         * number and avatar.
         */
        private fun handleSIPCall() {
            // Registering the holder under its position lets the per-second runnable update this
            // row's time and status.
            synchronized(lstHolders) {
                lstHolders.put(adapterPosition, this)
            }
            var session = listObjects[adapterPosition] as SIPSession

            // When SIPManager has no instance the count is null, and a null compared with the
            // stored value counts as a difference.
            var currentSessionsCount = SIPManager.instance?.sessionCount
            var firstSetup = lastSessionsCount == currentSessionsCount
            if (!firstSetup) {
                lastSessionsCount = currentSessionsCount
            }

            itemView.findViewById<ConstraintLayout>(R.id.call_item_holder_alternatives).visibility = View.GONE//Hard-set to GONE on every bind
            setInitialStatusNamesAndAvatar()
            updateTime(session)
            updateHoldState(session)
            initOnClickListenersSIP(session.callId)
            // Marking the session as conference host persists on the session object;
            // handleConferenceView relies on it at the end of this bind.
            if (session.remoteHandle != null && session.remoteHandle.contentEquals(Flags.CONFERENCE_PREFIX)) {
                session.isIxrivikConferenceHost = true
            }

            // An addressable avatar is preferred; otherwise the generic help icon is shown.
            if (session.remoteAddressable != null) {
                Log.i(TAG, "handleSIPCall()::Set avatar from addressable")
                callViewHandler.setAvatar(session.remoteAddressable!!)

            } else {
                Log.i(TAG, "handleSIPCall()::Set default avatar")
                callViewHandler.setAvatar(R.drawable.ic_help_grey, "Default")
            }
            // A caller-ID name looked up by callId takes precedence over the session's own
            // remoteName.
            var name: String? = callScreenHandler.getCallerIDValue(session.callId, CallScreenHandler.TypeValue.NAME) as? String
            var self_name = session.remoteName
            if (name != null) {
                setNameFromCommonNamesHashMap(name)

            } else {
                if (!self_name.isNullOrEmpty()) {
                    // A remote name equal to this literal is replaced by the localized anonymous
                    // string.
                    if (self_name.contentEquals("0000000000"))
                        self_name = context.getString(R.string.anonymous)
                    callViewHandler.setCallName(self_name)
                }
            }
            if (!session.remoteHandle.isNullOrEmpty())
                callViewHandler.setCallNumber(session.remoteHandle!!)


            // The status icon was hidden in setInitialStatusNamesAndAvatar, so it shows again only
            // while the call is muted.
            if (session.isMuted) {
                itemView.findViewById<ImageView>(R.id.call_item_status).visibility = View.VISIBLE
                itemView.findViewById<ImageView>(R.id.call_item_status).setImageResource(R.drawable.mute_white_active)
            }


            // An active background means the call is not on hold; a held call gets the inactive
            // background.
            if (!session.isOnHold) {
                itemView.findViewById<LinearLayout>(R.id.container).setBackgroundResource(R.drawable.gsm_call_selector_active)
            } else {
                itemView.findViewById<LinearLayout>(R.id.container).setBackgroundResource(R.drawable.gsm_call_selector_inactive)
            }

            setControlButtonsVisibilitySIP(session)

            // With gsm=false only the avatar and number are replaced from the addressable; the
            // alternatives container stays GONE, as set above.
            if (session.remoteHandle != null) {
                handleAlternativeNumbers(session.callId, false)
            }
            // Runs after both the name and the number are final, so the comparison uses the values
            // that will be displayed.
            callViewHandler.hideNumberViewIfEqualsToNameOrPBX()

            var mSession = session

            // For a disconnected or failed session this turns on the error text, whatever the
            // other views show.
            showSIPErrorIfNeeded(mSession)

            // Chat availability for SIP rows is looked up by callId; GSM rows use
            // connectTimeMillis instead.
            handleChat(session.callId)


            // Either turns the row into the conference layout or sets the normal text size and
            // button weights.
            handleConferenceView(session)

        }

        /**
         * Fills a GSM row. Caller-ID data is keyed by the call's connectTimeMillis as a string,
         * and the PBX test decides between the number, alternatives and transfer handling.
         */
        private fun handleGSMCall() {
            var call = listObjects[adapterPosition] as Call



            // Same registration as for SIP rows, so the timer also refreshes GSM rows.
            synchronized(lstHolders) { lstHolders.put(adapterPosition, this) }

            // Update the contact name and number
            setInitialStatusNamesAndAvatar()
            callViewHandler.setAvatar(R.drawable.ic_help_grey, "Default")

            // Gives the handle with its scheme prefix removed; see getPhoneCall.
            var number = getPhoneCall(call)

            // The contact lookup uses the call's display name when there is one, otherwise the
            // stripped number.
            val name = callManager.getContactName(call.toGsmCall(context).displayName ?: number, context)
            var name_caller_id: String? = callScreenHandler.getCallerIDValue(call.details.connectTimeMillis.toString(), CallScreenHandler.TypeValue.NAME) as? String
            if (name_caller_id != null) {
                setNameFromCommonNamesHashMap(name_caller_id)

            } else {
                callViewHandler.setCallName(name)
            }

            var pbxSessionsCount = 0
            var pbx_caller = false

            // Example: the handle "tel:%2B4912345" becomes "4912345", and the call counts as a PBX
            // call if PBXCallerID contains "912345". An empty number skips the test, so
            // substring(1) is never run on an empty string.
            if (number.isNotEmpty() && PBXCallerID?.contains(number.substring(1)) == true) {
                FL.i(TAG, "handleGSMCall()::pbxCallerId = $PBXCallerID")
                var number_caller_id: String? = callScreenHandler.getCallerIDValue(call.details.connectTimeMillis.toString(), CallScreenHandler.TypeValue.NUMBER) as? String
                var callerNumber: String = ""

                // If a caller-ID number exists but is empty, the fixed text "via Ixrivik" is shown
                // instead.
                if (number_caller_id != null) {
                    if ((number_caller_id as? String)?.isNotEmpty() == true)
                        callViewHandler.setCallNumber(number_caller_id)
                    else
                        callViewHandler.setCallNumber("via Ixrivik")
                } else {
                    callerNumber = call.toGsmCall(context).displayName ?: getPhoneCall(call)
                    callViewHandler.setCallNumber(callerNumber)
               }

                // With gsm=true this also builds the alternatives list, unless the call is marked
                // as incoming in caller-ID data.
                handleAlternativeNumbers(call.details.connectTimeMillis.toString(), true)

                pbx_caller = true
            } else {
                // Numbers outside the PBX are shown with the private contact label, not their
                // digits.
                callViewHandler.setCallNumber(context.getString(R.string.private_contact))
            }


            // Passing true also reveals the in-call buttons for a connected call and sets transfer
            // and conference to INVISIBLE.
            setCallTimeTextViewGSM(call, true)


            // Only ACTIVE calls get the active background and the connected colour on the time
            // view.
            if (call.toGsmCall(context).status == GsmCall.Status.ACTIVE) {
                itemView.findViewById<LinearLayout>(R.id.container).setBackgroundResource(R.drawable.gsm_call_selector_active)
                itemView.findViewById<TextView>(R.id.call_item_time).setBackgroundColor(context.resources.getColor(R.color.call_status_connected, context.theme))
            } else {
                itemView.findViewById<LinearLayout>(R.id.container).setBackgroundResource(R.drawable.gsm_call_selector_inactive)
            }

            updateHoldState(call)
            initOnClickListenersGSM(call)
            callViewHandler.hideNumberViewIfEqualsToNameOrPBX()

            // The transfer button is set after setCallTimeTextViewGSM, so for PBX calls it
            // replaces the INVISIBLE state set there. Its listener receives the number of calls in
            // callManager.myCalls that pass the same PBX test.
            if (pbx_caller) {
                for (call_ in callManager.myCalls) {
                    var number = getPhoneCall(call_)
                    if (number.isNotEmpty() && PBXCallerID?.contains(number.substring(1)) == true) {
                        pbxSessionsCount++
                    }
                }
                if (pbxSessionsCount > 0) {
                    itemView.findViewById<RelativeLayout>(R.id.call_item_transfer).visibility = View.VISIBLE
                    itemView.findViewById<RelativeLayout>(R.id.call_item_transfer).setOnClickListener(CallsAdapterGsmCallClickListener(this, pbxSessionsCount))
                } else {
                    itemView.findViewById<RelativeLayout>(R.id.call_item_transfer).visibility = View.GONE

                }
            } else {
                itemView.findViewById<RelativeLayout>(R.id.call_item_transfer).visibility = View.GONE

            }
            // handleChatViewVisibility must follow handleChat because it sizes the button row from
            // the chat button's visibility.
            handleChat(call.details.connectTimeMillis.toString())
            handleChatViewVisibility()
        }


        /**
         * Called by the timer runnable with the holder's registered position. The bounds check
         * skips positions left over after listObjects has shrunk.
         */
        fun updateTimeRemaining(value: Int) {
            if (value < listObjects.size) {
                val call = listObjects[value]
                if (call is Call) {
                    // Passing false refreshes only the time text and leaves the button visibility
                    // as bind set it.
                    setCallTimeTextViewGSM(call, false)
                    updateHoldState(call)
                    updateStatus(call)
                } else if (call is SIPSession) {
                    updateTime(call)
                    updateHoldState(call)
                    updateStatus(call)
                }
            }

        }

        /**
         * Shows the formatted duration while the session is live, and "--" for a null,
         * disconnected or failed session.
         */
        private fun updateTime(call: SIPSession?) {
            var t = if (call != null && call.stateMachine.state != State.DISCONNECTED && call.stateMachine.state != State.FAILED) {
                stringFormatter.callDurationToString(call.durationValue)
            } else {
                "--"
            }
            itemView.findViewById<TextView>(R.id.call_item_time).setText(t)
        }

        /**
         * While the call is on hold the button shows the hold duration, and its horizontal padding
         * shrinks to the small dimension to make room for the text.
         */
        private fun updateHoldState(call: SIPSession?) {
            if (call != null && call.isOnHold) {
                itemView.findViewById<ImageView>(R.id.ivHoldResume).setImageResource(R.drawable.hold_active_white)
                val holdString = stringFormatter.callDurationToString(call.getHoldDuration())

                itemView.findViewById<TextView>(R.id.tvHoldResume).setText(holdString)
                itemView.findViewById<TextView>(R.id.tvHoldResume).visibility = View.VISIBLE
                itemView.findViewById<RelativeLayout>(R.id.call_item_hold)
                    .setPadding(
                        context.resources.getDimension(R.dimen.padding_small).toInt(),
                        context.resources.getDimension(R.dimen.padding_default).toInt(),
                        context.resources.getDimension(R.dimen.padding_small).toInt(),
                        context.resources.getDimension(R.dimen.padding_default).toInt()
                    )

            } else {
                itemView.findViewById<ImageView>(R.id.ivHoldResume).setImageResource(R.drawable.hold_inactive_white)
              itemView.findViewById<TextView>(R.id.tvHoldResume).visibility = View.GONE
                itemView.findViewById<RelativeLayout>(R.id.call_item_hold)
                    .setPadding(
                            context.resources.getDimension(R.dimen.padding_default).toInt(),
                            context.resources.getDimension(R.dimen.padding_default).toInt(),
                            context.resources.getDimension(R.dimen.padding_default).toInt(),
                            context.resources.getDimension(R.dimen.padding_default).toInt()
                    )
            }
        }

        /**
         * The first time a call is seen holding, the current time is stored under its
         * connectTimeMillis. Later ticks show the time since then, and leaving hold removes the
         * entry, so the next hold starts again from zero.
         */
        private fun updateHoldState(call: Call?) {
            if (call != null && call.state == (Call.STATE_HOLDING)) {
                if (!lstHoldTime.containsKey(call.details.connectTimeMillis))
                    lstHoldTime.put(call.details.connectTimeMillis, System.currentTimeMillis())

                //Show resume text on button
                itemView.findViewById<ImageView>(R.id.ivHoldResume).setImageResource(R.drawable.hold_active_white)
                var holdString = context.getString(R.string.hold) //Replaced by the elapsed hold time when known
                if (lstHoldTime.containsKey(call.details.connectTimeMillis)) {
                    // Example: a hold recorded 75000 ms ago gives callDuration 75, shown as
                    // "01:15".
                    val localLLong = lstHoldTime[call.details.connectTimeMillis] ?: 0L
                    val callDuration = (System.currentTimeMillis() - localLLong) / 1000
                    holdString = String.format("%02d:%02d", callDuration / 60, callDuration % 60)
                }
                itemView.findViewById<TextView>(R.id.tvHoldResume).setText(holdString)
                itemView.findViewById<TextView>(R.id.tvHoldResume).visibility = View.VISIBLE
                itemView.findViewById<RelativeLayout>(R.id.call_item_hold)
                    .setPadding(
                        context.resources.getDimension(R.dimen.padding_small).toInt(),
                        context.resources.getDimension(R.dimen.padding_default).toInt(),
                        context.resources.getDimension(R.dimen.padding_small).toInt(),
                        context.resources.getDimension(R.dimen.padding_default).toInt()
                    )

            } else if (call != null) {
                // Removing the entry here makes each separate hold period count from zero.
                lstHoldTime.remove(call.details.connectTimeMillis)
                //Show hold text on button
                itemView.findViewById<ImageView>(R.id.ivHoldResume).setImageResource(R.drawable.hold_inactive_white)
                itemView.findViewById<TextView>(R.id.tvHoldResume).visibility = View.GONE
                itemView.findViewById<RelativeLayout>(R.id.call_item_hold)
                    .setPadding(
                        context.resources.getDimension(R.dimen.padding_default).toInt(),
                        context.resources.getDimension(R.dimen.padding_default).toInt(),
                        context.resources.getDimension(R.dimen.padding_default).toInt(),
                        context.resources.getDimension(R.dimen.padding_default).toInt()
                    )
            }
        }


        /**
         * Clears state left from a previous bind of the recycled view: placeholders for the name
         * and number, and hidden status icon, in-call buttons and error text.
         */
        private fun setInitialStatusNamesAndAvatar() {
            itemView.findViewById<AvatarWithStatusIcon>(R.id.call_item_avatar).hideStatus()
            itemView.findViewById<AvatarWithStatusIcon>(R.id.call_item_avatar).removeRoundnessAvatar(R.dimen.avatar_size_larger)
            callViewHandler.setCallNumber(context.getString(R.string.empty_data_placeholder))
            callViewHandler.setCallName(context.getString(R.string.empty_data_placeholder))
            itemView.findViewById<ImageView>(R.id.call_item_status).visibility = View.GONE
            itemView.findViewById<LinearLayout>(R.id.call_item_holder_incall).visibility = View.GONE
            itemView.findViewById<TextView>(R.id.call_item_error).visibility = View.GONE
         }


        /**
         * A conference-host row drops the transfer and conference buttons, sets the button weight
         * sum to 2, and shows the app logo, a larger "conference" title and an empty number.
         */
        private fun handleConferenceView(call: SIPSession) {
            if (call.isIxrivikConferenceHost) {
                itemView.findViewById<RelativeLayout>(R.id.call_item_transfer).visibility = View.GONE
                itemView.findViewById<RelativeLayout>(R.id.call_item_conference).visibility = View.GONE
                itemView.findViewById<LinearLayout>(R.id.call_item_holder_incall).weightSum = 2f
                itemView.findViewById<AvatarWithStatusIcon>(R.id.call_item_avatar).visibility = View.VISIBLE

                callViewHandler.setAvatar(R.drawable.app_logo_7_invisible_background, "App Logo")

                itemView.findViewById<TextView>(R.id.call_item_name_remote).textSize = 22f
                callViewHandler.setCallName(context.getString(R.string.conference))
                callViewHandler.setCallNumber("")

            } else {
                handleChatViewVisibility()
            }
        }


        /**
         * Restores the normal 18sp name size. It sets the button weight sum to 4.1 without the
         * chat button or 5.1 with it, so it must run after handleChat has decided that button's
         * visibility.
         */
        private fun handleChatViewVisibility() {
            itemView.findViewById<TextView>(R.id.call_item_name_remote).textSize = 18f
            if (itemView.findViewById<RelativeLayout>(R.id.call_item_chat).visibility != View.VISIBLE) {
                itemView.findViewById<LinearLayout>(R.id.call_item_holder_incall).weightSum = 4.1f
            } else {
                itemView.findViewById<LinearLayout>(R.id.call_item_holder_incall).weightSum = 5.1f
            }

            itemView.findViewById<AvatarWithStatusIcon>(R.id.call_item_avatar).visibility = View.VISIBLE
        }

        /**
         * The chat button needs an authenticated user and an addressable stored in caller-ID data
         * under this key. A null chat flag hides the button and asks the listener to fetch the
         * session; true shows the button with its listener; false hides it.
         */
        private fun handleChat(number: String) {

            if (!prefs.isAuthenticated || callScreenHandler.getCallerIDValue(number, CallScreenHandler.TypeValue.ADDRESSABLE) == null) {
                itemView.findViewById<RelativeLayout>(R.id.call_item_chat).visibility = View.GONE
                return
            }

            val addressable = callScreenHandler.getCallerIDValue(number, CallScreenHandler.TypeValue.ADDRESSABLE) as Addressable

            if (addressable.canChatValueCallScreen() == null) {
                itemView.findViewById<RelativeLayout>(R.id.call_item_chat).visibility = View.GONE
                listener.onFetchSession(addressable)

            } else if (addressable.canChatValueCallScreen() == true) {
             itemView.findViewById<RelativeLayout>(R.id.call_item_chat).visibility = View.VISIBLE
                itemView.findViewById<RelativeLayout>(R.id.call_item_chat).setOnClickListener(CallsAdapterChatClickListener(this, addressable))
            } else itemView.findViewById<RelativeLayout>(R.id.call_item_chat).visibility = View.GONE

        }
        //This function shows the alternatives view
        private fun handleAlternativeNumbers(number: String, gsm: Boolean) {
            // A missing addressable hides the alternatives container. A present one replaces the
            // avatar and sets the number line to the employee name, for both call kinds.
            val addressable = callScreenHandler.getCallerIDValue(number, CallScreenHandler.TypeValue.ADDRESSABLE) as? Addressable

            if (addressable != null) {
                callViewHandler.setAvatar(addressable)
                callViewHandler.setCallNumber(addressable.employeeName)


                // For GSM calls the alternatives are shown only when caller-ID data has no
                // INCOMING value for this key.
                if (gsm) {
                    if (callScreenHandler.getCallerIDValue(number, CallScreenHandler.TypeValue.INCOMING)==null)
                        itemView.findViewById<ConstraintLayout>(R.id.call_item_holder_alternatives).visibility = View.VISIBLE
                    else
                        itemView.findViewById<ConstraintLayout>(R.id.call_item_holder_alternatives).visibility = View.GONE

                    // The list is cleared before it is refilled, because recycled rows would
                    // otherwise pile up duplicates. Any exception is logged and the rest of the
                    // row stays as already set.
                    try {
                        itemView.findViewById<AlternativesInDefaultDialerList>(R.id.call_item_alternatives_layout).removeAllViews()
                        itemView.findViewById<AlternativesInDefaultDialerList>(R.id.call_item_alternatives_layout).addAllTelephoneAddresses(
                            context, addressable,
                            number, CallsAdapterAlternativeNumberCallback(this)
                        )

                        //<<--- This is code for To-Do alternative
                        itemView.findViewById<TextView>(R.id.call_item_alternatives_todo).setOnClickListener(CallsAdapterAlternativeNumberClickListener(this, addressable))

                        // Connects the title and arrow views so they expand and collapse the
                        // alternatives list.
                        IncomingCallActivity.SetDropDownForAlternatives(
                            itemView.findViewById<AlternativesInDefaultDialerList>(R.id.call_item_alternatives_layout),
                            itemView.findViewById<TextView>(R.id.call_item_alternatives_title),
                            itemView.findViewById<ImageView>(R.id.call_item_alternatives_title_dropdown)
                        )


                    } catch (exception: Exception) {
                        FL.e("Call", "Error trying to get alternatives: " + exception.localizedMessage)
                    }
                }


            } else {
                itemView.findViewById<ConstraintLayout>(R.id.call_item_holder_alternatives).visibility = View.GONE

            }
        }


        /**
         * A tap on the row and a tap on the hold button get separate listener classes, both given
         * the Call.
         */
        private fun initOnClickListenersGSM(call: Call) {
            itemView.findViewById<LinearLayout>(R.id.container).setOnClickListener(CallsAdapterGsmRowHoldClickListener(this, call))
            itemView.findViewById<RelativeLayout>(R.id.call_item_hold).setOnClickListener(CallsAdapterGsmHoldButtonClickListener(this, call))
            itemView.findViewById<RelativeLayout>(R.id.call_item_hangup).setOnClickListener(CallsAdapterGsmHangupClickListener(this, call))
        }

        /**
         * Example: for "Anna  ➔  Bob" where me.name is "Bob", only "Anna" is shown. Otherwise the
         * full string is used. names[1] exists because the separator was found first.
         */
        private fun setNameFromCommonNamesHashMap(value: String) {
            var s = value
            if (value.contains("  ➔  ")) {
                var names = value.split("  ➔  ")
                var mName = me.name ?: ""
                if (mName.contentEquals(names[1])) {
                    s = names[0]
                }
            }

            callViewHandler.setCallName(s)
        }

        /**
         * Connecting and ringing calls show a connecting label and dialing calls a dialing label.
         * Other calls show elapsed time since connectTimeMillis; for example, 125000 ms gives
         * "02:05".
         */
        fun setCallTimeTextViewGSM(call: Call, setControlButtons: Boolean) {
            val currentTime = System.currentTimeMillis()
            val callDuration = currentTime - call.details.connectTimeMillis

            if (call.toGsmCall(context).status == GsmCall.Status.CONNECTING || call.toGsmCall(context).status == GsmCall.Status.RINGING) {
                itemView.findViewById<TextView>(R.id.call_item_time).setText(context.getString(R.string.connecting))
            } else if (call.toGsmCall(context).status == GsmCall.Status.DIALING) {
                itemView.findViewById<TextView>(R.id.call_item_time).setText(context.getString(R.string.dialing))
            } else {
                itemView.findViewById<TextView>(R.id.call_item_time).setText(String.format("%02d:%02d", callDuration / 1000 / 60, callDuration / 1000 % 60))
                // Only bind passes true; timer ticks leave the buttons alone so that they keep the
                // visibility set by bind.
                if (setControlButtons) {
                    itemView.findViewById<LinearLayout>(R.id.call_item_holder_incall).visibility = View.VISIBLE

                    itemView.findViewById<RelativeLayout>(R.id.call_item_transfer).visibility = View.INVISIBLE
                    itemView.findViewById<RelativeLayout>(R.id.call_item_conference).visibility = View.INVISIBLE
                }
            }
        }

        /**
         * The in-call buttons appear for a connected or connecting session, or an outgoing one
         * that is ringing. Hold, transfer and conference become usable only once the session is
         * connected and are INVISIBLE before that. In any other state the buttons stay GONE from
         * the reset.
         */
        private fun setControlButtonsVisibilitySIP(call: SIPSession) {
            if ((call?.isConnected == true || call?.stateMachine?.state == State.CONNECTING || (call?.isOutgoing == true && call?.stateMachine?.state == State.RINGING))) {
                itemView.findViewById<LinearLayout>(R.id.call_item_holder_incall).visibility = View.VISIBLE

                if (call?.isConnected == true) {
                    itemView.findViewById<RelativeLayout>(R.id.call_item_hold).visibility = View.VISIBLE
                    itemView.findViewById<RelativeLayout>(R.id.call_item_transfer).visibility = View.VISIBLE
                    itemView.findViewById<RelativeLayout>(R.id.call_item_conference).visibility = View.VISIBLE
                } else {
                    itemView.findViewById<RelativeLayout>(R.id.call_item_hold).visibility = View.INVISIBLE
                    itemView.findViewById<RelativeLayout>(R.id.call_item_transfer).visibility = View.INVISIBLE
                    itemView.findViewById<RelativeLayout>(R.id.call_item_conference).visibility = View.INVISIBLE
                }
            }
        }

        /**
         * A disconnected session shows the disconnected title in the snackbar colour. A failed
         * session also shows the buttons and uses the failed colour. Its text comes from
         * statusMessage, or else from the localized message for statusCode, and stays as the
         * disconnected title if both are empty.
         */
        private fun showSIPErrorIfNeeded(call: SIPSession) {
            if (call.stateMachine.state == State.DISCONNECTED || call.stateMachine.state == State.FAILED) {
                itemView.findViewById<TextView>(R.id.call_item_error).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.call_item_error).setText(R.string.call_title_disconnected)
                if (call.stateMachine.state == State.FAILED) {
                    itemView.findViewById<LinearLayout>(R.id.call_item_holder_incall).visibility = View.VISIBLE

                    itemView.findViewById<TextView>(R.id.call_item_error).setTextColor(context.resources.getColor(R.color.call_status_failed, context.theme))
                    var message = call.statusMessage

                    if (message.isNullOrEmpty()) {
                        message = SIPManager.instance?.getLocalizedErrorMessage(call.statusCode)
                    }

                    if (!message.isNullOrEmpty())
                        itemView.findViewById<TextView>(R.id.call_item_error).setText(message)
                } else itemView.findViewById<TextView>(R.id.call_item_error).setTextColor(context.resources.getColor(R.color.text_color_snackbar, context.theme))
            }
        }

        /**
         * The touch listener goes on the whole row view, and the click listener goes on the
         * container inside it.
         */
        private fun initOnClickListenersSIP(callId: String) {
            convertView.setOnTouchListener(CallsAdapterSipActiveCallTouchListener(this))
            itemView.findViewById<RelativeLayout>(R.id.call_item_hangup).setOnClickListener(CallsAdapterSipHangupClickListener(this, callId))
            itemView.findViewById<RelativeLayout>(R.id.call_item_hold).setOnClickListener(CallsAdapterSipHoldClickListener(this, callId))
            itemView.findViewById<RelativeLayout>(R.id.call_item_transfer).setOnClickListener(CallsAdapterSipTransferClickListener(this, callId))
            itemView.findViewById<RelativeLayout>(R.id.call_item_conference).setOnClickListener(CallsAdapterSipConferenceClickListener(this, callId))
            itemView.findViewById<ImageView>(R.id.call_item_status).setOnClickListener(CallsAdapterSipMuteClickListener(this, callId))
            itemView.findViewById<LinearLayout>(R.id.container).setOnClickListener(CallsAdapterSipCallClickListener(this, callId))
        }


        /**
         * Sets the time view colour from the SIP state; states not listed leave the previous
         * colour in place.
         */
        private fun updateStatus(call: SIPSession?) {
            if (call != null) {
                when {
                    call.stateMachine.state == State.CONNECTING || call.stateMachine.state == State.RINGING -> {
                        setStatus(STATUS.WAITING)
                    }
                    // A session in the ACTIVE or HOLD state still shows the waiting colour while
                    // its isOnHold flag is set.
                    call.stateMachine.state == State.ACTIVE || call?.stateMachine?.state == State.HOLD -> {
                        if (call.isOnHold) {
                            setStatus(STATUS.WAITING)
                        } else
                            setStatus(STATUS.CONNECTED)
                    }
                    call.stateMachine.state == State.FAILED -> {
                        setStatus(STATUS.FAILED)
                    }
                    else -> {
                    }
                }
            }
        }

        /**
         * Dialing, ringing and connecting show the waiting colour and disconnected shows the
         * failed colour; active and all other statuses are decided by checkIfIsHolding.
         */
        private fun updateStatus(call: Call?) {
            if (call != null) {
                when (call.toGsmCall(context).status) {
                    GsmCall.Status.DIALING, GsmCall.Status.RINGING, GsmCall.Status.CONNECTING -> {
                        setStatus(STATUS.WAITING)
                    }
                    GsmCall.Status.ACTIVE -> {
                        checkIfIsHolding(call)
                    }
                    GsmCall.Status.DISCONNECTED -> {
                        setStatus(STATUS.FAILED)
                    }
                    else -> { checkIfIsHolding(call) }
                }
            }
        }

        /**
         * A raw Call.state of 3 gives the waiting colour; any other value gives the connected
         * colour.
         */
        private fun checkIfIsHolding(call: Call) {
            if (call.state == 3)
                setStatus(STATUS.WAITING)
            else
                setStatus(STATUS.CONNECTED)
        }

        private fun setStatus(status: STATUS) {
            when (status) {
                STATUS.WAITING -> {
                    itemView.findViewById<TextView>(R.id.call_item_time).setBackgroundColor(context.resources.getColor(R.color.call_status_on_hold, context.theme))
                }
                STATUS.CONNECTED -> {
                    itemView.findViewById<TextView>(R.id.call_item_time).setBackgroundColor(context.resources.getColor(R.color.call_status_connected, context.theme))
                }
                STATUS.FAILED -> {
                    itemView.findViewById<TextView>(R.id.call_item_time).setBackgroundColor(context.resources.getColor(R.color.call_status_failed, context.theme))
                }
            }
        }
    }

    /**
     * Runs after the property initializers, so prefs and the other injected values are ready
     * before context is needed during binding.
     */
    init {
        this.context = context
    }

    /**
     * To create new views (invoked by the layout manager)
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        // Create new views here
        // create a new view
        when (viewType) {
            // Both view types inflate the same layout; the type only steers which branch bind
            // takes.
            0 -> return MyViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.call_list_item, parent, false)
            )

            else -> return MyViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.call_list_item, parent, false)
            )
        }
    }

    /**
     * To replace the content of views (invoked by the layout manager)
     */
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // The holder reads its item from listObjects again by adapterPosition, so the position and
        // list must stay in step while binding.
        holder.bind(listObjects[position])
    }

    /**
     * Strips the URI scheme from the call handle. Example: "tel:%2B4912345" becomes "4912345" and
     * "tel:0301" becomes "0301".
     */
    private fun getPhoneCall(call: Call): String {
        return call.details?.handle.toString()
            .replace("tel:%2B", "")
            .replace("tel:", "")
            .trim()
    }


    /**
     * Calls map to type 0; SIP sessions and any other objects map to 1.
     */
    override fun getItemViewType(position: Int): Int {
        val listObjects = listObjects[position]
        if (listObjects is Call) {
            return 0
        }
        return 1
    }

    // Return the size of your dataset (invoked by the layout manager)
    override fun getItemCount(): Int {
        return listObjects.size
    }


    /**
     * An empty list has itemCount 0, so only pos -1 would count as last.
     */
    override fun isLastItem(pos: Int): Boolean {
        return pos == itemCount - 1
    }

    /**
     * Returns null for position 0 and for positions past itemCount. For pos equal to itemCount it
     * gives the last item, because getItem checks the bounds.
     */
    override fun getPreviousItem(pos: Int): Any? {
        if (isFirstItem(pos) || pos > itemCount) {
            return null
        }

        val position = pos - 1

        return getItem(position)
    }

    /**
     * Returns null for the last position and beyond; any other position gives the item after it.
     */
    override fun getNextItem(pos: Int): Any? {
        if (isLastItem(pos) || pos >= itemCount) {
            return null
        }

        val position = pos + 1

        return getItem(position)
    }

    /**
     * Returns null instead of throwing for any position outside 0 until itemCount.
     */
    override fun getItem(pos: Int): Any? {
        if (pos < 0 || pos >= itemCount) {
            return null
        }

        return listObjects[pos]
    }

    /**
     * Any position other than 0, negative ones included, counts as not first.
     */
    override fun isFirstItem(pos: Int): Boolean {
        return pos == 0
    }
}
