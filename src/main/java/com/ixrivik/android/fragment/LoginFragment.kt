/*
 * Runs the login screen: it restores server connection settings and credentials from
 * IxrivikPreferences into a form, reads them back on login, validates them and drives an
 * asynchronous chain through AuthViewModel that loads the server version, sends the login request
 * and then runs startup initialization. Fields that hold a default value are shown blank, and
 * blank fields are read back as that default. This way the stored settings and the form stay
 * interchangeable. On devices that can hold a phone number, a provisioning dialog is offered, and
 * its JSON answer is turned into connect parameters by handleProvisioningCallResponse. The inner
 * listener classes share the fragment's mode flags, and the progress bar's visibility acts as the
 * "login running" guard. Errors end up in dialogs or in the host activity's MessageListener.
 */
package com.ixrivik.android.fragment

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentActivity

import com.ixrivik.android.R
import com.ixrivik.android.activity.IncomingCallActivity
import com.ixrivik.android.dialer.CallManager
import com.ixrivik.android.enums.PermissionInfo
import com.ixrivik.android.fragment.dialogs.DialogError
import com.ixrivik.android.fragment.dialogs.DialogInvalidInput
import com.ixrivik.android.fragment.dialogs.DialogProvisioningData
import com.ixrivik.android.fragment.dialogs.DialogTrimLoginForm
import com.ixrivik.android.interfaces.MessageListener
import com.ixrivik.android.model.PhoneNumber
import com.ixrivik.android.model.dto.LoginCredentials
import com.ixrivik.android.model.dto.LoginCredentials.LoginCredentailsValidationError
import com.ixrivik.android.preferences.CapabilityPrefs
import com.ixrivik.android.preferences.VersionPrefs
import com.ixrivik.android.preferences.IxrivikPreferences
import com.ixrivik.android.server.error.DialogRetrofitErrorDetail
import com.ixrivik.android.server.error.DialogRetrofitErrorServerConnection
import com.ixrivik.android.server.model.RetrofitException
import com.ixrivik.android.server.model.asRetrofitException
import com.ixrivik.android.service.resetModules
import com.ixrivik.android.sip.SIPManager
import com.ixrivik.android.util.EmailBodyComposer
import com.ixrivik.android.util.ExternalAppOpener
import com.ixrivik.android.util.Flags
import com.ixrivik.android.util.MovableViewTouchListener
import com.ixrivik.android.util.PermissionRequester
import com.ixrivik.android.util.SoftKeyboard
import com.ixrivik.android.util.VersionUtil
import com.ixrivik.android.util.analytics.AnalyticsEvent
import com.ixrivik.android.util.analytics.IxrivikAnalytics
import com.ixrivik.android.util.conversion.StringFormatter
import com.ixrivik.android.util.data.Me
import com.ixrivik.android.util.logging.ExceptionHandler
import com.ixrivik.android.util.logging.Log
import com.ixrivik.android.viewmodel.AuthViewModel
import com.ixrivik.restclient.IxrivikConnectParameters
import com.ixrivik.restclient.core.ApiErrorCode
import com.ixrivik.restclient.util.IxrivikApiDateConverter
import com.ixrivik.restclient.validation.ValidationException
import com.ixrivik.restclient.validation.IxrivikConnectParametersValidator
import com.ixrivik.restclient.validation.IxrivikConnectParametersValidator.IxrivikConnectParametersValidationErrorType

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.functions.Action
import io.reactivex.rxjava3.functions.Consumer

import org.json.JSONObject
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * The host activity must implement MessageListener, because onAttach casts to it. It may also
 * implement LoginListener to be told when login and startup have finished.
 */
class LoginFragment : MySupportFragment(), KoinComponent {

    /**
     * Koin property delegates, resolved lazily on first access rather than at construction.
     */
    val prefs: IxrivikPreferences by inject()
    val me: Me by inject()
    val callManager: CallManager by inject()
    val softKeyboard: SoftKeyboard by inject()
    val capabilityPrefs: CapabilityPrefs by inject()
    val ixrivikAnalytics by inject<IxrivikAnalytics>()
    val versionPrefs: VersionPrefs by inject()
    val stringFormatter: StringFormatter by inject()
    private val permissionRequester: PermissionRequester by inject()
    val externalAppOpener: ExternalAppOpener by inject()
    val emailBodyComposer: EmailBodyComposer by inject()

    /**
     * Resolved from Koin's root scope on every access instead of being held in a field, so each
     * call goes back to the container.
     */
    val viewModel: AuthViewModel
        get() {
            return getKoin().scopeRegistry.rootScope.get<AuthViewModel>()
        }

    /**
     * Set in onAttach and dereferenced with !! in the error paths, so those paths rely on the
     * fragment having been attached.
     */
    private var messageListener: MessageListener? = null

    internal val TAG: String = Log.getTag(LoginFragment::class.java.simpleName)

    private val EXCEPTION_HANDLER = ExceptionHandler(TAG)

    private val VERSION_UTIL = VersionUtil()

    /**
     * Read from preferences when the fragment is constructed and then changed only by the remember
     * checkbox. It is passed into every LoginCredentials built here, and it is not written back to
     * preferences in this class.
     */
    private var shouldRememberPassword: Boolean = prefs.shouldRememberPassword()

    /**
     * True while the advanced panel is open. It also decides which field's keyboard action may
     * start a login.
     */
    private var advancedMode: Boolean = false
    /**
     * True while the password is shown in clear text.
     */
    private var showPassword: Boolean = false
    /**
     * Gates revealing the password. It is false when a stored password was restored, and it
     * becomes true only when the user types a fresh password from the start of the field.
     */
    private var okToShowPassword: Boolean = false

