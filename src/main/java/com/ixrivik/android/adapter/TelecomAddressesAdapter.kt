/*
 * Shows the telecom addresses held in listObjects as rows built from list_telecom_address, each
 * with the address text and an icon picked by its type. onCreateViewHolder inflates the one row
 * type into a VoiceCommandsHolder. onBindViewHolder fills that holder and attaches a click
 * listener that matches the type. The listener opens a DialogOkCancel, and its OK handler then
 * either passes the address to DialogFullScreenEmailComposer or wraps it in a PhoneNumber for the
 * injected IxrivikDialerManager. Both OK handlers also send an empty string through the callback.
 */
package com.ixrivik.android.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.ixrivik.android.R
import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailComposer
import com.ixrivik.android.fragment.dialogs.DialogOkCancel
import com.ixrivik.android.interfaces.ActivityToFragmentCommunicationCallback
import com.ixrivik.android.model.AddressableToCall
import com.ixrivik.android.model.PhoneNumber
import com.ixrivik.android.util.communication.IxrivikDialerManager
import com.ixrivik.restclient.model.Addressable
import com.ixrivik.restclient.model.TelecomAddress
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Lists telecom addresses of one addressable; tapping a row asks for confirmation, then composes
 * an email for Email entries and dials every other type but web addresses.
 */
class TelecomAddressesAdapter(
    private val activity: FragmentActivity,
        var listObjects: List<TelecomAddress>,
        addressable: Addressable,
        callback: ActivityToFragmentCommunicationCallback,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), KoinComponent {

    /**
     * Koin resolves this lazily, so the manager is first looked up when OK is tapped on a dialable
     * row.
     */
    val ixrivikDialerManager by inject<IxrivikDialerManager>()

    /**
     * This is a nullable var filled from the constructor so the owner can replace or clear it, but
     * it must be non-null when a dial is confirmed, because the OK handler dereferences it with
     * !!.
     */
    var addressable: Addressable? = addressable

    /**
     * Both OK handlers call this through ?., so setting it to null only skips the notification.
     */
    var callback: ActivityToFragmentCommunicationCallback? = callback

    /**
     * getItemViewType returns 0 for every position, so viewType is ignored and every row gets the
     * same layout and holder class.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder?
        val layoutInflater: LayoutInflater = LayoutInflater.from(parent.context)
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        val view: View = layoutInflater.inflate(R.layout.list_telecom_address, parent, false)
        holder = VoiceCommandsHolder(view)

        return holder
    }

    override fun onBindViewHolder(holderBase: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only ever creates VoiceCommandsHolder.
        val holder: VoiceCommandsHolder = holderBase as VoiceCommandsHolder
        val address = listObjects[position]
        holder.address.text = address.address
        // Every branch sets both the icon and the click listener, because holders are recycled.
        // For example, a holder last bound to an Email row and reused for a phone row gets the
        // call icon and the dial listener, not the email ones.
        when (address.addressType) {
            TelecomAddress.TelecomType.Email -> {
                holder.addressType.setImageResource(R.drawable.ic_email_grey)
                // Ask before composing an email
                holder.layout.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        val dialog = DialogOkCancel.newInstance(
                            "${activity.getString(R.string.compose_email)}?",
                            "${activity.getString(R.string.to_dots)} ${address.address}",
                            activity.getString(R.string.compose_email),
                            activity.getString(R.string.cancel)
                        )

                        dialog.setOkClickListener(object : DialogOkCancel.DialogOkClickListener {
                            override fun onDialogOkClick() {
                                // Open email form to send email
                                DialogFullScreenEmailComposer.newInstance(activity, address.address, null)
                                // Here the callback is notified after the composer is created,
                                // while in the dial branch it is notified before the dial request.
                                callback?.sendData("")
                            }
                        }).show(activity)
                    }
                })
            }
            // A web address is no number to dial.
            TelecomAddress.TelecomType.URL -> {
                holder.addressType.setImageResource(R.drawable.ic_link_grey)
                // Clearing the listener drops one left on this recycled holder by an earlier Email
                // or phone binding.
                holder.layout.setOnClickListener(null)
            }
            else -> {
                holder.addressType.setImageResource(R.drawable.ic_call_grey)
                // Ask before calling
                holder.layout.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        val dialog = DialogOkCancel.newInstance(
                            activity.getString(R.string.make_call),
                            "${activity.getString(R.string.call).capitalize()} ${address.address}",
                            activity.getString(R.string.call).capitalize(),
                            activity.getString(R.string.cancel)
                        )
                        dialog.setOkClickListener(object : DialogOkCancel.DialogOkClickListener {
                            override fun onDialogOkClick() {
                                // Make the call using the Ixrivik dialer
                                callback?.sendData("")
                                // Any type but Email and URL, including unknown ones, is treated as a
                                // dialable number.
                                val number = PhoneNumber(address.address)
                                // The addressable is stored on the manager before startDialRequest
                                // runs, so it is already in place when the request starts.
                                ixrivikDialerManager.addressableToCall = AddressableToCall(addressable!!)
                                ixrivikDialerManager.startDialRequest(activity, number)
                            }
                        }).show(activity)
                    }
                })
            }
        }
    }

    /**
     * This reads listObjects on every call, so a newly assigned list shows up once RecyclerView is
     * notified of the change.
     */
    override fun getItemCount(): Int {
        return this.listObjects.size
    }

    /**
     * Looks up the row's child views once per inflated row, so binding only sets values on them.
     */
    inner class VoiceCommandsHolder(convertView: View) : RecyclerView.ViewHolder(convertView) {
        internal var convertView: View
        internal var address: TextView
        internal var addressType: ImageView
        internal var layout: ConstraintLayout

        init {
            this.convertView = convertView
            this.address = convertView.findViewById(R.id.address)
            this.addressType = convertView.findViewById(R.id.address_type)
            // The view with id layout must be a ConstraintLayout, or this assignment throws a
            // ClassCastException.
            this.layout = convertView.findViewById(R.id.layout)
        }
    }

    /**
     * All rows share one view type, which keeps the cast in onBindViewHolder valid.
     */
    override fun getItemViewType(position: Int): Int {
        return 0
    }
}
