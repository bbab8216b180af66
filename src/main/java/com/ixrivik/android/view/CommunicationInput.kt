package com.ixrivik.android.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.bosphere.filelogger.FL
import com.ixrivik.android.R
import com.ixrivik.android.enums.CommunicationInputType
import com.ixrivik.android.interfaces.IAudioRecorder
import com.ixrivik.android.util.InputManager
import com.ixrivik.android.util.media.AudioRecorder
import java.io.File

/**
 * The message input of the conversation screen. Its layout holds the text input (inputView), the
 * typing indicator, the SMS counter and the SMS recipients; this view adds a row of buttons below
 * them: camera, attachment and voice message for chat, recipients for SMS, close and send.
 */
class CommunicationInput @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        LinearLayout(context, attrs), InputManager.InputChangedListener {

    interface InputListener {
        fun sendMessage()
        fun sendAudioMessage(file: File)
        fun hasInput(): Boolean
        fun closeInput()
        fun onInputChanged(value: String)
    }

    interface EmoticonButtonClickListener {
        fun onEmoticonButtonClicked()
    }

    interface CameraButtonClickListener {
        fun onCameraButtonClicked()
    }

    interface AttachmentButtonClickListener {
        fun onAttachmentButtonClicked()
    }

    interface RecipientsButtonClickListener {
        fun onRecipientsButtonClicked()
    }

    var communicationInputType: CommunicationInputType = CommunicationInputType.NONE
        private set

    private var inputListener: InputListener? = null
    private var cameraButtonClickListener: CameraButtonClickListener? = null
    private var attachmentButtonClickListener: AttachmentButtonClickListener? = null
    private var recipientsButtonClickListener: RecipientsButtonClickListener? = null
    private var audioRecorder: AudioRecorder? = null
    private var isSending = false
    private var isSendActive = false

    private val cameraButton = button(android.R.drawable.ic_menu_camera) { cameraButtonClickListener?.onCameraButtonClicked() }
    private val attachmentButton = button(R.drawable.ic_attachment_general) { attachmentButtonClickListener?.onAttachmentButtonClicked() }
    private val recordButton = button(android.R.drawable.ic_btn_speak_now) { }
    private val recipientsButton = button(R.drawable.ic_add_grey) { recipientsButtonClickListener?.onRecipientsButtonClicked() }
    private val closeButton = button(android.R.drawable.ic_menu_close_clear_cancel) { inputListener?.closeInput() }
    private val sendButton = button(android.R.drawable.ic_menu_send) { if (isSendActive && !isSending) inputListener?.sendMessage() }

    init {
        orientation = VERTICAL
        initRecordButton()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The buttons go below the views of the layout.
        val buttonRow = LinearLayout(context).apply { orientation = HORIZONTAL }
        listOf(cameraButton, attachmentButton, recordButton, recipientsButton).forEach { buttonRow.addView(it) }
        buttonRow.addView(View(context), LayoutParams(0, 0, 1f))
        buttonRow.addView(closeButton)
        buttonRow.addView(sendButton)
        addView(buttonRow, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        changeCommunicationType(communicationInputType)
        activateSendButton(false)
    }

    fun init(communicationInputType: CommunicationInputType, inputListener: InputListener) {
        this.inputListener = inputListener
        changeCommunicationType(communicationInputType)
    }

    /**
     * Shows the buttons and views of the type: camera, attachment and voice message for chat;
     * recipients and the character counter for SMS.
     */
    fun changeCommunicationType(communicationInputType: CommunicationInputType) {
        this.communicationInputType = communicationInputType
        val isChat = communicationInputType == CommunicationInputType.CHAT
        val isSms = communicationInputType == CommunicationInputType.SMS
        cameraButton.visibility = if (isChat) VISIBLE else GONE
        attachmentButton.visibility = if (isChat) VISIBLE else GONE
        recordButton.visibility = if (isChat) VISIBLE else GONE
        recipientsButton.visibility = if (isSms) VISIBLE else GONE
        findViewById<View>(R.id.smsParticipantsView)?.visibility = if (isSms) VISIBLE else GONE
        findViewById<View>(R.id.counter)?.visibility = if (isSms) VISIBLE else GONE
    }

    fun setCameraButtonClickListener(cameraButtonClickListener: CameraButtonClickListener) {
        this.cameraButtonClickListener = cameraButtonClickListener
    }

    fun setAttachmentButtonClickListener(attachmentButtonClickListener: AttachmentButtonClickListener) {
        this.attachmentButtonClickListener = attachmentButtonClickListener
    }

    fun setRecipientsButtonClickListener(recipientsButtonClickListener: RecipientsButtonClickListener) {
        this.recipientsButtonClickListener = recipientsButtonClickListener
    }

    fun activateSendButton(active: Boolean) {
        isSendActive = active
        renderSendButton()
    }

    /**
     * While a message is being sent the send button does nothing, so it is not sent twice.
     */
    fun showSendingMessage(sending: Boolean) {
        isSending = sending
        renderSendButton()
    }

    fun onMessageSent() {
        isSending = false
        activateSendButton(false)
    }

    override fun onInputChanged(newInput: String) {
        inputListener?.let {
            it.onInputChanged(newInput)
            activateSendButton(it.hasInput())
        }
    }

    private fun renderSendButton() {
        sendButton.alpha = if (isSendActive && !isSending) 1f else DISABLED_ALPHA
    }

    private fun button(iconResId: Int, onClick: () -> Unit) = ImageView(context).apply {
        setImageResource(iconResId)
        setOnClickListener { onClick() }
    }

    /**
     * A voice message is recorded while the record button is held down and sent when it is let go.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun initRecordButton() {
        recordButton.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> getAudioRecorder().startRecording()
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> getAudioRecorder().stopRecording()
            }
            true
        }
    }

    private fun getAudioRecorder(): AudioRecorder = audioRecorder
            ?: AudioRecorder(context, object : IAudioRecorder {
                override fun onFinished(file: File) {
                    inputListener?.sendAudioMessage(file)
                }

                override fun onError(e: Exception, showError: Boolean) {
                    FL.e(TAG, "Recording a voice message failed: ${e.message}")
                }
            }).also { audioRecorder = it }

    companion object {
        private const val TAG = "CommunicationInput"
        private const val DISABLED_ALPHA = 0.3f
    }
}
