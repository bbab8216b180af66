/*
 * Draws a bar of today's working hours, split into equal-width units that light up in the colour
 * of each appointment, with a triangle marking the current time and icons for the user's status
 * and do-not-disturb state. onAttach stores the host as the message listener. onViewCreated builds
 * the unit views and the status button, but only for an authenticated user, and observes the view
 * model's appointments when the calendar feature is available. Each onResume runs resumeTimer,
 * which moves the triangle and, on a new day, resets the day fields and date labels and reloads
 * appointments. It then starts a one-minute timer whose finish calls resumeTimer again, until
 * onPause cancels it.
 */
package com.ixrivik.android.fragment

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TableLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.ixrivik.android.R
import com.ixrivik.android.activity.IncomingCallActivity
import com.ixrivik.android.enums.Feature
import com.ixrivik.android.interfaces.ICalendarBar
import com.ixrivik.android.interfaces.MessageListener
import com.ixrivik.android.model.CalendarBarPeriod
import com.ixrivik.android.navigation.NavigationManager
import com.ixrivik.android.preferences.CapabilityPrefs
import com.ixrivik.android.preferences.IxrivikPreferences
import com.ixrivik.android.server.error.RetrofitErrorDialogFactory
import com.ixrivik.android.server.model.RetrofitException
import com.ixrivik.android.server.model.asRetrofitException
import com.ixrivik.android.util.Flags
import com.ixrivik.android.util.Network
import com.ixrivik.android.util.data.Me
import com.ixrivik.android.util.display.StatusIconUtil
import com.ixrivik.android.util.logging.Log
import com.ixrivik.android.util.media.DoNotDisturbToggle
import com.ixrivik.android.viewmodel.CalendarBarViewModel
import com.ixrivik.restclient.model.DoNotDisturb
import com.ixrivik.restclient.model.UserStatus
import com.ixrivik.restclient.model.XCCAppointment
import com.ixrivik.restclient.util.DateFormatter
import com.ixrivik.restclient.util.IxrivikCalendarUtil
import io.reactivex.rxjava3.disposables.CompositeDisposable
import java.util.Calendar
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Registered with Me as a status and DND listener in initDataListeners and unregistered in
 * onDestroy, so the callbacks run only between those two points.
 */
