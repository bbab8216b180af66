package com.ixrivik.android.util.communication

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Bound by the account manager (manifest action android.accounts.AccountAuthenticator) for the
 * account type under which IxrivikAccountManager syncs the phone contacts.
 */
class IxrivikAuthenticatorService : Service() {
    override fun onBind(intent: Intent): IBinder = IxrivikAccountAuthenticator(this).iBinder
}
