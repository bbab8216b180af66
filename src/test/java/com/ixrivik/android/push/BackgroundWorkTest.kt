/*
 * Robolectric tests drive the app's scheduled and broadcast-triggered background work for a user
 * that PushKit signs in. Every test runs between PushKit.setUp and PushKit.tearDown, which reset
 * WorkManager, Koin and the SIP service singleton, so work from one test does not reach the next.
 * Keep-alive work is made to run at once by replacing its enqueued request with one that has no
 * delay under the same id. The tests then follow it through WorkManager state and the SIP sign-in.
 * Other tests send system broadcasts for boot, SIM state and airplane mode, and check the
 * activities, preferences and services that follow. Results come from background threads, so they
 * are awaited with PushKit.waitFor, which keeps pumping the main looper.
 */
package com.ixrivik.android.push

import android.app.Application
import android.app.job.JobScheduler
import android.content.Intent
import android.preference.PreferenceManager
import android.provider.Settings
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.ixrivik.android.R
import com.ixrivik.android.activity.InitializationActivity
import com.ixrivik.android.broadcastreceivers.BroadcastReceiverAirplaneMode
import com.ixrivik.android.preferences.CapabilityPrefs
import com.ixrivik.android.preferences.IxrivikPreferences
import com.ixrivik.android.server.service.SettingsApiService
import com.ixrivik.android.service.ClearDataJobService
import com.ixrivik.android.service.KeepAliveService
import com.ixrivik.android.util.Flags
import com.ixrivik.android.util.storage.SubDir
import com.ixrivik.restclient.model.CallStrategy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.TimeUnit

/** The app's background work: WorkManager and job-scheduler jobs, and the receivers the manifest declares. */
@RunWith(RobolectricTestRunner::class)
class BackgroundWorkTest {

