/*
 * Robolectric tests of the calendar bar, the calendar lists and the appointment and recurrence
 * editors. Each test signs in to a freshly reseeded StandIn server and drives a real MainActivity.
 * Test data is made through the app's own AddressableApiService and checked both on screen and on
 * the server, and the appointments a test stores are removed again. Screens does the waiting:
 * settle steps the main looper 50 ms at a time with short real sleeps, so Rx work on other threads
 * can finish, and the other helpers poll through it.
 */
package com.ixrivik.android.calendar

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.os.Parcel
import com.ixrivik.android.fragment.AppointmentRecurrenceEditorFragment
import com.ixrivik.android.view.DateAndTimeEditable
import com.ixrivik.restclient.model.Recurrence.MonthRecurrenceType
import com.ixrivik.restclient.model.Recurrence.RecurrenceType
import com.ixrivik.restclient.model.Recurrence.TerminationType
import com.ixrivik.restclient.model.Recurrence.WeekRecurrences
import org.robolectric.shadows.ShadowDialog
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.ixrivik.android.enums.AddressableType
import com.ixrivik.android.fragment.AddressableCalendarFragment
import com.ixrivik.android.fragment.AppointmentEditorFragment
import com.ixrivik.android.model.Period
import com.ixrivik.android.navigation.StartCalendarHandler
import com.ixrivik.android.view.AppointmentParticipantsView
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.ixrivik.android.Launcher
import com.ixrivik.android.R
import com.ixrivik.android.StandIn
import com.ixrivik.android.activity.MainActivity
import com.ixrivik.android.fragment.MyCalendarFragment
import com.ixrivik.android.fragment.dialogs.DialogOkCancel
import com.ixrivik.android.fragment.dialogs.DialogSearchObjectReference
import com.ixrivik.android.model.CalendarAppointment
import com.ixrivik.android.server.service.AddressableApiService
import com.ixrivik.android.server.service.SettingsApiService
import com.ixrivik.android.util.data.Me
import com.ixrivik.restclient.model.AddressableReference
import com.ixrivik.restclient.model.AppointmentParticipant
import com.ixrivik.restclient.model.DoNotDisturb
import com.ixrivik.restclient.model.UserStatus
import com.ixrivik.restclient.model.XCCAppointment
import com.ixrivik.restclient.util.IxrivikCalendarUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Calendar

