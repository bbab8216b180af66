/*
 * Holds the signed-in user's identity and settings, backed by injected MePrefs. User info is kept
 * in memory and persisted on every assignment, and identity falls back to the stored oid and name.
 * Do-not-disturb and call-confirmation flags live only in prefs. Status and DND changes are pushed
 * to registered listeners kept in plain lists.
 */
package com.ixrivik.android.util.data

import com.ixrivik.android.preferences.MePrefs
import com.ixrivik.restclient.model.Addressable
import com.ixrivik.restclient.model.AddressableReference
import com.ixrivik.restclient.model.Addressee
import com.ixrivik.restclient.model.DoNotDisturb
import com.ixrivik.restclient.model.Person
import com.ixrivik.restclient.model.UserInfo
import com.ixrivik.restclient.model.UserStatus
import java.io.Serializable
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class Me: KoinComponent, Serializable {

    interface UserStatusListener {

        /**
         * Call this when the user status has changed.
         */
        fun onUserStatusChanged(userStatus: UserStatus?)
    }

    interface DndListener {

        /**
         * Call this when the DND-status has changed.
         */
        fun onDndChanged(dnd: DoNotDisturb)
    }

    private val mePrefs: MePrefs by inject()

    var isFetchingUserInfo = false

    var userInfoKotlin: UserInfo? = null
        set(value) {
            field = value
            // Every assignment, null included, is passed on to prefs.
            mePrefs.setPersistentUserInfo(value)
        }

    val person: Person
        get() {
            (userInfoKotlin)?.person?.let {
                return it
            }

            return Person(oid, name)
        }

    val addressable: Addressable
        get() = person

    val oid: String
        get() = mePrefs.myPersonOid.orEmpty()

    val name: String
        get() = mePrefs.myPersonName.orEmpty()

    var status: UserStatus?
        get() = (userInfoKotlin)?.presenceInfo?.status?.toUserStatus()
        set(userStatus) {
            (userInfoKotlin)?.setPresenceStatus(userStatus?.toPresenceStatus())

            // Listeners fire on every assignment, even when the value is unchanged or no user info
            // is loaded to update.
            for (userStatusListener in userStatusListeners) {
                userStatusListener.onUserStatusChanged(userStatus)
            }
        }

    val isLoaded: Boolean
        get() = userInfoKotlin != null

    /**
     * Checks if Do-Not-Disturb is activated.
     */
    val isDoNotDisturbActivated: Boolean
        get() = mePrefs.isDoNotDisturbActivated

    var isCallConfirmationActivated: Boolean
        get() = mePrefs.isCallConfirmationActivated
        set(shouldActivateCallConfirmation) {
            // Skips the prefs write when the value is already set, whereas the non-SIP variant
            // below always writes.
            if (shouldActivateCallConfirmation == isCallConfirmationActivated) {
                return
            }
            mePrefs.isCallConfirmationActivated = shouldActivateCallConfirmation
        }

    var nonSIPCallConfirmationValue: Boolean
        get() = mePrefs.isCallConfirmationActivatedNonSip
        set(shouldActivateCallConfirmation) {
            mePrefs.isCallConfirmationActivatedNonSip = shouldActivateCallConfirmation
        }

    fun setDoNotDisturb(doNotDisturb: DoNotDisturb) =
            setDoNotDisturb(doNotDisturb.value)

    fun setDoNotDisturb(shouldActivateDoNotDisturb: Boolean) {
        // No-op when unchanged, so listeners only hear real transitions, each with a fresh
        // DoNotDisturb.
        if (shouldActivateDoNotDisturb == isDoNotDisturbActivated) {
            return
        }

        mePrefs.isDoNotDisturbActivated = shouldActivateDoNotDisturb

        for (dndListener in dndListeners) {
            dndListener.onDndChanged(DoNotDisturb(shouldActivateDoNotDisturb))
        }
    }

    fun isMe(addressable: AddressableReference?): Boolean =
        addressable != null && addressable.oid == oid

    fun isMe(participant: Addressee?): Boolean =
            isMe(participant?.addressable)

    fun isOnlyMe(participants: List<Addressee>): Boolean =
            participants.size == 1 && isMe(participants[0])

    fun clear() {
        // Clears only the persisted info. userInfoKotlin stays in memory, so isLoaded is
        // unaffected.
        mePrefs.clearPersistentUserInfo()
    }

    /**
     * Plain ArrayList, so a duplicate listener is kept and notified twice, and removal drops one
     * occurrence. Callbacks must not change the list while it is being iterated.
     */
    private val dndListeners = ArrayList<DndListener>()

    fun addDndListener(dndListener: DndListener) {
        dndListeners.add(dndListener)
    }

    fun removeDndListener(dndListener: DndListener) {
        dndListeners.remove(dndListener)
    }

    private val userStatusListeners = ArrayList<UserStatusListener>()

    fun addUserStatusListener(userStatusListener: UserStatusListener) {
        userStatusListeners.add(userStatusListener)
    }

    fun removeUserStatusListener(userStatusListener: UserStatusListener) {
        userStatusListeners.remove(userStatusListener)
    }
}
