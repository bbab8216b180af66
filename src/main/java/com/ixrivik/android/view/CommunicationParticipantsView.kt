package com.ixrivik.android.view

import android.content.Context
import android.util.AttributeSet
import androidx.fragment.app.FragmentActivity
import com.ixrivik.android.R
import com.ixrivik.android.enums.AddressElementType
import com.ixrivik.android.fragment.dialogs.DialogSearchObjectReference
import com.ixrivik.android.interfaces.CallbackSearchObjectReference
import com.ixrivik.android.interfaces.MessageListener
import com.ixrivik.android.model.IxrivikObjectReference
import com.ixrivik.android.model.wrappers.CommunicationParticipantWrapper
import com.ixrivik.android.server.model.asRetrofitException
import com.ixrivik.android.server.service.AddressableApiService
import com.ixrivik.android.view.snackbar.Snackbar
import com.ixrivik.restclient.model.Addressee
import com.ixrivik.restclient.model.IxrivikObjectType
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * The recipients of an SMS or email message. Each participant is sent to its primary phone number
 * for SMS or its primary email address, as chosen by the [AddressElementType] given to [init].
 */
class CommunicationParticipantsView(context: Context, attrs: AttributeSet) :
        ParticipantsView<CommunicationParticipantWrapper>(context, attrs), KoinComponent {

    val addressableApiService: AddressableApiService by inject()
    private val compositeDisposable = CompositeDisposable()
    private var addressElementType = AddressElementType.phone

    interface ParticipantsChangedListener {
        fun onParticipantsChanged(numberOfParticipants: Int)
    }

    class ParticipantWithoutPrimaryAddressException(participantName: String) :
            Exception("No primary address for $participantName")

    /**
     * Starts with no participants; the listener hears the number of participants after each change.
     */
    fun init(activity: FragmentActivity,
             messageListener: MessageListener?,
             participantsChangedListener: ParticipantsChangedListener?,
             addressElementType: AddressElementType) {
        this.addressElementType = addressElementType
        init(object : CallbackChildCountChanged {
            override fun childCountChanged(count: Int) {
                participantsChangedListener?.onParticipantsChanged(count)
            }
        })
        removeAllParticipants()
    }

    /**
     * The addressees to send to, with the primary address of each participant filled in.
     */
    val addressees: MutableList<Addressee>
        @Throws(ParticipantWithoutPrimaryAddressException::class)
        get() {
            val addressees = mutableListOf<Addressee>()
            for (participant in participants) {
                try {
                    if (addressElementType == AddressElementType.email) {
                        addressees.add(participant.getEmailAddressAddressee())
                    } else {
                        participant.addressee.address = participant.primaryPhoneNumberForSms?.address
                        addressees.add(participant.addressee)
                    }
                } catch (e: CommunicationParticipantWrapper.PrimaryAddressNotAvailableException) {
                    throw ParticipantWithoutPrimaryAddressException(participant.commonName)
                }
            }
            return addressees
        }

    override fun isParticipantRemovable(participant: CommunicationParticipantWrapper) = true

    /**
     * Lets the user search an addressable; its full data is loaded to find its primary address.
     */
    override fun addParticipantClicked(activity: FragmentActivity, messageListener: MessageListener?) {
        DialogSearchObjectReference.newInstance(context, IxrivikObjectType.Addressable, false, addressElementType)
                .setCallback(object : CallbackSearchObjectReference {
                    override fun onObjectReferenceSelected(ixrivikObjectReference: IxrivikObjectReference) {
                        compositeDisposable.add(addressableApiService.getAddressable(ixrivikObjectReference.oid)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe({ fullAddressable ->
                                    val participant = CommunicationParticipantWrapper(context, fullAddressable, Addressee.AddresseeRole.rtTo)
                                    try {
                                        addParticipant(participant, false)
                                    } catch (e: DuplicateParticipantException) {
                                        val text = String.format(activity.getString(R.string.error_message_participant_already_added), participant.commonName)
                                        messageListener?.let { Snackbar().make(activity, it, text, -1).show() }
                                    }
                                }, { messageListener?.showRetrofitErrorDialog(it.asRetrofitException()) }))
                    }
                })
                .show(activity)
    }
}
