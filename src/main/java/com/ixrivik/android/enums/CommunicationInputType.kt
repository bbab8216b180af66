/*
 * Chooses which message input a screen offers and ties each choice to a CommunicationFunction. An
 * input type can be derived from a CommunicationType and falls back to NONE when its feature is
 * unavailable. openInputDirectly is mutable state on an enum singleton, so every holder of an
 * entry shares it until it is set again. Its setter returns the entry so calls can be chained.
 */
package com.ixrivik.android.enums

import com.ixrivik.android.preferences.CapabilityPrefs
import com.ixrivik.restclient.model.Communication

enum class CommunicationInputType(val communicationFunction: CommunicationFunction? = null) {

    CHAT(CommunicationFunction.CHAT),
    SMS(CommunicationFunction.SMS),
    EMAIL(CommunicationFunction.EMAIL),
    NONE();

    private var openInputDirectly: Boolean = false

    fun shouldOpenInputDirectly(): Boolean {
        return openInputDirectly
    }

    fun setOpenInputDirectly(openInputDirectly: Boolean): CommunicationInputType {
        this.openInputDirectly = openInputDirectly
        return this
    }

    /**
     * Example: SMS with keySmsEnabled off becomes NONE. NONE has no function, so it is returned
     * unchanged.
     */
    fun changeCommunicationInputTypeToNoneIfNotAvailable(capabilityPrefs: CapabilityPrefs): CommunicationInputType {
        return if (communicationFunction != null && !communicationFunction.isAvailable(capabilityPrefs)) {
            NONE
        } else {
            this
        }
    }

    companion object {

        /**
         * Entries are checked in declaration order and the first match is returned. CALL_LOG
         * matches no entry because there is no CALL input type, so it gives NONE.
         */
        fun getFrom(communicationType: Communication.CommunicationType): CommunicationInputType {
            values().forEach {
                if (it.communicationFunction != null && communicationType == it.communicationFunction.communicationType) {
                    return it
                }
            }
            return NONE
        }

    }

}