    /**
     * Builds connect parameters from the form, with all spaces removed from the text fields. An
     * empty tenant becomes "master", an empty port becomes 0, and empty timeouts become the
     * preference defaults. Non-numeric numbers become -1 through getNumberInput. The values are
     * written into the object returned by prefs.ixrivikConnectParameters, and that object is
     * returned. Persisting it is left to validateAndStartLogin.
     */
    private fun getIxrivikConnectParametersFromInput(): IxrivikConnectParameters {
        val webHost = stringFormatter.removeSpaces(requireView().findViewById<EditText>(R.id.credentials_web_host).text.toString())
        val tenant: String =
            stringFormatter.removeSpaces(getStringInput(requireView().findViewById(R.id.credentials_tenant), "master"))
        // For example, "" gives 0, "8080" gives 8080 and "80a" gives -1.
        val port = getNumberInput(
            requireView().findViewById(R.id.credentials_port),
            0,
        )
        val database: String =
            stringFormatter.removeSpaces(requireView().findViewById<EditText>(R.id.credentials_database).text.toString())
        val applicationHost: String =
            stringFormatter.removeSpaces(requireView().findViewById<EditText>(R.id.credentials_application_host).text.toString())
        val connectTimeout = getNumberInput(
            requireView().findViewById(R.id.login_connection_timeout),
            IxrivikPreferences.DEFAULT_CONNECT_TIMEOUT,
        )
        val socketTimeout =
            getNumberInput(
                requireView().findViewById(R.id.login_socket_timeout),
                IxrivikPreferences.DEFAULT_SOCKET_TIMEOUT,
            )
        val ixrivikConnectParameters = prefs.ixrivikConnectParameters
        ixrivikConnectParameters.apply {
            this.webHost = webHost
            this.tenant = tenant
            webPort = port
            this.database = database
            ixrivikHost = applicationHost
            this.connectTimeout = connectTimeout
            this.socketTimeout = socketTimeout
        }
        return ixrivikConnectParameters
    }

    /**
     * Spaces are removed before wrapping, so "0171 123 45" becomes PhoneNumber("017112345").
     * Format checks happen later in validateMobileNumber.
     */
    private fun getMobileNumberFromInput(): PhoneNumber {
        val number =
            PhoneNumber(
                stringFormatter.removeSpaces(
                    requireView().findViewById<EditText>(R.id.credentials_mobile_number).text.toString(),
                ),
            )
        return number
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host context does not implement MessageListener.
        messageListener = context as MessageListener
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val rootView = inflater.inflate(R.layout.login_fragment, container, false)
        // The watchers are attached before initSavedIxrivikConnectionParameters fills the fields,
        // so restoring values also fires them. The state they set is overridden further down.
        rootView.findViewById<EditText>(R.id.credentials_password).addTextChangedListener(PasswordKeyWatcher(rootView))
        rootView
            .findViewById<ImageView>(R.id.credentials_show_password)
            .setOnClickListener(ShowHidePasswordClicked())
        rootView.findViewById<EditText>(R.id.credentials_web_host).addTextChangedListener(HostKeyWatcher(rootView))
        rootView.findViewById<CheckBox>(R.id.credentials_remember_password)
            .setOnCheckedChangeListener(RememberCheckboxToggled())
        rootView.findViewById<TextView>(R.id.credentialsAdvancedToggle)
            .setOnClickListener(AdvancedClicked())
        rootView.findViewById<ConstraintLayout>(R.id.credentialsLoginBar).setOnClickListener(OnLoginAction())
        rootView.findViewById<TextView>(R.id.sendFeedback).setOnClickListener { sendEmail() }
        // On tablets the width of the login column is checked after every layout pass.
        if (Flags.isTablet) {
            val layout = rootView.findViewById<LinearLayout>(R.id.loginView)
            layout.viewTreeObserver.addOnGlobalLayoutListener {
                checkLayoutResize(rootView)
            }
        }

        val telephonyManager = requireActivity().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val simState = telephonyManager.simState
        val chromeBook = Flags.isChromeBook

        // On a ChromeBook or tablet without a usable SIM, the mobile number field and its
        // provisioning shortcut are hidden and no provisioning dialog is offered. Every other
        // device goes through initProvisioningDialog.
        if ((chromeBook || Flags.isTablet) && (simState == TelephonyManager.SIM_STATE_ABSENT || simState == TelephonyManager.SIM_STATE_UNKNOWN)) {
            val backToTanCode = rootView.findViewById<ImageView>(R.id.back_to_tan_code)
            backToTanCode.visibility = View.GONE
            val mobileNumber = rootView.findViewById<EditText>(R.id.credentials_mobile_number)
            mobileNumber.visibility = View.GONE
            rootView.findViewById<EditText>(R.id.credentials_mobile_number).setText("")
        } else {
            initProvisioningDialog(rootView)
        }

        // Runs after the watchers are attached, and it sets the web host before the tenant and
        // advanced fields. HostKeyWatcher clears those fields on a host change, so that order lets
        // the stored values survive.
        initSavedIxrivikConnectionParameters(rootView)
        // The value matches the current flag, so the listener attached above has nothing to
        // change.
        rootView.findViewById<CheckBox>(R.id.credentials_remember_password).isChecked =
            shouldRememberPassword
        // A restored non-empty password hides the show-password icon and blocks revealing it. This
        // also undoes anything PasswordKeyWatcher did while the saved password was being set.
        okToShowPassword = rootView.findViewById<EditText>(R.id.credentials_password).text.isEmpty()
        rootView.findViewById<ImageView>(R.id.credentials_show_password).visibility =
            if (okToShowPassword) {
                View.VISIBLE
            } else {
                View.GONE
            }
        rootView.findViewById<EditText>(R.id.credentials_tenant)
            .setOnEditorActionListener(StartLoginFromSoftKeyboardListener())
        rootView.findViewById<EditText>(R.id.login_socket_timeout)
            .setOnEditorActionListener(StartLoginFromSoftKeyboardListener())
        return rootView
    }

