/*
 * Each call state is a singleton object subclassing the open base class, so states are compared by
 * identity.
 */
package com.ixrivik.android.sip

/** Call states. */
open class State {
    object CONNECTING : State()
    object RINGING : State()
    object ACTIVE : State()
    object DISCONNECTED : State()
    object FAILED : State()
    object HOLD : State()
}
