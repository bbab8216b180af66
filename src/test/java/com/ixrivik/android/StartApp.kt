/*
 * Runs the app from its launcher entry under Robolectric and records the screen it reaches. start
 * seeds the StandIn server, hands over the push token, launches, and lets Launcher.follow chase
 * each activity start until the app goes quiet; with the start.user property it also fills in the
 * sign-in form. Launcher keeps its controllers and outside intents across calls until launch
 * clears them, and close must run after each test.
 */
package com.ixrivik.android

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkManager
import com.ixrivik.android.activity.FirstStartupActivity
import com.ixrivik.android.activity.LoginActivity
import com.ixrivik.android.activity.MainActivity
import com.google.android.gms.common.api.internal.BackgroundDetector
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration
import java.util.Properties

/**
 * The start command (README, 'Start'): the stand-in server, the real App from the manifest, and the activity the
 * launcher starts (the manifest's MAIN/LAUNCHER); the app runs its own flow from there. The screen it reaches is left
 * as <build dir>/start-screen.png, and its visible texts are printed and left in start-screen.txt beside it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @After
    fun close() = Launcher.close()

    @Test
    fun start() {
        // Read only for its side effect: the lazy start and this App's reseed happen before any
        // activity calls the server.
        StandIn.server
        StandIn.handPushToken()
        // The first activity and whatever it starts in turn, each wait lasting the default 4
        // seconds.
        var screen = Launcher.follow(Launcher.launch())
        // -Dstart.user=anna (with -Dstart.password, else <user>-secret as in the stand-in's seed): the user taps OK on
        // the first-start screen and signs in with the form, and the app goes on from there.
        System.getProperty("start.user")?.let { user ->
            if (screen is FirstStartupActivity) screen = Launcher.tap(screen, R.id.btnStartScreen)
            // Sign-in can take longer than 4 seconds, so this follow waits up to 20 seconds per
            // start and stops once MainActivity is current.
            if (screen is LoginActivity) screen = Launcher.follow(
                Launcher.fillSignIn(screen, user, System.getProperty("start.password") ?: "$user-secret"), Duration.ofSeconds(20)
            ) { it is MainActivity }
            screen = Launcher.follow(screen)
        }
        val texts = Launcher.visibleTexts()
        // the build dir: where aapt.py left the resource table (test_config.properties names it)
        val dir = File(Properties().apply {
            // The !! fails the test when the properties file is not on the classpath; use closes
            // the stream after loading.
            ClassLoader.getSystemResourceAsStream("com/android/tools/test_config.properties")!!.use { load(it) }
        }.getProperty("android_resource_apk")).parentFile
        Launcher.render(File(dir, "start-screen.png"))
        // The reached activity's simple name comes first, then one text per line; for example,
        // texts OK and Cancel on MainActivity give the lines MainActivity, OK and Cancel.
        File(dir, "start-screen.txt").writeText(texts.joinToString("\n", "${screen.javaClass.simpleName}\n", "\n"))
        println("Start reached ${screen.javaClass.simpleName}; screen in ${File(dir, "start-screen.png")}; visible texts:")
        texts.forEach { println("  $it") }
        // Permission requests print their names from the REQUEST_PERMISSIONS_NAMES extra; other
        // intents print only their action.
        Launcher.asked.forEach { println("The app asked the system: ${it.action} ${it.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")?.joinToString() ?: ""}") }
    }
}

/** Plays the launcher under Robolectric: starts the activities the app asks for, and idles the app while it works. */
object Launcher {
    /** The launcher's start: the package's MAIN/LAUNCHER intent, as the manifest declares it, in a started [process]. */
    fun launch(): Activity {
        val app = RuntimeEnvironment.getApplication()
        // The object outlives each test, so the previous launch's controllers and requests are
        // dropped first.
        running.clear()
        asked.clear()
        process(app)
        return start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    }

    /**
     * What the libraries' manifests start with the process (this build does not merge them): WorkManager, as
     * androidx.startup does it, and Firebase's init provider, which registers its background detector's component
     * callbacks with the app.
     */
    fun process(app: Application) {
        // WorkManager.initialize throws if an instance already exists in this process; runCatching
        // ignores that failure and any other.
        runCatching { WorkManager.initialize(app, Configuration.Builder().build()) }
        app.registerComponentCallbacks(BackgroundDetector.getInstance())
    }

    private val running = ArrayList<ActivityController<out Activity>>()

    /**
     * The lambda destroys each finishing activity and returns isFinishing, so removeAll drops
     * exactly the activities it destroyed.
     */
    private fun reap() = running.removeAll { it.get().isFinishing.also { finished -> if (finished) it.pause().stop().destroy() } }

