/*
 * When the call report editor reports a changed Communication, it rebinds the owning view holder
 * at its stored itemPos, so the row shows the updated report.
 */
package com.ixrivik.android.recycler

import com.ixrivik.android.fragment.dialogs.DialogCallReportEditor
import com.ixrivik.android.recycler.CommunicationContentAdapter.CommunicationViewHolder
import com.ixrivik.restclient.model.Communication

class WriteCallLogReportCallback(
    private val report: CommunicationViewHolder.WriteCallLogReport
) : DialogCallReportEditor.CallbackCallReport {
    override fun callReportChanged(communication: Communication) {
        report.viewHolder.bind(communication, report.viewHolder.itemPos)
    }
}
