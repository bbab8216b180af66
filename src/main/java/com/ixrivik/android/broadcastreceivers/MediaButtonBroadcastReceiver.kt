/*
 * Turns media-button intents from headsets or hardware keys into call-control broadcasts.
 * onReceive keeps only key-up events and routes the play, pause, play/pause and headset-hook keys
 * to onHeadsetControlPressed, which inspects the first active or connecting call and sends a local
 * broadcast through broadcastAction. The volume, stop, next and previous keys are only logged. The
 * LocalBroadcastManager is cached on the first event that carries a context, and broadcastAction
 * depends on that cache.
 */
package com.ixrivik.android.broadcastreceivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.KeyEvent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.ixrivik.android.sip.SIPManager
import com.ixrivik.android.util.Flags
import com.ixrivik.android.util.logging.Log

/**
 * A broadcast receiver which is used to receive
 * button presses from bluetooth headsets and
 * hardware button presses.
 */
class MediaButtonBroadcastReceiver : BroadcastReceiver() {

    private val TAG = "MediaButtonReceiver"

    private var localBroadcastReceiver: LocalBroadcastManager? = null

    override fun onReceive(context: Context?, intent: Intent?) {
        val intentAction = intent?.action
        Log.i(TAG, "onReceive()::$intentAction")
        if (Intent.ACTION_MEDIA_BUTTON == intentAction) {
            intent?.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)?.let { keyEvent ->
                if(keyEvent.action != KeyEvent.ACTION_UP){
                    // A single press delivers a down event and then an up event, so acting only on
                    // the up event makes each press trigger once.
                    return
                }

                // The manager is created only once. If the context is null, the manager stays null
                // and broadcasts are dropped until a later event supplies a context.
                localBroadcastReceiver ?: run {
                    context?.let { safeContext ->
                        localBroadcastReceiver = LocalBroadcastManager.getInstance(safeContext)
                    }
                }

                when (keyEvent.keyCode) {
                    KeyEvent.KEYCODE_VOLUME_UP -> {Log.w(TAG, "KEYCODE_VOLUME_UP")}
                    KeyEvent.KEYCODE_VOLUME_DOWN -> {Log.w(TAG, "KEYCODE_VOLUME_DOWN")}
                    KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                        Log.w(TAG, "KEYCODE_MEDIA_PLAY_PAUSE")
                        onHeadsetControlPressed()
                    }
                    KeyEvent.KEYCODE_HEADSETHOOK -> {
                        Log.w(TAG, "KEYCODE_HEADSETHOOK")
                        onHeadsetControlPressed()
                    }
                    KeyEvent.KEYCODE_MEDIA_PLAY -> {
                        Log.w(TAG, "KEYCODE_MEDIA_PLAY")
                        onHeadsetControlPressed()
                    }
                    KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                        Log.w(TAG, "KEYCODE_MEDIA_PAUSE")
                        onHeadsetControlPressed()
                    }
                    KeyEvent.KEYCODE_MEDIA_STOP -> Log.w(TAG, "KEYCODE_MEDIA_STOP")
                    KeyEvent.KEYCODE_MEDIA_NEXT -> Log.w(TAG, "KEYCODE_MEDIA_NEXT")
                    KeyEvent.KEYCODE_MEDIA_PREVIOUS -> Log.w(TAG, "KEYCODE_MEDIA_PREVIOUS")
                }
            }
        }
    }

    /**
     * Is fired whenever a hardware button was pressed
     * on the device or at a bluetooth headset.
     */
    private fun onHeadsetControlPressed(){

        // Only the first call in the list is acted on. An empty list or a missing SIPManager does
        // nothing.
        SIPManager.instance?.activeOrConnectingCalls?.firstOrNull()?.let { firstActiveCall ->

            if(firstActiveCall.isRinging && !firstActiveCall.isOutgoing){
                // For example, a ringing incoming call is answered, and an established call is
                // hung up below. A ringing outgoing call matches neither branch and is left alone.
                broadcastAction("incoming.answer")
            }
            if(!firstActiveCall.isRinging){
                broadcastAction(Flags.HANGUP_GSM_BROADCAST)
            }
        }
    }

    /**
     * Broadcasts the given action.
     * @param action The action which should be broadcast.
     */
    private fun broadcastAction(action: String){
        // Nothing is sent while the cached manager is still null.
        localBroadcastReceiver?.sendBroadcast(Intent(action))
    }
}