    /**
     * Without READ_PHONE_NUMBERS, every permission in PermissionInfo.ALL is requested through
     * ProvisioningPermissionListener, and the back-to-TAN-code button is not wired here. With the
     * permission, the button reopens the dialog at once and the dialog is also shown automatically
     * after a delay.
     */
    private fun initProvisioningDialog(rootView: View) {
        if (
            ActivityCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.READ_PHONE_NUMBERS,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            val permissionInfos = PermissionInfo.ALL
            permissionRequester.requestPermissionsAndCallbackIfAllGranted(
                requireActivity(),
                ProvisioningPermissionListener(this, rootView, permissionInfos),
                permissionInfos,
            )
        } else {
            rootView
                .findViewById<ImageView>(R.id.back_to_tan_code)
                .setOnClickListener {
                    showProvisioningDialog()
                }
            showProvisioningDialogDelayed()
        }
    }

    /**
     * Posts to the main looper with a 750 ms delay. The fragment may have lost its activity in
     * that time, and showProvisioningDialog calls requireActivity, which throws when detached, so
     * the activity is checked first.
     */
    internal fun showProvisioningDialogDelayed() {
        Handler(Looper.getMainLooper()).postDelayed(
            {
                if (activity != null) {
                    showProvisioningDialog()
                }
            },
            750,
        )
    }

    /**
     * Caps the login column at 1080 pixels. Setting the layout params triggers another layout
     * pass. The width is then exactly 1080, which is not greater than 1080, so the resize does not
     * repeat.
     */
    private fun checkLayoutResize(rootView: View) {
        if (rootView.findViewById<LinearLayout>(R.id.loginView).width > 1080) {
            val params =
                rootView
                    .findViewById<LinearLayout>(R.id.loginView)
                    .layoutParams
            params.width = 1080
            rootView.findViewById<LinearLayout>(R.id.loginView).layoutParams = params
        }
    }

    /**
     * Does nothing when the fragment has no activity. Otherwise it composes the log email body and
     * hands it to an external email app.
     */
    private fun sendEmail() {
        val activity = activity
        if (activity != null) {
            val body = emailBodyComposer.getPushLogsEmailBody()
            externalAppOpener.sendEmail(activity, body)
        }
    }

    internal fun showProvisioningDialog() {
        DialogProvisioningData.newInstance(requireActivity(), ProvisioningCallback(this))
    }

    /**
     * Turns the provisioning JSON answer into host-only connect parameters and stores the token
     * data in preferences on the way. A value that is not a JSON object makes the JSONObject
     * constructor throw JSONException to the caller.
     */
    internal fun handleProvisioningCallResponse(
        value: String,
        number: String,
    ): IxrivikConnectParameters {
        // For example, {"authentication":"T","tenant":"","host":"h"} gives authToken T, tenant
        // "master" because the tenant is empty, and host h.
        val jsonObject = JSONObject(value)
        // Missing keys fall back to what the form currently holds, read through
        // getIxrivikConnectParametersFromInput.
        var authToken = getIxrivikConnectParametersFromInput().authToken
        if (jsonObject.has("authentication")) {
            authToken = jsonObject.getString("authentication")
        }
        // The tenant is not taken from the form. A missing or empty "tenant" always gives
        // "master".
        var tenant = "master"
        if (jsonObject.has("tenant")) {
            val jsonTenant = jsonObject.getString("tenant")
            if (jsonTenant.isNotEmpty()) {
                tenant = jsonTenant
            }
            getIxrivikConnectParametersFromInput().authToken = tenant
        }
        var host = getIxrivikConnectParametersFromInput().webHost
        if (jsonObject.has("host") && jsonObject.getString("host").isNotEmpty()) {
            host = jsonObject.getString("host")
        }
        if (jsonObject.has("renewalToken")) {
            prefs.saveRenewalToken(jsonObject.getString("renewalToken"))
        }
        // Parsed as an API date string into the token's expiry calendar.
        if (jsonObject.has("validUntil")) {
            prefs.authTokenValidUntil =
                IxrivikApiDateConverter.getCalendarFromIxrivikApiString(
                    jsonObject.getString("validUntil"),
                    false,
                )
        }
        // The mobile number and the token are saved to preferences here. The returned parameters
        // themselves are not saved.
        prefs.myMobileNumber = number
        // Port 0 and null application host and database give a host-only configuration, with the same
        // 60000 and 120000 timeouts that the form uses as defaults.
        val parameters =
            IxrivikConnectParameters(
                host,
                0,
                null,
                null,
                tenant,
                "api",
                "v1",
                authToken,
                IxrivikPreferences.DEFAULT_CONNECT_TIMEOUT,
                IxrivikPreferences.DEFAULT_SOCKET_TIMEOUT,
            )
        prefs.authToken = authToken
        return parameters
    }

