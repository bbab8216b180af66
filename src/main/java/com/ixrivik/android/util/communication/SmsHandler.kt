/*
 * Collects SMS recipients in the phone-type CommunicationParticipantsView inside the communication
 * input, validates them and sends an SMSMessage through ChatApiService. Each outcome is reported
 * to a SendSmsMessageListener and logged to analytics. The calls must follow a set order. init
 * stores the input container and listeners, and initCommunicationParticipantsView uses them to
 * build the participants view. Only after that can addParticipantClicked and sendSmsMessage run,
 * since they dereference the view with !!. The send runs asynchronously; its subscription is kept
 * in compositeDisposable, and its result is observed on the main thread.
 */
package com.ixrivik.android.util.communication

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.bosphere.filelogger.FL
import com.ixrivik.android.R
import com.ixrivik.android.enums.AddressElementType
import com.ixrivik.android.interfaces.MessageListener
import com.ixrivik.android.model.PhoneNumber
import com.ixrivik.android.model.wrappers.CommunicationParticipantWrapper
import com.ixrivik.android.preferences.IxrivikPreferences
import com.ixrivik.android.server.model.RetrofitException
import com.ixrivik.android.server.model.asRetrofitException
import com.ixrivik.android.server.service.ChatApiService
import com.ixrivik.android.util.analytics.AnalyticsEvent
import com.ixrivik.android.util.analytics.AnalyticsLabel
import com.ixrivik.android.util.analytics.IxrivikAnalytics
import com.ixrivik.android.util.conversion.StringFormatter
import com.ixrivik.android.util.data.Me
import com.ixrivik.android.view.CommunicationInput
import com.ixrivik.android.view.CommunicationParticipantsView
import com.ixrivik.restclient.model.Addressable
import com.ixrivik.restclient.model.Addressee
import com.ixrivik.restclient.model.SMSMessage
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.functions.Action
import io.reactivex.rxjava3.functions.Consumer
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

@SuppressLint("CheckResult")
class SmsHandler(private val context: Context) : KoinComponent {

    val prefs: IxrivikPreferences by inject()
    val me: Me by inject()
    val analytics: IxrivikAnalytics by inject()
    val chatApiService: ChatApiService by inject()
    val stringFormatter: StringFormatter by inject()

    /**
     * Holds each send subscription that sendSmsMessage starts.
     */
    protected val compositeDisposable: CompositeDisposable = CompositeDisposable()

    /**
     * These four fields stay null until init or initCommunicationParticipantsView fills them, so
     * calls made out of order throw NullPointerException.
     */
    private var participantsChangedListener: CommunicationParticipantsView.ParticipantsChangedListener? = null
    private var smsCommunicationParticipantsView: CommunicationParticipantsView? = null
    private var inputContainer: CommunicationInput? = null
    private var messageListener: MessageListener? = null

    fun init(
            inputContainer: CommunicationInput,
            participantsChangedListener: CommunicationParticipantsView.ParticipantsChangedListener,
            messageListener: MessageListener) {
        this.inputContainer = inputContainer
        this.participantsChangedListener = participantsChangedListener
        this.messageListener = messageListener
    }

    /**
     * Builds the view only once, with the given addressable as the first rtTo participant. Later
     * calls are ignored, even with a different addressable, until clearParticipantsView resets the
     * field.
     */
    fun initCommunicationParticipantsView(initialAddressableTo: Addressable, activity: FragmentActivity) {
        if (smsCommunicationParticipantsView == null) {
            // inputContainer comes from init, so init must run before this.
            smsCommunicationParticipantsView = inputContainer!!.findViewById<View>(R.id.smsParticipantsView) as CommunicationParticipantsView
            smsCommunicationParticipantsView!!.init(activity, messageListener, participantsChangedListener, AddressElementType.phone)
            smsCommunicationParticipantsView!!.addParticipant(CommunicationParticipantWrapper(context, initialAddressableTo, Addressee.AddresseeRole.rtTo))
        }
    }