class CalendarBar : Fragment(), ICalendarBar, CalendarBarPeriod.WorkingDayListener,
    Me.UserStatusListener, Me.DndListener,
    KoinComponent {
    private val TAG = CalendarBar::class.java.simpleName

    val prefs : IxrivikPreferences by inject()
    val capabilityPrefs: CapabilityPrefs by inject()
    val me: Me by inject()
    val DO_NOT_DISTURB_TOGGLE: DoNotDisturbToggle by inject()
    private val viewModel: CalendarBarViewModel by viewModel()
    val navigationManager : NavigationManager by inject()
    val statusIconUtil: StatusIconUtil by inject()
    val network: Network by inject()
    /**
     * Set in onAttach from the host context; initViews dereferences it with !!, so the host must
     * implement MessageListener.
     */
    private var messageListener: MessageListener? = null

    /**
     * Null until the first shouldUpdate call, which treats null as "new day" and fills it in.
     */
    private var today: Calendar? = null
    override var startOfDayTime: Calendar? = null
    override var endOfDayTime: Calendar? = null

    private var currentTimeTimer: CountDownTimer? = null

    /**
     * Limits automatic reloads after a failed fetch to one; cleared on resume, on a successful
     * load and after the error icon is shown.
     */
    private var retried = false
    /**
     * These are computed once, when the fragment is constructed, and size the bar; the day's own
     * times are in startOfDayTime and endOfDayTime, reset on each new day.
     */
    val START_OF_DAY_TIME = IxrivikCalendarUtil.getCalendarOfTodayWithTime(
        Flags.START_HOUR, Flags.START_MINUTE
    )
    val END_OF_DAY_TIME = IxrivikCalendarUtil.getCalendarOfTodayWithTime(
        Flags.END_HOUR, Flags.END_MINUTE
    )

    /**
     * The hour count sizes the unit array, while the minute count below scales the triangle's
     * position, so the two must describe the same span.
     */
    val NUMBER_OF_HOURS_IN_BAR = IxrivikCalendarUtil.getDifferenceInHours(
        START_OF_DAY_TIME, END_OF_DAY_TIME
    )
    val NUMBER_OF_MINUTES_IN_BAR = IxrivikCalendarUtil.getDifferenceInMinutes(
        START_OF_DAY_TIME, END_OF_DAY_TIME
    )
    /**
     * For example, a 10-hour span with 4 units per hour gives 40 units, indexed 0 to 39.
     */
    val NUMBER_OF_UNITS = NUMBER_OF_HOURS_IN_BAR * Flags.NUMBER_OF_UNITS_IN_HOUR

    val MIN_UNIT_INDEX = 0
    val MAX_UNIT_INDEX = NUMBER_OF_UNITS

    /**
     * In milliseconds: the timer finishes once a minute and moves the triangle again.
     */
    private val CURRENT_TIME_UPDATE_INTERVAL = 60 * 1000

    /**
     * Indexed by unit position; every slot is filled by initCalendarUnits before any period is
     * drawn.
     */
    private val calenderUnits = arrayOfNulls<FrameLayout>(MAX_UNIT_INDEX)
    private val compositeDisposable = CompositeDisposable()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.calendar_bar, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without authentication no units, listeners or observer are set up, so later calls that
        // reach into calenderUnits find only nulls and leave the bar empty.
        if (prefs.isAuthenticated) {
            initViews()
            initCalendarUnits(view.context)

            requireView().findViewById<RelativeLayout>(R.id.calendar_bar)?.visibility = View.VISIBLE

            if (Feature.CALENDAR.isAvailable(capabilityPrefs)) {
                setCalendarBarClickListener()
                // The only path that draws appointments: the fetch in loadCalendarInfo has an
                // empty success callback and relies on this observer.
                viewModel.getItems().observe(viewLifecycleOwner) {
                    onAppointmentsLoaded(it)
                }
            }
        }
    }

    private fun initViews() {
        val view =
            requireView().findViewById<RelativeLayout>(R.id.ixrivikStatusButtonContainer)
        // Long-press on the status button toggles DND, while a plain click opens settings through
        // the host's own screen or through navigation.
        DO_NOT_DISTURB_TOGGLE.toggleDndOnLongClick(view, messageListener!!)
        requireView().findViewById<RelativeLayout>(R.id.ixrivikStatusButtonContainer)
            ?.setOnClickListener {
                if (activity is IncomingCallActivity) {
                    (activity as IncomingCallActivity?)!!.settings()
                } else if (Flags.isTablet) {
                    // On tablets settings open in the right-hand fragment container instead of
                    // replacing the current screen.
                    navigationManager.navigate(activity,R.id.to_settings_dest,R.id.activity_right_fragment_container)
                } else {
                    navigationManager.navigate(activity,R.id.to_settings_dest)
                }
            }
        initViewData()
    }

    private fun setCalendarBarClickListener() {
        requireView().findViewById<RelativeLayout>(R.id.calendar_bar)
            .setOnClickListener { startMyCalendar() }
    }

    private fun startMyCalendar() {
        if (activity is IncomingCallActivity) {
            (activity as IncomingCallActivity?)!!.calendar()
        } else {
            navigationManager.navigate(activity,R.id.to_my_calendar_dest)
        }
    }

    private fun initCalendarUnits(context: Context) {
        // Each unit gets weight 1 so all share the container width equally, and starts INVISIBLE
        // rather than GONE so hidden units still take their slot and visible ones keep their time
        // position.
        for (i in MIN_UNIT_INDEX until MAX_UNIT_INDEX) {
            val frameLayout = FrameLayout(context)
            val color: Int = context.getColor(R.color.ixrivikBlue)
            frameLayout.setBackgroundColor(color)
            frameLayout.layoutParams = TableLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT, 1f
            )
            frameLayout.visibility = View.INVISIBLE
            calenderUnits[i] = frameLayout
            requireView().findViewById<LinearLayout>(R.id.calendar_bar_units_container)
                .addView(frameLayout)
        }
    }

    override fun onResume() {
        super.onResume()
        // Gives each resume a fresh automatic retry before the error icon appears.
        retried = false
        resumeTimer()
    }

    /**
     * Rebuilds the day's times against the new date; START_OF_DAY_TIME and END_OF_DAY_TIME keep
     * the date they were built with.
     */
    private fun resetCurrentDayFields() {
        today = IxrivikCalendarUtil.getCalendarOfToday()
        startOfDayTime = IxrivikCalendarUtil.getCalendarOfTodayWithTime(
            Flags.START_HOUR,
            Flags.START_MINUTE
        )
        endOfDayTime = IxrivikCalendarUtil.getCalendarOfTodayWithTime(
            Flags.END_HOUR,
            Flags.END_MINUTE
        )
    }

    private fun setDateToday() {
        // Requires today to be set, which resumeTimer ensures by calling shouldUpdate first.
        requireView().findViewById<TextView>(R.id.calendar_bar_day).setText(today!!.get(Calendar.DAY_OF_MONTH).toString())
        requireView().findViewById<TextView>(R.id.calendar_bar_month).setText(
            DateFormatter.format(today!!, "MMMM")
        )
        requireView().findViewById<TextView>(R.id.calendar_bar_year).setText(today!!.get(Calendar.YEAR).toString())
    }

    private fun resumeTimer() {
        val currentTime: Calendar = IxrivikCalendarUtil.getCalendarOfToday()
        // Runs before shouldUpdate, so on the first resume startOfDayTime may still be null when
        // the margin is computed; getNewMarginLeft then falls back to START_OF_DAY_TIME.
        setCurrentTime(currentTime)
        Log.v(TAG, "resumeTimer, currentTime: " + currentTime.time, Log.Cat.TIMER)
        if (shouldUpdate(currentTime)) {
            Log.i(TAG, "shouldUpdate: update CalendarBar", Log.Cat.TIMER)
            setDateToday()
            // Appointments are reloaded only when the date changes, not on every minute tick;
            // updateAppointmentsOfToday is the way to force a reload.
            loadCalendarInfo()
        }
        // The same cached timer instance is restarted each minute, so cancelTimer in onPause
        // always stops the one that is running.
        val countDownTimer = getCurrentCountDownTimer()
        countDownTimer.start()
    }

    private fun setCurrentTime(currentTime: Calendar) {
        requireView().findViewById<LinearLayout>(R.id.calendar_bar_units_container)?.run {
            // Posted so the width is read after layout; before the first measure the width is 0
            // and the triangle is left where it is.
            post {
                val calendarBarWidth =
                    requireView().findViewById<LinearLayout>(R.id.calendar_bar_units_container)?.measuredWidth
                        ?: 0
                if (calendarBarWidth != 0) {
                    val widthTriangle =
                        requireView().findViewById<RelativeLayout>(R.id.calendar_bar_current_time_triangle_container).measuredWidth
                    requireView().findViewById<RelativeLayout>(R.id.calendar_bar_current_time_triangle_container).contentDescription =
                        DateFormatter.format(currentTime, "HH:mm")
                    setCorrectTriangleLocation(currentTime, calendarBarWidth, widthTriangle)
                }
            }
        }
    }

    private fun setCorrectTriangleLocation(
        currentTime: Calendar,
        calendarBarWidth: Int,
        widthTriangle: Int
    ) {
        val newMarginLeft = getNewMarginLeft(currentTime, calendarBarWidth, widthTriangle)
        val params =
            requireView().findViewById<RelativeLayout>(R.id.calendar_bar_current_time_triangle_container).layoutParams as RelativeLayout.LayoutParams
        params.setMargins(newMarginLeft, 0, 0, 0)
        requireView().findViewById<RelativeLayout>(R.id.calendar_bar_current_time_triangle_container).layoutParams =
            params
    }

    /**
     * Converts elapsed minutes since the start of the day to pixels, then shifts left by half the
     * triangle so its centre marks the time. For example, a bar 800 px wide spanning 600 minutes,
     * at 150 minutes past the start, with a 20 px triangle, gives 800/600*150 = 200, minus 10 =
     * 190. Before the start of the day the result is negative.
     */
    fun getNewMarginLeft(
        currentTime: Calendar,
        calendarBarWidth: Int,
        widthTriangle: Int
    ): Int {
        return (calendarBarWidth.toDouble() / NUMBER_OF_MINUTES_IN_BAR
                * IxrivikCalendarUtil.getDifferenceInMinutes(startOfDayTime ?: START_OF_DAY_TIME, currentTime)).toInt() - widthTriangle / 2
    }

    private fun getCurrentCountDownTimer(): CountDownTimer {
        if (currentTimeTimer == null) {
            currentTimeTimer = object :
                CountDownTimer(CURRENT_TIME_UPDATE_INTERVAL.toLong(), CURRENT_TIME_UPDATE_INTERVAL.toLong()) {
                override fun onTick(millisUntilFinished: Long) {}
                override fun onFinish() {
                    resumeTimer()
                }
            }
        }
        return currentTimeTimer!!
    }

    /**
     * Also resets today and the day's start and end times when it returns true, so callers can
     * rely on them afterwards.
     */
    private fun shouldUpdate(currentTime: Calendar): Boolean {
        val shouldUpdate = today?.let {
            !IxrivikCalendarUtil.isSameDay(it, currentTime)
        } ?: true
        if (shouldUpdate) {
            resetCurrentDayFields()
        }
        return shouldUpdate
    }

    override fun onPause() {
        // Cancelled before super.onPause so no minute update reaches the view while the fragment
        // is paused.
        cancelTimer()
        super.onPause()
    }

    private fun cancelTimer() {
        Log.v(TAG, "cancelTimer currentTime", Log.Cat.TIMER)
        getCurrentCountDownTimer().cancel()
    }

    private fun loadCalendarInfo() {
        if (Feature.CALENDAR.isAvailable(capabilityPrefs)) {
            // Clears the previous day's units before fetching; if me.oid is null nothing is
            // fetched and the bar stays empty.
            resetUnits()

            me.oid?.let {
                compositeDisposable.addAll(viewModel.fetchData(it).subscribe(
                    {},
                    { throwable ->
                        val retrofitException = asRetrofitException(throwable)

                        Log.e(TAG, "getCalendarAppointments()::Failed: $retrofitException")

                        onAppointmentsLoadedError(retrofitException)
                    })
                )
            }

        }
    }

    /**
     * Units are only turned on here; turning them off happens in resetUnits before each fetch.
     */
    private fun onAppointmentsLoaded(appointmentsOfToday: List<XCCAppointment>) {

        retried = false
        // The fragment may no longer be added when the result arrives
        if (!isAdded) return

        requireView().findViewById<ImageView>(R.id.calendar_bar_loading_error_view)?.visibility =
            View.GONE

        val workingDaysPeriods = getCalendarBarPeriods(appointmentsOfToday)
        // Periods are drawn in list order, so where appointments overlap, the later one's colour
        // wins on the shared units.
        for (period in workingDaysPeriods) setUnits(period)
    }

    private fun getCalendarBarPeriods(appointmentsOfToday: List<XCCAppointment>): ArrayList<CalendarBarPeriod> {
        val periods = ArrayList<CalendarBarPeriod>()
        for (appointment in appointmentsOfToday) {
            // Appointments missing either a start or an end time are skipped; the fragment is
            // passed as the period's WorkingDayListener.
            appointment.startTime?.let { startTime ->
                appointment.endTime?.let { endTime ->
                    periods.add(CalendarBarPeriod(appointment, this))
                }
            }
        }
        return periods
    }

    private fun resetUnits() {
        for (i in MIN_UNIT_INDEX until MAX_UNIT_INDEX) {
            val unit = calenderUnits[i]
            unit?.visibility = View.INVISIBLE
        }
    }

    /**
     * Sets background color and visibility to active units
     */
    private fun setUnits(calendarBarPeriod: CalendarBarPeriod) {
        Log.d(TAG, "--- setUnits")
        Log.d(TAG,"StartTime: " + calendarBarPeriod.startTime.time + ", endTime: " + calendarBarPeriod.endTime.time)
        val startUnitIndex = calendarBarPeriod.getStartUnitIndex()
        val endUnitIndex = calendarBarPeriod.getEndUnitIndex()
        Log.d(TAG, "Start unit: $startUnitIndex, end unit: $endUnitIndex")
        // The range is inclusive at both ends, so endUnitIndex must be below MAX_UNIT_INDEX or the
        // array access throws.
        for (i in startUnitIndex..endUnitIndex) {
            val unit = calenderUnits[i]
            unit?.visibility = View.VISIBLE
            unit?.setBackgroundColor(calendarBarPeriod.appointmentType.color)
        }
    }

    private fun onAppointmentsLoadedError(retrofitException: RetrofitException) {

        // The fragment may no longer be added when the result arrives
        if (!isAdded) return
        Log.i(TAG, "resumeTimer, onAppointmentsLoadedError: $retried", Log.Cat.TIMER)
        // The second failure in a row shows a tappable error icon and clears the flag, so a later
        // failure starts again with one automatic retry.
        if (retried) {
            retried = false
            requireView().findViewById<ImageView>(R.id.calendar_bar_loading_error_view)?.visibility =
                View.VISIBLE

            requireView().findViewById<ImageView>(R.id.calendar_bar_loading_error_view)
                ?.setOnClickListener { showAppointmentsLoadedErrorDialog(retrofitException) }
        } else {
            retried = true
            // First failure: retries once after two seconds, which again resets and refetches.
            Handler().postDelayed({ loadCalendarInfo() }, 2000)
        }
    }

    private fun showAppointmentsLoadedErrorDialog(retrofitException: RetrofitException) {
        // If the failure was a lost connection that has since come back, it reloads straight away
        // instead of showing the dialog.
        if (isNetworkErrorButIsConnectedNow(retrofitException)) {
            loadCalendarInfo()
        } else {
            val message = getString(R.string.error_message_load_calendar_bar)
            val dialogFactory = RetrofitErrorDialogFactory()
            val dialog = dialogFactory.createDialog(retrofitException, requireActivity(), message)
            // Closing the dialog always triggers another load, whatever the user chose.
            dialog.setDismissListener(DialogInterface.OnDismissListener { loadCalendarInfo() })
            dialog.show(activity)
        }
    }

    private fun isNetworkErrorButIsConnectedNow(retrofitException: RetrofitException): Boolean {
        return retrofitException.category === RetrofitException.Category.NO_NETWORK_CONNECTION
                && network.hasConnection()
    }

    override fun showCalendarBar(shouldShow: Boolean) {
        if (shouldShow) {
            // VISIBLE and GONE, so a hidden bar takes no space in the host layout.
            requireView().findViewById<RelativeLayout>(R.id.calendar_bar)?.visibility =
                View.VISIBLE
        } else {
            requireView().findViewById<RelativeLayout>(R.id.calendar_bar)?.visibility =
                View.GONE
        }
    }

    override fun updateAppointmentsOfToday() {
        loadCalendarInfo()
    }

    override fun setLayoutBackgroundColor(color: Int) {
        requireView().findViewById<RelativeLayout>(R.id.calendar_bar)?.setBackgroundColor(color)
    }

    /**
     * Replaces the click listener that opens the calendar, set in setCalendarBarClickListener.
     */
    override fun setLayoutOnClickListener(l: View.OnClickListener?) {
        requireView().findViewById<RelativeLayout>(R.id.calendar_bar)?.setOnClickListener(l)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws if the host context does not implement MessageListener.
        messageListener = context as MessageListener?
    }

    private fun initViewData() {
        // Status may still be unknown at this point; the listener registered next fills the icon
        // in when it arrives.
        if (me.status != null) {
            setUserStatus(me.status!!)
        }
        setDndIcon(me.isDoNotDisturbActivated)
        initDataListeners()
    }

    private fun initDataListeners() {
        me.addUserStatusListener(this)
        me.addDndListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // clear disposes pending fetches so their callbacks no longer reach the fragment.
        compositeDisposable.clear()
        me.removeUserStatusListener(this)
        me.removeDndListener(this)
    }

    override fun onUserStatusChanged(userStatus: UserStatus?) {
        if (userStatus != null) {
            setUserStatus(userStatus)
        }
    }

    override fun onDndChanged(dnd: DoNotDisturb) {
        // Updates the icon and the accessibility text together, using the current status with the
        // new DND value.
        val shouldActivateDoNotDisturb = dnd.value
        setDndIcon(shouldActivateDoNotDisturb)
        val statusIconView =
            requireView().findViewById<ImageView>(R.id.statusIconView)
        statusIconUtil.setContentDescriptionForMe(statusIconView, me.status, shouldActivateDoNotDisturb)
    }

    private fun setDndIcon(shouldActivateDoNotDisturb: Boolean) {
        // GONE rather than INVISIBLE, so the DND icon takes no space when off.
        val imageViewVisibility = if (shouldActivateDoNotDisturb) View.VISIBLE else View.GONE;
        requireView().findViewById<ImageView>(R.id.doNotDisturbIconView).visibility =
            imageViewVisibility
    }

    private fun setUserStatus(userStatus: UserStatus) {
        val statusIconView = requireView().findViewById<ImageView>(R.id.statusIconView)
        val doNotDisturbIconView = requireView().findViewById<ImageView>(R.id.doNotDisturbIconView)
        // The helper receives both views, so the status icon and the DND icon are set in one call.
        statusIconUtil.setStatusIconImageViewForMeAndDevice(statusIconView, doNotDisturbIconView, userStatus)
    }
}