    /**
     * A getter, so each use reads the application Robolectric created for the current test.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * tearDown stops Koin and the next setUp starts it again, so the context is looked up at each
     * use instead of being held from an earlier test.
     */
    private val koin get() = GlobalContext.get()
    private val capabilityPrefs get() = koin.get<CapabilityPrefs>()
    private val prefs get() = koin.get<IxrivikPreferences>()
    /**
     * The SIP user that the sign-in stores in the default shared preferences under the keySIPUser
     * resource string; null until an account has been fetched.
     */
    private val sipUser get() = PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(R.string.keySIPUser), null)

    @Before
    fun setUp() = PushKit.setUp()

    @After
    fun tearDown() = PushKit.tearDown()

    /**
     * Schedules keep-alive, checks its one-hour latency, forces it to run, and checks that it
     * backs off while a login is in progress.
     */
    @Test
    fun keepAliveWorkComesAnHourLaterAndSignsTheSipAccountInAgainUpToTheLicence() {
        // The later assertions expect a SIP sign-in, which this strategy selects.
        capabilityPrefs.callStrategy = CallStrategy.SIP
        val workManager = WorkManager.getInstance(app)
        KeepAliveService.scheduleJob()
        // single() fails if scheduleJob enqueued no work or more than one work under the tag.
        val scheduled = workManager.getWorkInfosByTag("KeepAlive").get().single()
        // WorkManager hands the hour to the system's job scheduler.
        val job = app.getSystemService(JobScheduler::class.java).allPendingJobs.single { it.service.className.endsWith(".SystemJobService") }
        // A little time passes between enqueueing and this read, so the latency can fall just
        // under an hour; the range of 59 to 60 minutes allows for that.
        assertTrue(job.minLatencyMillis in TimeUnit.MINUTES.toMillis(59)..TimeUnit.HOURS.toMillis(1))
        // Idling runs what is due now, and the work must still be waiting because its delay has
        // not passed.
        PushKit.idle()
        assertEquals(WorkInfo.State.ENQUEUED, workManager.getWorkInfoById(scheduled.id).get().state)

        // The hour has passed; the process was gone, so there is no SIP service: the work starts it and signs in.
        workManager.updateWork(OneTimeWorkRequestBuilder<KeepAliveService>().setId(scheduled.id).addTag("KeepAlive").build()).get()
        // The work only asks for the SIP service. Robolectric records that request without
        // creating the service, so the kit builds the service from it.
        PushKit.startSipServiceAsRequested()
        // isFinished is true for succeeded, failed and cancelled. This only waits, and the outcome
        // is judged by the sign-in below.
        PushKit.waitFor("the keep-alive work") { workManager.getWorkInfoById(scheduled.id).get().state.isFinished }
        // Both conditions are needed: a stored user alone could mean the login is still running.
        PushKit.waitFor("the SIP sign-in") { sipUser != null && !Flags.isLoginInProgress.get() }
        // The account was fetched and stored, but registration is not reached, because the sign-in
        // stops at the licence step here.
        assertEquals("201", sipUser)
        assertFalse(prefs.isSipRegistered)

        // While a sign-in is in progress the work leaves the account alone and comes back an hour later.
        Flags.isLoginInProgress.set(true)
        // A second schedule while the flag is set.
        KeepAliveService.scheduleJob()
        // The finished first work can still be listed under the tag, so only the enqueued one is
        // picked.
        val second = workManager.getWorkInfosByTag("KeepAlive").get().single { it.state == WorkInfo.State.ENQUEUED }
        // Replaced with an undelayed request under the same id so it runs now instead of in an
        // hour.
        workManager.updateWork(OneTimeWorkRequestBuilder<KeepAliveService>().setId(second.id).addTag("KeepAlive").build()).get()
        // A new enqueued KeepAlive with a different id is the next-hour schedule that the work
        // made instead of signing in.
        PushKit.waitFor("the rescheduled work") {
            workManager.getWorkInfosByTag("KeepAlive").get().any { it.id != second.id && it.state == WorkInfo.State.ENQUEUED }
        }
        // Flags is static and outlives the test, so the flag is cleared to keep it from leaking
        // into the next test.
        Flags.isLoginInProgress.set(false)
    }

    /**
     * Checks that the clear-data job queued by the sign-in deletes files past their age and keeps
     * newer ones.
     */
    @Test
    fun clearDataJobOfTheStartDeletesOldFiles() {
        // The sign-in's completeStartup handed the job to the job scheduler.
        val job = app.getSystemService(JobScheduler::class.java).getPendingJob(3)
        // Fails if the job under id 3 belongs to another service.
        assertEquals(ClearDataJobService::class.java.name, job.service.className)
        val now = System.currentTimeMillis()
        // Creates the directory if it is missing, writes the file and moves its modified time back
        // by age, so the job's age check sees it as that old.
        fun file(dir: SubDir, name: String, age: Long) = File(dir.fullStorageFilePath.apply { mkdirs() }, name)
            .apply { writeText(name); setLastModified(now - age) }
        // Attachments are tried at 8 days (deleted) and 6 days (kept), and temp files at 2 hours
        // (deleted) and 30 minutes (kept). The cut-offs therefore lie between these pairs.
        val oldAttachment = file(SubDir.ATTACHMENTS, "order.txt", TimeUnit.DAYS.toMillis(8))
        val newAttachment = file(SubDir.ATTACHMENTS, "offer.txt", TimeUnit.DAYS.toMillis(6))
        val oldTemp = file(SubDir.TEMP, "photo.jpg", TimeUnit.HOURS.toMillis(2))
        val newTemp = file(SubDir.TEMP, "mail.eml", TimeUnit.MINUTES.toMillis(30))

        // The job scheduler runs the queued work in the service.
        val service = Robolectric.buildService(ClearDataJobService::class.java).create().get()
        // onHandleWork is protected in JobIntentService, so reflection calls it directly on this
        // thread instead of going through the scheduler.
        ClearDataJobService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java).apply { isAccessible = true }
            .invoke(service, Intent(app, ClearDataJobService::class.java))

        // The job counts as done when onHandleWork returns, so the deletions are over by then.
        assertFalse(oldAttachment.exists())
        assertFalse(oldTemp.exists())
        // Files younger than the cut-off survive the same run.
        assertTrue(newAttachment.exists())
        assertTrue(newTemp.exists())
    }

    /**
     * A boot broadcast opens the start screen only while an auth token exists, and never after it
     * is cleared.
     */
    @Test
    fun bootStartsTheAppOnlyWhenSignedIn() {
        // Set to true so that the check further down shows the boot handling clears it.
        prefs.isSipRegistered = true
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        PushKit.idle()

        // nextStartedActivity removes and returns the first activity Robolectric recorded as
        // started.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(InitializationActivity::class.java.name, started.component!!.className)
        // A receiver has no activity task, so the start needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertTrue(Flags.fromBoot)
        assertFalse(prefs.isSipRegistered)

        // Reset so the signed-out case can show that the flag stays false.
        Flags.fromBoot = false
        // Without an auth token the user counts as signed out for the boot receiver.
        prefs.clearAuthToken()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        PushKit.idle()
        // null means the receiver started no activity at all.
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(Flags.fromBoot)
    }

    /**
     * A missing SIM switches the call strategy to SIP on the server and locally, and a loaded SIM
     * restores the earlier strategy.
     */
    @Test
    fun simRemovedSwitchesToSipAndBackWhenASimIsReady() {
        val settings = koin.get<SettingsApiService>()
        // The server and the local preference start out equal, so the switch can be checked on
        // both.
        settings.setCallStrategy(CallStrategy.FORCED_ON_PBX).blockingAwait()
        capabilityPrefs.callStrategy = CallStrategy.FORCED_ON_PBX

        // The SIM state travels in the "ss" extra; ABSENT is the state that triggers the switch.
        app.sendBroadcast(Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", "ABSENT"))
        PushKit.waitFor("the SIP strategy") { capabilityPrefs.callStrategy == CallStrategy.SIP }
        assertEquals(CallStrategy.SIP, settings.getCallStrategy().blockingGet())
        // callStrategyLogOff keeps the strategy from before, so it can be restored later.
        assertEquals(CallStrategy.FORCED_ON_PBX, capabilityPrefs.callStrategyLogOff)
        // The SIP service was started for the phone's calls.
        PushKit.startSipServiceAsRequested()

        // LOADED is the state that triggers the restore.
        app.sendBroadcast(Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", "LOADED"))
        PushKit.waitFor("the strategy from before") { capabilityPrefs.callStrategy == CallStrategy.FORCED_ON_PBX }
        assertEquals(CallStrategy.FORCED_ON_PBX, settings.getCallStrategy().blockingGet())
        // Cleared once the earlier strategy is back.
        assertNull(capabilityPrefs.callStrategyLogOff)
    }

    /**
     * Airplane mode on stops the running SIP service, and airplane mode off asks for it to start
     * again.
     */
    @Test
    fun airplaneModeStopsTheSipServiceAndItsEndStartsItAgain() {
        capabilityPrefs.callStrategy = CallStrategy.SIP
        // The receiver is registered at runtime as the object itself, so identity is compared.
        assertTrue(shadowOf(app).registeredReceivers.any { it.broadcastReceiver === BroadcastReceiverAirplaneMode })
        // run returns the controller of the service that was built from the start request.
        val sip = PushKit.run { com.ixrivik.android.sip.SIPManager.startSipService(app, false); startSipServiceAsRequested() }

        // The receiver reads the setting, so the setting is written before the broadcast.
        Settings.Global.putInt(app.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 1)
        app.sendBroadcast(Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED))
        PushKit.idle()
        // isStoppedBySelf means the service called stopSelf.
        assertTrue(shadowOf(sip.get()).isStoppedBySelf)

        Settings.Global.putInt(app.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0)
        app.sendBroadcast(Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED))
        PushKit.idle()
        // The start request after airplane mode ends, as Robolectric recorded it.
        assertEquals(com.ixrivik.android.sip.SIPManager::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}