    /**
     * Fills the form from preferences. Through setTextInput and setNumberInput, any setting equal
     * to its default is shown as an empty field, for example tenant "master" or port 0.
     */
    private fun initSavedIxrivikConnectionParameters(rootView: View) {
        rootView.findViewById<EditText>(R.id.credentials_user_name)
            .setText(prefs.userName)
        rootView.findViewById<EditText>(R.id.credentials_password).setText(prefs.password)
        rootView.findViewById<EditText>(R.id.credentials_mobile_number).setText(prefs.myMobileNumber)

        val ixrivikConnectParameters = prefs.ixrivikConnectParameters

        // Setting the host fires HostKeyWatcher, which blanks the tenant and advanced fields. The
        // statements below then write the stored values back.
        rootView
            .findViewById<EditText>(R.id.credentials_web_host)
            .setText(ixrivikConnectParameters.webHost)
        setTextInput(
            rootView.findViewById(R.id.credentials_tenant),
            ixrivikConnectParameters.tenant,
            "master",
        )

        setNumberInput(
            rootView.findViewById(R.id.credentials_port),
            ixrivikConnectParameters.webPort,
            0,
        )

        rootView
            .findViewById<EditText>(R.id.credentials_database)
            .setText(ixrivikConnectParameters.database)
        rootView
            .findViewById<EditText>(R.id.credentials_application_host)
            .setText(ixrivikConnectParameters.ixrivikHost)
        setNumberInput(
            rootView.findViewById(R.id.login_connection_timeout),
            ixrivikConnectParameters.connectTimeout,
            IxrivikPreferences.DEFAULT_CONNECT_TIMEOUT,
        )
        setNumberInput(
            rootView.findViewById(R.id.login_socket_timeout),
            ixrivikConnectParameters.socketTimeout,
            IxrivikPreferences.DEFAULT_SOCKET_TIMEOUT,
        )
    }

    /**
     * Number variant of setTextInput that compares the decimal text, so 0 against a default of 0
     * gives a blank field.
     */
    private fun setNumberInput(
        editText: EditText,
        value: Int,
        defaultValue: Int,
    ) {
        setTextInput(editText, value.toString(), defaultValue.toString())
    }

    /**
     * Writes an empty field when the value equals the default, and the value itself otherwise. A
     * null value, which is never equal to the non-null default, is passed to setText as is.
     * getStringInput reverses this mapping.
     */
    private fun setTextInput(
        editText: EditText,
        value: String?,
        defaultValue: String,
    ) {
        editText.setText(if (value == defaultValue) "" else value)
    }

    /**
     * Each time the screen resumes, the keyboard is kept hidden and the back-to-calls button is
     * shown only while a call is running.
     */
    override fun onResume() {
        super.onResume()
        // A call counts as running when there is at least one active GSM call or at least one
        // active or connecting SIP call. A missing SIPManager instance counts as zero.
        val hasActiveCalls =
            callManager.numberOfActiveGSMCalls() >= 1 ||
                (SIPManager.instance?.numberOfActiveOrConnectingCalls ?: 0) >= 1
        val activity = activity
        if (activity != null) {
            val window = activity.window
            if (window != null) {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
            }
        }
        if (!hasActiveCalls) {
            requireView().findViewById<ImageButton?>(R.id.iv_back_to_calls)?.visibility = View.GONE
        } else {
            requireView()
                .findViewById<ImageButton>(R.id.iv_back_to_calls)
                .setOnTouchListener(MovableViewTouchListener())
            requireView().findViewById<ImageButton?>(R.id.iv_back_to_calls)?.visibility = View.VISIBLE
            // NEW_TASK together with CLEAR_TOP brings up the call screen, clearing any activities
            // above an existing instance of it.
            requireView().findViewById<ImageButton?>(R.id.iv_back_to_calls)?.setOnClickListener {
                val intent =
                    Intent(
                        requireContext(),
                        IncomingCallActivity::class.java,
                    )
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
            }
        }
    }

    /**
     * While a login or startup runs, the button is made INVISIBLE so it keeps its space, and the
     * progress bar appears. startLogin reads the progress bar's visibility as its "already
     * running" flag, so the two must stay in step.
     */
    private fun toggleLoginViews(isLoggingInOrInitializing: Boolean) {
        if (isLoggingInOrInitializing) {
            requireView().findViewById<ProgressBar>(R.id.credentialsLoginProgressBar).visibility =
                View.VISIBLE
            requireView().findViewById<FrameLayout>(R.id.credentialsLoginButton).visibility =
                View.INVISIBLE
        } else {
            requireView().findViewById<ProgressBar>(R.id.credentialsLoginProgressBar).visibility =
                View.GONE
            requireView().findViewById<FrameLayout>(R.id.credentialsLoginButton).visibility =
                View.VISIBLE
        }
    }

    /**
     * An empty field yields defaultNumber. Text that Int parsing rejects yields invalidNumberValue
     * (-1 unless given), which leaves the rejection to the validators.
     */
    private fun getNumberInput(editText: EditText, defaultNumber: Int, invalidNumberValue: Int = -1): Int {
        val input = getStringInput(editText, defaultNumber.toString())
        var returnValue: Int
        try {
            returnValue = input.toInt()
        } catch (e: NumberFormatException) {
            returnValue = invalidNumberValue
        }
        return returnValue
    }

