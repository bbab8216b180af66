/*
 * Shows an alarm dialog for the AlarmMessage carried in the launching intent, adding the wake-up
 * window flags in onCreate before the dialog appears. Dismissing the dialog sends the ALARM
 * broadcast to BroadcastReceiverIxrivik and then finishes the activity.
 */
package com.ixrivik.android.activity

import android.content.Intent
import android.content.DialogInterface
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.ixrivik.android.R
import com.ixrivik.android.broadcastreceivers.BroadcastReceiverIxrivik
import com.ixrivik.android.broadcastreceivers.BroadcastReceiverIxrivik.IxrivikBroadcastAction
import com.ixrivik.android.fragment.dialogs.DialogAlarm
import com.ixrivik.android.model.AlarmMessage
import com.ixrivik.android.util.Flags

class AlarmMessageActivity : AppCompatActivity() {

  /**
   * Re-read from the intent extras on every access. Missing extras give an empty bundle, and a
   * missing or non-AlarmMessage value becomes null through the safe cast.
   */
  private val alarmMessage: AlarmMessage?
    get() {
      val bundle: Bundle = intent.extras ?: Bundle()
      val alarmMessage = bundle.getSerializable(Flags.ALARM_MESSAGE)
      return alarmMessage as? AlarmMessage
    }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    wakeUpDeviceWhenWindowShown()
    setTheme(R.style.AppTheme)
    showAlarmDialog()
  }

  /**
   * Turns the screen on, keeps it on and shows the window over the lock screen.
   */
  private fun wakeUpDeviceWhenWindowShown() {
    val flags = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
      WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
      WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
      WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON or
      WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON

    window.addFlags(flags)
  }

  private fun showAlarmDialog() {
    // With a null message no dialog is shown, and nothing here finishes the activity.
    alarmMessage?.apply {

      DialogAlarm.newInstance(this@AlarmMessageActivity, this@apply)
        .setDismissListener(DialogInterface.OnDismissListener {
          // This runs on every dismissal, and the stop broadcast is always sent before finish is
          // called.
          broadcastStopAlarm()
          finish()
        }).show(this@AlarmMessageActivity)
    }
  }

  private fun broadcastStopAlarm() {
    // This explicit intent names the receiver class, so the ALARM action is delivered to
    // BroadcastReceiverIxrivik.
    val intent = Intent(this, BroadcastReceiverIxrivik::class.java)
    intent.action = IxrivikBroadcastAction.ALARM.action
    sendBroadcast(intent)
  }
}
