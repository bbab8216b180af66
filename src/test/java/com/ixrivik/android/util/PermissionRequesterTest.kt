/*
 * Tests how PermissionRequester answers three cases: no activity, a permission already granted,
 * and a real request whose result comes back through RequestPermissionResultHandler. A recording
 * listener logs each callback by name, so every test can assert both which callbacks fired and how
 * often. Koin is started with only the application Context and is stopped after every test.
 */
package com.ixrivik.android.util

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import com.ixrivik.android.enums.PermissionInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The plain platform Application is used, so the only Koin module started is the one in setUp.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PermissionRequesterTest {

    /**
     * Appends one entry per callback in call order, so repeated or unexpected callbacks show up in
     * the list.
     */
    private class RecordingListener : PermissionRequester.PermissionRequestListener {
        val calls = ArrayList<String>()
        override fun allPermissionsGranted() { calls.add("granted") }
        override fun notAllPermissionsGranted() { calls.add("denied") }
        override fun anyPermissionDeniedAndDoNotAskAgain() { calls.add("doNotAskAgain") }
    }

    @Before
    fun setUp() {
        startKoin { modules(module { single<Context> { RuntimeEnvironment.getApplication() } }) }
    }

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun withoutActivityNothingIsAskedAndNoCallback() {
        val listener = RecordingListener()
        // With no activity and the permission not held, the call returns false and no callback
        // runs.
        assertFalse(PermissionRequester().requestPermissionsAndCallbackIfAllGranted(null, listener, PermissionInfo.CONTACTS_READ))
        assertEquals(emptyList<String>(), listener.calls)
    }

    @Test
    fun grantedPermissionsCallBackAtOnce() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS)
        val listener = RecordingListener()
        // Once the permission is already granted, the call returns true and reports "granted" at
        // once, even without an activity.
        assertTrue(PermissionRequester().requestPermissionsAndCallbackIfAllGranted(null, listener, PermissionInfo.CONTACTS_READ))
        assertEquals(listOf("granted"), listener.calls)
    }

    @Test
    fun theBroadcastResultReachesTheListenerOnce() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val listener = RecordingListener()
        // With the permission not held, true here means a request was started; Robolectric records
        // it as the activity's last requested permission.
        assertTrue(PermissionRequester().requestPermissionsAndCallbackIfAllGranted(activity, listener, PermissionInfo.CONTACTS_READ))
        val request = shadowOf(activity).lastRequestedPermission
        val granted = intArrayOf(PackageManager.PERMISSION_GRANTED)

        // The first result carries a request code one above the one asked for and must be ignored;
        // the next two repeat the real result, and only the first of them may reach the listener.
        RequestPermissionResultHandler().onRequestPermissionsResult(activity, request.requestCode + 1, request.requestedPermissions, granted)
        RequestPermissionResultHandler().onRequestPermissionsResult(activity, request.requestCode, request.requestedPermissions, granted)
        RequestPermissionResultHandler().onRequestPermissionsResult(activity, request.requestCode, request.requestedPermissions, granted)
        // Runs whatever the handler posted to the main looper before the calls are counted.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("granted"), listener.calls)
    }
}
