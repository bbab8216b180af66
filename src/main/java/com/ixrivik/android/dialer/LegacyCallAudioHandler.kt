/*
 * Routes call audio between earpiece, speakerphone and a Bluetooth headset. legacyToggleSpeaker
 * and setSpeakerDelayed each choose a target and pass it to setSpeakerValue. setSpeakerValue
 * records it in speaker, changes AudioManager mode, SCO and speakerphone only when a SIP session
 * is active or force is set, and always hands the route to the call service and the callback. The
 * speaker field is the shared state that toggling reads to pick the next route.
 */
package com.ixrivik.android.dialer

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telecom.CallAudioState
import com.bosphere.filelogger.FL
import com.ixrivik.android.interfaces.LegacyAudioCallback
import com.ixrivik.android.sip.SIPManager
import com.ixrivik.android.util.Flags
import java.util.Locale
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class LegacyCallAudioHandler(private val context: Context) : KoinComponent {
    private val TAG = LegacyCallAudioHandler::class.java.simpleName
    /**
     * Last route requested through setSpeakerValue, starting at EAR_PIECE. It is updated even when
     * the device audio is left untouched, so it can differ from real routing.
     */
    var speaker: AUDIO = AUDIO.EAR_PIECE
    /**
     * Stays null until the first setSpeakerValue call fetches the system service.
     */
    var audioManager: AudioManager? = null

    enum class AUDIO {
        EAR_PIECE,
        SPEAKER,
        BLUETOOTH
    }

    val callManager: CallManager by inject()

    private fun setSpeakerValue(value: AUDIO, force: Boolean = false, callback: LegacyAudioCallback) {
        if (audioManager == null) {
            audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        }

        speaker = value

        audioManager?.let {
            // A missing SIPManager instance counts as zero sessions, so without force only the
            // call service route and the callback change.
            val sessionActive = (SIPManager.instance?.sessionCountActive ?: 0) > 0
            when (value) {
                AUDIO.EAR_PIECE -> {
                    if (sessionActive || force) {
                        it.mode = AudioManager.MODE_IN_COMMUNICATION
                        it.stopBluetoothSco()
                        it.isBluetoothScoOn = false
                        it.isSpeakerphoneOn = false
                        speaker = AUDIO.EAR_PIECE
                        // Issues the SCO stop again half a second later on the main looper, after
                        // the mode and speakerphone changes above.
                        Handler(Looper.getMainLooper()).postDelayed({ it.stopBluetoothSco() }, 500)
                    }
                    setCallManagerSpeaker(AUDIO.EAR_PIECE)
                    callback.changedTo(AUDIO.EAR_PIECE)
                }

                AUDIO.SPEAKER -> {
                    if (sessionActive || force) {
                        it.mode = AudioManager.MODE_NORMAL
                        it.stopBluetoothSco()
                        it.isBluetoothScoOn = false
                        it.isSpeakerphoneOn = true
                        speaker = AUDIO.SPEAKER
                        Handler(Looper.getMainLooper()).postDelayed({ it.stopBluetoothSco() }, 500)
                    }
                    setCallManagerSpeaker(AUDIO.SPEAKER)
                    callback.changedTo(AUDIO.SPEAKER)
                }

                AUDIO.BLUETOOTH -> {
                    if (sessionActive || force) {
                        // Huawei-branded devices get MODE_IN_COMMUNICATION for Bluetooth, and all
                        // others get MODE_IN_CALL.
                        if (Build.BRAND.lowercase(Locale.ROOT).contains("huawei")) {
                            it.mode = AudioManager.MODE_IN_COMMUNICATION
                        } else {
                            it.mode = AudioManager.MODE_IN_CALL
                        }
                        it.startBluetoothSco()
                        it.isBluetoothScoOn = true
                        it.isSpeakerphoneOn = false
                        speaker = AUDIO.BLUETOOTH
                    }
                    setCallManagerSpeaker(AUDIO.BLUETOOTH)
                    callback.changedTo(AUDIO.BLUETOOTH)
                }
            }
            FL.i(
                TAG, "setSpeakerValue()::" + speaker.name + ", Mode = " + it.mode + " / " +
                        Build.BRAND + " - " + Build.DEVICE + " - " + Build.MODEL
            )
        }
    }

    /**
     * Cycles from the current speaker value. EAR_PIECE goes to BLUETOOTH when a headset is
     * connected, otherwise to SPEAKER, or stays put on a ChromeBook. SPEAKER goes to EAR_PIECE.
     * BLUETOOTH goes to SPEAKER, or to EAR_PIECE on a ChromeBook.
     */
    fun legacyToggleSpeaker(callback: LegacyAudioCallback) {
        FL.d(TAG, "toggleSpeaker()::" + speaker.name)
        when (speaker) {
            AUDIO.EAR_PIECE -> {
                if (isBluetoothConnected())
                    setSpeakerValue(AUDIO.BLUETOOTH, callback = callback)
                else {
                    if (!Flags.isChromeBook) setSpeakerValue(AUDIO.SPEAKER, callback = callback)
                }
            }

            AUDIO.SPEAKER -> setSpeakerValue(AUDIO.EAR_PIECE, callback = callback)
            AUDIO.BLUETOOTH -> if (!Flags.isChromeBook) setSpeakerValue(AUDIO.SPEAKER, callback = callback)
            else setSpeakerValue(AUDIO.EAR_PIECE, callback = callback)
        }
    }

    /**
     * After time milliseconds on the main looper, picks Bluetooth when a headset is connected and
     * the earpiece otherwise. Here force only re-applies Bluetooth when speaker is already
     * BLUETOOTH, and setSpeakerValue gets its default force.
     */
    fun setSpeakerDelayed(time: Long, force: Boolean, callback: LegacyAudioCallback) {
        FL.d(TAG, "setSpeakerDelayed()::${time} ms")
        Handler(Looper.getMainLooper()).postDelayed({
            if (isBluetoothConnected()) {
                if (speaker != AUDIO.BLUETOOTH || force) {
                    setSpeakerValue(AUDIO.BLUETOOTH, callback = callback)
                }
            } else {
                setSpeakerValue(AUDIO.EAR_PIECE, callback = callback)
            }
        }, time)
    }

    fun isBluetoothConnected(): Boolean {
        val mBluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
        // No default adapter, as on a device without Bluetooth, reads as not connected; only the
        // HEADSET profile is checked.
        return if (mBluetoothAdapter == null) false
        else mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) ==
                BluetoothProfile.STATE_CONNECTED
    }

    /**
     * Maps each AUDIO value to the matching CallAudioState route; nothing happens when callManager
     * has no callService.
     */
    fun setCallManagerSpeaker(value: AUDIO) {
        when (value) {
            AUDIO.EAR_PIECE -> callManager.callService?.setAudioRoute(CallAudioState.ROUTE_EARPIECE)
            AUDIO.SPEAKER -> callManager.callService?.setAudioRoute(CallAudioState.ROUTE_SPEAKER)
            AUDIO.BLUETOOTH -> callManager.callService?.setAudioRoute(CallAudioState.ROUTE_BLUETOOTH)
        }
    }
}
