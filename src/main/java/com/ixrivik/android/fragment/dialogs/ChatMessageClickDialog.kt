/*
 * Shows an alert dialog with a custom layout that offers mark read/unread and reply actions for a
 * chat message. Each action appears only when its listener is given. Tapping an action dismisses
 * the dialog before passing the click to that listener.
 */
package com.ixrivik.android.fragment.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.ixrivik.android.R

class ChatMessageClickDialog(
        private val isUnread: Boolean,
        private val markReadListener: View.OnClickListener? = null,
        private val replyListener: View.OnClickListener? = null
) : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)

        val builder = AlertDialog.Builder(activity)
        val customLayout: View = LayoutInflater.from(activity).inflate(R.layout.dialog_chat_message_actions, null)

        setMarkReadAction(customLayout)
        setReplyAction(customLayout)
        builder.setView(customLayout)

        return builder.create()
    }

    fun show(activity: FragmentActivity?) {
        // A null activity shows nothing; otherwise the dialog is added under TAG.
        activity?.let {
            show(it.supportFragmentManager, TAG)
        }
    }

    private fun setMarkReadAction(rootView: View) = markReadListener?.let {
        // An unread message offers marked_as_read, and a read one offers marked_as_unread.
        rootView.findViewById<TextView>(R.id.tvMarkRead).text = getString(if (isUnread) R.string.marked_as_read else R.string.marked_as_unread)
        rootView.findViewById<TextView>(R.id.tvMarkRead).visibility = View.VISIBLE
        // The view passed on is the tapped TextView, and dismissal has already been requested when
        // the listener runs.
        rootView.findViewById<TextView>(R.id.tvMarkRead).setOnClickListener { view ->
            dismiss()
            it.onClick(view)
        }

        // The divider is shown only when both actions are present, to separate the two rows.
        if (replyListener != null) rootView.findViewById<View>(R.id.dividerMarkRead).visibility = View.VISIBLE
    }

    private fun setReplyAction(rootView: View) = replyListener?.let {
        rootView.findViewById<TextView>(R.id.tvReply).visibility = View.VISIBLE
        rootView.findViewById<TextView>(R.id.tvReply).setOnClickListener { view ->
            dismiss()
            it.onClick(view)
        }
    }

    companion object {
        const val TAG = "ChatMessageClickDialog"
    }
}
