/*
 * A custom view that plays one audio recording, either decoded from an in-memory Base64 string or
 * streamed from a REST URL with an authorization header, and shows play/pause, stop and a progress
 * bar. The first play/pause click creates a MediaPlayer and prepares it asynchronously. When
 * preparation finishes, the controller joins a shared companion list, starts a background thread
 * that updates the progress bar, and starts playback; later clicks toggle between play and pause.
 * Stop, completion, error and reset all go through doStop, which ends the progress thread,
 * releases the player and resets the views. setDefaultContentColors must be called before any icon
 * is shown, and setCallback before the first click, because both are dereferenced with !!.
 */
package com.ixrivik.android.view

import android.content.Context
import android.media.AudioManager
import android.media.MediaDataSource
import android.media.MediaPlayer
import android.net.Uri
import android.util.AttributeSet
import android.util.Base64
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.bosphere.filelogger.FL
import com.ixrivik.android.R
import com.ixrivik.android.interfaces.MessageListener
import com.ixrivik.android.preferences.IxrivikPreferences
import com.ixrivik.android.util.logging.ExceptionHandler
import com.ixrivik.android.view.snackbar.Snackbar
import com.ixrivik.restclient.RestLink
import com.ixrivik.restclient.IxrivikConnectParameters
import com.ixrivik.restclient.core.HATEOASLink
import com.ixrivik.restclient.core.HATEOASRelation
import com.ixrivik.restclient.core.HTTPMethod
import com.ixrivik.restclient.model.Communication

import java.io.IOException
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * <h3>IxrivikMediaController</h3>
 * The media controller to play media.
 */
class IxrivikMediaController(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs), KoinComponent {
    /**
     * When this is non-null, prepareMediaPlayer plays these decoded bytes and ignores
     * urlToRecording.
     */
    private var contentBase64: String? = null
    private var mediaPlayer: MediaPlayer? = null
    val prefs: IxrivikPreferences by inject()
    private var ixrivikMediaPlayerCallback: IxrivikMediaPlayerCallback? = null
    private var observer: MediaObserver? = null
    private var communicationOrientationListener: CommunicationOrientationListener? = null
    /**
     * Set by setCommunication and used only when contentBase64 is null.
     */
    private var urlToRecording = ""
    private var messageListener: MessageListener? = null

    init {
        View.inflate(context, R.layout.ixrivik_media_player, this)
        findViewById<ConstraintLayout>(R.id.llMediaPlayer).setOnClickListener(OnPlayPauseClicked())
        findViewById<ImageView>(R.id.ivPlayPause).setOnClickListener(OnPlayPauseClicked())
        findViewById<ImageView>(R.id.ivStop).setOnClickListener(OnStopClicked())
    }

    /**
     * Stays true from creation or doStop until the first onPrepared. While it is true and a player
     * exists (it is still preparing), play/pause clicks do not touch the player.
     */
    private var isInitialState = true

    interface IxrivikMediaPlayerCallback {
        fun onPlayPauseClicked()
        fun onPlayed()
    }

    interface CommunicationOrientationListener {
        fun isCommunicationIncoming(): Boolean
    }

    fun setCallback(ixrivikMediaPlayerCallback: IxrivikMediaPlayerCallback) {
        this.ixrivikMediaPlayerCallback = ixrivikMediaPlayerCallback
    }

    fun setMessageListener(messageListener: MessageListener) {
        this.messageListener = messageListener
    }

    fun setButtonText(resourceId: Int) {
        val text = context.getString(resourceId)
        findViewById<TextView>(R.id.tvButtonText).text = text
    }

    /**
     * Hides the view in every case, but only runs the stop and cleanup path when a player exists.
     */
    fun reset() {
        visibility = INVISIBLE
        if (mediaPlayer == null) {
            return
        }
        doStop(true)
    }

    fun getContentBase64(): String? {
        return contentBase64
    }

    fun setContentBase64(contentBase64: String?) {
        this.contentBase64 = contentBase64
    }

