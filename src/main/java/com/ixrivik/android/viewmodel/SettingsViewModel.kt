/*
 * Keeps the settings screen's phone-line settings, call-confirmation flag and caller ID in step
 * with the settings service. Fetch methods store each server result on the main thread in
 * LiveData, in preferences or in the shared Me object. Patch and set methods send the change
 * first, and only after the server completes do they edit the cached phone-line object in place.
 * Those in-place edits never reassign a LiveData value, so observers of phoneLineSettings are not
 * notified by them.
 */
package com.ixrivik.android.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.bosphere.filelogger.FL
import com.ixrivik.android.model.dto.WaitForPhoneCallConfirmation
import com.ixrivik.android.preferences.MePrefs
import com.ixrivik.android.server.service.SettingsApiService
import com.ixrivik.android.util.data.Me
import com.ixrivik.restclient.json.PatchDocument
import com.ixrivik.restclient.model.CallStrategy
import com.ixrivik.restclient.model.XCCUserPhoneLine

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable

class SettingsViewModel(private val settingsApiService: SettingsApiService, private val mePrefs: MePrefs, private val me: Me) : ViewModel() {
    /**
     * Backing field for phoneLineSettings, filled only by fetchPhoneLineSettings. Until then its
     * value is null, so every in-place update below that uses ?. is skipped.
     */
    private val phoneLines: MutableLiveData<XCCUserPhoneLine> = MutableLiveData()
    private val waitForCallConfirmation: MutableLiveData<Boolean> = MutableLiveData()
    /**
     * Public and mutable, so views can also write it. The shown code fills it only in
     * fetchPBXCaller.
     */
    val pbxCaller: MutableLiveData<String> = MutableLiveData()

    val phoneLineSettings: LiveData<XCCUserPhoneLine> get() = phoneLines

    fun fetchPhoneLineSettings(): Completable {
        return settingsApiService.getPhoneLineSettings().observeOn(AndroidSchedulers.mainThread())
            .flatMapCompletable {
                // Persists the status enum's name as a string before the LiveData update, so the
                // preference holds it even without an observer.
                mePrefs.statusSettings = it.currentUserStatus.name
                phoneLines.value = it
                Completable.complete()
            }
    }

    fun patchPhoneLineRedirectActive(isRedirectActive: Boolean): Completable {
        val patchOps: List<PatchDocument.PatchOperation> =
            listOf(PatchDocument.PatchOperation(PatchDocument.PatchOperator.REPLACE, "/redirectionActive", isRedirectActive))
        return settingsApiService.patchPhoneLine(PatchDocument(patchOps)).observeOn(AndroidSchedulers.mainThread())
            .andThen(Completable.defer {
                // Edits the existing object without reassigning value, so observers are not
                // notified of this change.
                phoneLines.value?.setIsRedirectionActive(isRedirectActive)
                Completable.complete()
            })
    }

    fun patchPhoneLineRedirectNumber(redirectNumber: String): Completable {
        val patchOps: List<PatchDocument.PatchOperation> =
            listOf(PatchDocument.PatchOperation(PatchDocument.PatchOperator.REPLACE, "/redirection", redirectNumber))
        return settingsApiService.patchPhoneLine(PatchDocument(patchOps)).observeOn(AndroidSchedulers.mainThread())
            .andThen(Completable.defer {
                // Same ordering as the redirect flag: the server's "/redirection" field is
                // replaced first, then the cached copy is edited in place.
                phoneLines.value?.redirectionNumber = redirectNumber
                Completable.complete()
            })
    }

    fun getWaitForCallConfirmation(): LiveData<Boolean> {
        // Logs the current value before the caller observes it; this is null until
        // fetchWaitForCallConfirmation has completed.
        FL.i("SettingsViewModel", "WaitForCallConfirmation is: " + waitForCallConfirmation.value)
        return waitForCallConfirmation
    }

    fun fetchWaitForCallConfirmation(): Completable {
        FL.i("SettingsViewModel", "WaitForCallConfirmation FETCH")
        return settingsApiService.getWaitForCallConfirmation().observeOn(AndroidSchedulers.mainThread())
            .flatMapCompletable {
                waitForCallConfirmation.value = it
                // The flag is written both to LiveData for observers and to preferences for
                // persistence.
                mePrefs.isCallConfirmationActivated = it
                FL.i("SettingsViewModel", "WaitForCallConfirmation is: " + waitForCallConfirmation.value)
                Completable.complete()
            }
    }

    /**
     * The me parameter shadows the constructor's me, so the update goes to the object the caller
     * passes in.
     */
    fun putWaitForCallConfirmation(payload: WaitForPhoneCallConfirmation, me: Me): Completable {
        FL.i("SettingsViewModel", "WaitForCallConfirmation PUT: $payload")
        return settingsApiService.putWaitForCallConfirmation(payload).observeOn(AndroidSchedulers.mainThread())
            .andThen(Completable.defer {
                me.isCallConfirmationActivated = payload.shouldWaitForConfirmation
                // Logs the LiveData value, which this method never updates, so the log can differ
                // from payload.shouldWaitForConfirmation.
                FL.i("SettingsViewModel", "WaitForCallConfirmation is: " + waitForCallConfirmation.value)
                Completable.complete()
            })
    }

    fun fetchPBXCaller(): Completable {
        return settingsApiService.getPBXCallerID().observeOn(AndroidSchedulers.mainThread())
            .flatMapCompletable {
                pbxCaller.value = it
                Completable.complete()
            }
    }

    fun submitCallStrategy(callStrategy: CallStrategy): Completable =
        settingsApiService.setCallStrategy(callStrategy).observeOn(AndroidSchedulers.mainThread())

    fun setIxrivikMessage(newUserStatusMessage: String): Completable {
        return settingsApiService.setIxrivikMessage(newUserStatusMessage).observeOn(AndroidSchedulers.mainThread())
            .andThen(Completable.defer {
                // Edited in place after the server accepts it, so observers of phoneLineSettings
                // see the new message only on their next read.
                phoneLines.value?.userStatusMessage = newUserStatusMessage
                Completable.complete()
            })
    }

    fun fetchUserStatus(): Completable {
        FL.i("SettingsViewModel", "WaitForCallConfirmation FETCH")
        return settingsApiService.getUserStatus().observeOn(AndroidSchedulers.mainThread())
            .flatMapCompletable {
                // Stored on the shared Me object rather than in LiveData, so nothing here notifies
                // observers.
                me.status = it
                FL.i("SettingsViewModel", "fetchPresenceStatus is: " + me.status)
                Completable.complete()
            }
    }

    fun fetchPresenceStatus(): Completable {
        FL.i("SettingsViewModel", "WaitForCallConfirmation FETCH")
        return settingsApiService.getPresenceStatus().observeOn(AndroidSchedulers.mainThread())
            .flatMapCompletable {
                // The presence message goes into the cached phone line's status message field. The
                // write is skipped if the settings have not been fetched yet.
                phoneLines.value?.userStatusMessage = it.message
                FL.i("SettingsViewModel", "fetchPresenceStatus is: " + me.status)
                Completable.complete()
            }
    }
}
