/*
 * Edits one calendar appointment. The appointment passed under "calendarAppointment" is kept as
 * the original, and an editable copy is stored in the fragment arguments under a private key.
 * onViewCreated fills the form from that copy, and getAppointmentFromInputValues reads the widgets
 * back into a new appointment built on top of the copy. That result is written back to the
 * arguments before opening the recurrence editor and when state is saved. Saving validates the
 * result, compares it with the original, then creates or updates it through the view model and
 * goes back on success; a failure shows an error and re-enables saving.
 */
package com.ixrivik.android.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.navigation.findNavController
import androidx.navigation.fragment.findNavController
import com.ixrivik.android.R
import com.ixrivik.android.fragment.dialogs.DialogInvalidInput
import com.ixrivik.android.fragment.dialogs.DialogOkCancel
import com.ixrivik.android.interfaces.RecurrenceUpdateListener
import com.ixrivik.android.model.CalendarAppointment
import com.ixrivik.android.model.Period
import com.ixrivik.android.model.XCCAppointmentPeriod
import com.ixrivik.android.server.model.RetrofitException
import com.ixrivik.android.server.model.asRetrofitException
import com.ixrivik.android.util.conversion.StringFormatter
import com.ixrivik.android.view.AppointmentParticipantsView
import com.ixrivik.android.view.DateAndTimeEditable
import com.ixrivik.android.view.RecurrenceSummaryView
import com.ixrivik.android.view.IxrivikEditText
import com.ixrivik.android.view.spinner.SpinnerAppointmentType
import com.ixrivik.android.view.spinner.SpinnerUserStatus
import com.ixrivik.android.viewmodel.AppointmentEditorViewModel
import com.ixrivik.restclient.model.Comment
import com.ixrivik.restclient.model.Recurrence
import com.ixrivik.restclient.model.UserStatus
import com.ixrivik.restclient.model.XCCAppointment
import com.ixrivik.restclient.validation.AppointmentValidator
import com.ixrivik.restclient.validation.ValidationException
import java.io.Serializable
import java.util.Calendar
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class AppointmentEditorFragment : BaseFragment(), DateAndTimeEditable.DateOrTimeChangedListener, KoinComponent, Serializable {

    // Writes the recurrence chosen in the recurrence editor back into the editable appointment
    @Transient var recurrenceUpdateListener: RecurrenceUpdateListener =
            object : RecurrenceUpdateListener {
                override fun onRecurrenceUpdated(recurrence: Recurrence) {
                    // Starts from the current editable copy and replaces only the recurrence, so
                    // subject, times and participants already stored in the arguments are kept.
                    val appointment: XCCAppointment =
                            XCCAppointment.Builder(
                                            getEditableAppointmentFromArgs().xccAppointment)
                                    .setRecurrence(recurrence)
                                    .build()
                    setAppointmentInArgs(CalendarAppointment(activity as Context, appointment))
                }
            }

    /**
     * Stays null when no "calendarAppointment" argument is given. saveAppointment compares against
     * it, and the update branch asserts it is non-null.
     */
    private var originalAppointment: CalendarAppointment? = null

    /**
     * Holds the argument key for the editable copy; the original uses the literal
     * "calendarAppointment" key instead.
     */
    private object Args {
        val APPOINTMENT_EDITABLE = "APPOINTMENT_EDITABLE"
    }

    private val TAG = "AppointmentEditor"

    /**
     * Builds the appointment the form currently describes. Each value is read from its widget and
     * laid over the editable copy, so fields with no widget, such as the recurrence, carry over
     * unchanged. It needs a live view, and the text!! calls throw if an edit field has no text
     * object.
     */
    private fun getAppointmentFromInputValues(): CalendarAppointment {
        val editableAppointment = getEditableAppointmentFromArgs()
        val start = requireView().findViewById<DateAndTimeEditable>(R.id.calendar_detail_start_time)
        val end = requireView().findViewById<DateAndTimeEditable>(R.id.calendar_detail_end_time)
        val startCalendar: Calendar? = start.calendar
        val endCalendar: Calendar? = end.calendar
        val subject =
                requireView()
                        .findViewById<IxrivikEditText>(R.id.calendar_detail_subject)
                        .text!!
                        .toString()
        val isAllDay =
                requireView().findViewById<CheckBox>(R.id.calendar_detail_all_day).isChecked
        // Only AppointmentType.Internal maps to true; External and any other selection give false.
        val isInternal =
                (requireView()
                                .findViewById<SpinnerAppointmentType>(
                                        R.id.calendar_detail_appointment_type
                                )
                                .selectedItem
                        as XCCAppointmentPeriod.AppointmentType) ==
                        XCCAppointmentPeriod.AppointmentType.Internal
        val status =
                requireView()
                        .findViewById<SpinnerUserStatus>(R.id.calendar_detail_ixrivik_status)
                        .selectedItem as UserStatus
        val participants =
                requireView()
                        .findViewById<AppointmentParticipantsView>(R.id.calendar_detail_participants)
                        .getAppointmentParticipants()
        val note =
                requireView().findViewById<IxrivikEditText>(R.id.calendar_detail_note).text!!.toString()
        // The note replaces the whole comment, wrapped in a new Comment.
        val comment = Comment(note)

        val builder =
                XCCAppointment.Builder(editableAppointment.xccAppointment)
                        .setStartTime(startCalendar)
                        .setEndTime(endCalendar)
                        .setSubject(subject)
                        .setAllDay(isAllDay)
                        .setInternal(isInternal)
                        .setUserStatus(status)
                        .setParticipants(participants)
                        .setComment(comment)

        // Wraps the built appointment with requireContext(), so this also requires the fragment to
        // be attached.
        return CalendarAppointment(requireContext(), builder.build())
    }

    /**
     * Reads the arguments again on every call, so it always returns whatever setAppointmentInArgs
     * stored last.
     */
    private fun getEditableAppointmentFromArgs() =
            getArgumentsNonNull().getSerializable(Args.APPOINTMENT_EDITABLE) as CalendarAppointment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if ((arguments != null) &&
                        (arguments!!.containsKey("calendarAppointment"))
        ) {
            originalAppointment =
                    arguments?.get("calendarAppointment") as CalendarAppointment
            // Seeds the editable copy that onViewCreated reads, on first creation only: a
            // recreated screen keeps the edits saved in the arguments. If no
            // "calendarAppointment" is passed, getEditableAppointmentFromArgs finds no
            // APPOINTMENT_EDITABLE and the cast throws.
            if (savedInstanceState == null) setAppointmentInArgs(originalAppointment!!)
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val rootView: View =
                inflater.inflate(
                        R.layout.appointment_editor_fragment,
                        container,
                        false
                )
        // Lazily resolved from Koin the first time it is used, which is on the next line; the
        // status label gets its branded text from it.
        val stringFormatter: StringFormatter by inject()
        rootView
                .findViewById<TextView>(R.id.calendar_detail_label_ixrivik_status)
                .setText(stringFormatter.getBrandedString(R.string.calendar_detail_status))

        initOnClickListeners(rootView)
        return rootView
    }

    private fun initOnClickListeners(rootView: View) {
        rootView.findViewById<TextView>(R.id.back_button).setOnClickListener { back() }

        rootView.findViewById<TextView>(R.id.save_button).setOnClickListener { save() }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A recurrence saved by the recurrence editor comes back through this screen's back stack
        // entry.
        findNavController().currentBackStackEntry?.savedStateHandle?.remove<Recurrence>("recurrence")
                ?.let { recurrenceUpdateListener.onRecurrenceUpdated(it) }
        // This runs after the recurrence merge above, so the form is filled from the copy that
        // already holds the returned recurrence.
        val editableAppointment = getEditableAppointmentFromArgs()
        setAppointmentBackground(editableAppointment.appointmentType)
        setAppointmentData(editableAppointment)
        // setAppointmentData must run before setListeners. Otherwise filling the checkbox and the
        // date pickers would fire the all-day and date-changed listeners and clear the stored
        // all-day state.
        setListeners()
    }

    override fun onResume() {
        super.onResume()
        // The Koin viewModel delegate resolves the view model through this fragment's
        // ViewModelStore, so onPause and the save methods get the same instance.
        val appointmentEditorViewModel: AppointmentEditorViewModel by viewModel()
        // Save results are observed only while the screen is resumed; onPause removes this
        // observer. For a new appointment this observer is the only success path shown, because
        // the create subscription ignores success.
        appointmentEditorViewModel.response.observe(
                this,
                Observer { appointment -> onAppointmentSavedSuccess(appointment) }
        )
    }

    override fun onPause() {
        super.onPause()
        val appointmentEditorViewModel: AppointmentEditorViewModel by viewModel()
        appointmentEditorViewModel.response.removeObservers(this)
    }

    /**
     * Colours the left edge of the form by appointment type. The safe calls make it a no-op when
     * the container is missing or the activity is gone.
     */
    private fun setAppointmentBackground(appointmentType: XCCAppointmentPeriod.AppointmentType) {
        when (appointmentType) {
            XCCAppointmentPeriod.AppointmentType.Internal -> {
                requireView()
                        .findViewById<FrameLayout>(
                                R.id
                                        .calendar_edit_fragments_container_background_left
                        )
                        ?.setBackground(
                                activity
                                        ?.resources
                                        ?.getDrawable(
                                                R.drawable
                                                        .box_xelionblue_round_corners_left,
                                                activity?.theme
                                        )
                        )
            }
            XCCAppointmentPeriod.AppointmentType.External -> {
                requireView()
                        .findViewById<FrameLayout>(
                                R.id
                                        .calendar_edit_fragments_container_background_left
                        )
                        ?.setBackground(
                                activity
                                        ?.resources
                                        ?.getDrawable(
                                                R.drawable.box_xelionred_round_corners_left,
                                                activity?.theme
                                        )
                        )
            }
        }
    }

    private fun setAppointmentData(appointment: CalendarAppointment) {

        // Inside run, subject, participants, startTime and the other names refer to the
        // appointment's properties.
        appointment.run {
            requireView()
                    .findViewById<IxrivikEditText>(R.id.calendar_detail_subject)
                    .setText(subject)

            // Pressing Enter in the subject field saves straight away, whether or not Shift is
            // held.
            requireView().findViewById<IxrivikEditText>(R.id.calendar_detail_subject)
                    .setKeyboardEnterCallback(
                            object : IxrivikEditText.KeyboardEnterCallback {
                                override fun onKeyboardEnter(shiftPressed: Boolean) {
                                    save()
                                }
                            }
                    )

            requireView()
                    .findViewById<AppointmentParticipantsView>(R.id.calendar_detail_participants)
                    .initAppointmentParticipants(participants)

            requireView()
                    .findViewById<SpinnerAppointmentType>(R.id.calendar_detail_appointment_type)
                    .selectItem(appointmentType)

            // One all-day value drives the checkbox and both pickers, so the pickers start in the
            // same mode the checkbox shows.
            val allDay = isAllDay
            requireView().findViewById<CheckBox>(R.id.calendar_detail_all_day).setChecked(allDay)

            requireView()
                    .findViewById<DateAndTimeEditable>(R.id.calendar_detail_start_time)
                    .initWithCalendar(startTime, allDay)

            requireView()
                    .findViewById<DateAndTimeEditable>(R.id.calendar_detail_end_time)
                    .initWithCalendar(endTime, allDay)

            requireView()
                    .findViewById<RecurrenceSummaryView>(R.id.calendar_detail_recurrence)
                    .setRecurrence(recurrence)

            requireView()
                    .findViewById<SpinnerUserStatus>(R.id.calendar_detail_ixrivik_status)
                    .selectItem(status)

            requireView().findViewById<IxrivikEditText>(R.id.calendar_detail_note).setText(note)
        }
    }

    private fun setListeners() {
        requireView()
                .findViewById<TextView>(R.id.calendar_detail_add_participants)
                .setOnClickListener(AddParticipantsClicked())
        // Saves the current inputs into the editable copy before navigating. When the recurrence
        // editor returns, onViewCreated rebuilds the form from that copy, so unsaved edits
        // survive. The editor receives the same appointment as its "calendarAppointment".
        requireView().findViewById<RecurrenceSummaryView>(R.id.calendar_detail_recurrence).setOnClickListener {
            val appointment = getAppointmentFromInputValues()
            setAppointmentInArgs(appointment)
            val args = bundleOf("calendarAppointment" to appointment)

            activity?.findNavController(R.id.activity_left_fragment_container)?.navigate(
                    R.id.action_appointment_editor_dest_to_appointment_recurrence_editor_dest, args)

        }
        // Recolours the form edge as soon as the type spinner changes, before anything is saved.
        requireView()
                .findViewById<SpinnerAppointmentType>(R.id.calendar_detail_appointment_type)
                .setOnItemChangedListener(
                        object :
                                SpinnerAppointmentType.OnAppointmentTypeChangedListener {
                            override fun onItemChanged(item: XCCAppointmentPeriod.AppointmentType) {
                                setAppointmentBackground(item)
                            }
                        }
                )
        requireView()
                .findViewById<DateAndTimeEditable>(R.id.calendar_detail_start_time)
                .setOnDateOrTimeChangedListener(this)
        requireView()
                .findViewById<DateAndTimeEditable>(R.id.calendar_detail_end_time)
                .setOnDateOrTimeChangedListener(this)
        setAllDayCheckListener()
    }

    /**
     * Any manual date or time change clears all-day. If the box was checked, its change listener
     * then calls setAllDayStart(false) and setAllDayEnd(false).
     */
    override fun onDateOrTimeChanged() {
        requireView().findViewById<CheckBox>(R.id.calendar_detail_all_day).isChecked = false
    }

    /**
     * Toggling all-day switches both pickers together: the start picker through setAllDayStart and
     * the end picker through setAllDayEnd.
     */
    private fun setAllDayCheckListener() {
        requireView()
                .findViewById<CheckBox>(R.id.calendar_detail_all_day)
                .setOnCheckedChangeListener { _, isChecked ->
                    requireView()
                            .findViewById<DateAndTimeEditable>(R.id.calendar_detail_start_time)
                            .setAllDayStart(isChecked)
                    requireView()
                            .findViewById<DateAndTimeEditable>(R.id.calendar_detail_end_time)
                            .setAllDayEnd(isChecked)
                }
    }

    /**
     * Sets the base-class keyboard flag first, then leaves the editor through the activity's back
     * handling.
     */
    fun back() {
        shouldHideKeyboard = true
        activity?.onBackPressed()
    }

    fun save() {
        softKeyboard.hide(activity)
        saveAppointment()
    }

    /**
     * Decision order: invalid input stops with a dialog. An appointment equal to the original asks
     * whether to leave. A changed appointment is created when new and updated otherwise.
     */
    private fun saveAppointment() {
        val appointment = getAppointmentFromInputValues()
        val originalAppointment = originalAppointment

        if (validateUserInput(appointment)) {

            // Relies on CalendarAppointment's equality. If no original was passed, any input
            // counts as changed.
            if (appointment != originalAppointment) {
                // Disables Save while the request runs so it cannot be sent twice. Only the error
                // path turns it back on, since success leaves the screen.
                setEnabledButtons(false)
                if (appointment.isNewAppointment) {
                    createCalendarAppointment(appointment)
                } else {
                    updateCalendarAppointment(appointment, originalAppointment!!)
                }
            } else {
                DialogOkCancel.newInstance(
                                activity as Context,
                                "Nothing changed.\n" + "Stop edit without saving?"
                        )
                        .setOkClickListener(
                                object :
                                        DialogOkCancel.DialogOkClickListener {
                                    // OK leaves the editor without saving.
                                    override fun onDialogOkClick() {
                                        back()
                                    }
                                }
                        )
                        .show(activity)
            }
        }
    }

    /**
     * Returns true when the validator throws nothing. Only FIRST_DATE_AFTER_END_DATE and
     * APPOINTMENT_PARTICIPANTS_EMPTY show a dialog and return false; any other error type returns
     * true, so the save goes ahead. The error type is cast to AppointmentValidationErrorType
     * before the when.
     */
    private fun validateUserInput(appointment: CalendarAppointment): Boolean {

        try {
            val validator = AppointmentValidator()
            validator.validate(appointment.xccAppointment)
            return true
        } catch (e: ValidationException) {
            e.printStackTrace()

            when (e.validationErrorType as AppointmentValidator.AppointmentValidationErrorType) {
                AppointmentValidator.AppointmentValidationErrorType.FIRST_DATE_AFTER_END_DATE -> {
                    val message =
                            getString(R.string.error_message_start_date_after_end_date)
                    DialogInvalidInput.newInstance(activity as Context, message).show(activity)
                    return false
                }
                AppointmentValidator.AppointmentValidationErrorType.APPOINTMENT_PARTICIPANTS_EMPTY -> {
                    val message = getString(R.string.error_message_no_participants_added)
                    DialogInvalidInput.newInstance(activity as Context, message).show(activity)
                    return false
                }
                else -> return true
            }
        }
    }

    /**
     * The subscription is held in the base class's compositeDisposable. Its success handler is
     * empty, and errors are converted to RetrofitException for the dialog.
     */
    private fun createCalendarAppointment(newAppointment: CalendarAppointment) {
        val appointmentEditorViewModel: AppointmentEditorViewModel by viewModel()
        compositeDisposable!!.addAll(
                appointmentEditorViewModel
                        .addItem(requireContext(), newAppointment)
                        .subscribe(
                                {},
                                { e -> onCalendarEditorCallbackError(e.asRetrofitException()) }
                        )
        )
    }

    /**
     * Unlike create, a successful update finishes the screen directly with the edited appointment.
     * It sends both versions so the view model gets the original as well.
     */
    private fun updateCalendarAppointment(
            newAppointment: CalendarAppointment,
            originalAppointment: CalendarAppointment
    ) {
        val appointmentEditorViewModel: AppointmentEditorViewModel by viewModel()
        compositeDisposable!!.addAll(
                appointmentEditorViewModel.updateItem(newAppointment, originalAppointment)
                        .subscribe(
                                { onAppointmentSavedSuccess(newAppointment) },
                                { e -> onCalendarEditorCallbackError(e.asRetrofitException()) }
                        )
        )
    }

    /**
     * Results can arrive after the fragment is detached, so it returns early then instead of
     * touching calendarBar or the activity.
     */
    private fun onAppointmentSavedSuccess(newAppointment: CalendarAppointment) {

        if (!isAdded) return

        // The today section of the calendar bar is refreshed only when the saved appointment
        // overlaps today.
        if (newAppointment.isOverlapping(Period.getToday())) {
            calendarBar.updateAppointmentsOfToday()
        }

        activity?.onBackPressed()
    }

    /**
     * Skipped when detached; otherwise shows the server error and re-enables Save so the user can
     * retry.
     */
    private fun onCalendarEditorCallbackError(retrofitException: RetrofitException) {

        if (!isAdded) return

        messageListener.showRetrofitErrorDialog(retrofitException)
        setEnabledButtons(true)
    }

    private fun setEnabledButtons(enabled: Boolean) {
        requireView().findViewById<TextView>(R.id.save_button).isEnabled = enabled
    }

    private fun setAppointmentInArgs(appointment: CalendarAppointment) {
        val args = Bundle()
        // Merged into the arguments (MySupportFragment.setArguments), so "calendarAppointment"
        // keeps the original and APPOINTMENT_EDITABLE holds the appointment being edited.
        args.putSerializable(Args.APPOINTMENT_EDITABLE, appointment)
        // Assigning a fresh Bundle each time means only APPOINTMENT_EDITABLE is written here; the
        // existing comment above explains how the original survives.
        arguments = args
    }

    /**
     * Saving state can happen while the fragment has no view, and getAppointmentFromInputValues
     * needs one, so the copy is refreshed only when a view exists.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The values typed so far go into the arguments, so a recreated screen shows them.
        if (view != null) setAppointmentInArgs(getAppointmentFromInputValues())
    }

    /**
     * Declared inner so the click handler can reach requireView, requireActivity and the
     * fragment's messageListener.
     */
    private inner class AddParticipantsClicked : View.OnClickListener {

        override fun onClick(v: View) {
            val view = requireView().findViewById<AppointmentParticipantsView>(R.id.calendar_detail_participants)
            view.addParticipantClicked(requireActivity(), messageListener)
        }
    }
}
