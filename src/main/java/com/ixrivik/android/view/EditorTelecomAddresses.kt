/*
 * Same row scheme as the other editors: each Row pairs the TelecomAddress it was built from with a
 * type spinner and an address input, and rows and their views are always added and removed
 * together. Setting the list replaces all rows; reading telecomAddresses builds new TelecomAddress
 * objects that keep the original oid, label, last use and order number.
 */
package com.ixrivik.android.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.ixrivik.android.R
import com.ixrivik.android.view.spinner.SpinnerTelecomType
import com.ixrivik.restclient.model.TelecomAddress

/**
 * Editable list of phone numbers, email and web addresses: one row per address with its type, the
 * address and a remove button, and an add button below the rows.
 */
class EditorTelecomAddresses @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        LinearLayout(context, attrs) {

    private val rows = mutableListOf<Row>()
    private val rowsContainer = LinearLayout(context).apply { orientation = VERTICAL }

    init {
        orientation = VERTICAL
        addView(rowsContainer)
        addView(TextView(context).apply {
            setText(R.string.add)
            setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_input_add, 0, 0, 0)
            // A new entry starts as a telephone with an empty address, ready for the user to type
            // in.
            setOnClickListener { addRow(TelecomAddress(TelecomAddress.TelecomType.Telephone, "", null)) }
        })
    }

    fun setTelecomAddresses(telecomAddresses: List<TelecomAddress>) {
        rows.clear()
        rowsContainer.removeAllViews()
        telecomAddresses.forEach { addRow(it) }
    }

    /**
     * New objects with the edited type and address; the other fields are kept from the originals.
     */
    val telecomAddresses: MutableList<TelecomAddress>
        get() = rows.mapTo(mutableListOf()) { row ->
            TelecomAddress(row.original.oid,
                    row.typeSpinner.selectedItem ?: row.original.addressType,
                    row.addressInput.text.toString().trim(),
                    row.original.label,
                    row.original.lastUsed,
                    row.original.orderNumber)
        }

    private fun addRow(telecomAddress: TelecomAddress) {
        val rowView = LinearLayout(context).apply { orientation = HORIZONTAL }
        val row = Row(telecomAddress, SpinnerTelecomType(context), EditText(context))
        // The stored type is selected so the row shows it; when reading back, the stored type is
        // the fallback if the spinner has no selection.
        row.typeSpinner.selectItem(telecomAddress.addressType)
        row.addressInput.setText(telecomAddress.address)
        rowView.addView(row.typeSpinner)
        // The address input takes the spare width between the type spinner and the delete icon.
        rowView.addView(row.addressInput, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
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

    /**
     * Holds what the getter reads back for one address, next to the object the untouched fields
     * come from.
     */
    private class Row(val original: TelecomAddress, val typeSpinner: SpinnerTelecomType, val addressInput: EditText)
}
