/*
 * Builds its rows in code: a vertical container of address rows followed by an add button. Each
 * Row keeps the DeliveryAddress it was built from next to its input widgets, and the rows list and
 * the container's children are always added and removed together, in the same order. Setting the
 * addresses replaces everything; reading alDeliveryAddress copies each original with the current
 * inputs, so fields without an input carry through unchanged. Text inputs come back trimmed, and a
 * blank input gives a string rather than the original null.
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
import com.ixrivik.android.view.spinner.SpinnerCountry
import com.ixrivik.android.view.spinner.SpinnerDeliveryAddressType
import com.ixrivik.restclient.model.DeliveryAddress

/**
 * Editable list of postal and visiting addresses: per address its type, street, number, zip code,
 * city and country with a remove button, and an add button below them.
 */
class EditorDeliveryAddresses @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        LinearLayout(context, attrs) {

    private val rows = mutableListOf<Row>()
    private val rowsContainer = LinearLayout(context).apply { orientation = VERTICAL }

    init {
        orientation = VERTICAL
        addView(rowsContainer)
        addView(TextView(context).apply {
            setText(R.string.add)
            setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_input_add, 0, 0, 0)
            setOnClickListener {
                // A new address has every field null except its type, which starts as Visit; it
                // gets its own row like a loaded one.
                addRow(DeliveryAddress(null, null, null, null, null, null, null, null, null, null, DeliveryAddress.AddressType.Visit))
            }
        })
    }

    fun setDeliveryAddresses(deliveryAddresses: List<DeliveryAddress>) {
        // Both are cleared so the list and the views stay paired before the new rows are built.
        rows.clear()
        rowsContainer.removeAllViews()
        deliveryAddresses.forEach { addRow(it) }
    }

    /**
     * The edited addresses; the fields without an input are kept from the originals.
     */
    val alDeliveryAddress: MutableList<DeliveryAddress>
        get() = rows.mapTo(mutableListOf()) { row ->
            row.original.copy(
                    street = row.street.text.toString().trim(),
                    streetNumber = row.streetNumber.text.toString().trim(),
                    zipCode = row.zipCode.text.toString().trim(),
                    city = row.city.text.toString().trim(),
                    country = row.country.selectedItem ?: row.original.country,
                    addressType = row.addressType.selectedItem ?: row.original.addressType)
        }

    private fun addRow(deliveryAddress: DeliveryAddress) {
        val rowView = LinearLayout(context).apply { orientation = VERTICAL }
        val row = Row(deliveryAddress, SpinnerDeliveryAddressType(context),
                input(deliveryAddress.street, "Street"), input(deliveryAddress.streetNumber, "Number"),
                input(deliveryAddress.zipCode, "Zip code"), input(deliveryAddress.city, "City"),
                SpinnerCountry(context))
        // Only selected when the address has a value; otherwise the spinner keeps whatever it
        // shows by default, and the getter takes that selection when it is non-null.
        deliveryAddress.addressType?.let { row.addressType.selectItem(it) }
        deliveryAddress.country?.let { row.country.selectItem(it) }

        val typeLine = LinearLayout(context).apply { orientation = HORIZONTAL }
        // The type spinner takes the spare width so the delete icon stays at the right end of the
        // line.
        typeLine.addView(row.addressType, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        typeLine.addView(ImageView(context).apply {
            setImageResource(android.R.drawable.ic_delete)
            // The listener holds this row and its own view, so removal takes out exactly this pair
            // no matter how other rows were removed before.
            setOnClickListener { removeRow(row, rowView) }
        })
        rowView.addView(typeLine)
        listOf(row.street, row.streetNumber, row.zipCode, row.city, row.country).forEach { rowView.addView(it) }
        rows.add(row)
        rowsContainer.addView(rowView)
    }

    /**
     * A null value shows as an empty field; the hint labels the input while it is empty.
     */
    private fun input(text: String?, hint: String) = EditText(context).apply {
        setText(text ?: "")
        this.hint = hint
    }

    private fun removeRow(row: Row, rowView: View) {
        rows.remove(row)
        rowsContainer.removeView(rowView)
    }

    /**
     * Ties the widgets of one address to the address they started from, so the getter can copy the
     * fields that have no input.
     */
    private class Row(
            val original: DeliveryAddress,
            val addressType: SpinnerDeliveryAddressType,
            val street: EditText,
            val streetNumber: EditText,
            val zipCode: EditText,
            val city: EditText,
            val country: SpinnerCountry
    )
}
