/*
 * Shows a dialog with a contact's avatar and name at once, then loads the full addressable by oid
 * and fills a list with its telecom addresses. newInstance does all the work: it inflates
 * dialog_user_details, binds the header, shows the spinner and subscribes to
 * AddressableApiService. The success callback builds a TelecomAddressesAdapter whose pick
 * dismisses the dialog and notifies the caller's callback. The activity, view and subscription sit
 * in companion fields, so the callbacks read whatever the latest newInstance stored there.
 */
package com.ixrivik.android.fragment.dialogs

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixrivik.android.R
import com.ixrivik.android.adapter.TelecomAddressesAdapter
import com.ixrivik.android.interfaces.ActivityToFragmentCommunicationCallback
import com.ixrivik.android.server.service.AddressableApiService
import com.ixrivik.android.view.AvatarWithStatusIcon
import com.ixrivik.restclient.model.Addressee
import com.ixrivik.restclient.model.Person
import com.ixrivik.restclient.model.TelecomAddress
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

open class DialogUserDetailsViewer(context: Context, themeResId: Int) :
    Dialog(context, themeResId) {
    /**
     * State lives in the companion, so every call to newInstance overwrites activity, view and
     * addressee, and all dialogs share one CompositeDisposable; each dialog removes its own
     * subscription from it when dismissed.
     */
    companion object : KoinComponent {
        val addressableApiService: AddressableApiService by inject()

        val compositeDisposable = CompositeDisposable()
        private var activity: FragmentActivity? = null
        private var view: View? = null
        var addressee: Addressee? = null

        /**
         * Must run on the main thread because it inflates and shows the dialog; it returns the
         * dialog already shown. addressee.addressable must be non-null, or the !! further down
         * throws before any request is made.
         */
        fun newInstance(
                context: FragmentActivity,
                addressee: Addressee,
                callback: ActivityToFragmentCommunicationCallback
        ): DialogFullScreenEmailViewer {
            val dialog = DialogFullScreenEmailViewer(context, R.style.DialogAnimation)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.window?.attributes?.windowAnimations = R.style.DialogAnimation
            this.activity = context
            this.addressee = addressee
            val inflater = context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // Inflated with no parent, so root layout params in the XML are ignored; the result
            // goes into the companion field that every later lookup reads through view!!.
            view = inflater.inflate(R.layout.dialog_user_details, null)
            dialog.setContentView(view!!)

            val avatar = view!!.findViewById<AvatarWithStatusIcon>(R.id.avatar)
            avatar.setAvatar(addressee.addressable)

            val name = view!!.findViewById<TextView>(R.id.name)
            name.text = addressee.commonName

            val cancel = view!!.findViewById<ImageView>(R.id.cancel)
            cancel.setOnClickListener {
                dialog.dismiss()
            }

            val addressesList = view!!.findViewById<RecyclerView>(R.id.addresses_list)
            addressesList.layoutManager = LinearLayoutManager(activity)
            addressesList.itemAnimator = DefaultItemAnimator()

            view!!.findViewById<ProgressBar>(R.id.progressBar).visibility =
                    View.VISIBLE
            // Shadows the parameter with its addressable; only its oid is used for the request.
            val addressee = addressee.addressable!!
            // The request result is delivered on the main thread because the callbacks touch
            // views; the subscription is held in the shared disposable until the dialog is
            // dismissed.
            val disposable = (
            addressableApiService.getAddressable(addressee.oid)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            { addressable ->
                                view!!.findViewById<ProgressBar>(R.id.progressBar)
                                        .visibility = View.GONE

                                // The spinner is hidden first so it disappears even when the
                                // activity is gone; after that, nothing is bound to a destroyed or
                                // finishing activity, which is the one stored by the latest
                                // newInstance.
                                if (activity == null || activity!!.isDestroyed || activity!!.isFinishing) {
                                    return@subscribe
                                }
                                val telecomAddresses: MutableList<TelecomAddress> =
                                        mutableListOf()
                                // Only a Person yields addresses, its own first and then each
                                // employment's in order; for example, 2 own plus employments with
                                // 1 and 3 gives 6 rows. Any other type leaves the list empty.
                                if (addressable is Person) {
                                    telecomAddresses.addAll(addressable.getTelecomAddresses())
                                    for (employment in addressable.getEmployments()) {
                                        telecomAddresses.addAll(employment.getTelecomAddresses())
                                    }
                                }
                                val adapter = TelecomAddressesAdapter(
                                        activity!!,
                                        telecomAddresses,
                                        addressable,
                                        object: ActivityToFragmentCommunicationCallback {
                                            // The value passed in is not forwarded: choosing any
                                            // row closes this dialog and then calls the caller's
                                            // callback with an empty string.
                                            override fun sendData(string: String) {
                                                dialog.dismiss()
                                                callback.sendData("")
                                            }
                                        }
                                )

                                view!!.findViewById<RecyclerView>(R.id.addresses_list).adapter = adapter
                                adapter.notifyDataSetChanged()
                            }
                        ) { error ->
                            view!!.findViewById<ProgressBar>(R.id.progressBar)
                                    .visibility = View.GONE
                            // On error only the spinner is hidden; the list gets no adapter, so
                            // the dialog shows the header alone.
                            if (activity == null || activity!!.isDestroyed || activity!!.isFinishing) {
                                return@subscribe
                            }
                        })
            compositeDisposable.add(disposable)
            // CompositeDisposable.remove also disposes, so dismissing before the response arrives
            // cancels the request and its callbacks never run.
            dialog.setOnDismissListener { compositeDisposable.remove(disposable) }
            dialog.show()
            return dialog
        }
    }
}
