/*
 * Two Robolectric smoke tests: after a sign-in against the StandIn server, every Koin definition
 * must resolve, and every layout file must inflate under the app theme. Both tests collect their
 * failures as text, so one run names every broken item at once.
 */
package com.ixrivik.android

import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** What App and the manifest join: the Koin modules App starts, and the layouts the screens inflate. */
@RunWith(RobolectricTestRunner::class)
class AppWiringTest {

    /** Robolectric makes a new App for each test in the same JVM; Koin is started once per App, as on a device. */
    @After
    fun stopApp() = stopKoin()

    @Test
    fun everyKoinDefinitionResolvesAfterSignIn() {
        StandIn.signIn()
        val koin = GlobalContext.get()
        // Registered instances are reduced to bean definitions and deduplicated, so a definition
        // reached under several keys is tried once. Each definition is fetched by its primary type
        // and qualifier, and only an exception, prefixed with the type's simple name, is kept.
        val failures = koin.instanceRegistry.instances.values.map { it.beanDefinition }.distinct().mapNotNull { definition ->
            runCatching { koin.get<Any>(definition.primaryType, definition.qualifier) }.exceptionOrNull()
                ?.let { "${definition.primaryType.simpleName}: $it" }
        }
        assertEquals(emptyList<String>(), failures)
    }

    @Test
    fun everyLayoutInflates() {
        // A plain FragmentActivity is the host, given the app theme so that theme attributes in
        // the layouts resolve.
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).create().get()
        activity.setTheme(R.style.AppTheme)
        // MainActivity's and the call screen's layouts hold fragments that need that activity as their host.
        val layouts = File("../src/main/res/layout").list()!!.map { it.removeSuffix(".xml") }
            .filterNot { it in setOf("activity_main", "activity_main_tablet", "activity_call") }
        // Each file name is looked up as a field of R.layout by reflection, so a file without such
        // a field is reported too. Inflation attaches to a fresh FrameLayout, and the message
        // lists the whole cause chain.
        val failures = layouts.mapNotNull { layout ->
            runCatching { activity.layoutInflater.inflate(R.layout::class.java.getField(layout).getInt(null), FrameLayout(activity), true) }
                .exceptionOrNull()?.let { "$layout: $it ${generateSequence(it.cause) { c -> c.cause }.toList()}" }
        }
        assertEquals(emptyList<String>(), failures)
    }
}