    /** Creates, starts and resumes the activity the intent names; those that finished are destroyed, as the system does. */
    fun start(intent: Intent): Activity {
        reap()
        // The class comes from the intent's explicit component: an intent without one fails on the
        // !!, and a class that is not an Activity fails in asSubclass.
        val controller = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent)
        running.add(controller)
        return controller.setup().get()
    }

    /** Ends the process: its activities, WorkManager's instance and Koin, so that the next test's App starts afresh. */
    fun close() {
        running.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        // Nulls WorkManagerImpl's two static instances by reflection, so that the next test's
        // initialize succeeds.
        listOf("sDefaultInstance", "sDelegatedInstance").forEach {
            Class.forName("androidx.work.impl.WorkManagerImpl").getDeclaredField(it).apply { isAccessible = true }.set(null, null)
        }
        stopKoin()
    }

    /** Clicks the view and follows the app to the screen it shows next. */
    fun tap(screen: Activity, id: Int): Activity {
        screen.findViewById<View>(id).performClick()
        return follow(screen)
    }

    /** Fills the sign-in form (user, password, the stand-in as web host with its port under the advanced settings) and taps log in. */
    fun fillSignIn(login: Activity, user: String, password: String): Activity {
        login.findViewById<EditText>(R.id.credentials_user_name).setText(user)
        login.findViewById<EditText>(R.id.credentials_password).setText(password)
        login.findViewById<EditText>(R.id.credentials_web_host).setText("localhost")
        login.findViewById<View>(R.id.credentialsAdvancedToggle).performClick()
        // The port field is filled after the advanced toggle is clicked, with the port of the
        // server that is already running.
        login.findViewById<EditText>(R.id.credentials_port).setText(StandIn.server.port().toString())
        login.findViewById<View>(R.id.credentialsLoginBar).performClick()
        return login
    }

    /** What the app asked of other apps and the system (e.g. the permission requests), in order. */
    val asked = ArrayList<Intent>()

    /**
     * Starts each of the app's activities that the app starts, until it starts none within [quiet] or [until] holds;
     * returns the last one. Intents for others (the system's permission screen) are kept in [asked].
     */
    fun follow(first: Activity, quiet: Duration = Duration.ofSeconds(4), until: (Activity) -> Boolean = { false }): Activity {
        var current = first
        while (!until(current)) {
            // Takes the next queued start request from the shadow Application. When none arrives
            // within quiet, the loop ends, and the last app activity started is returned.
            val next = waitFor(quiet) { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity } ?: break
            // A start for one of this package's activities is run and becomes current; any other
            // start, including one with no component, is only recorded.
            if (next.component?.packageName == current.packageName) current = start(next) else asked.add(next)
        }
        reap()
        return current
    }

    /** Idles the main looper (its clock 100 ms a step) while background work runs, until [check] gives a value or [limit] passes. */
    fun <T> waitFor(limit: Duration = Duration.ofSeconds(20), check: () -> T?): T? {
        val end = System.nanoTime() + limit.toNanos()
        while (System.nanoTime() < end) {
            // Each step advances the looper clock by 100 ms and sleeps 20 ms of real time, so the
            // looper can run up to five times ahead of the wall clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            check()?.let { return it }
            Thread.sleep(20)
        }
        return null
    }

    /**
     * Maps false to null, so waiting goes on; the result is true only if the check held within
     * limit.
     */
    fun waitUntil(limit: Duration = Duration.ofSeconds(20), check: () -> Boolean) = waitFor(limit) { check().takeIf { it } } == true

    /**
     * Selects as a user does: with robolectric.useRealSpinnerSelection the spinner reports the choice once, from the next
     * layout, as on a device. That layout is run here, as Robolectric does not always run the next frame.
     */
    fun select(spinner: Spinner, position: Int) {
        spinner.setSelection(position)
        spinner.rootView.run {
            // Measures the root exactly at its current size and lays it out at its current bounds,
            // which gives the spinner the layout pass in which it reports the selection.
            measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
            layout(left, top, right, bottom)
        }
    }

    /** The root views of the windows shown (the activity's, then dialogs on top). */
    fun windows(): List<View> = WindowManagerGlobal.getInstance().let { wm ->
        wm.viewRootNames.map { wm.getRootView(it) }.filter { it.isShown }
    }

    fun visibleTexts(): List<String> = windows().flatMap { texts(it) }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        // Gives the text, or the hint in brackets when the text is blank, or nothing when there is
        // no hint; for example, an empty field with hint Password gives [Password].
        view is TextView -> listOfNotNull((view.text?.toString() ?: "").ifBlank { view.hint?.toString()?.let { "[$it]" } }?.ifBlank { null })
        else -> emptyList()
    }

    /** Draws the windows as the screen shows them (dialogs dimmed over the activity, centred) into a PNG. */
    fun render(file: File) {
        val roots = windows()
        // The first shown root is taken as the activity's window and sizes the bitmap; with no
        // window shown, first() throws.
        val screen = roots.first()
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        screen.draw(canvas)
        roots.drop(1).forEach { dialog ->
            canvas.drawColor(Color.argb(150, 0, 0, 0))
            canvas.save()
            // Centres the dialog: on a 720 px wide screen, which w360dp at xhdpi gives, a 600 px
            // dialog is drawn from x = 60.
            canvas.translate((screen.width - dialog.width) / 2f, (screen.height - dialog.height) / 2f)
            dialog.draw(canvas)
            canvas.restore()
        }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