    fun setCommunication(communication: Communication) {
        val connectParameters = prefs.ixrivikConnectParameters
        urlToRecording = getLink(RestLink.COMMUNICATION_AUDIO_GET, connectParameters, communication.oid).href
        // Seconds are turned into milliseconds to match MediaPlayer.currentPosition, which the
        // observer writes into the bar. For example, 12 s gives a maximum of 12000, so the bar is
        // full at the end of playback.
        val duration = communication.durationSec * 1000 // in milliseconds
        findViewById<ProgressBar>(R.id.pbPlayback).setMax(duration)
        resetViews()
    }

    fun makeUrlBase(ixrivikConnectParameters: IxrivikConnectParameters): String {
        val host = ixrivikConnectParameters.webHost
        val port = ixrivikConnectParameters.webPort

        val restBase = ixrivikConnectParameters.restBase
        val apiVersion = ixrivikConnectParameters.apiVersion
        val tenant = ixrivikConnectParameters.tenant
        val tenantOrMaster = if ((tenant == null) || (tenant == "")) "master" else tenant
        var ret = "https://"
        ret += (if (port != 0) host + ":" + port else host)
        ret += "/" + restBase + "/" + apiVersion + "/" + tenantOrMaster
        return ret
    }

    /**
     * The path is always a GET on /communications/__OID__/audio, whatever restLink is; restLink is
     * only passed through to the HATEOASLink. A null or empty oid leaves the __OID__ placeholder
     * in the URL.
     */
    fun getLink(restLink: RestLink?, ixrivikConnectParameters: IxrivikConnectParameters, oid: String?): HATEOASLink {
        val hateOASType = arrayOf<Any>(
            HTTPMethod.GET,
            "/communications/__OID__/audio"
        )

        var url = makeUrlBase(ixrivikConnectParameters)
        url = url + hateOASType[1]
        if (oid != null && oid.length > 0) {
            url = url.replace("__OID__", oid, ignoreCase = false)
        }
        return HATEOASLink(HATEOASRelation.self, url, hateOASType[0] as HTTPMethod, restLink)
    }

    /**
     * Sends the background to the inflated inner layout instead of to this LinearLayout itself.
     */
    override fun setBackgroundResource(resid: Int) {
        findViewById<ConstraintLayout>(R.id.llMediaPlayer).setBackgroundResource(resid)
    }

    fun setDefaultContentColors(
        colorResId: Int,
        communicationOrientationListener: CommunicationOrientationListener
    ) {
        // The listener is stored first because the icon getters used just below read it.
        this.communicationOrientationListener = communicationOrientationListener

        findViewById<TextView>(R.id.tvButtonText).setTextColor(colorResId)
        findViewById<ImageView>(R.id.ivPlayPause).setImageResource(playButtonImage)
        findViewById<ImageView>(R.id.ivStop).setImageResource(stopButtonImage)
        findViewById<ProgressBar>(R.id.pbPlayback).setBackgroundColor(colorResId)
    }

    /**
     * Icons are picked by direction: incoming communications get the grey set, others the dark
     * set. The getter throws if no listener has been set.
     */
    private val playButtonImage: Int
        private get() = if (communicationOrientationListener!!.isCommunicationIncoming()) {
            R.drawable.ic_play_arrow_grey
        } else {
            R.drawable.ic_play_arrow_grey_dark
        }

    private val pauseButtonImage: Int
        private get() = if (communicationOrientationListener!!.isCommunicationIncoming()) {
            R.drawable.ic_pause_grey
        } else {
            R.drawable.ic_pause_grey_dark
        }

    private val stopButtonImage: Int
        private get() = if (communicationOrientationListener!!.isCommunicationIncoming()) {
            R.drawable.ic_stop_grey
        } else {
            R.drawable.ic_stop_grey_dark
        }