    /**
     * Returns the raw field text, or defaultValue when the field is empty. The text is not
     * trimmed, so a single space is returned as " ".
     */
    private fun getStringInput(editText: EditText, defaultValue: String): String {
        var value = defaultValue
        val input = editText.text.toString()
        if (input.isNotEmpty()) {
            value = input
        }
        return value
    }

    /**
     * The user name and password are taken untrimmed, which lets startLogin detect trailing
     * spaces. The database and application host come from the already-built connect parameters,
     * not from the fields again.
     */
    private fun getLoginCredentialsFromInput(xcp: IxrivikConnectParameters): LoginCredentials {
        val username = requireView().findViewById<EditText>(R.id.credentials_user_name).text.toString()
        val password = requireView().findViewById<EditText>(R.id.credentials_password).text.toString()
        val credentials =
            LoginCredentials(
                username,
                password,
                prefs.uniqueDeviceId,
                xcp.database,
                xcp.ixrivikHost,
                getMobileNumberFromInput(),
                shouldRememberPassword,
            )
        return credentials
    }

    /**
     * Returns true only when validation passes. Each handled error shows one dialog and returns
     * false. Configuration errors such as a bad user space, database or host name are also logged
     * and reported through EXCEPTION_HANDLER. Without an activity it returns false and shows
     * nothing.
     */
    private fun validateLoginCredentials(loginCredentials: LoginCredentials): Boolean {
        if (activity != null) {
            try {
                loginCredentials.validate("com.ixrivik.android")
                return true
            } catch (e: ValidationException) {
                // The error type is cast with as, so a type of another enum would throw
                // ClassCastException instead of reaching else.
                when (e.getValidationErrorType() as LoginCredentailsValidationError) {
                    LoginCredentailsValidationError.INVALID_USERNAME -> {
                        DialogInvalidInput.newInstance(
                            requireContext(),
                            requireActivity().getString(R.string.no_user_name),
                        ).show(activity)
                        return false
                    }

                    LoginCredentailsValidationError.INVALID_PASSWORD -> {
                        DialogInvalidInput.newInstance(
                            requireContext(),
                            requireActivity().getString(R.string.no_password),
                        ).show(activity)
                        return false
                    }

                    LoginCredentailsValidationError.INVALID_USERSPACE, LoginCredentailsValidationError.NULL_DATABASE, LoginCredentailsValidationError.NULL_HOST_NAME -> {
                        DialogError.newInstance(
                            requireContext(),
                            requireActivity().getString(R.string.error_message_login),
                        ).show(activity)
                        EXCEPTION_HANDLER.logAndReport(e)
                        return false
                    }

                    else -> {
                        return false
                    }
                }
            }
        } else {
            return false
        }
    }

    /**
     * Each failure branch shows at most one dialog and falls through to return false. Only a
     * successful validate returns true. Database and application host errors are also reported,
     * because they are not something the user typed wrong in the basic form.
     */
    private fun validateConnectParameters(xcp: IxrivikConnectParameters): Boolean {
        val activity = activity
        if (activity != null) {
            try {
                val ixrivikConnectParametersValidator = IxrivikConnectParametersValidator()
                ixrivikConnectParametersValidator.validate(xcp)
                return true
            } catch (e: ValidationException) {
                when (e.getValidationErrorType() as IxrivikConnectParametersValidationErrorType) {
                    IxrivikConnectParametersValidationErrorType.NULL_WEB_HOST -> {
                        DialogInvalidInput.newInstance(
                            requireContext(),
                            requireActivity().getString(R.string.no_host),
                        ).show(activity)
                    }
                    IxrivikConnectParametersValidationErrorType.INVALID_WEB_HOST -> {
                        DialogInvalidInput.newInstance(
                            requireContext(),
                            requireActivity().getString(R.string.login_error_invalidURL),
                        ).show(activity)
                    }
                    IxrivikConnectParametersValidationErrorType.INVALID_TENANT -> {
                        DialogInvalidInput.newInstance(
                            requireContext(),
                            requireActivity().getString(R.string.no_tenant),
                        ).show(activity)
                    }
                    IxrivikConnectParametersValidationErrorType.INVALID_PORT -> {
                        DialogInvalidInput.newInstance(
                            requireContext(),
                            requireActivity().getString(R.string.port_invalid),
                        ).show(activity)
                    }
                    IxrivikConnectParametersValidationErrorType.INVALID_CONNECT_TIMEOUT,
                    IxrivikConnectParametersValidationErrorType.INVALID_SOCKET_TIMEOUT,
                    -> {
                        DialogInvalidInput.newInstance(
                            requireContext(),
                            requireActivity().getString(R.string.timeout_invalid),
                        ).show(activity)
                    }
                    IxrivikConnectParametersValidationErrorType.NULL_DATABASE, IxrivikConnectParametersValidationErrorType.NULL_IXRIVIK_HOST -> {
                        DialogError.newInstance(
                            requireContext(),
                            requireActivity().getString(R.string.error_message_login),
                        ).show(activity)
                        EXCEPTION_HANDLER.logAndReport(e)
                    }
                    else -> {}
                }
            }
        }
        // Reached on every validation failure and whenever the fragment has no activity.
        return false
    }

    /**
     * A number that is unknown or valid is accepted. A null number or an invalid one shows the
     * invalid-phone dialog. With no activity it returns false.
     */
    private fun validateMobileNumber(mobileNumber: PhoneNumber?): Boolean {
        val activity = activity
        if (activity != null) {
            if (mobileNumber != null && (mobileNumber.isUnknown() || mobileNumber.isValid())) {
                return true
            } else {
                DialogInvalidInput.newInstance(
                    requireContext(),
                    requireActivity().getString(R.string.error_message_invalid_phone_number),
                ).show(activity)
            }
        }
        return false
    }

