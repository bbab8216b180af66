/*
 * Base fragment that never gives subclasses a null arguments bundle, merges each setArguments call
 * into the existing bundle, and clears a shared CompositeDisposable in onDestroy so subscriptions
 * added by subclasses end with the fragment.
 */
package com.ixrivik.android.fragment

import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.fragment.app.Fragment
import io.reactivex.rxjava3.disposables.CompositeDisposable

/**
 * This class customizes some behaviour of fragment.
 */
abstract class MySupportFragment : Fragment() {

    /**
     * Cleared rather than disposed, so it stays usable after clear.
     */
    val compositeDisposable = CompositeDisposable()

    /**
     * With no bundle set, the fresh empty Bundle returned is not attached, so writes to it are
     * lost.
     */
    fun getArgumentsNonNull() : Bundle {
        return makeNonNull(super.getArguments())
    }

    protected fun makeNonNull(args : Bundle?) : Bundle {
        return args ?: Bundle()
    }

    /**
     * Keys in newArgs overwrite equal keys and others remain; the bundle is attached via super
     * only the first time, and null newArgs still attaches an empty one.
     */
    override fun setArguments(newArgs : Bundle?) {
        val args = getArgumentsNonNull()
        // copy new args to existing args bundle
        args.putAll(makeNonNull(newArgs))
        if (super.getArguments() == null) {
            super.setArguments(args)
        }
    }

    override fun onDestroy() {
        compositeDisposable.clear()
        super.onDestroy()
    }

    /*
     * These methods do nothing when the fragment has no activity.
     */

    protected fun registerReceiver(receiver: BroadcastReceiver, filter: IntentFilter) : Intent? {
        // Returns null without registering when no activity is attached.
        return activity?.registerReceiver(receiver, filter)
    }

    protected fun unregisterReceiver(receiver: BroadcastReceiver) {
        activity?.unregisterReceiver(receiver)
    }

}
