/*
 * Binds an employee row: the organisation name with an optional job title, the organisation's
 * street address, and the telecom sections from the base holder. addEmployeeInfo is the entry
 * point and reads the Employee from the TelecomInfoEmployee stored by bind, so bind must come
 * first. The phone section is overridden to append the organisation's primary number after the
 * employee's own numbers. Tapping the function row opens the organisation overview when the
 * organisation is present and is not the default one.
 */
package com.ixrivik.android.recycler.viewholder.telecom

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity

import com.ixrivik.android.R
import com.ixrivik.android.interfaces.EmailComposerListener
import com.ixrivik.android.interfaces.MessageListener
import com.ixrivik.android.model.TelecomInfoEmployee
import com.ixrivik.android.model.IxrivikAddressableHelper
import com.ixrivik.android.navigation.StartAddressableOverviewHandler
import com.ixrivik.android.util.conversion.StringFormatter
import com.ixrivik.android.view.AddressClickView
import com.ixrivik.android.view.PhoneNumberList
import com.ixrivik.restclient.model.Addressable
import com.ixrivik.restclient.model.Employee
import com.ixrivik.restclient.model.TelecomAddress
import com.ixrivik.restclient.util.AddressTypeFilter
import com.ixrivik.restclient.util.TelecomHelper

import org.koin.core.component.inject

class EmploymentViewHolder(rootView: View) : BaseTelecomInfoViewHolder<Employee>(rootView) {

    val startAddressableOverviewHandler: StartAddressableOverviewHandler by inject()
    val stringFormatter: StringFormatter by inject()

    override fun addPhoneNumbers(employee: Employee, addressable: Addressable, messageListener: MessageListener, activity: FragmentActivity) {
        val telecomAddresses: MutableList<TelecomAddress> = employee.getTelecomAddresses()
        // toMutableList makes a new list, so appending the organisation number never changes the
        // employee's own telecom addresses.
        val telephoneAddresses = TelecomHelper.filterTelecom(telecomAddresses,AddressTypeFilter.phone).toMutableList()

        // Runs before the empty check, so an employee with no phone numbers still shows the phone
        // icon with one row when the organisation number exists.
        addPrimaryOrganisationNumber(telephoneAddresses, employee)

        if (!telephoneAddresses.isEmpty()) {
            itemView.findViewById<PhoneNumberList>(R.id.llPhoneNumberList).addTelephoneAddresses(telephoneAddresses, addressable, messageListener,activity)
        } else {
            itemView.findViewById<ImageView>(R.id.ivPhoneIcon).visibility = View.GONE
        }
    }

    // Appends the organisation's primary phone number to the list when one exists
    private fun addPrimaryOrganisationNumber(telephoneAddresses: MutableList<TelecomAddress>,
                                             employee: Employee) {
        val primaryOrganisationPhoneNumber: TelecomAddress = IxrivikAddressableHelper.getPrimaryOrganisationPhoneNumber(
            itemView.context, employee.organisation
        )

        if (primaryOrganisationPhoneNumber.exists()) {
            telephoneAddresses.add(primaryOrganisationPhoneNumber)
        }
    }

    fun addEmployeeInfo(addressable: Addressable, emailComposerListener: EmailComposerListener,
                        messageListener: MessageListener, activity: FragmentActivity) {

        // Throws ClassCastException if bind was given a TelecomInfo of another kind.
        val employee = (item as TelecomInfoEmployee).getEmployee()

        addOrganisationInfo(employee, activity)
        addStreetAddress(employee, activity)
        // The employee is the telecom source, while addressable comes from the caller and is only
        // handed on to the list views.
        this.addTelecomInfo(employee, addressable, emailComposerListener, messageListener, activity)
    }

    private fun addOrganisationInfo(employee: Employee, activity: FragmentActivity) {
        val organisationNameAndJobTitle: CharSequence = (employee.organisationName
                + stringFormatter.createOptionalSuffixBehindHyphen(employee.jobTitle))

        itemView.findViewById<TextView>(R.id.tvOrganisationAndFunctionName).text = organisationNameAndJobTitle

        // The organisation is read when the row is tapped, not at bind time; a null or default
        // organisation makes the tap do nothing.
        itemView.findViewById<ConstraintLayout>(R.id.employeeFunctionRow).setOnClickListener {
            val organisation = employee.organisation
            if (organisation != null && !organisation.isDefault) {
                startAddressableOverviewHandler.openAddressableOverviewIfPossible(organisation, activity)
            }
        }
    }

    /**
     * Calls init on the address view each time the row is filled, so a reused row shows the
     * current employee's organisation address.
     */
    private fun addStreetAddress(employee: Employee, activity: FragmentActivity) {
        val streetAddress = employee.getOrganisationAddress()
        itemView.findViewById<AddressClickView>(R.id.addressView).init(activity, streetAddress)
    }

}