/** The calendar bar, my and a contact's calendar, and the appointment and recurrence editors, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class CalendarTest {
    /**
     * Stops Koin even when a test fails, so the next test's App can start it again.
     */
    @After
    fun stop() = stopKoin()

    /** Idles the app until [until] holds, else fails with [message]. */
    private fun assertSettles(message: () -> String, until: () -> Boolean) {
        // The message is built only on failure, so it shows the state at the moment of giving up.
        if (!Screens.settle(until = until)) throw AssertionError(message())
    }

    /**
     * Today at the given time, moved by days; for example, today(23, 59, days = 2) is the day
     * after tomorrow at 23:59, and Calendar.add crosses month and year ends.
     */
    private fun today(hour: Int, minute: Int = 0, days: Int = 0): Calendar =
        IxrivikCalendarUtil.getCalendarOfTodayWithTime(hour, minute).apply { add(Calendar.DAY_OF_YEAR, days) }

    /** Set-up through the app's own REST service: an appointment of mine. */
    private fun appointment(subject: String, start: Calendar, end: Calendar): CalendarAppointment {
        val context = RuntimeEnvironment.getApplication()
        // Fails with a ClassCastException if the signed-in user's addressable is not an
        // AddressableReference.
        val me = GlobalContext.get().get<Me>().addressable as AddressableReference
        val xcc = XCCAppointment.Builder(start, end).setSubject(subject).setParticipants(listOf(AppointmentParticipant(me))).build()
        // blockingGet waits for the server's reply; the returned appointment's oid is what the
        // test removes at its end.
        return GlobalContext.get().get<AddressableApiService>().createCalendarAppointment(context, CalendarAppointment(context, xcc)).blockingGet()
    }

    @Test
    fun calendarBarShowsTodayStatusAndDoNotDisturb() {
        StandIn.signIn()
        val standUp = appointment("Stand-up", today(10), today(11))
        val settings = GlobalContext.get().get<SettingsApiService>()
        // The status is set on the server before the main screen exists, so the bar must pick it
        // up while loading.
        settings.setUserStatus(UserStatus.UNAVAILABLE).blockingAwait()
        val activity = Screens.main()
        val bar = activity.calendarBar.requireView()
        val units = bar.findViewById<LinearLayout>(R.id.calendar_bar_units_container)
        // 15-minute units from 07:30: 10:00 to 11:00 are units 10 to 13.
        val shown = { (0 until units.childCount).filter { units.getChildAt(it).visibility == View.VISIBLE } }
        // Worked: 10:00 is 150 minutes after 07:30, and 150 / 15 = 10; 11:00 begins unit 14, by
        // which time the appointment has ended.
        assertSettles({ "units shown: ${shown()}" }) { shown() == (10..13).toList() }
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH).toString(), bar.findViewById<TextView>(R.id.calendar_bar_day).text.toString())
        // The current-time mark is centred on the share of the working day (07:30 to 18:30) gone by.
        val triangle = bar.findViewById<View>(R.id.calendar_bar_current_time_triangle_container)
        // Minutes since 07:30 today by the device clock; the value is negative before 07:30.
        val minutes = Duration.between(LocalDate.now().atTime(7, 30), LocalDateTime.now()).toMinutes()
        // Its set width: past the bar's end (after 18:30) the layout squeezes the measured one.
        val centre = (triangle.layoutParams as ViewGroup.MarginLayoutParams).let { it.leftMargin + it.width / 2 }
        // 660 is the number of minutes from 07:30 to 18:30. For example, at 13:00 (330 minutes) a
        // 600 px container centres the mark at 300 px, with 2 px allowed either way.
        assertEquals("current-time mark", units.measuredWidth * minutes / 660.0, centre.toDouble(), 2.0)

        // Own status, as the server has it when the main screen loads, and do-not-disturb on the status icon.
        val status = bar.findViewById<View>(R.id.statusIconView)
        // Only the start of the text is matched, since a do-not-disturb suffix may follow the
        // status.
        assertSettles({ "status shown: ${status.contentDescription}" }) { status.contentDescription.startsWith("Unavailable") }
        val dnd = bar.findViewById<View>(R.id.doNotDisturbIconView)
        // Read from the server, so the toggle is tested from whichever value it holds now.
        val before = settings.getDoNotDisturb().blockingGet().value
        bar.findViewById<View>(R.id.ixrivikStatusButtonContainer).performLongClick()
        // The icon goes to GONE if do-not-disturb was on, and to VISIBLE if it was off.
        assertTrue("do-not-disturb icon not toggled", Screens.settle { dnd.visibility == (if (before) View.GONE else View.VISIBLE) })
        assertEquals(!before, settings.getDoNotDisturb().blockingGet().value)
        assertEquals(if (before) "Unavailable" else "Unavailable, Do not disturb", status.contentDescription.toString())
        settings.setDoNotDisturb(DoNotDisturb(before)).blockingAwait()
        settings.setUserStatus(UserStatus.AUTOMATIC).blockingAwait()

        Screens.myCalendar(activity)
        // My calendar must list the appointment created above before it is deleted on the server.
        Screens.waitForRow(activity, "Stand-up")
        GlobalContext.get().get<AddressableApiService>().removeCalendarAppointment(standUp.oid!!).blockingAwait()
    }

    /** Days from today of the appointments the calendar screen holds. */
    private fun days(calendar: AddressableCalendarFragment) = days(calendar.viewModel.calendarAppointments.value.orEmpty())

    /**
     * Whole days from today to each start date in the device zone, with duplicates removed in
     * first-seen order; for example, starts today, today and in two days give [0, 2].
     */
    private fun days(appointments: List<CalendarAppointment>) = appointments
        .map { ChronoUnit.DAYS.between(LocalDate.now(), it.startTime.toInstant().atZone(ZoneId.systemDefault()).toLocalDate()).toInt() }.distinct()

    @Test
    fun myAndAContactsCalendarByPeriod() {
        StandIn.signIn()
        val activity = Screens.main()
        val mine = Screens.myCalendar(activity)
        // Four weeks from today, a row for each day; tomorrow's meeting with its times.
        assertSettles({ "days listed: ${days(mine)}" }) { days(mine) == (0..28).toList() }
        // single fails if the loaded weeks hold no Sales meeting, or more than one.
        val meeting = mine.viewModel.calendarAppointments.value!!.single { it.subject == "Sales meeting" }
        assertEquals("09:00 - 10:00", "${meeting.startText} - ${meeting.endText}")

        // Scrolling to the end loads the next period, which joins on, also when a page failed first.
        mine.viewModel.setOid("999")
        // With the unknown oid set just above, scrolling to the last row asks for a page that
        // fails.
        Screens.row(mine, mine.viewModel.calendarAppointments.value!!.size - 1)
        // Any DialogFragment on the activity counts as the error being shown.
        assertTrue("no error shown for a failed page", Screens.settle { Screens.dialog<DialogFragment>(activity) != null })
        mine.viewModel.setOid(GlobalContext.get().get<Me>().oid)
        // With the own oid back, a scroll to the top and then to the end asks for the next page
        // once more.
        Screens.row(mine, 0)
        Screens.row(mine, mine.viewModel.calendarAppointments.value!!.size - 1)
        // 0..57 is 58 days: the first 29 plus a next period of 29, joined on without gaps.
        assertSettles({ "days listed after paging: ${days(mine)}" }) { days(mine) == (0..57).toList() }

        // Bram's calendar holds the meeting he takes part in, not Anna's fair.
        GlobalContext.get().get<StartCalendarHandler>().openCalendarScreenIfCalendarable(
            AddressableReference("101", AddressableType.PERSON, "Bram Jansen"), activity)
        // The contact's calendar opens through the app's navigation handler, as a generic
        // AddressableCalendarFragment.
        val bram = Screens.waitForScreen<AddressableCalendarFragment>(activity)
        assertTrue("Bram's calendar lacks the sales meeting", Screens.settle { bram.viewModel.calendarAppointments.value!!.any { it.subject == "Sales meeting" } })
        // Checked once, on the list in which the meeting has just appeared.
        assertTrue("Bram's calendar shows Anna's fair", bram.viewModel.calendarAppointments.value!!.none { it.subject == "Timber fair" })
    }

    @Test
    fun createEditAndDeleteAnAppointment() {
        StandIn.signIn()
        val api = GlobalContext.get().get<AddressableApiService>()
        val me = GlobalContext.get().get<Me>()
        // The test keeps its own controller, unlike Screens.main, so that the activity can be
        // recreated further on.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        var activity = controller.get()
        // A second of looper time for the main screen's first loads.
        Screens.settle(1000)
        var mine = Screens.myCalendar(activity)
        assertSettles({ "days listed: ${days(mine)}" }) { days(mine).size == 29 }
        // The empty tile of the day after tomorrow opens the editor for a new appointment.
        val tile = mine.viewModel.calendarAppointments.value!!.indexOfFirst { it.isNewAppointment && days(listOf(it)) == listOf(2) }
        // row scrolls the tile into view before the click.
        Screens.row(mine, tile).performClick()
        var editor = Screens.waitForScreen<AppointmentEditorFragment>(activity)
        editor.requireView().findViewById<EditText>(R.id.calendar_detail_subject).setText("Budget review")
        Launcher.select(editor.requireView().findViewById(R.id.calendar_detail_appointment_type), 1)
        for ((id, hour) in listOf(R.id.calendar_detail_start_time to 14, R.id.calendar_detail_end_time to 15)) {
            // The second child of each DateAndTimeEditable opens a time picker, which becomes the
            // newest dialog, is set on the hour and is confirmed; child 0, the date part, is used
            // in the recurrence test.
            editor.requireView().findViewById<DateAndTimeEditable>(id).getChildAt(1).performClick()
            (ShadowDialog.getLatestDialog() as TimePickerDialog).run {
                updateTime(hour, 0)
                getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            }
        }
        editor.requireView().findViewById<View>(R.id.save_button).performClick()
        mine = Screens.waitForScreen(activity)
        // The whole day after tomorrow, 00:00 to 23:59, as the period to query.
        val dayAfterTomorrow = Period(today(0, days = 2), today(23, 59, days = 2))
        // Polled, because the save may reach the server after the screen changes; the elvis fails
        // the test if the appointment never appears.
        val created = Screens.waitFor { api.getAllCalendarAppointments(me.oid, dayAfterTomorrow).blockingGet().singleOrNull { it.subject == "Budget review" } }
            ?: error("Budget review not stored")
        assertEquals(false, created.isInternal)
        // Hours in the device zone, which must match the 14 and 15 picked above.
        assertEquals("start and end hour", listOf(14, 15), listOf(created.startTime, created.endTime).map { it.toInstant().atZone(ZoneId.systemDefault()).hour })

        // Edit: a participant added, kept when the screen is recreated, saved as a change.
        assertTrue("created appointment not listed", Screens.settle { mine.viewModel.calendarAppointments.value!!.any { it.oid == created.oid } })
        Screens.row(mine, mine.viewModel.calendarAppointments.value!!.indexOfFirst { it.oid == created.oid }).performClick()
        editor = Screens.waitForScreen(activity)
        editor.requireView().findViewById<EditText>(R.id.calendar_detail_subject).setText("Budget review Q3")
        // The add-participants control still shows its default text before anyone is added.
        assertEquals(activity.getString(R.string.add_participants), editor.requireView().findViewById<TextView>(R.id.calendar_detail_add_participants).text.toString())
        editor.requireView().findViewById<View>(R.id.calendar_detail_add_participants).performClick()
        // pick waits for the search dialog that the click opened, then taps the exact name among
        // the results.
        Screens.pick(activity, "Carla", "Carla Smit")
        // recreate destroys the activity and rebuilds it from its saved state; the editor must
        // keep the unsaved subject and the picked participant.
        activity = controller.recreate().get()
        editor = Screens.waitForScreen(activity)
        val participants = editor.requireView().findViewById<AppointmentParticipantsView>(R.id.calendar_detail_participants)
        // The signed-in user first, then the participant picked.
        assertEquals(listOf("Anna de Vries", "Carla Smit"), participants.getAppointmentParticipants().map { it.addressableReference.commonName })
        editor.requireView().findViewById<View>(R.id.save_button).performClick()
        mine = Screens.waitForScreen(activity)
        val edited = api.getCalendarAppointment(activity, created.oid).blockingGet()
        assertEquals("Budget review Q3", edited.subject)
        // By oid: 100 is the signed-in user and 102 the picked participant.
        assertEquals(listOf("100", "102"), edited.participants.map { it.addressableReference.oid })

        // Delete: a long press and OK remove it; its day keeps an empty tile. The list first reloads: until then it
        // holds the appointment as it was before the edit.
        assertTrue("edited appointment not listed", Screens.settle {
            // Matching the new subject waits for the reload described above.
            mine.viewModel.calendarAppointments.value!!.any { it.oid == created.oid && it.subject == "Budget review Q3" } })
        Screens.row(mine, mine.viewModel.calendarAppointments.value!!.indexOfFirst { it.oid == created.oid }).performLongClick()
        Screens.confirm(activity)
        assertTrue("removed appointment still listed", Screens.settle { mine.viewModel.calendarAppointments.value!!.none { it.oid == created.oid } })
        // Checked on the server for the same one-day period as before.
        assertTrue("removed appointment still on the server", api.getAllCalendarAppointments(me.oid, dayAfterTomorrow).blockingGet().none { it.oid == created.oid })
        // The first entry dated two days ahead, which after the removal must be the empty tile.
        val emptyDay = mine.viewModel.calendarAppointments.value!!.indexOfFirst { days(listOf(it)) == listOf(2) }
        assertTrue("no empty tile on the emptied day", mine.viewModel.calendarAppointments.value!![emptyDay].isNewAppointment)

        // Saving a new appointment without a change asks, and OK leaves the editor.
        Screens.row(mine, emptyDay).performClick()
        Screens.waitForScreen<AppointmentEditorFragment>(activity).requireView().findViewById<View>(R.id.save_button).performClick()
        Screens.confirm(activity)
        Screens.waitForScreen<MyCalendarFragment>(activity)
    }

    @Test
    fun removingAnAppointmentLeavesAnEmptyTileOnlyOnAnEmptyDay() {
        StandIn.signIn()
        val activity = Screens.main()
        val mine = Screens.myCalendar(activity)
        assertSettles({ "days listed: ${days(mine)}" }) { days(mine).size == 29 }
        val owner = GlobalContext.get().get<Me>().addressable
        // Two appointments built locally on the same day, nine days ahead; they never reach the
        // server.
        val first = CalendarAppointment(activity, XCCAppointment.Builder(today(9, days = 9), today(10, days = 9)).build())
        val second = CalendarAppointment(activity, XCCAppointment.Builder(today(11, days = 9), today(12, days = 9)).build())
        // The list is replaced outright, so only the view model's removal logic is exercised.
        mine.viewModel.calendarAppointments.value = mutableListOf(first, second)
        mine.viewModel.remove(activity, first, 0, owner)
        // With one of two removed, the other remains and no tile appears.
        assertEquals(listOf(second), mine.viewModel.calendarAppointments.value)
        mine.viewModel.remove(activity, second, 0, owner)
        // With the last appointment of its day removed, a single empty tile is left.
        assertEquals(listOf(true), mine.viewModel.calendarAppointments.value!!.map { it.isNewAppointment })
    }

    @Test
    fun recurrenceRulesFromTheRecurrenceEditor() {
        StandIn.signIn()
        // A var, because the activity is rebuilt from a parcelled bundle further on.
        var controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        Screens.settle(1000)
        val mine = Screens.myCalendar(controller.get())
        assertSettles({ "days listed: ${days(mine)}" }) { days(mine).size == 29 }
        // The empty tile six days ahead starts a new appointment.
        Screens.row(mine, mine.viewModel.calendarAppointments.value!!.indexOfFirst { it.isNewAppointment && days(listOf(it)) == listOf(6) }).performClick()
        var editor = Screens.waitForScreen<AppointmentEditorFragment>(controller.get())
        editor.requireView().findViewById<EditText>(R.id.calendar_detail_subject).setText("Planning")
        editor.requireView().findViewById<View>(R.id.calendar_detail_recurrence).performClick()
        var rules = Screens.waitForScreen<AppointmentRecurrenceEditorFragment>(controller.get())
        // Each change gets 300 ms of looper time, so the label has been refreshed before it is
        // read.
        fun choose(id: Int, item: Enum<*>) = Launcher.select(rules.requireView().findViewById(id), item.ordinal).also { Screens.settle(300) }
        fun type(id: Int, text: String) = rules.requireView().findViewById<EditText>(id).setText(text).also { Screens.settle(300) }
        fun label() = rules.requireView().findViewById<TextView>(R.id.calendar_recurrence_label).text.toString()
        // The new appointment's weekday, taken from Calendar.DAY_OF_WEEK of the day six days
        // ahead.
        val weekday = WeekRecurrences.getWeekDayFromCalendarInt(today(0, days = 6).get(Calendar.DAY_OF_WEEK))

        // Daily until a date picked in the date picker.
        choose(R.id.calendar_recurrence_type, RecurrenceType.DAILY)
        choose(R.id.calendar_recurrence_termination_type, TerminationType.END_DATE)
        // Child 0 of the termination control opens the date picker.
        rules.requireView().findViewById<DateAndTimeEditable>(R.id.calendar_recurrence_termination_date).getChildAt(0).performClick()
        val end = today(0, days = 30)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run {
            // Calendar.MONTH is zero-based, as updateDate expects, so it is passed unchanged.
            updateDate(end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH))
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        Screens.settle(300)
        // The rule the screen would save, built from its input fields.
        rules.recurrenceFromInputValues.run {
            assertEquals(TerminationType.END_DATE, terminationType)
            assertEquals(LocalDate.now().plusDays(30), lastDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate())
        }
        // Only the start of the label is matched, since the date after it depends on formatting.
        assertTrue(label(), label().startsWith("${RecurrenceType.DAILY}, ${TerminationType.END_DATE} "))
        // Monthly on the weekday, yearly for ever.
        choose(R.id.calendar_recurrence_type, RecurrenceType.MONTHLY)
        choose(R.id.calendar_recurrence_month_recurrence_type, MonthRecurrenceType.DAY_OF_WEEK)
        assertEquals(MonthRecurrenceType.DAY_OF_WEEK, rules.recurrenceFromInputValues.monthRecurrenceType)
        assertTrue(label(), label().startsWith("${RecurrenceType.MONTHLY}, ${MonthRecurrenceType.DAY_OF_WEEK}, "))
        choose(R.id.calendar_recurrence_type, RecurrenceType.YEARLY)
        choose(R.id.calendar_recurrence_termination_type, TerminationType.FOREVER)
        // FOREVER adds nothing more, so the label is exactly the type and the termination.
        assertEquals("${RecurrenceType.YEARLY}, ${TerminationType.FOREVER}", label())
        // Weekly, every second week, five times: the appointment's weekday is ticked, another one is ticked by hand.
        choose(R.id.calendar_recurrence_type, RecurrenceType.WEEKLY)
        // The first weekday in enum order other than the appointment's, ticked by tapping its
        // text.
        val other = WeekRecurrences.WeekDay.values().first { it != weekday }
        // Fails when no view, or more than one, shows that day's text.
        Screens.textViews(rules.requireView().findViewById(R.id.calendar_recurrence_weekdays))
            .singleOrNull { it.text.toString() == other.visibleString }?.performClick() ?: error("No check box for $other")
        type(R.id.calendar_recurrence_interval, "2")
        choose(R.id.calendar_recurrence_termination_type, TerminationType.COUNT)
        type(R.id.calendar_recurrence_termination_count, "5")
        // Expected in enum order, whatever order the days were ticked in.
        val weekdays = WeekRecurrences.WeekDay.values().filter { it == weekday || it == other }
        // The type with its interval in brackets, the two days' visible strings, then COUNT and
        // its number.
        val weekly = "${RecurrenceType.WEEKLY} (2), ${weekdays.joinToString(", ") { it.visibleString }}, ${TerminationType.COUNT} 5"
        assertEquals(weekly, label())
        // A count too large for a number is invalid input, as is saving it: the screen stays.
        type(R.id.calendar_recurrence_termination_count, "99999999999")
        // 99999999999 is beyond Int.MAX_VALUE, 2147483647.
        assertEquals("Invalid input", label())
        rules.requireView().findViewById<View>(R.id.save_button).performClick()
        Screens.settle(300)
        // The same fragment instance is still current, so the save did not navigate.
        assertSame(rules, Screens.current(controller.get()))
        // A valid count is put back before the state is saved.
        type(R.id.calendar_recurrence_termination_count, "5")

        // The recurrence goes back to the editor screen, also when the activity is rebuilt from its parcelled state.
        val saved = Bundle().also { controller.saveInstanceState(it) }
        // Writing the bundle to a Parcel and reading it back from position 0 makes every saved
        // value go through real parcelling.
        val parcel = Parcel.obtain().apply { writeBundle(saved); setDataPosition(0) }
        controller.pause().stop().destroy()
        // setup with the bundle restores a new activity from it; the test class loader lets the
        // bundle rebuild the app's Parcelable classes.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup(parcel.readBundle(javaClass.classLoader))
        rules = Screens.waitForScreen(controller.get())
        assertEquals(weekly, label())
        rules.requireView().findViewById<View>(R.id.save_button).performClick()
        editor = Screens.waitForScreen(controller.get())
        // The editor shows the same label text as the recurrence screen.
        assertEquals(weekly, editor.requireView().findViewById<TextView>(R.id.calendar_detail_recurrence).text.toString())
        editor.requireView().findViewById<View>(R.id.save_button).performClick()
        val calendar = Screens.waitForScreen<MyCalendarFragment>(controller.get())
        // The calendar lists it again two weeks on.
        val planned = { days(calendar.viewModel.calendarAppointments.value.orEmpty().filter { it.subject == "Planning" }) }
        // Day 6 plus two weeks is day 20.
        assertSettles({ "days of Planning: ${planned()}" }) { 20 in planned() }
        val api = GlobalContext.get().get<AddressableApiService>()
        // Queried for day 6 only, so the single match is the appointment that was saved.
        val stored = Screens.waitFor { api.getAllCalendarAppointments(GlobalContext.get().get<Me>().oid, Period(today(0, days = 6), today(23, days = 6)))
            .blockingGet().singleOrNull { it.subject == "Planning" } }!!
        stored.recurrence.run {
            assertEquals(listOf(RecurrenceType.WEEKLY, 2, TerminationType.COUNT, 5), listOf(recurrenceType, interval, terminationType, count))
            // The weekdays enabled in the stored rule, in enum order, must be exactly the two
            // chosen.
            assertEquals(weekdays, WeekRecurrences.WeekDay.values().filter { weekRecurrences.isRecurrentOnDay(it) })
        }
        api.removeCalendarAppointment(stored.oid).blockingAwait()
    }
}

