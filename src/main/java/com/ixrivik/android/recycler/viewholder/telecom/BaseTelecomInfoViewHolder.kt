/*
 * Fills the four telecom sections of a recycled list row: phone, fax, email and URL. bind stores
 * the row's TelecomInfo and resets the four lists and their icons. addTelecomInfo then runs the
 * four add methods. Each one takes the full address list from the telecom source, keeps one type
 * through TelecomHelper.filterTelecom, and either hands the result to that section's list view or
 * hides the section's icon. bind must run before addTelecomInfo on every reuse, or rows from the
 * previous item remain and icons hidden earlier stay hidden.
 */
package com.ixrivik.android.recycler.viewholder.telecom

import android.view.View
import android.widget.ImageView

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.ixrivik.android.R
import com.ixrivik.android.interfaces.EmailComposerListener
import com.ixrivik.android.interfaces.MessageListener
import com.ixrivik.android.model.TelecomInfo
import com.ixrivik.android.util.analytics.IxrivikAnalytics
import com.ixrivik.android.view.EmailAddressList
import com.ixrivik.android.view.PhoneNumberList
import com.ixrivik.android.view.URLAddressList
import com.ixrivik.restclient.interfaces.ITelecomAddressable
import com.ixrivik.restclient.model.Addressable
import com.ixrivik.restclient.model.TelecomAddress
import com.ixrivik.restclient.util.AddressTypeFilter
import com.ixrivik.restclient.util.TelecomHelper

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Generic over the source of telecom addresses so that subclasses can override single sections
 * with a concrete type, as EmploymentViewHolder does for phone numbers.
 */
abstract class BaseTelecomInfoViewHolder<T : ITelecomAddressable>(rootView: View) : RecyclerView.ViewHolder(rootView), KoinComponent {

    val ixrivikAnalytics: IxrivikAnalytics by inject()

    /**
     * Set only by bind; reading it in a subclass before the first bind throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var item: TelecomInfo

    open fun bind(item: TelecomInfo) {
        this.item = item

        // Recycled holders keep earlier rows and hidden icons, so the lists are emptied and the
        // icons shown again before refilling.
        itemView.findViewById<PhoneNumberList>(R.id.llPhoneNumberList).removeAllViews()
        itemView.findViewById<PhoneNumberList>(R.id.llFaxList).removeAllViews()
        itemView.findViewById<EmailAddressList>(R.id.llEmailAddressList).removeAllViews()
        itemView.findViewById<URLAddressList>(R.id.llURLAddressList).removeAllViews()
        listOf(R.id.ivPhoneIcon, R.id.ivFaxIcon, R.id.ivEmailIcon, R.id.ivURLIcon).forEach { itemView.findViewById<ImageView>(it).visibility = View.VISIBLE }
    }

    /**
     * Runs the sections in a fixed order: phone, fax, email, URL. Each section is independent, so
     * an empty type hides only its own icon. The URL section receives neither addressable nor the
     * email composer listener.
     */
    open fun addTelecomInfo(telecomAddressable: T,
                            addressable: Addressable,
                            emailComposerListener: EmailComposerListener,
                            messageListener: MessageListener,
                            activity: FragmentActivity) {
        this.addPhoneNumbers(telecomAddressable, addressable, messageListener, activity)
        this.addFaxNumbers(telecomAddressable, addressable, messageListener, activity)
        this.addEmailAddresses(telecomAddressable, addressable, emailComposerListener, messageListener, activity)
        this.addURLAddresses(telecomAddressable, messageListener, activity)
    }

    open fun addPhoneNumbers(telecomAddressable: T, addressable: Addressable, messageListener: MessageListener, activity: FragmentActivity) {
        val telecomAddresses: MutableList<TelecomAddress> = telecomAddressable.getTelecomAddresses()
        val telephoneAddresses = TelecomHelper.filterTelecom(telecomAddresses, AddressTypeFilter.phone)

        // Example: two phone addresses give two rows in llPhoneNumberList and leave the icon
        // visible. Zero addresses leave the list as bind emptied it and hide the icon.
        if (!telephoneAddresses.isEmpty()) {
            itemView.findViewById<PhoneNumberList>(R.id.llPhoneNumberList).addTelephoneAddresses(telephoneAddresses, addressable, messageListener, activity)
        } else {
            itemView.findViewById<ImageView>(R.id.ivPhoneIcon).visibility = View.GONE
        }
    }

    /**
     * Same pattern as addPhoneNumbers, but fax entries go to a second PhoneNumberList through the
     * same addTelephoneAddresses call.
     */
    open fun addFaxNumbers(telecomAddressable: T, addressable: Addressable, messageListener: MessageListener, activity: FragmentActivity) {
        val telecomAddresses: MutableList<TelecomAddress> = telecomAddressable.getTelecomAddresses()
        val faxAddresses = TelecomHelper.filterTelecom(telecomAddresses,AddressTypeFilter.fax)
        if (!faxAddresses.isEmpty()) {
            itemView.findViewById<PhoneNumberList>(R.id.llFaxList).addTelephoneAddresses(faxAddresses, addressable, messageListener, activity)
        } else {
            itemView.findViewById<ImageView>(R.id.ivFaxIcon).visibility = View.GONE
        }
    }

    /**
     * Only the email section gets the EmailComposerListener, which it passes on to the
     * EmailAddressList together with the message listener.
     */
    open fun addEmailAddresses(telecomAddressable: T, addressable: Addressable, emailComposerListener: EmailComposerListener, messageListener: MessageListener, activity: FragmentActivity) {
        val telecomAddresses: MutableList<TelecomAddress> = telecomAddressable.getTelecomAddresses()
        val emailAddresses = TelecomHelper.filterTelecom(telecomAddresses, AddressTypeFilter.email)
        if (!emailAddresses.isEmpty()) {
            itemView.findViewById<EmailAddressList>(R.id.llEmailAddressList).addEmailAddresses(emailAddresses, addressable, emailComposerListener, messageListener, activity)
        } else {
            itemView.findViewById<ImageView>(R.id.ivEmailIcon).visibility = View.GONE
        }
    }

    /**
     * Protected, unlike the other section methods, so only subclasses can call or replace it.
     */
    protected open fun addURLAddresses(telecomAddressable: T, messageListener: MessageListener, activity: FragmentActivity) {
        val telecomAddresses: MutableList<TelecomAddress> = telecomAddressable.getTelecomAddresses()

        val urlAddresses = TelecomHelper.filterTelecom(telecomAddresses, AddressTypeFilter.url)

        if (!urlAddresses.isEmpty()) {
            itemView.findViewById<URLAddressList>(R.id.llURLAddressList).addURLAddresses(urlAddresses, messageListener, activity)
        } else {
            itemView.findViewById<ImageView>(R.id.ivURLIcon).visibility = View.GONE
        }

    }
}
