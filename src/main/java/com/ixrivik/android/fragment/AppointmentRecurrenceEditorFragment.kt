/*
 * Lets the user edit an appointment's recurrence. It fills a form of spinners, text fields, a
 * weekday grid and a date picker from a Recurrence held in the fragment arguments. On every input
 * change it rebuilds a Recurrence from the views, validates it and shows either the generated
 * label in grey or "Invalid input" on red. The recurrence-type and termination-type spinners also
 * show or hide the views that depend on them. Save validates again and, on success, hands the
 * result to the listener and to the previous back stack entry before closing; Back closes without
 * handing anything back.
 */
package com.ixrivik.android.fragment

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.navigation.fragment.findNavController
import com.ixrivik.android.R
import com.ixrivik.android.fragment.dialogs.DialogInvalidInput
import com.ixrivik.android.interfaces.RecurrenceUpdateListener
import com.ixrivik.android.model.CalendarAppointment
import com.ixrivik.android.util.Flags
import com.ixrivik.android.util.display.RecurrenceLabelUtil
import com.ixrivik.android.util.logging.ExceptionHandler
import com.ixrivik.android.view.DateAndTimeEditable
import com.ixrivik.android.view.WeekDaysCheckboxGrid
import com.ixrivik.android.view.spinner.SpinnerMonthRecurrenceType
import com.ixrivik.android.view.spinner.SpinnerRecurrenceTerminationType
import com.ixrivik.android.view.spinner.SpinnerRecurrenceType
import com.ixrivik.restclient.model.Recurrence
import com.ixrivik.restclient.model.Recurrence.MonthRecurrenceType
import com.ixrivik.restclient.model.Recurrence.RecurrenceType
import com.ixrivik.restclient.model.Recurrence.TerminationType
import com.ixrivik.restclient.model.Recurrence.WeekRecurrences.WeekDay
import com.ixrivik.restclient.validation.RecurrenceValidator
import com.ixrivik.restclient.validation.ValidationException
import org.koin.core.component.inject
import java.util.Calendar

class AppointmentRecurrenceEditorFragment : BaseFragment() {

