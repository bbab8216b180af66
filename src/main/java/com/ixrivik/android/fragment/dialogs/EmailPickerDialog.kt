/*
 * Builds and shows an alert dialog holding a NumberPicker over the given strings, and reports the
 * chosen index to an optional listener when OK is pressed.
 */
package com.ixrivik.android.fragment.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.widget.NumberPicker
import com.ixrivik.android.R

class EmailPickerDialog(context: Context, themeResId: Int) :
    Dialog(context, themeResId) {

    companion object {
        fun newInstance(
                context: Context,
                values: List<String>,
                valueChangeListener: NumberPicker.OnValueChangeListener?
        ) : AlertDialog {
            val picker = NumberPicker(context).apply {
                displayedValues = values.toTypedArray()
                minValue = 0
                maxValue = values.size - 1
            }

            val builder = AlertDialog.Builder(context)
            builder.setTitle(context.getString(R.string.select_email_title))

            builder.apply {
                // OK passes the current index as both old and new value; with three values,
                // picking the last gives 2, which indexes values. Cancel, or a null listener,
                // reports nothing.
                setPositiveButton("OK") { _, _ ->
                    valueChangeListener?.onValueChange(picker, picker.value, picker.value)
                }
                setNegativeButton("CANCEL") { dialog, _ ->
                    dialog.dismiss()
                }
                setView(picker)
            }

            return builder.create().apply {
                window?.setBackgroundDrawableResource(R.color.white)
            }.also {
                it.show()
            }
        }
    }
}
