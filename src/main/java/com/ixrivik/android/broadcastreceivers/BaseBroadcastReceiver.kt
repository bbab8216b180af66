/*
 * Registers a receiver on the given activity as soon as a subclass is constructed, for the intent
 * actions the subclass adds. It then hands each received broadcast's action and extras to the
 * subclass's handler.
 */
package com.ixrivik.android.broadcastreceivers

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.core.content.ContextCompat
import com.ixrivik.android.util.logging.Log

abstract class BaseBroadcastReceiver(activity: Activity) : BroadcastReceiver() {

    init {
        val intentFilter = IntentFilter()
        // addActions runs inside the base constructor, before a subclass's own properties are
        // assigned, so implementations should add only constant actions.
        addActions(intentFilter)
        // The app's own broadcasts only: API 34 requires the exported state of a receiver registered at runtime.
        ContextCompat.registerReceiver(activity, this, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)

        Log.d(this, "Register BroadCastReceiver : " + javaClass.simpleName)
    }

    protected abstract fun addActions(intentFilter: IntentFilter)

    protected abstract fun handleOnReceive(action: String, bundle: Bundle)

    override fun onReceive(context: Context, intent: Intent) {
        Log.d(this, "======> Intent action= " + intent.action!!)

        val action: String = intent.action ?: ""
        // Missing extras become an empty Bundle, so handlers can read defaults without a null
        // check.
        val bundle: Bundle? = intent.extras ?: Bundle()

        // sub class to implement
        handleOnReceive(action, bundle!!)
    }
}
