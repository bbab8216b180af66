/*
 * Reads call state and SIM state from the platform telephony service, which is looked up again on
 * every access of telephonyService; isPhoneIdle is built on getCallState.
 */
package com.ixrivik.android.util.systemservicewrappers

import android.content.Context
import android.telephony.TelephonyManager
import com.ixrivik.android.util.Flags

class TelephonyManagerWrapper(private val context: Context) {

    val telephonyService get() = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

    fun getCallState(): Int {
        return telephonyService?.callState ?: TelephonyManager.CALL_STATE_IDLE
    }

    fun isPhoneIdle(): Boolean {
        return getCallState() == TelephonyManager.CALL_STATE_IDLE
    }

    fun isSimCardPresent(): Boolean {
        return telephonyService?.run {
            val simState = this.simState
            // An unknown SIM state counts as no card present.
            if(simState == TelephonyManager.SIM_STATE_UNKNOWN) {
                if (Flags.isChromeBook) {
                }
                return@run false
            }

            // Only an absent SIM gives false, so states such as PIN_REQUIRED or READY count as
            // present.
            return@run when (simState) {
                TelephonyManager.SIM_STATE_ABSENT -> false
                else -> true
            }
        } ?: false
    }
}
