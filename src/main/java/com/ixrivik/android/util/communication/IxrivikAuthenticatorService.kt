/*
 * Each bind creates a new IxrivikAccountAuthenticator for this service and returns its binder; the
 * service itself holds no state.
 */
package com.ixrivik.android.util.communication

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Bound by the account manager (manifest action android.accounts.AccountAuthenticator) for the
 * app's account type (IxrivikAccountManager); that account holds the contact that IxrivikContactManager
 * writes for a call.
 */
class IxrivikAuthenticatorService : Service() {
    override fun onBind(intent: Intent): IBinder = IxrivikAccountAuthenticator(this).iBinder
}