/** Drives the real screens under Robolectric: idles the app while its Rx calls run, finds screens, rows and dialogs. */
internal object Screens {
    /** Idles the main looper (its clock 50 ms a step) until [until] holds or the time is up. */
    fun settle(limitMs: Long = 10000, until: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + limitMs
        while (System.currentTimeMillis() < end) {
            // Each step gives 50 ms of looper time and then sleeps 10 ms of real time, so looper
            // time runs up to five times ahead; limitMs counts wall time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // A throwing check counts as false, so checks on views or lists that are not there yet
            // simply retry.
            if (runCatching(until).getOrDefault(false)) return true
            Thread.sleep(10)
        }
        // Returns false on timeout; callers such as settle(1000), with the default never-true
        // check, always idle for the full limit.
        return false
    }

    fun <T> waitFor(check: () -> T?): T? {
        var found: T? = null
        // Keeps the latest result; a throwing check gives null, and waiting continues up to
        // settle's default 10 s.
        settle { runCatching(check).getOrNull().also { found = it } != null }
        return found
    }

    /**
     * A fresh MainActivity, shown and given a second of looper time.
     */
    fun main(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { settle(1000) }

    /**
     * The primary navigation fragment of the left container's child manager; null while either one
     * is missing.
     */
    fun current(activity: MainActivity): Fragment? = activity.supportFragmentManager
        .findFragmentById(R.id.activity_left_fragment_container)?.childFragmentManager?.primaryNavigationFragment

    /** The own calendar, opened from the calendar bar. */
    fun myCalendar(activity: MainActivity): MyCalendarFragment {
        activity.calendarBar.requireView().findViewById<View>(R.id.calendar_bar).performClick()
        return waitForScreen(activity)
    }

    /**
     * On timeout, the error names the expected class and the fragment actually shown.
     */
    inline fun <reified T : Fragment> waitForScreen(activity: MainActivity): T =
        waitFor { current(activity) as? T } ?: error("No ${T::class.java.simpleName} but ${current(activity)}")

    inline fun <reified T : Fragment> tab(activity: MainActivity, id: Int): T {
        activity.findViewById<View>(id).performClick()
        return waitForScreen(activity)
    }

    fun textViews(view: View): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { textViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun texts(view: View) = textViews(view).map { it.text.toString() }

    /**
     * Only the rows the RecyclerView holds as children, that is, the laid-out ones; a null
     * fragment or view gives none.
     */
    fun rows(fragment: Fragment?): List<View> = fragment?.view?.findViewById<RecyclerView>(R.id.rvIncLoading)
        ?.let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }.orEmpty()

    fun rowTexts(fragment: Fragment?) = rows(fragment).map { texts(it) }

    /** The row of the current screen with a text containing [text]. */
    fun waitForRow(activity: MainActivity, text: String): View =
        waitFor { rows(current(activity)).firstOrNull { row -> texts(row).any { text in it } } }
            ?: error("No row '$text' in ${rowTexts(current(activity))}")

    /**
     * The last added fragment of that type, shown or not; callers check isShowing themselves.
     */
    inline fun <reified T : Fragment> dialog(activity: MainActivity): T? =
        activity.supportFragmentManager.fragments.filterIsInstance<T>().lastOrNull()

    /** Types [query] in the open search dialog and picks the result named [name]. */
    fun pick(activity: MainActivity, query: String, name: String) {
        val search = waitFor { dialog<DialogSearchObjectReference>(activity)?.dialog?.takeIf { it.isShowing } } ?: error("No search dialog")
        search.findViewById<EditText>(R.id.etDialogSearchObjectFilter).setText(query)
        // Results match on an exact text, whereas waitForRow accepts any text that contains the
        // query.
        val results = search.findViewById<RecyclerView>(R.id.rvSearchResults)
        (waitFor { (0 until results.childCount).map { results.getChildAt(it) }.firstOrNull { name in texts(it) } }
            ?: error("No result '$name'")).performClick()
        settle(500)
    }

    /** Presses OK on the open confirmation dialog. */
    fun confirm(activity: MainActivity) {
        val dialog = waitFor { dialog<DialogOkCancel>(activity)?.dialog?.takeIf { it.isShowing } } ?: error("No confirmation")
        dialog.findViewById<View>(R.id.dialog_button_positive).performClick()
        settle(500)
    }

    /** The row at [position] of the screen's list, scrolled into view. */
    fun row(fragment: Fragment, position: Int): View {
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.rvIncLoading)
        // Scrolling first gives the position a view holder; waitFor idles until layout has bound
        // it.
        list.scrollToPosition(position)
        return waitFor { list.findViewHolderForAdapterPosition(position)?.itemView } ?: error("No row $position")
    }

    /**
     * Casts the bundle value stored under addressableReference; a missing key fails the cast.
     */
    fun reference(arguments: Bundle) = arguments.get("addressableReference") as AddressableReference
}
