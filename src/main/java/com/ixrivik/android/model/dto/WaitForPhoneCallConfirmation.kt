/*
 * Wraps one flag saying whether to wait for phone-call confirmation.
 */
package com.ixrivik.android.model.dto

data class WaitForPhoneCallConfirmation(val shouldWaitForConfirmation: Boolean)