    /**
     * Notified only by a successful save. It is taken from the arguments in onCreate or set
     * through setRecurrenceUpdateListener.
     */
    private var recurrenceUpdateListener: RecurrenceUpdateListener? = null
    /**
     * Source of the start time and the underlying appointment that initRecurrenceBuilder uses when
     * the passed recurrence lacks a first date or a source appointment.
     */
    private var sourceAppointment: CalendarAppointment? = null
    /**
     * Resolved lazily through Koin on first access.
     */
    val recurrenceLabelUtil: RecurrenceLabelUtil by inject()
    private val EXCEPTION_HANDLER = ExceptionHandler()
    private val RECURRENCE_VALIDATOR = RecurrenceValidator()
    /**
     * Builds a new Recurrence on every read: the argument recurrence is copied, then each form
     * value is written over it. It throws NumberFormatException when the interval or count text is
     * not an integer, for example "abc" or a number outside the Int range. Every caller catches
     * that. It also needs the view to exist, because requireView throws otherwise.
     */
    val recurrenceFromInputValues: Recurrence
        get() {
            // Starting from the argument recurrence keeps the values this form does not edit, such
            // as the first date and the source appointment.
            val builder: Recurrence.Builder = initRecurrenceBuilder()

            val spinnerRecurrenceType = requireView().findViewById<SpinnerRecurrenceType>(R.id.calendar_recurrence_type)
            builder.setRecurrenceType(spinnerRecurrenceType.selectedItem)

            val spinnerRecurrenceTerminationType = requireView().findViewById<SpinnerRecurrenceTerminationType>(R.id.calendar_recurrence_termination_type)
            builder.setTerminationType(spinnerRecurrenceTerminationType.selectedItem)

            val dateAndTimeEditableTerminationDate = requireView().findViewById<DateAndTimeEditable>(R.id.calendar_recurrence_termination_date)
            // The termination date is copied whatever termination type is selected, even when its
            // container is hidden.
            builder.setTerminationDate(dateAndTimeEditableTerminationDate.calendar)

            val editTextTerminationCount = requireView().findViewById<EditText>(R.id.calendar_recurrence_termination_count)
            val terminationCountString = editTextTerminationCount!!.text.toString()
            // An empty field keeps the count copied from the argument recurrence. For example, ""
            // leaves the stored count unchanged, while "3" sets the count to 3.
            if (terminationCountString.isNotEmpty()) {
                builder.setCount(terminationCountString.toInt())
            }

            val editTextInterval = requireView().findViewById<EditText>(R.id.calendar_recurrence_interval)
            val intervalString = editTextInterval!!.text.toString()
            // Same rule as the count: an empty interval keeps the copied interval.
            if (intervalString.isNotEmpty()) {
                builder.setInterval(intervalString.toInt())
            }

            val gridLayoutWeekdays = requireView().findViewById<WeekDaysCheckboxGrid>(R.id.calendar_recurrence_weekdays)
            builder.setWeekRecurrences(gridLayoutWeekdays.weekRecurrences)

            val spinnerMonthRecurrenceType = requireView().findViewById<SpinnerMonthRecurrenceType>(R.id.calendar_recurrence_month_recurrence_type)
            builder.setMonthRecurrenceType(spinnerMonthRecurrenceType.selectedItem)

            return builder.build()
        }
    /**
     * Deserialised from the arguments on each access. The cast throws if the stored value is
     * missing or is not a Recurrence.
     */
    private val recurrenceFromArgs: Recurrence
        get() = getArgumentsNonNull().getSerializable(Args.RECURRENCE) as Recurrence

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The listener must be read here, before the block below replaces the whole arguments
        // bundle and drops this key.
        if (arguments != null && arguments!!.containsKey("recurrenceUpdateListener")) {
            recurrenceUpdateListener = arguments?.get("recurrenceUpdateListener") as RecurrenceUpdateListener
        }
        // The recurrence saved with the state of a recreated screen, else the passed appointment's
        // recurrence, is merged into the arguments under Args.RECURRENCE.
        if (arguments != null && arguments!!.containsKey("calendarAppointment")) {
            sourceAppointment = arguments?.get("calendarAppointment") as CalendarAppointment
            // The new bundle holds only Args.RECURRENCE, so the listener and the appointment
            // survive only in the fields set above.
            if (sourceAppointment != null) {
                val args = Bundle()
                args.putSerializable(Args.RECURRENCE, savedInstanceState?.getSerializable(Args.RECURRENCE) ?: sourceAppointment!!.xccAppointment.recurrence)
                arguments = args
            }
        }
    }

    fun setRecurrenceUpdateListener(recurrenceUpdateListener: RecurrenceUpdateListener?) {
        this.recurrenceUpdateListener = recurrenceUpdateListener
    }

    /**
     * On phones the shared command bar is hidden while this editor is open; on tablets it is left
     * as it is.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        commandBar = commandBarOwner.commandBar
        if (!Flags.isTablet) {
            commandBar!!.showCommandBar(false)
        }
    }

    /**
     * Only inflates the layout and wires the two buttons. The form is filled in onViewCreated,
     * because every later lookup goes through requireView.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.appointment_recurrence_editor_fragment, container, false)
        rootView.findViewById<TextView>(R.id.save_button).setOnClickListener(SaveButtonClickListener())
        rootView.findViewById<TextView>(R.id.back_button).setOnClickListener(BackButtonClickListener())
        return rootView
    }

    /**
     * A validation failure and non-numeric text end the same way, with the red "Invalid input"
     * label. Only a recurrence that passes validation gets its generated label.
     */
    private fun onInputValuesChanged() {
        try {
            val recurrence = recurrenceFromInputValues
            RECURRENCE_VALIDATOR.validate(recurrence)
            setRecurrenceLabel(recurrence)
        } catch (exception: ValidationException) {
            EXCEPTION_HANDLER.printStackTrace(exception)
            setRecurrenceLabelInvalid("Invalid input")
        } catch (exception: NumberFormatException) {
            exception.printStackTrace()
            setRecurrenceLabelInvalid("Invalid input")
        }
    }

    /**
     * The form is filled before the listeners are attached, so the setText calls in setData do not
     * reach the text watchers.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setData(recurrenceFromArgs)
        setValueChangeListeners()
    }

    private fun setValueChangeListeners() {
        requireView().findViewById<SpinnerRecurrenceType>(R.id.calendar_recurrence_type)
                .setOnItemChangedListener(object : SpinnerRecurrenceType.OnRecurrenceTypeChangedListener {
                    override fun onItemChanged(item: RecurrenceType) {
                        // If the current text does not parse, only the invalid label is shown and
                        // the dependent views are left unchanged. The return here exits
                        // onItemChanged.
                        val recurrence = try { recurrenceFromInputValues } catch (exception: NumberFormatException) { return onInputValuesChanged() }
                        // The visible sections follow the newly selected item, while their
                        // contents come from the recurrence just built from the form.
                        handleRecurrenceTypeDependentViews(recurrence, item)
                        onInputValuesChanged()
                    }
                })
        requireView().findViewById<SpinnerRecurrenceTerminationType>(R.id.calendar_recurrence_termination_type)
                .setOnItemChangedListener(object : SpinnerRecurrenceTerminationType.OnRecurrenceTerminationTypeChangedListener {
                    override fun onItemChanged(item: TerminationType) {
                        // Same early exit as for the recurrence type. Switching to COUNT writes
                        // the count text, which in turn triggers the text watcher.
                        val recurrence = try { recurrenceFromInputValues } catch (exception: NumberFormatException) { return onInputValuesChanged() }
                        handleRecurrenceTerminationTypeDependentValues(recurrence, item)
                        onInputValuesChanged()
                    }
                })
        requireView().findViewById<SpinnerMonthRecurrenceType>(R.id.calendar_recurrence_month_recurrence_type)
                .setOnItemChangedListener(object : SpinnerMonthRecurrenceType.OnMonthRecurrenceTypeChangedListener {
                    override fun onItemChanged(item: MonthRecurrenceType) {
                        onInputValuesChanged()
                    }
                })
        requireView().findViewById<WeekDaysCheckboxGrid>(R.id.calendar_recurrence_weekdays)
                .setCheckValueChangedListener(object : WeekDaysCheckboxGrid.CheckValueChangedListener {
                    override fun onCheckValueChanged(weekDay: WeekDay, isChecked: Boolean) {
                        onInputValuesChanged()
                    }
                })
        requireView().findViewById<DateAndTimeEditable>(R.id.calendar_recurrence_termination_date)
                .setOnDateOrTimeChangedListener(object : DateAndTimeEditable.DateOrTimeChangedListener {
                    override fun onDateOrTimeChanged() {
                        onInputValuesChanged()
                    }

                })
        // Each field gets its own watcher instance, but both lead to onInputValuesChanged.
        requireView().findViewById<EditText>(R.id.calendar_recurrence_interval).addTextChangedListener(EditTextWatcher())
        requireView().findViewById<EditText>(R.id.calendar_recurrence_termination_count).addTextChangedListener(EditTextWatcher())
    }

    /**
     * The label is set from the stored recurrence first; the spinners and fields are then filled
     * from the same recurrence.
     */
    private fun setData(recurrence: Recurrence) {
        setRecurrenceLabel(recurrence)

        val interval = recurrence.interval.toString()
        requireView().findViewById<EditText>(R.id.calendar_recurrence_interval).setText(interval)

        setRecurrenceTypeDependentData(recurrence)
        setRecurrenceTerminationData(recurrence)
    }

    private fun setRecurrenceLabel(recurrence: Recurrence) {
        // activity!! throws if the fragment is detached. The colour reset below is skipped without
        // a context, but the text is always set.
        val recurrenceText = recurrenceLabelUtil.getLabel(activity!!, recurrence)

        val context = context
        if (context != null) {
            requireView().findViewById<TextView>(R.id.calendar_recurrence_label).setBackgroundColor(context.resources.getColor(R.color.transparent, context.theme))
            requireView().findViewById<TextView>(R.id.calendar_recurrence_label).setTextColor(context.resources.getColor(R.color.ixrivikGrey, context.theme))
        }
        requireView().findViewById<TextView>(R.id.calendar_recurrence_label).text = recurrenceText
    }

    /**
     * Mirrors setRecurrenceLabel with red and white colours; the text passed in is shown as it is.
     */
    private fun setRecurrenceLabelInvalid(recurrenceLabel: String) {
        val context = context
        if (context != null) {
            requireView().findViewById<TextView>(R.id.calendar_recurrence_label).setBackgroundColor(context.resources.getColor(R.color.ixrivikRed, context.theme))
            requireView().findViewById<TextView>(R.id.calendar_recurrence_label).setTextColor(context.resources.getColor(R.color.white, context.theme))
        }
        requireView().findViewById<TextView>(R.id.calendar_recurrence_label).text = recurrenceLabel
    }

    /**
     * Selects the stored type in the spinner and then arranges the dependent views for that same
     * type.
     */
    private fun setRecurrenceTypeDependentData(recurrence: Recurrence) {
        val type = recurrence.recurrenceType
        requireView().findViewById<SpinnerRecurrenceType>(R.id.calendar_recurrence_type).selectItem(type)
        handleRecurrenceTypeDependentViews(recurrence, type)
    }

    /**
     * Only MONTHLY shows the month-type container, and only WEEKLY shows the weekday grid; DAILY,
     * NO_RECURRENCE and YEARLY hide both.
     */
    private fun handleRecurrenceTypeDependentViews(recurrence: Recurrence, type: RecurrenceType) {
        when (type) {
            RecurrenceType.DAILY, RecurrenceType.NO_RECURRENCE, RecurrenceType.YEARLY -> {
                requireView().findViewById<LinearLayout>(R.id.calendar_recurrence_month_recurrence_type_container).visibility = View.GONE
                setWeekDaysContainerVisibility(View.GONE)
            }
            RecurrenceType.MONTHLY -> {
                requireView().findViewById<LinearLayout>(R.id.calendar_recurrence_month_recurrence_type_container).visibility = View.VISIBLE
                setWeekDaysContainerVisibility(View.GONE)
                val monthRecurrenceType = recurrence.monthRecurrenceType
                // Preselects the month type stored in the given recurrence, which comes from the
                // arguments or from the form.
                requireView().findViewById<SpinnerMonthRecurrenceType>(R.id.calendar_recurrence_month_recurrence_type).selectItem(monthRecurrenceType)
            }
            RecurrenceType.WEEKLY -> {
                requireView().findViewById<LinearLayout>(R.id.calendar_recurrence_month_recurrence_type_container).visibility = View.GONE
                setWeekDaysContainerVisibility(View.VISIBLE)
                // This call changes the given recurrence before its weekRecurrences are read into
                // the grid.
                recurrence.setWeekRecurrenceBasedOnFirstDate()
                val weekRecurrences = recurrence.weekRecurrences
                requireView().findViewById<WeekDaysCheckboxGrid>(R.id.calendar_recurrence_weekdays).setCheckedWeekdays(weekRecurrences)
            }
        }
    }

    /**
     * GONE is never applied directly. It becomes height 0 plus INVISIBLE: GONE gives
     * (MATCH_PARENT, 0) and INVISIBLE, while VISIBLE gives (MATCH_PARENT, WRAP_CONTENT) and
     * VISIBLE.
     */
    private fun setWeekDaysContainerVisibility(visibility: Int) {
        var height = ViewGroup.LayoutParams.WRAP_CONTENT
        var visibility = visibility
        if (visibility == View.GONE) {
            height = 0
            visibility = View.INVISIBLE
        }
        // New LayoutParams replace whatever the layout declared for this container, so its margins
        // or weight are not kept.
        requireView().findViewById<LinearLayout>(R.id.calendar_recurrence_weekdays_container).layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                height)
        requireView().findViewById<LinearLayout>(R.id.calendar_recurrence_weekdays_container).visibility = visibility
    }

    /**
     * Same pattern as setRecurrenceTypeDependentData, applied to termination.
     */
    private fun setRecurrenceTerminationData(recurrence: Recurrence) {
        val terminationType = recurrence.terminationType
        requireView().findViewById<SpinnerRecurrenceTerminationType>(R.id.calendar_recurrence_termination_type).selectItem(terminationType)
        handleRecurrenceTerminationTypeDependentValues(recurrence, terminationType)
    }

    /**
     * END_DATE shows only the date picker and loads the stored date; COUNT shows only the count
     * field and writes the stored count; FOREVER hides both.
     */
    private fun handleRecurrenceTerminationTypeDependentValues(recurrence: Recurrence, terminationType: TerminationType) {
        when (terminationType!!) {
            TerminationType.END_DATE -> {
                requireView().findViewById<LinearLayout>(R.id.calendar_recurrence_termination_date_container).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.calendar_recurrence_termination_count_container).visibility = View.GONE
                val endDate = recurrence.terminationDate
                requireView().findViewById<DateAndTimeEditable>(R.id.calendar_recurrence_termination_date).initWithCalendar(endDate)
            }
            TerminationType.COUNT -> {
                requireView().findViewById<LinearLayout>(R.id.calendar_recurrence_termination_date_container).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.calendar_recurrence_termination_count_container).visibility = View.VISIBLE
                val count = recurrence.count.toString()
                // setText here fires the count watcher once listeners are attached, which
                // refreshes the label.
                requireView().findViewById<EditText>(R.id.calendar_recurrence_termination_count).setText(count)
            }
            TerminationType.FOREVER -> {
                requireView().findViewById<LinearLayout>(R.id.calendar_recurrence_termination_date_container).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.calendar_recurrence_termination_count_container).visibility = View.GONE
            }
        }
    }

    /**
     * The first date and the source appointment are taken from the argument recurrence only when
     * isRecurrence is true and the value is non-null. Otherwise they come from sourceAppointment,
     * and they are null if no appointment was passed.
     */
    private fun initRecurrenceBuilder(): Recurrence.Builder {
        val recurrence = recurrenceFromArgs!!
        val builder = Recurrence.Builder(recurrence)
        if (recurrence.isRecurrence && recurrence.firstDate != null) {
            // Keep the first date the builder took over from the passed recurrence.
        } else {
            builder.setFirstDate(sourceAppointment?.startTime)
        }
        if (recurrence.isRecurrence && recurrence.sourceAppointment != null) {
            // Keep the source appointment the builder took over from the passed recurrence.
        } else {
            builder.setSourceAppointment(sourceAppointment?.xccAppointment)
        }
        return builder
    }

    /**
     * Runs the final validation and decides whether the screen closes.
     */
    private inner class SaveButtonClickListener : View.OnClickListener {

        override fun onClick(v: View) {
            // The keyboard is hidden before validation, so a possible error dialog is not covered
            // by it.
            softKeyboard.hide(activity)
            saveRecurrence()
        }

        private fun saveRecurrence() {
            // Save validates the same way as the live label. The recurrence is handed back (to the
            // listener and to the previous screen's back stack entry) and the screen closed only
            // when validation passes; otherwise a dialog explains the first reported error.
            val recurrence = try { recurrenceFromInputValues } catch (exception: NumberFormatException) { return onInputValuesChanged() }
            // Text that does not parse never gets here: the line above shows the red label and
            // returns without a dialog.
            try {
                RECURRENCE_VALIDATOR.validate(recurrence)
                if (recurrenceUpdateListener != null) {
                    recurrenceUpdateListener!!.onRecurrenceUpdated(recurrence)
                }
                // The result is stored under "recurrence" in the previous entry's
                // SavedStateHandle; nothing is stored if there is no previous entry.
                findNavController().previousBackStackEntry?.savedStateHandle?.set("recurrence", recurrence)
                // Closes only after both the listener and the back stack entry have received the
                // recurrence.
                activity?.onBackPressed()
            } catch (exception: ValidationException) {
                exception.printStackTrace()
                // This cast assumes the validator reports its own error type; any other type
                // throws ClassCastException here.
                val validationErrorType = exception.getValidationErrorType() as RecurrenceValidator.RecurrenceValidationErrorType
                val validationErrorMessage = getValidationErrorMessage(recurrence, validationErrorType)
                DialogInvalidInput.newInstance(activity as Context, validationErrorMessage).show(activity)
            }
        }

        /**
         * Maps each validator error to a localised message. Error types not listed here fall back
         * to the generic unknown-error text.
         */
        private fun getValidationErrorMessage(recurrence: Recurrence?, validationErrorType: RecurrenceValidator.RecurrenceValidationErrorType): String {
            when (validationErrorType) {
                RecurrenceValidator.RecurrenceValidationErrorType.COUNT_TOO_LOW -> {
                    return requireActivity().getString(R.string.validation_error_recurrence_null_count_too_low)
                }
                RecurrenceValidator.RecurrenceValidationErrorType.FIRST_DATE_CONFLICTING_WITH_WEEK_RECURRENCES -> {
                    // recurrence and its firstDate must be non-null here. The weekday of the first
                    // date, from Calendar.DAY_OF_WEEK, is inserted into the message.
                    val conflictingWeekdayText = Recurrence.WeekRecurrences.getWeekDayFromCalendarInt(recurrence!!.firstDate.get(Calendar.DAY_OF_WEEK))
                    // Returns an empty message when the activity is gone, instead of throwing as
                    // requireActivity would.
                    return activity?.resources?.getString(R.string.validation_error_recurrence_null_first_date_conflicting_with_week_recurrences, conflictingWeekdayText) ?: ""
                }
                RecurrenceValidator.RecurrenceValidationErrorType.INTERVAL_TOO_LOW -> {
                    return requireActivity().getString(R.string.validation_error_recurrence_null_interval_too_low)
                }
                RecurrenceValidator.RecurrenceValidationErrorType.LAST_DATE_BEFORE_FIRST_DATE -> {
                    return requireActivity().getString(R.string.validation_error_recurrence_last_date_before_first_date)
                }
                RecurrenceValidator.RecurrenceValidationErrorType.NULL_FIRST_DATE -> {
                    return requireActivity().getString(R.string.validation_error_recurrence_null_first_date)
                }
                RecurrenceValidator.RecurrenceValidationErrorType.NULL_LAST_DATE -> {
                    return requireActivity().getString(R.string.validation_error_recurrence_null_last_date)
                }
                RecurrenceValidator.RecurrenceValidationErrorType.NULL_TERMINATION_DATE -> {
                    return requireActivity().getString(R.string.validation_error_recurrence_null_termination_date)
                }
                RecurrenceValidator.RecurrenceValidationErrorType.TERMINATION_DATE_BEFORE_FIRST_DATE -> {
                    return requireActivity().getString(R.string.validation_error_recurrence_termination_date_before_first_date)
                }
                RecurrenceValidator.RecurrenceValidationErrorType.WEEK_RECURRENCE_WITHOUT_WEEK_DAYS -> {
                    return requireActivity().getString(R.string.validation_error_recurrence_null_week_recurrence_without_week_days)
                }
                else -> return requireActivity().getString(R.string.unknown_error)
            }
        }
    }

    /**
     * Leaves without handing anything back, so any edits in the form are discarded.
     */
    private inner class BackButtonClickListener : View.OnClickListener {

        override fun onClick(v: View) {
            // shouldHideKeyboard is inherited from BaseFragment and is set before navigating back.
            shouldHideKeyboard = true
            activity?.onBackPressed();
        }
    }

    private inner class EditTextWatcher : TextWatcher {
        /**
         * Emptied fields are ignored, so the label keeps its previous state until a value is
         * typed. An empty field would in any case keep the copied value.
         */
        override fun afterTextChanged(editable: Editable) {
            if (editable.toString().isNotEmpty()) {
                onInputValuesChanged()
            }
        }

        override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {}
    }

    /**
     * Stores the current form as a Recurrence for a recreated screen. If the text does not parse,
     * nothing is stored and onCreate uses the appointment's recurrence instead.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val recurrence = try { recurrenceFromInputValues } catch (exception: NumberFormatException) { return }
        outState.putSerializable(Args.RECURRENCE, recurrence)
    }

    /**
     * One key serves both the fragment arguments and the saved instance state.
     */
    private object Args {
        val RECURRENCE = "RECURRENCE"
    }
}