    /**
     * Implemented optionally by the host activity, which onLoginSuccess notifies after startup
     * initialization succeeds.
     */
    interface LoginListener {
        fun onComplete()
    }

    /**
     * Holds the login sequence: startLogin, then validateAndStartLogin, then loadVersionInfo, then
     * onVersionInfoLoaded, then startLoginRequest. The steps hand over through the RxJava callback
     * classes and the error handlers here. StartLoginFromSoftKeyboardListener also creates an
     * instance to start a login without a click.
     */
    internal inner class OnLoginAction : View.OnClickListener {
        /**
         * Exposes the enclosing fragment to code that holds only this listener.
         */
        internal val fragment: LoginFragment get() = this@LoginFragment

        override fun onClick(v: View) {
            startLogin()
            ixrivikAnalytics.logEvent(AnalyticsEvent.LOGIN_BUTTON_TOUCHED)
        }

        /**
         * Does nothing while the progress bar is visible, so repeated taps cannot start a second
         * login.
         */
        fun startLogin() {
            if (requireView().findViewById<ProgressBar>(R.id.credentialsLoginProgressBar).visibility == View.VISIBLE) {
                return
            }
            softKeyboard.hide(activity)
            val ixrivikConnectParameters = getIxrivikConnectParametersFromInput()
            val loginCredentials = getLoginCredentialsFromInput(ixrivikConnectParameters)
            // Only a trailing space counts. For example, "anna " triggers the trim dialog, while "
            // anna" and a trailing tab do not.
            val trimUserName = loginCredentials.username.endsWith(" ")
            val trimPassword = loginCredentials.password.endsWith(" ")
            if (trimUserName || trimPassword) {
                val dialogTrimLoginForm =
                    DialogTrimLoginForm.newInstance(
                        requireContext(),
                        trimUserName,
                        trimPassword,
                    )
                // The OK listener receives the untrimmed credentials and parameters built above,
                // so the dialog's follow-up works on exactly this input.
                dialogTrimLoginForm.setOkClickListener(
                    StartLoginOkListener(this, dialogTrimLoginForm, loginCredentials, ixrivikConnectParameters),
                )
                dialogTrimLoginForm.show(activity)
            } else {
                validateAndStartLogin(loginCredentials, ixrivikConnectParameters)
            }
        }

        /**
         * The || chain stops at the first failed check, so the user sees at most one dialog per
         * attempt, in the order credentials, connection, mobile number.
         */
        internal fun validateAndStartLogin(
            loginCredentials: LoginCredentials,
            xcp: IxrivikConnectParameters,
        ) {
            if (!validateLoginCredentials(loginCredentials) || !validateConnectParameters(xcp) ||
                !this@LoginFragment.validateMobileNumber(loginCredentials.mobileNumber)
            ) {
            } else {
                // Before the request, the old token is cleared, the new connection settings are
                // persisted and the modules are reset, so the login talks to the host just
                // entered. The progress state is switched on before the version request starts.
                prefs.clearAuthToken()
                prefs.saveConnectParameters(xcp)
                resetModules()
                toggleLoginViews(true)
                loadVersionInfo(loginCredentials)
                ixrivikAnalytics.trackLoginEvent(xcp)
            }
        }

        /**
         * The subscription goes into compositeDisposable, and results are delivered on the main
         * thread, where LoadVersionInfoAction and LoadVersionInfoErrorConsumer handle success and
         * failure.
         */
        private fun loadVersionInfo(loginCredentials: LoginCredentials) {
            compositeDisposable.addAll(
                viewModel
                    .loadServerVersion()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        LoadVersionInfoAction(this, loginCredentials),
                        LoadVersionInfoErrorConsumer(this),
                    ),
            )
        }

        /**
         * The callback may arrive after the fragment was detached. In that case nothing happens
         * and the progress bar is left as it was.
         */
        internal fun onVersionInfoLoaded(loginCredentials: LoginCredentials) {
            if (isAdded && activity != null) {
                // An unsupported server or API version ends the attempt here. The progress state
                // is reset and the unsupported-version dialog is shown.
                if (VERSION_UTIL.supportsServerAndApiVersion()) {
                    startLoginRequest(loginCredentials)
                } else {
                    toggleLoginViews(false)
                    if (activity != null) {
                        VERSION_UTIL.showServerOrApiVersionUnsupportedErrorDialog(
                            activity!!,
                            null,
                            null,
                        )
                    }
                }
            }
        }

