/*
 * Names the call side effects as singleton objects, so each can be compared by identity; since the
 * class is open, further subclasses are allowed.
 */
package com.ixrivik.android.sip

open class SideEffect {
    object WasAnswered : SideEffect()
    object WasClosed : SideEffect()
    object IsRinging : SideEffect()
    object IsDialing : SideEffect()
    object HasFailed : SideEffect()
    object SetHold : SideEffect()
    object SetUnhold : SideEffect()
}
