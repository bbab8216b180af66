/*
 * A spinner of user statuses, excluding NO_STATUS, that shows and changes the signed-in user's
 * status. initUserStatus selects the status saved in MePrefs and attaches a change listener. The
 * listener sends a new pick to SettingsApiService, saving it to MePrefs and Me on success and
 * restoring the saved status on failure. initUserStatus also registers this view with Me for
 * status updates. removeListeners undoes that registration and clears pending requests held in
 * compositeDisposable.
 */
package com.ixrivik.android.view.spinner

import android.content.Context
import android.util.AttributeSet
import android.widget.ArrayAdapter
import com.bosphere.filelogger.FL
import com.ixrivik.android.adapter.ArrayAdapterUserStatus
import com.ixrivik.android.interfaces.ApiCallProgressListener
import com.ixrivik.android.interfaces.MessageListener
import com.ixrivik.android.preferences.MePrefs
import com.ixrivik.android.server.model.asRetrofitException
import com.ixrivik.android.server.service.SettingsApiService
import com.ixrivik.android.util.data.Me
import com.ixrivik.restclient.model.UserStatus
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class SpinnerUserStatus : BaseSpinner<UserStatus>, Me.UserStatusListener, KoinComponent {
    val me: Me by inject()
    val mePrefs: MePrefs by inject()
    val settingsApiService: SettingsApiService by inject()
    /**
     * Holds the in-flight status requests so removeListeners can dispose them together.
     */
    protected val compositeDisposable = CompositeDisposable()

    constructor(activityContext: Context) : super(activityContext)
    constructor(activityContext: Context, attrs: AttributeSet) : super(activityContext, attrs)

    override fun initAllItems(): List<UserStatus> {
        // NO_STATUS is dropped from the choices, so a user can only pick a real status.
        val userStatusesList = UserStatus.values().toMutableList()
        userStatusesList.remove(UserStatus.NO_STATUS)
        return userStatusesList
    }

    override fun getNewAdapter(
        activityContext: Context,
        allItems: MutableList<UserStatus>
    ): ArrayAdapter<UserStatus> {
        return ArrayAdapterUserStatus(activityContext, allItems)
    }

    fun initUserStatus(apiCallProgressListener: ApiCallProgressListener, messageListener: MessageListener) {
        val userStatus = currentUserStatus
        if (userStatus != null) {
            selectUserStatus(userStatus)
        }
        setOnItemChangedListener(object : OnItemChangedListener<UserStatus> {
            override fun onItemChanged(userStatus: UserStatus) {
                // A request is sent only when the pick differs from the status Me already holds.
                // Otherwise onApiCallFinished is still called, so every onItemChanged call ends
                // the progress state.
                if (me.status != userStatus) {
                    apiCallProgressListener.onApiCallInProgress()
                    compositeDisposable.add(settingsApiService.setUserStatus(userStatus)
                       .observeOn(AndroidSchedulers.mainThread())
                       .subscribe({
                          // The name is stored so that currentUserStatus can turn it back into a
                          // constant with valueOf.
                          mePrefs.statusSettings =
                             (selectedItem as UserStatus).name
                          me?.status = selectedItem as UserStatus
                          apiCallProgressListener.onApiCallFinished()
                       }, {
                          messageListener.showRetrofitErrorDialog(it.asRetrofitException())
                          // On failure, the status last saved in MePrefs is selected again, so the
                          // spinner does not keep showing the rejected choice.
                          currentUserStatus?.let { currentUserStatus -> selectUserStatus(currentUserStatus) }
                          apiCallProgressListener.onApiCallFinished()
                       }))
                } else {
                    apiCallProgressListener.onApiCallFinished()
                }
                FL.i("STATUS TEST Spinner User Status : Called for: $userStatus")
            }
        })
        me.addUserStatusListener(this)
    }

    fun selectUserStatus(newUserStatus: UserStatus) {
        selectItem(newUserStatus, true)
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string matches no constant name, so
     * this getter either returns a constant or throws.
     */
    val currentUserStatus: UserStatus?
        get() = UserStatus.valueOf(mePrefs.statusSettings)

    /**
     * The incoming status is applied only while the saved setting is NO_STATUS; the `!!` throws if
     * Me reports null in that case.
     */
    override fun onUserStatusChanged(userStatus: UserStatus?) {
        if ((currentUserStatus != null) && (UserStatus.valueOf(mePrefs.statusSettings) == UserStatus.NO_STATUS)) {
            selectUserStatus(userStatus!!)
        }
    }

    fun removeListeners() {
        me.removeUserStatusListener(this)
        // clear disposes pending requests so their callbacks no longer run, while leaving the
        // container usable for a later initUserStatus.
        compositeDisposable.clear()
    }
}
