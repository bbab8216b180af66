/*
 * Matches addressable search results against a SIP session's remote handle. On the first match it
 * attaches that reference to the session and reports success. When a handler is given, it gets
 * exactly one onFinished call per accept: true after a match, false otherwise.
 */
package com.ixrivik.android.sip

import com.ixrivik.restclient.model.AddressableReference
import com.ixrivik.restclient.model.AddressableSearchReference
import com.ixrivik.restclient.model.IxrivikObjectType
import io.reactivex.rxjava3.functions.Consumer

internal class AddressableUpdateResultConsumer(
    private val session: SIPSession,
    private val updateHandler: SIPManager.AddressableSIPUpdater?
) : Consumer<List<AddressableSearchReference>> {
    override fun accept(t: List<AddressableSearchReference>) {
        // Reports false to the handler when no keyword matches the remote handle.
        var isFound = false
        // An empty list skips the loops and falls through to the false report below.
        if (t != null && t.isNotEmpty()) {
            for (ref in t) {
                // References with no type or the unknown-addressable type can never match.
                if (ref.objectType == null) {
                    continue
                }
                if (ref.objectType == IxrivikObjectType.UnknownAddressable) {
                    continue
                }
                val keywords = ref.keywords ?: continue
                if (keywords.isEmpty()) {
                    continue
                }
                for (keyword in keywords) {
                    if (session.remoteHandle == null) {
                        continue
                    }
                    // Both sides are trimmed and compared ignoring case, so " Desk 12 " matches
                    // "desk 12".
                    if (keyword.trim().equals(session.remoteHandle?.trim(), ignoreCase = true)) {
                        isFound = true
                        // The cast assumes a matching search reference is also an
                        // AddressableReference; if it is not, a ClassCastException leaves accept
                        // before any handler call.
                        session.updateRemoteWithAddressable(ref as AddressableReference)
                        if (updateHandler != null) {
                            updateHandler.onFinished(true)
                        }
                        break
                    }
                }
                // Also ends the outer loop, so only the first match in list order is applied.
                if (isFound) {
                    break
                }
            }
        }
        if (!isFound && updateHandler != null) {
            updateHandler.onFinished(false)
        }
    }
}
