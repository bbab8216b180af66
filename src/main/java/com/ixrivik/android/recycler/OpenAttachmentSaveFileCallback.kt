/*
 * Finishes opening an attachment after it has been saved. On success, the saved file's content URI
 * goes to the adapter's external app opener. On failure, a snackbar reports that the file could
 * not be saved.
 */
package com.ixrivik.android.recycler

import com.ixrivik.android.R
import com.ixrivik.android.recycler.CommunicationContentAdapter.CommunicationViewHolder
import com.ixrivik.android.util.storage.IxrivikFile
import com.ixrivik.android.util.storage.IxrivikStorage
import com.ixrivik.android.view.snackbar.Snackbar

class OpenAttachmentSaveFileCallback(
    private val holder: CommunicationViewHolder
) : IxrivikStorage.SaveFileCallback {
    override fun onFileSaved(ixrivikFile: IxrivikFile) {
        // Opens the file by its content URI from the adapter's activity.
        holder.adapter.externalAppOpener.openFileInExternalApp(
            holder.adapter.activity,
            ixrivikFile.contentUri
        )
    }

    /**
     * No retry happens here; the user only sees the message.
     */
    override fun onFileSavedError() {
        Snackbar().make(
            holder.adapter.activity,
            holder.adapter.messageListener,
            holder.itemView.context.getString(R.string.error_message_open_file_failed_save_external),
            0
        ).show()
    }
}
