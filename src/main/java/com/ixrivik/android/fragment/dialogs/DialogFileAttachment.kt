/*
 * Shows a confirmation dialog for a chat attachment with its preview image, file name and an
 * optional comment field, and lets a recording be played or stopped before the user confirms. The
 * companion object's static fields carry the attachment data from newInstance to initContent,
 * which runs later when the dialog builds its content. initContent fills the views, and
 * initRootView wires OK to pass the comment text to okClickListener. onDismiss stops any playback
 * and releases the dialog's MediaPlayer.
 */
package com.ixrivik.android.fragment.dialogs

import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.media.AudioManager
import android.media.MediaPlayer
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.bosphere.filelogger.FL
import com.ixrivik.android.R
import com.ixrivik.android.preferences.VersionPrefs
import com.ixrivik.restclient.model.ChatAttachment

import java.util.concurrent.atomic.AtomicBoolean

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class DialogFileAttachment : DialogOkCancel(), KoinComponent {

    companion object {
        // Set by newInstance and consumed once by initContent
        private var filePreviewIconId: Int? = null
        private var filePreviewBitmap: Bitmap? = null
        private var fileName: String? = null
        /**
         * Unlike the other fields, this one is not cleared by initContent, and the play handler
         * reads it at click time, so a later newInstance call changes which file plays.
         */
        internal var chatAttachment: ChatAttachment? = null

        /**
         * @param context the fragment context or [Context]
         * @return A DialogOkCancel instance
         */
        fun newInstance(context: Context, chatAttachment: ChatAttachment): DialogFileAttachment {
            // Because these fields are static, only one pending dialog's data is held at a time,
            // and a second newInstance before initContent overwrites the first.
            DialogFileAttachment.chatAttachment = chatAttachment
            fileName = chatAttachment.attachment.commonName
            filePreviewIconId = chatAttachment.previewIconId
            filePreviewBitmap = chatAttachment.attachment.attachmentPreview
            return newDialog(context)
        }

        private fun newDialog(context: Context): DialogFileAttachment {
            val dialogFileAttachment = DialogFileAttachment()
            dialogFileAttachment.title = context.getString(R.string.please_confirm)
            dialogFileAttachment.contentResource = R.layout.dialog_content_file_attachment
            return dialogFileAttachment
        }
    }

    val versionPrefs: VersionPrefs by inject()
    /**
     * Each dialog instance owns its own player, which onDismiss releases, so it cannot be used
     * after dismissal.
     */
    var mediaPlayer = MediaPlayer()
    var isPlaying = AtomicBoolean(false)

    override fun initContent(view: ViewGroup): ViewGroup {
        super.initContent(view)

        if (filePreviewIconId != null) {
            view.findViewById<ImageView>(R.id.ivFileAttachmentPreview).setImageResource(filePreviewIconId!!)
            filePreviewIconId = null
        }

        // When both an icon id and a bitmap are present, the bitmap is applied second and replaces
        // the icon.
        if (filePreviewBitmap != null) {
            view.findViewById<ImageView>(R.id.ivFileAttachmentPreview).setImageBitmap(filePreviewBitmap)
            filePreviewBitmap = null
        }

        if (fileName != null) {
            val tvFileAttachmentName = view.findViewById<TextView>(R.id.tvFileAttachmentName)
            tvFileAttachmentName.text = fileName
            fileName = null
        }

        if (chatAttachment?.attachment?.isRecording == true) {
            logicToPlayAudioRecording(view)
        }

        // Tapping the background clears focus from the comment field and hides the soft keyboard.
        view.findViewById<ConstraintLayout>(R.id.clMainLayout).setOnClickListener {
            view.findViewById<EditText>(R.id.etFileAttachmentComment).clearFocus()
            softKeyboard.hide(view.findViewById<EditText>(R.id.etFileAttachmentComment))
        }

        // The field is only hidden, so OK still reads its text.
        if (!versionPrefs.isChatConceptSupported) {
            val etFileAttachmentComment = view.findViewById<EditText>(R.id.etFileAttachmentComment)
            etFileAttachmentComment.visibility = View.GONE
        }

        return view
    }

    private fun logicToPlayAudioRecording(view: ViewGroup) {
        view.findViewById<ImageView>(R.id.playButton).visibility = View.VISIBLE
        view.findViewById<ImageView>(R.id.playButton).setOnClickListener {
            // When idle, this compareAndSet flips the flag to true and playback starts below; if
            // the flag was already true, the inner compareAndSet flips it back and stops and
            // resets the player, so the next tap can set a new data source.
            if (!isPlaying.compareAndSet(false, true)) {
                if (isPlaying.compareAndSet(true, false)) {
                    view.findViewById<ImageView>(R.id.playButton).setImageResource(R.drawable.ic_play_arrow_black)
                    mediaPlayer.stop()
                    mediaPlayer.reset()
                }
                return@setOnClickListener
            }
            val uri = chatAttachment?.fileUri ?: return@setOnClickListener
            view.findViewById<ImageView>(R.id.playButton).setImageResource(R.drawable.ic_pause_black)
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC)
            try {
                // The data source is the URI's path, so the attachment is read as a local file.
                mediaPlayer.setDataSource(uri.path)
                mediaPlayer.setOnCompletionListener {
                    // The icon swap on completion is all this listener does.
                    view.findViewById<ImageView>(R.id.playButton).setImageResource(R.drawable.ic_play_arrow_black)
                }
                mediaPlayer.setOnPreparedListener {
                    mediaPlayer.start()
                }
                // prepare() is synchronous, and playback begins in the prepared listener.
                mediaPlayer.prepare()
            } catch (e: Exception) {
                FL.e("DialogFileAttachment", "DialogFileAttachment error playing recording: ${e.message}")
                // Resetting the player and clearing the flag let the next tap retry from a clean
                // state.
                mediaPlayer.reset()
                isPlaying.set(false)
                view.findViewById<ImageView>(R.id.playButton).setImageResource(R.drawable.ic_play_arrow_black)
            }
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        try {
            // The player is only stopped while the flag is true; it is released in every case.
            if (isPlaying.compareAndSet(true, false)) {
                mediaPlayer.stop()
                mediaPlayer.reset()
            }
            // release() is called after the stop, and a failure here is only logged so dismissal
            // still goes ahead.
            mediaPlayer.release()
        } catch (e: Exception) {
            FL.e("DialogFileAttachment", "DialogFileAttachment error onDismiss: ${e.message}")
        }
    }

    override fun initRootView(view: ViewGroup): ViewGroup {
        val rootView = super.initRootView(view)

        initOkButton(view, {
            if (okClickListener != null) {
                // The comment is read when OK is tapped, and the callback is skipped when no
                // listener is set.
                okClickListener!!.onDialogOkClick(view.findViewById<EditText>(R.id.etFileAttachmentComment).text.toString())
            }
        })

        return rootView
    }

}