    /**
     * Prepares the media player.
     */
    private fun prepareMediaPlayer() {
        // A new player is built on every prepare; any earlier one has already been released and
        // set to null by doStop.
        mediaPlayer = MediaPlayer()
        mediaPlayer!!.apply {
            setOnPreparedListener(OnPlayerPrepared())
            setOnErrorListener(OnError())
            setAudioStreamType(AudioManager.STREAM_MUSIC)
            setOnCompletionListener(PlaybackFinished())

            try {
                val contentBase64 = contentBase64
                if (contentBase64 != null) {
                    // The whole recording is decoded into memory once, and the data source below
                    // serves slices of that array.
                    val dataForPlayer = Base64.decode(contentBase64, Base64.DEFAULT);

                    setDataSource(object : MediaDataSource() {
                        override fun getSize(): Long {
                            return dataForPlayer.size.toLong()
                        }

                        override fun readAt(
                            position: Long,
                            buffer: ByteArray,
                            offset: Int,
                            size: Int
                        ): Int {
                            // Example: with 1000 bytes, a read at position 900 asking for 256
                            // bytes copies 100 bytes and returns 100. A read at position 1000 or
                            // later returns -1, which marks the end of the data.
                            val length = getSize()
                            if (position >= length) return -1
                            var clength = size
                            if (position + clength > length) {
                                clength = (length - position).toInt()
                            }
                            System.arraycopy(dataForPlayer, position.toInt(), buffer, offset, clength)
                            return clength
                        }

                        @Synchronized
                        @Throws(IOException::class)
                        override fun close() {}
                    })
                } else {
                    val uri = Uri.parse(urlToRecording)
                    val headers = HashMap<String, String>()
                    // The server gets the auth token with the scheme prefix "ixrivik ".
                    headers["Authorization"] = "ixrivik ${prefs.authToken}"
                    setDataSource(context, uri, headers)
                }
                // Returns at once; playback starts later in OnPlayerPrepared, or OnError handles a
                // failure.
                prepareAsync()
            } catch (e: Exception) {
                ExceptionHandler().logAndReport(e)
                // If setup fails, the player is released and the view goes back to its idle state.
                doStop(true)
            }
        }
    }

    private fun doPlay() {
        // Requires a prepared player; it is only reached from onPrepared or from a click after
        // preparation.
        mediaPlayer!!.start()
        showPauseButton()
        showStopButton()
        findViewById<ProgressBar>(R.id.pbPlayback).visibility = VISIBLE
    }

    private fun doPause() {
        mediaPlayer!!.pause()
        showPlayButton()
    }

    private fun doStop(removeMyselfFromList: Boolean) {
        if (observer != null) {
            observer!!.stop()
        }
        try {
            // Safe calls cover an already-null player. If stopping throws in the player's current
            // state, the error is only logged, so the field is still cleared and the views reset.
            mediaPlayer?.stop()
            mediaPlayer?.reset()
            mediaPlayer?.release()
        } catch (e: Exception) {
            FL.e("IxrivikMediaController", "Error trying to stop: " + e.message)
        }

        // stopAllIxrivikMediaControllers passes false because it removes each entry through its
        // own iterator.
        if (removeMyselfFromList) {
            alIxrivikMediaController.remove(this)
        }

        mediaPlayer = null
        resetViews()
        isInitialState = true
    }

    private fun resetViews() {
        this.showPlayButton()
        findViewById<ImageView>(R.id.ivStop).visibility = INVISIBLE
        findViewById<ProgressBar>(R.id.pbPlayback).visibility = GONE
        findViewById<ProgressBar>(R.id.pbPlayback).progress = 0
    }

    private fun showPlayButton() {
        val ivPlayPause = findViewById<ImageView>(R.id.ivPlayPause)
        ivPlayPause.setImageResource(playButtonImage)
        ivPlayPause.contentDescription = context.getString(R.string.description_mediaplayer_play)
    }

    private fun showPauseButton() {
        val ivPlayPause = findViewById<ImageView>(R.id.ivPlayPause)
        ivPlayPause.setImageResource(pauseButtonImage)
        ivPlayPause.contentDescription = context.getString(R.string.description_mediaplayer_pause)
    }

    private fun showStopButton() {
        val ivStop = findViewById<ImageView>(R.id.ivStop)
        ivStop.visibility = VISIBLE
    }

