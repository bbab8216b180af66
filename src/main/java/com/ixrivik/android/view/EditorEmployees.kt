/*
 * Editable employment list built in code like the other editors: each Row holds the Employee it
 * came from and its job title input. setActivity must be called before the add button does
 * anything, because the organisation search dialog needs an activity. Picking an organisation
 * fetches it through the injected AddressableApiService; when the result is an Organisation a new
 * row is added on the main thread, any other type adds nothing, and a fetch error goes to the
 * message listener. Reading employees builds new Employee objects from the originals with the
 * trimmed job title.
 */
package com.ixrivik.android.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.ixrivik.android.R
import com.ixrivik.android.fragment.dialogs.DialogSearchObjectReference
import com.ixrivik.android.interfaces.CallbackSearchObjectReference
import com.ixrivik.android.interfaces.MessageListener
import com.ixrivik.android.model.IxrivikObjectReference
import com.ixrivik.android.server.model.asRetrofitException
import com.ixrivik.android.server.service.AddressableApiService
import com.ixrivik.restclient.model.Employee
import com.ixrivik.restclient.model.IxrivikObjectType
import com.ixrivik.restclient.model.Organisation
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Editable list of the employments of a person: per employment the organisation, the job title
 * and a remove button; the add button lets the user search the organisation of a new employment.
 */
class EditorEmployees @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        LinearLayout(context, attrs), KoinComponent {

    /**
     * Resolved from Koin lazily on first use, so a Koin context must be running by the first
     * organisation pick.
     */
    val addressableApiService: AddressableApiService by inject()
    /**
     * Collects the organisation fetch subscriptions started from the search dialog.
     */
    private val compositeDisposable = CompositeDisposable()
    private val rows = mutableListOf<Row>()
    private val rowsContainer = LinearLayout(context).apply { orientation = VERTICAL }
    /**
     * Null until setActivity; while null, searchOrganisation returns without opening the dialog.
     */
    private var activity: FragmentActivity? = null
    private var messageListener: MessageListener? = null

    init {
        orientation = VERTICAL
        addView(rowsContainer)
        addView(TextView(context).apply {
            setText(R.string.add)
            setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_input_add, 0, 0, 0)
            setOnClickListener { searchOrganisation() }
        })
    }

    /**
     * Needed before the add button can open the organisation search.
     */
    fun setActivity(activity: FragmentActivity, messageListener: MessageListener) {
        this.activity = activity
        this.messageListener = messageListener
    }

    fun setEmployees(employees: List<Employee>) {
        rows.clear()
        rowsContainer.removeAllViews()
        employees.forEach { addRow(it) }
    }

    /**
     * New employment objects with the edited job title; the other fields are kept.
     */
    val employees: MutableList<Employee>
        get() = rows.mapTo(mutableListOf()) { row ->
            Employee(row.original.oid, row.original.organisation, row.original.commonName,
                    row.jobTitle.text.toString().trim(), row.original.startDate, row.original.endDate).also {
                // Fields outside the constructor are copied one by one; a field left out here
                // would not carry over to the returned employee.
                it.telecomAddresses = row.original.telecomAddresses
                it.departmentName = row.original.departmentName
                it.orderNumber = row.original.orderNumber
            }
        }

    private fun addRow(employee: Employee) {
        val rowView = LinearLayout(context).apply { orientation = HORIZONTAL }
        val row = Row(employee, EditText(context).apply { setText(employee.jobTitle ?: "") })
        // The organisation is shown as plain text; only the job title can be edited.
        rowView.addView(TextView(context).apply { text = employee.organisationName },
                LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        // Organisation and job title each get weight 1, so they split the width evenly and the
        // delete icon keeps its natural size.
        rowView.addView(row.jobTitle, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        rowView.addView(ImageView(context).apply {
            setImageResource(android.R.drawable.ic_delete)
            setOnClickListener { removeRow(row, rowView) }
        })
        rows.add(row)
        rowsContainer.addView(rowView)
    }

    private fun removeRow(row: Row, rowView: View) {
        rows.remove(row)
        rowsContainer.removeView(rowView)
    }

    private fun searchOrganisation() {
        val activity = activity ?: return
        DialogSearchObjectReference.newInstance(context, IxrivikObjectType.Organisation, false)
                .setCallback(object : CallbackSearchObjectReference {
                    override fun onObjectReferenceSelected(ixrivikObjectReference: IxrivikObjectReference) {
                        // The full addressable is fetched by the reference's oid, since an
                        // Employee is built from an Organisation object.
                        compositeDisposable.add(addressableApiService.getAddressable(ixrivikObjectReference.oid)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe({ addressable ->
                                    (addressable as? Organisation)?.let { addRow(Employee(it)) }
                                }, { messageListener?.showRetrofitErrorDialog(it.asRetrofitException()) }))
                    }
                })
                .show(activity)
    }

    /**
     * Pairs the original employee with the input its job title is read from.
     */
    private class Row(val original: Employee, val jobTitle: EditText)
}