        /**
         * Its result goes to StartLoginRequestAction or StartLoginRequestErrorConsumer on the main
         * thread, and the subscription is kept in compositeDisposable.
         */
        private fun startLoginRequest(loginCredentials: LoginCredentials) {
            compositeDisposable.addAll(
                viewModel.login(loginCredentials)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        StartLoginRequestAction(this),
                        StartLoginRequestErrorConsumer(this),
                    ),
            )
        }

        internal fun onLoginErrorTokenDurationInvalid(retrofitException: RetrofitException) {
            if (isAdded && activity != null) {
                toggleLoginViews(false)
                // The message is the generic login error, a space, the contact-admin text, then a
                // newline and the token-duration text.
                val finalMessage =
                    (requireActivity().getString(R.string.error_message_login) + " ") +
                        requireActivity().getString(R.string.error_message_contact_admin) + "\n" +
                        requireActivity().getString(R.string.error_message_invalid_token_duration)
                val title = requireActivity().getString(R.string.error_dialog_title_server_error)
                DialogRetrofitErrorDetail.newInstance(title, finalMessage).setDetailInfo(retrofitException).show(
                    activity,
                )
            }
        }

        /**
         * Specific errors get their own dialog. Anything handleSpecificErrors does not claim falls
         * back to the host's generic error dialog with the login error message.
         */
        internal fun onLoginError(retrofitException: RetrofitException) {
            if (isAdded && activity != null) {
                toggleLoginViews(false)
                if (!handleSpecificErrors(retrofitException, activity)) {
                    messageListener!!.showRetrofitErrorDialog(
                        retrofitException,
                        getString(R.string.error_message_login),
                    )
                }
            }
        }

        /**
         * Returns true when it has shown a dialog itself. Connection problems, meaning HOST_ERROR
         * or CONNECT_TIME_OUT, are checked before the API error code.
         */
        private fun handleSpecificErrors(
            retrofitException: RetrofitException,
            activity: FragmentActivity?,
        ): Boolean {
            var dialog: DialogRetrofitErrorDetail

            return if (retrofitException.category == RetrofitException.Category.HOST_ERROR ||
                retrofitException.category == RetrofitException.Category.CONNECT_TIME_OUT
            ) {
                DialogRetrofitErrorServerConnection.newInstance(requireContext(), true)
                    .setDetailInfo(retrofitException).show(activity)
                true
            } else {
                // A response without an error payload becomes -1, which matches neither code
                // below, so such errors return false.
                val errorCode = retrofitException.errorPayload?.errorCode ?: -1
                if (errorCode == ApiErrorCode.WRONG_USER_PASSWORD_TENANT.code()) {
                    dialog =
                        DialogRetrofitErrorDetail.newInstance(
                            requireContext(),
                            getString(R.string.error_message_invalid_user_password_tenant),
                        )
                    dialog.setDetailInfo(retrofitException)
                    dialog.show(activity)
                    true
                } else if (errorCode == ApiErrorCode.RESOURCE_NOT_FOUND.code()) {
                    if (activity != null) {
                        VERSION_UTIL.showServerOrApiVersionUnsupportedErrorDialog(
                            activity,
                            retrofitException,
                            null,
                        )
                    }
                    // Counted as handled even when no activity was available to show the dialog.
                    true
                } else {
                    false
                }
            }
        }
    }

    /**
     * Appends the registration-specific explanation when there is one. A phone number registered
     * by another user is checked before an unregistered device.
     */
    private fun getFinalErrorMessage(
        retrofitException: RetrofitException,
        errorMessage: String,
    ): String {
        val finalErrorMessage =
            when {
                retrofitException.isPhoneNumberAlreadyRegisteredByAnotherUser() -> requireActivity().getString(R.string.error_message_register_phone_already_registered)
                retrofitException.isDeviceNotRegistered() -> requireActivity().getString(R.string.error_message_register_phone)
                else -> ""
            }
        // For example, "Login failed" with an unregistered device becomes "Login failed" plus a
        // newline and the register-phone text. An empty extra, or one equal to the message, leaves
        // it unchanged.
        if (errorMessage != finalErrorMessage && finalErrorMessage.isNotEmpty()) {
            return errorMessage + ("\n" + finalErrorMessage)
        } else {
            return errorMessage
        }
    }

    /**
     * Starts the startup initialization with me and results delivered on the main thread. The
     * progress state is cleared on both success and failure.
     */
    fun onLoginSuccess() {
        compositeDisposable.addAll(
            viewModel.initStartup(true, me)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    Action {
                        toggleLoginViews(false)
                        // A host that is not a LoginListener is simply not notified.
                        if (activity is LoginListener) {
                            (activity as LoginListener).onComplete()
                        }
                        // Runs after the host is notified, with the call strategy read from
                        // capabilityPrefs.
                        SIPManager.toggleSipService(activity, prefs, capabilityPrefs.callStrategy, false)
                    },
                    Consumer { throwable: Throwable? ->
                        val retrofitException = asRetrofitException(throwable!!)
                        // A missing contextual message becomes "", so only the registration
                        // explanation, if any, ends up in the dialog.
                        val finalErrorMessage = getFinalErrorMessage(retrofitException, retrofitException.contextualMessage ?: "")
                        messageListener!!.showRetrofitErrorDialog(retrofitException, finalErrorMessage)
                        toggleLoginViews(false)
                    },
                ),
        )
    }

    /**
     * Makes the show-password icon available once typing starts a password from scratch.
     */
    private inner class PasswordKeyWatcher(private val rootView: View) : TextWatcher {
        override fun onTextChanged(
            s: CharSequence,
            start: Int,
            before: Int,
            count: Int,
        ) {
            // The condition means the text starts at position 0 and grows by exactly one
            // character. That is true when the first character goes into an empty field, with
            // start 0, before 0 and count 1. It is false when a restored password is set, because
            // count is its length, and false when selected text is replaced.
            if (start == 0 && count - before == 1) {
                okToShowPassword = true
                rootView.findViewById<ImageView>(R.id.credentials_show_password).visibility = View.VISIBLE
            }
        }

        override fun beforeTextChanged(
            s: CharSequence,
            start: Int,
            count: Int,
            after: Int,
        ) {
        }

        override fun afterTextChanged(s: Editable) {
        }
    }

    /**
     * Hiding is always possible. Showing also needs okToShowPassword, so a restored password stays
     * masked until it is retyped.
     */
    private inner class ShowHidePasswordClicked : View.OnClickListener {
        override fun onClick(v: View) {
            if (showPassword) {
                showPassword = false
                val txtPassword = requireView().findViewById<EditText>(R.id.credentials_password)
                txtPassword.inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
                // Places the cursor at the end of the text again after the input type changes.
                txtPassword.setSelection(txtPassword.text.length)
                requireView().findViewById<ImageView>(R.id.credentials_show_password)
                    .setImageResource(R.drawable.ic_visibility_off_black)
            } else if (okToShowPassword) {
                showPassword = true
                val txtPassword = requireView().findViewById<EditText>(R.id.credentials_password)
                txtPassword.inputType = InputType.TYPE_CLASS_TEXT
                txtPassword.setSelection(txtPassword.text.length)
                requireView().findViewById<ImageView>(R.id.credentials_show_password)
                    .setImageResource(R.drawable.ic_visibility_black)
            }
        }
    }

    // A changed host resets the tenant and the advanced settings to their defaults.
    private inner class HostKeyWatcher(private val rootView: View) : TextWatcher {
        override fun onTextChanged(
            s: CharSequence,
            start: Int,
            before: Int,
            count: Int,
        ) {
        }

        override fun beforeTextChanged(
            s: CharSequence,
            start: Int,
            count: Int,
            after: Int,
        ) {
        }

        /**
         * Runs on every edit of the host and also on the programmatic setText when the form is
         * restored. Writing "master" against the default "master" leaves the tenant blank, which
         * getStringInput reads back as "master".
         */
        override fun afterTextChanged(s: Editable) {
            setTextInput(
                rootView.findViewById(R.id.credentials_tenant),
                "master",
                "master",
            )
            clearAdvancedInput()
        }

        /**
         * Uses the same value as the default in each call, so the port and timeout fields end up
         * empty and are read back as 0 and the preference defaults.
         */
        private fun clearAdvancedInput() {
            setNumberInput(
                rootView.findViewById(R.id.credentials_port),
                0,
                0,
            )
            rootView.findViewById<EditText>(R.id.credentials_database).setText("")
            rootView.findViewById<EditText>(R.id.credentials_application_host).setText("")
            setNumberInput(
                rootView.findViewById(R.id.login_connection_timeout),
                IxrivikPreferences.DEFAULT_CONNECT_TIMEOUT,
                IxrivikPreferences.DEFAULT_CONNECT_TIMEOUT,
            )
            setNumberInput(
                rootView.findViewById(R.id.login_socket_timeout),
                IxrivikPreferences.DEFAULT_SOCKET_TIMEOUT,
                IxrivikPreferences.DEFAULT_SOCKET_TIMEOUT,
            )
        }
    }

    /**
     * The advanced panel and the app logo always swap visibility, so exactly one of them is shown.
     */
    private inner class AdvancedClicked : View.OnClickListener {
        override fun onClick(v: View) {
            if (!advancedMode) {
                advancedMode = true
                requireView().findViewById<ConstraintLayout>(R.id.llAdvancedCredentials).visibility = View.VISIBLE
                requireView().findViewById<ImageView>(R.id.ivCredentialsAppLogo).visibility = View.GONE
            } else {
                advancedMode = false
                requireView().findViewById<ConstraintLayout>(R.id.llAdvancedCredentials).visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.ivCredentialsAppLogo).visibility = View.VISIBLE
            }
        }
    }

    private inner class RememberCheckboxToggled : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(
            buttonView: CompoundButton,
            isChecked: Boolean,
        ) {
            // Only the in-memory flag changes. It takes effect through the next LoginCredentials
            // built by getLoginCredentialsFromInput.
            shouldRememberPassword = isChecked
        }
    }

    // Starts the login from the keyboard action of the last visible field once the form is filled in.
    private inner class StartLoginFromSoftKeyboardListener : TextView.OnEditorActionListener {
        override fun onEditorAction(
            textView: TextView,
            actionId: Int,
            event: KeyEvent?,
        ): Boolean {
            // Both the tenant and socket timeout fields carry this listener. Only the last visible
            // field reacts: the tenant in basic mode, the socket timeout in advanced mode.
            val correctEditText =
                if (advancedMode) {
                    textView == requireView().findViewById<EditText>(R.id.login_socket_timeout)
                } else {
                    textView == requireView().findViewById<EditText>(R.id.credentials_tenant)
                }
            if (correctEditText) {
                val done = actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT
                // A hardware Enter key sends IME_NULL with a key event. Only the key-up event is
                // accepted, so one press starts one login.
                val enterUp =
                    actionId == EditorInfo.IME_NULL &&
                        event != null &&
                        event.action == KeyEvent.ACTION_UP
                if (done || enterUp) {
                    // Only the user name, password and host must be non-empty here. Tenant, port
                    // and timeouts may stay blank because blank means default.
                    val completeForm =
                        requireView().findViewById<EditText>(R.id.credentials_user_name).text.toString().length > 0 &&
                            requireView().findViewById<EditText>(R.id.credentials_password).text.toString().length > 0 &&
                            requireView().findViewById<EditText>(R.id.credentials_web_host).text.toString().length > 0
                    if (completeForm) {
                        // A fresh OnLoginAction still shares the fragment state, and its
                        // progress-bar guard prevents a second run.
                        OnLoginAction().startLogin()
                        return true
                    }
                }
            }
            // Returning false leaves the action to the default handling, for example moving the
            // focus.
            return false
        }
    }
}