    private inner class OnPlayPauseClicked : OnClickListener {
        override fun onClick(v: View) {
            // There are three cases: no player means start preparing; a player that is still
            // preparing means do nothing; a prepared player means toggle between playing and
            // paused.
            if (mediaPlayer == null) {
                prepareMediaPlayer()
            } else if (!isInitialState) {
                if (!mediaPlayer!!.isPlaying) {
                    doPlay()
                    ixrivikMediaPlayerCallback!!.onPlayed()
                } else {
                    doPause()
                }
            }

            // The callback is told about every click, including clicks made while the player is
            // still preparing.
            ixrivikMediaPlayerCallback!!.onPlayPauseClicked()
        }
    }

    private inner class OnError : MediaPlayer.OnErrorListener {
        override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
            // Both messageListener and ixrivikMediaPlayerCallback are dereferenced with !!, so
            // setMessageListener and setCallback have to be called before the controller is used.
            Snackbar().make(context, messageListener!!, R.string.recording_not_available, -1).show()
            doStop(true)
            // Returning true tells MediaPlayer the error was handled, so the completion listener
            // is not called as well.
            return true
        }
    }

    private inner class OnPlayerPrepared : MediaPlayer.OnPreparedListener {
        override fun onPrepared(player: MediaPlayer) {
            // A controller joins the shared list only after preparation succeeds, so
            // stopAllIxrivikMediaControllers reaches only players that have a prepared MediaPlayer.
            alIxrivikMediaController.add(this@IxrivikMediaController)
            showPlayButton()

            // The progress thread and automatic start happen only on the first preparation after a
            // stop.
            if (isInitialState) {
                observer = MediaObserver()
                // The observer runs on its own thread and sleeps between updates, so it does not
                // block the UI thread.
                Thread(observer).start()
                isInitialState = false
                doPlay()
            }
        }
    }

    private inner class OnStopClicked : OnClickListener {
        override fun onClick(v: View) {
            if (mediaPlayer != null) {
                // Stop does nothing when no player exists, so the idle views are left unchanged.
                doStop(true)
            }
        }
    }

    private inner class PlaybackFinished : MediaPlayer.OnCompletionListener {
        override fun onCompletion(mp: MediaPlayer) {
            // When playback ends, the same cleanup as pressing stop runs, leaving the bar at zero
            // and showing the play icon again.
            doStop(true)
        }
    }

    private inner class MediaObserver : Runnable {
        /**
         * Atomic because doStop sets it on the calling thread while run reads it on the observer
         * thread.
         */
        private val stop: AtomicBoolean = AtomicBoolean(false)

        fun stop() {
            stop.set(true)
        }

        override fun run() {
            while (!stop.get()) {
                val progressBar = findViewById<ProgressBar>(R.id.pbPlayback)
                // This runs on a background thread, so the player may be released or cleared by
                // doStop at any moment; the loop ends when that happens.
                val player = mediaPlayer ?: break
                try {
                    progressBar.progress = player.currentPosition
                } catch (e: IllegalStateException) {
                    break
                }

                try {
                    // The bar is refreshed every 100 ms; an interrupt is logged but does not end
                    // the loop.
                    Thread.sleep(100)
                } catch (ex: InterruptedException) {
                    ExceptionHandler().logAndReport(ex)
                }
            }
        }
    }

    companion object {
        /**
         * Synchronized because controllers add themselves from onPrepared and remove themselves in
         * doStop, while the static stop method walks the same list.
         */
        private val alIxrivikMediaController: MutableList<IxrivikMediaController> =
            Collections.synchronizedList(ArrayList())

        @Synchronized
        fun stopAllIxrivikMediaControllers() {
            // Each controller is stopped without removing itself, then dropped through the
            // iterator. The final clear empties anything left over.
            val iterator = alIxrivikMediaController.iterator()
            while (iterator.hasNext()) {
                val xmc = iterator.next()
                xmc.doStop(false)
                iterator.remove()
            }
            alIxrivikMediaController.clear()
        }
    }
}