    /**
     * Drops the SMS CommunicationParticipantsView, so that it is set up again on the next
     * call to initCommunicationParticipantsView.
     */
    fun clearParticipantsView() {
        smsCommunicationParticipantsView = null
    }

    fun addParticipantClicked(activity: FragmentActivity) {
        // Requires initCommunicationParticipantsView to have run first.
        smsCommunicationParticipantsView!!.addParticipantClicked(activity, messageListener)
    }

    /**
     * The checks run in a fixed order. An empty list gives one error. Then the first invalid
     * number gives an error, and neither case sends anything. Only after both pass is a reply-to
     * addressee appended. For two valid recipients, three participants are sent: the two rtTo
     * entries plus one rtReplyTo.
     */
    fun sendSmsMessage(smsMessageText: String, listener: SendSmsMessageListener) {
        val message = SMSMessage(smsMessageText)
        try {
            val alAddressee = smsCommunicationParticipantsView!!.addressees
            // This is built before any check, so the reply-to choice below can reuse it.
            val myNumber = PhoneNumber(prefs.myMobileNumber)

            if (alAddressee.isEmpty()) {
                val s = context.getString(R.string.error_message_send_sms_addressees_empty)
                listener.onSendSmsMessageValidationError(s)
                return
            }

            if (hasAddresseeWithInvalidPhoneNumber(alAddressee, listener)) {
                return
            }

            // Use the own mobile number as reply-to address when available, otherwise the own name.
            if (prefs.hasRegisteredPhoneNumber() && myNumber.isValid()) {
                // The reply-to is added after validation, so the user's own number or name is
                // never checked as a recipient.
                alAddressee.add(Addressee(Addressee.AddresseeRole.rtReplyTo, myNumber.number, me.addressable))
            } else {
                alAddressee.add(Addressee(Addressee.AddresseeRole.rtReplyTo, me.addressable.commonName, me.addressable))
            }

            message.participants = alAddressee
            sendSmsMessage(message, listener)
        } catch (e: CommunicationParticipantsView.ParticipantWithoutPrimaryAddressException) {
            listener.onSendSmsMessageValidationError(context.getString(R.string.error_message_send_sms_addressee_invalid_mobile_number))
        }
    }

    private fun sendSmsMessage(smsMessage: SMSMessage, listener: SendSmsMessageListener) {
        FL.d("SMS", "sendSmsMessage called")

        // Observing on the main thread lets listener callbacks touch views.
        compositeDisposable.add(chatApiService.sendSMS(smsMessage)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Action {
                    FL.d("SMS", "sendSmsMessage called , is successful: Dispatched")
                    listener.onSendSmsMessageSuccess()
                    analytics.logEvent(AnalyticsEvent.SEND_SMS, AnalyticsLabel.SUCCESS, true)
                }, Consumer { throwable: Throwable ->
                    FL.d("SMS", "sendSmsMessage called , Error: " + throwable.asRetrofitException().toString())
                    // Every failure is converted with asRetrofitException before it reaches the
                    // listener.
                    listener.onSendMessageError(throwable.asRetrofitException())
                    // Success and failure share the same event and label and differ only in the
                    // boolean.
                    analytics.logEvent(AnalyticsEvent.SEND_SMS, AnalyticsLabel.SUCCESS, false)
                }))
    }

    /**
     * Reports the first addressee whose address is not a valid phone number.
     */
    private fun hasAddresseeWithInvalidPhoneNumber(alAddressee: List<Addressee>, listener: SendSmsMessageListener): Boolean {
        for (addressee in alAddressee) {
            val phoneNumber = PhoneNumber(addressee.address)
            if (!phoneNumber.isValid()) {
                listener.onSendSmsMessageValidationError(String.format(
                        context.getString(R.string.error_message_send_sms_addressee_x_with_invalid_mobile_number),
                        addressee.commonName))
                return true
            }
        }
        return false
    }

    interface SendSmsMessageListener {
        fun onSendSmsMessageValidationError(message: String?)
        fun onSendSmsMessageSuccess()
        fun onSendMessageError(restResponse: RetrofitException)
    }
}
