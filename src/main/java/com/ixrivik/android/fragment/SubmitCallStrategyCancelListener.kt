/*
 * A cancel handler for the notifications dialog that does nothing, so settings stay unopened.
 */
package com.ixrivik.android.fragment

import com.ixrivik.android.fragment.dialogs.DialogOkCancel

class SubmitCallStrategyCancelListener : DialogOkCancel.DialogCancelClickListener {
    override fun onDialogCancelClick() {}
}
