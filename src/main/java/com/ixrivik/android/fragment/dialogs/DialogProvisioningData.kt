package com.ixrivik.android.fragment.dialogs

import android.Manifest
import android.annotation.TargetApi
import android.app.Activity
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.PowerManager
import android.telephony.TelephonyManager
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StyleRes
import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bosphere.filelogger.FL
import com.google.android.gms.auth.api.credentials.Credentials
import com.google.android.gms.auth.api.credentials.HintRequest
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.rilixtech.widget.countrycodepicker.CountryCodePicker
import com.ixrivik.android.R
import com.ixrivik.android.apicall.LoginProvisioningRequest
import com.ixrivik.android.interfaces.ProvisioningLoginCallback
import com.ixrivik.android.preferences.IxrivikPreferences
import com.ixrivik.android.service.FCMService
import com.ixrivik.android.util.Flags
import com.ixrivik.android.util.IntentHandler
import com.ixrivik.android.util.SoftKeyboard
import com.ixrivik.android.util.analytics.AnalyticsEvent
import com.ixrivik.android.util.analytics.IxrivikAnalytics
import com.ixrivik.android.util.logging.Log
import io.michaelrocks.libphonenumber.android.NumberParseException
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil.PhoneNumberType
import io.michaelrocks.libphonenumber.android.Phonenumber
import org.json.JSONObject
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.util.Locale

/**
 * A dialog built only through newInstance, which inflates the layout, wires its listeners,
 * registers its receivers and shows it. Its state and helpers live in the companion object, so
 * only one instance should be live at a time.
 */
class DialogProvisioningData(context: FragmentActivity, @StyleRes themeResId: Int): Dialog(context, themeResId) {


    /**
     * These fields are shared by every instance. A second newInstance overwrites the receivers and
     * bottomSheetFinal before the first dialog's dismiss listener runs, so that listener
     * unregisters the newer receivers instead of its own.
     */
    companion object: KoinComponent {
        val prefs : IxrivikPreferences by inject()
        val intentHandler : IntentHandler by inject()
        val softKeyboard: SoftKeyboard by inject()
        val ixrivikAnalytics : IxrivikAnalytics by inject()
        var mLocalBroadcastManager: LocalBroadcastManager? = null
        var getTextBroadcastReceiver: BroadcastReceiver? = null
        var smsVerificationReceiver: BroadcastReceiver? = null
        /**
         * This is read from prefs once, when the companion is first touched. After that it changes
         * only through setAskForBatteryOptimisations, which updates the field and prefs together.
         */
        internal var optimisationAppeared : Boolean = prefs.shouldAskBatteryOptimisations()

        val TAG = "DialogProvisioningData"
        val SMS_RETRIEVAL_RESPONSE = "value_response"
        val PHONE_RETRIEVAL_RESPONSE = "phone_response"

        var bottomSheetFinal : View? = null
        var loginCallback : ProvisioningLoginCallback? = null
        /**
         * This holds the last code typed before the manual login button was pressed. It stays
         * empty until then, and an empty value stops that click early.
         */
        var code : String = ""

        fun newInstance(context: FragmentActivity, callback: ProvisioningLoginCallback): DialogProvisioningData {

            val bottomSheetDialog= DialogProvisioningData(context, R.style.DialogAnimation)

            bottomSheetDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            bottomSheetDialog.window?.attributes?.windowAnimations = R.style.DialogAnimation

            val bottomSheet = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
                    as LayoutInflater).inflate(R.layout.dialog_provisioning, null)
            bottomSheetFinal = bottomSheet
            loginCallback = callback

            //Handling the manual login button
            bottomSheet.findViewById<TextView>(R.id.manualLogin).setOnClickListener{
                manualLoginClickListener(context, bottomSheet, bottomSheetDialog)
            }

            // The local receivers must be registered before the dialog can show. The dismiss
            // listener unregisters getTextBroadcastReceiver without checking
            // mLocalBroadcastManager, so the manager has to be set by then.
            registerBroadcastReceiverForPhoneAndCode(context)

            // The returned number decides how the battery optimisation prompt is timed below. It
            // is empty when neither prefs nor the telephony manager supplied one.
            val number = setNumberAndCountryCode(context, bottomSheet)

            // ---------------------------------------------------------------------------- //
            // Ask for battery optimisation
            // ---------------------------------------------------------------------------- //
            if (number.isEmpty()) {
                // With no known number, the prompt waits 500 ms. If init has still not run by
                // then, it is deferred to the init callback.
                Handler().postDelayed({
                    if (intentHandler.isInitCalled || Flags.FORCE_START_OVERVIEW) {
                        FL.d(TAG, "askForBatteryOptimisation()")
                        askForBatteryOptimisation(context)
                    } else {
                        FL.d(TAG, "askForBatteryOptimisation() later!")
                        Init.addInitExecutedCallback(object : Init.InitExecutedCallback {
                            override fun apiCallExecuted() {
                                (context as Activity).runOnUiThread {
                                    FL.d(TAG, "askForBatteryOptimisation() later now")
                                    askForBatteryOptimisation(context)
                                }
                            }
                        })
                    }
                }, 500)
            } else {
                askForBatteryOptimisation(context)
            }

            // ---------------------------------------------------------------------------- //
            // GUI
            // ---------------------------------------------------------------------------- //
            // In case the orientation of the tablet is changed to landscape, reduce the width so we have a clean experience
            if (Flags.isTablet) {
                // Obtain the main layout for the provisioning
                val mainLayout = bottomSheet.findViewById<LinearLayout>(R.id.layoutAll)
                // This fires on every global layout pass, not just the first. checkLayoutResize is
                // cheap and changes nothing once the width is at most 1080.
                val vto = mainLayout.viewTreeObserver
                vto.addOnGlobalLayoutListener {
                    // Call checkLayoutResize to resize the view to the right size when the view has been initialised
                    checkLayoutResize(bottomSheet)
                }

                // Set another change listener so that when the layout get changed, (i.e. the keyboard got shown), this gets called
                bottomSheet.findViewById<LinearLayout>(R.id.layoutAll).addOnLayoutChangeListener { _: View?, left: Int, top: Int, right: Int, bottom: Int, leftWas: Int, topWas: Int, rightWas: Int, bottomWas: Int ->
                    // Obtain the previous width and the current width
                    val previousWidth = rightWas - leftWas
                    // For example, left 0 and right 1400 give width 1400, which differs from the
                    // previous 1080 and triggers a resize.
                    val width = right - left

                    // If the width has changed, then also change the layout to fit the width of the screen again
                    if (previousWidth != width) {
                        // Call checkLayoutResize to resize
                        checkLayoutResize(bottomSheet)
                    }
                }
            }

            // ---------------------------------------------------------------------------- //
            // Action handling
            // ---------------------------------------------------------------------------- //
            // If the user clicks on the phone number picture layout, then call requestHint to request
            // a phone number hint from the user.
            bottomSheet.findViewById<FrameLayout>(R.id.phoneNumberPictureLayout).setOnClickListener {
                requestHint(context)
            }

            // The content view has to be set before show() so the inflated sheet is what appears.
            bottomSheetDialog.setContentView(bottomSheet)

            // Receivers registered in registerBroadcastReceiverForPhoneAndCode and
            // startSMSRetrieval are released here; startSMSRetrieval also releases its earlier one.
            bottomSheetDialog.setOnDismissListener {
                // If the receiver are not null, then unregister those
                if (getTextBroadcastReceiver != null) {
                    mLocalBroadcastManager!!.unregisterReceiver(getTextBroadcastReceiver!!)
                }
                if (smsVerificationReceiver != null) {
                    // smsVerificationReceiver is set only after startSMSRetrieval has run, so it
                    // stays null unless the phone number step was reached.
                    context.unregisterReceiver(smsVerificationReceiver)
                    smsVerificationReceiver = null
                }
            }

            bottomSheetDialog.show()

            return bottomSheetDialog
        }

        @TargetApi(Build.VERSION_CODES.M)
        private fun checkLayoutResize(bottomSheet: View) {
            // Obtain the main layout
            if (bottomSheet.findViewById<LinearLayout>(R.id.layoutAll).width > 1080) {
                // If the width is bigger than the maximum, limit it
                val layoutParams = bottomSheet.findViewById<LinearLayout>(R.id.layoutAll).layoutParams
                // The layout is capped at 1080 px. A 1400 px landscape width becomes 1080, while
                // 900 is left untouched.
                layoutParams.width = 1080
                bottomSheet.findViewById<LinearLayout>(R.id.layoutAll).layoutParams = layoutParams
            }
        }

        /**
         * Fetches and sets the phoneNumber and CountryCode, depending on the home country and the prefs
         * @param bottomSheet the bottomSheet
         * @return the phone number
         */
        fun setNumberAndCountryCode(context: Context, bottomSheet: View) : String{
            // Check what phone number we have on out shared preferences, if we have anything
            // If there is a myMobileNumber then set is as the value.
            //
            // If there isn't a myMobileNumber then check if the app can access readPhoneState
            // and request for the phone number
            //
            // All of these phone numbers are used in this function.
            val myMobileNumber = if (prefs.myMobileNumber.isNotEmpty()) {
                // A stored number takes priority over reading the SIM line number.
                prefs.myMobileNumber
            } else { // Check if the app has the permission
                // line1Number needs READ_PHONE_NUMBERS. It can still return null, which becomes an
                // empty string.
                val telManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED && telManager != null) {
                    // Attempt to retrieve the phone number from the telephony manager
                    telManager.line1Number ?: ""
                } else {
                    ""
                }
            }

            // ---------------------------------------------------------------------------- //
            // Country code detection initialisation
            // ---------------------------------------------------------------------------- //
            // With the help of Google's libphonenumber library
            val phoneUtil = PhoneNumberUtil.createInstance(context)
            try {
                //Set default country code
                val phoneNumber = phoneUtil.parse(myMobileNumber, "")
                Log.i(TAG, "Country code: "+phoneNumber.countryCode.toString())

                //set ccp, according to the number
                bottomSheet.findViewById<EditText>(R.id.phoneNumberET).setText(phoneNumber.nationalNumber.toString())

                bottomSheet.findViewById<CountryCodePicker>(R.id.ccp).setCountryForPhoneCode(phoneNumber.countryCode)

                bottomSheet.findViewById<EditText>(R.id.phoneNumberET).addTextChangedListener(
                    SetNumberTextWatcher(bottomSheet, context)
                )

                bottomSheet.findViewById<CountryCodePicker>(R.id.ccp).setOnCountryChangeListener(
                    CountryChangeListener
                )
            } catch (e: NumberParseException) {
                // In case there was an exception, we do not set it
                Log.e(TAG, "setNumberAndCountryCode()::Failed: $e")
                // On a parse failure, the watcher and the country listener are never attached.
                bottomSheet.findViewById<EditText>(R.id.phoneNumberET).setText(myMobileNumber)
            }
            return myMobileNumber
        }

        /**
         * Start the SMS retrieval, in order to retrieve the SMS messages automatically
         * @param context The application context
         */
        private fun startSMSRetrieval(context: FragmentActivity){
            try{
                val client = SmsRetriever.getClient(context)
                // A null sender accepts the consent SMS from any sender. Any failure here is
                // logged and auto-retrieval is skipped, while manual entry still works.
                client.startSmsUserConsent(null)
                val intentFilterSmsVerification = IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION)
                // A receiver from an earlier call is unregistered before it is replaced, so only
                // the latest one stays registered for the dismiss listener.
                smsVerificationReceiver?.let {
                    smsVerificationReceiver = null
                    context.unregisterReceiver(it)
                }
                smsVerificationReceiver = SmsRetrievedReceiver(context)
                context.registerReceiver(smsVerificationReceiver, intentFilterSmsVerification)

            } catch (e: Exception) {
                FL.e(TAG, "Error! Failed to load  SMSRetriever: ${e.localizedMessage}")
            }
        }


        /**
         * Broadcast receivers register for the text or phone number retrieval
         * @param ctx context used to register the broadcast
         */
        private fun registerBroadcastReceiverForPhoneAndCode(ctx: FragmentActivity) {
            // Both actions go to the same receiver, which tells SMS text apart from phone hint
            // results by the action string.
            mLocalBroadcastManager = LocalBroadcastManager.getInstance(ctx)
            val filterVerificationCode = IntentFilter()
            filterVerificationCode.addAction(SMS_RETRIEVAL_RESPONSE)
            filterVerificationCode.addAction(PHONE_RETRIEVAL_RESPONSE)
            getTextBroadcastReceiver = GetTextReceiver(ctx)
            if (getTextBroadcastReceiver != null && mLocalBroadcastManager != null) {
                // Register the broadcast receiver for the SMS
                mLocalBroadcastManager!!.registerReceiver(
                    getTextBroadcastReceiver!!,
                    filterVerificationCode
                )
            }
        }

        /**
         * onClickListener for manual login button
         */
        private fun manualLoginClickListener(context: FragmentActivity, bottomSheet: View, dialog : DialogProvisioningData) {
            // The manual login button also serves as the no-code button. If the user is ready to get their code then the user should press this.
            // If the user clicks on it, then the UI for the input of the phone number should be set.
            // If this is what we have, then change the UI
            if (bottomSheet.findViewById<TextView>(R.id.provisioningTitle).text.toString().contentEquals(context.getString(R.string.placeholder_send_code_provisioning))) {
                // Change the UI
                changeUIForPhoneNumberInput(bottomSheet, context)
                // Log an event to analytics saying that the user selected no code button, the user doesn't have the code from ixrivik back-end
                ixrivikAnalytics.logEvent(AnalyticsEvent.TOUCHED_NO_CODE_PROVISIONING)
            } else {
                ixrivikAnalytics.logEvent(AnalyticsEvent.TOUCHED_MANUAL_LOGIN_PROVISIONING)
                // cancel() also dismisses the dialog, so the receivers are released by the dismiss
                // listener.
                dialog.cancel()
            }
        }

        /**
         * Provisioning Api Call for login
         * @param jsonObject the information needed
         * @param bottomSheet the layout
         * @param callback ProvisioningLogin callback
         * @param context FragmentActivity
         */
        private fun provisioningLoginApiCall(jsonObject: JSONObject, bottomSheet: View, callback: ProvisioningLoginCallback, context: FragmentActivity) {
            softKeyboard.hide(context)
            // The callbacks may arrive off the UI thread. Error handling goes through
            // showErrorDialog, which posts to the UI thread.
            LoginProvisioningRequest.provisioningPost("login", jsonObject.toString(),
                object : ProvisioningLoginApiCallback(){
                    override fun loginAsync(loginRequest: LoginRequest) {
                        TaskRunner().executeAsync( LoginTask(context, loginRequest, callback))
                    }

                    override fun errorResponse(errorString: String) {
                        showErrorDialog(context, context.getString(R.string.code_dialog_page_error), bottomSheet)
                        FL.e(TAG, "error on login post$errorString")
                    }
                })
        }

        /**
         * Provisioning Api Call for Code Request
         * @param jsonObject the information needed
         * @param bottomSheet the layout
         * @param context FragmentActivity
         */
        private fun provisioningCodeRequestApiCall(jsonObject: JSONObject, bottomSheet: View, context: FragmentActivity) {
            // The number is read before the post so the success log can include it. getString
            // throws if the key is missing.
            val number = jsonObject.getString("phoneNumber")
            LoginProvisioningRequest.provisioningPost("send", jsonObject.toString(),
                object : ProvisioningCodeRequestApiCallback(){
                    override fun successCodeResponse() {
                        prefs.myMobileNumber = number
                        changeUIForCodeInput(bottomSheet, context)
                        // For the code to be retrieved automatically, start the SMS Retrieval
                        startSMSRetrieval(context)
                        // Once a code has been sent, the no-code flow is marked as no longer
                        // showing.
                        intentHandler.setIsNoCodeDialogShowing(false)
                        FL.d(TAG, "successCodeResponse: SUCCESS with number: $number")
                    }
                    override fun errorCodeResponse(errorString: String) {
                        showErrorDialog(context, errorString, bottomSheet)
                    }
                })
        }

        /**
         * Show error message
         * @param context context the context
         * @param subtitle String the description of the message
         * @param bottomSheet View
         */
        private fun showErrorDialog(context: FragmentActivity, subtitle : String, bottomSheet : View) {
            context.runOnUiThread {
                // Show the error with an error dialog
                // Create the dialog action that the dialog should have now
                val subtitleR = SpannableString(subtitle)
                // The whole subtitle is shown in red. Span flags 0 are enough because the text is
                // not edited afterwards.
                subtitleR.setSpan(ForegroundColorSpan(Color.RED), 0, subtitleR.length, 0)
                bottomSheet.findViewById<TextView>(R.id.codeRequestPageSubtitle).text = subtitleR
            }

        }

        /**
         * Changes the UI to code input
         * @param bottomSheet the bottomSheet
         * @param context FragmentActivity
         */
        private fun changeUIForCodeInput(bottomSheet: View, context: FragmentActivity){
            context.runOnUiThread{
                // The same EditText is reused for the code, so it is cleared of the phone number
                // first.
                bottomSheet.findViewById<EditText>(R.id.phoneNumberET).setText("")
                val dialogTitleTextView = bottomSheet.findViewById<TextView>(R.id.provisioningTitle)
                dialogTitleTextView.text =
                    context.getString(R.string.code_dialog_page_title)

                // Update the text of the subtitle super call of the dialog
                bottomSheet.findViewById<TextView>(R.id.codeRequestPageSubtitle).text = context.getString(R.string.code_dialog_page_subtitle)
                //Change "next" button title to Autostart
                val autoStartButtonTextView = bottomSheet.findViewById<TextView>(R.id.autoLogin)
                autoStartButtonTextView.text = context.getString(R.string.code_dialog_autologin_button)
                autoStartButtonTextView.visibility = View.VISIBLE

                //change around some stuff and change the onClick
                val manualLoginButton = bottomSheet.findViewById<TextView>(R.id.manualLogin)
                manualLoginButton.setOnClickListener {
                    // This stores the entered code into the shared field.
                    code = bottomSheet.findViewById<EditText>(R.id.phoneNumberET).text.toString()
                    // Check if code is valid at this point
                    if (code.isEmpty()) { // TODO: instead of the ".isEmpty() -> return; we should show an error message"
                        softKeyboard.hide(context)
                        return@setOnClickListener
                    }
                    //Create json for the request
                    val jsonObject = createJsonForLogin(bottomSheet)
                    provisioningLoginApiCall(jsonObject, bottomSheet, loginCallback!!, context)
                }
                manualLoginButton.hint = ""

                autoStartButtonTextView.setOnClickListener {
                    ixrivikAnalytics.logEvent(AnalyticsEvent.TOUCHED_AUTO_LOGIN)
                    // This is triggered when the next button is clicked -> send code request
                    bottomSheet.findViewById<TextView>(R.id.codeRequestPageSubtitle).text = context.getString(R.string.code_dialog_page_subtitle)
                    //Create json for the request
                    val jsonObject = createJsonForLogin(bottomSheet)
                    provisioningLoginApiCall(jsonObject, bottomSheet, loginCallback!!, context)
                }
                softKeyboard.hide(context)
            }
        }

        /**
         * Changes the UI for input and started th SMS retrieval
         * @param bottomSheet the bottomSheet
         */
        private fun changeUIForPhoneNumberInput(bottomSheet: View, context: FragmentActivity){
            context.runOnUiThread{
                // Appear and update some labels and buttons
                bottomSheet.findViewById<EditText>(R.id.phoneNumberET).setText("")
                val dialogTitleTextView = bottomSheet.findViewById<TextView>(R.id.provisioningTitle)
                dialogTitleTextView
                    .text = context.getString(R.string.code_dialog_page_edit_title)

                // Update the text of the subtitle super call of the dialog
                bottomSheet.findViewById<TextView>(R.id.codeRequestPageSubtitle).text = context.getString(R.string.code_dialog_page_edit_subtitle)
                //Change "next" button title to Autostart
                val nextButtonTextView = bottomSheet.findViewById<TextView>(R.id.autoLogin)
                nextButtonTextView.text = context.getString(R.string.code_dialog_next_button)
                nextButtonTextView.visibility = View.VISIBLE

                //change around some stuff and change the onClick
                val manualLoginButton = bottomSheet.findViewById<TextView>(R.id.manualLogin)
                // Emptying the text and hint leaves the manual login button blank on the phone
                // number screen.
                manualLoginButton.text = ""
                manualLoginButton.hint = ""

                //start my sms retrieval
                startSMSRetrieval(context)

                // This is already on the UI thread, so the nested post only delays the listener
                // setup until after the current pass.
                context.runOnUiThread {
                    // Set OnClickListener to the next button
                    // If the next button is pressed then do the provisioning code request service call
                    nextButtonTextView.setOnClickListener {
                        // This is triggered when the next button is clicked -> send code request
                        bottomSheet.findViewById<TextView>(R.id.codeRequestPageSubtitle).text = context.getString(R.string.code_dialog_page_subtitle)
                        //Create json for the request
                        val jsonObject = createJsonForCodeRequest(context, bottomSheet)
                        // The JSON is built before validation, but it is sent only when the number
                        // passes the check.
                        if (isValidPhoneNumber(context, bottomSheet.findViewById<EditText>(R.id.phoneNumberET).text.toString(), bottomSheet.findViewById<CountryCodePicker>(R.id.ccp).selectedCountryCodeWithPlus)) {
                            provisioningCodeRequestApiCall(jsonObject, bottomSheet, context)
                        } else {
                            // The number is not valid
                            showErrorDialog(context, context.getString(R.string.code_dialog_page_number_error), bottomSheet)
                        }
                    }
                    // Make sure that the next button has the check_round_grey_3 background resource
                    nextButtonTextView.background = context.getDrawable(
                        R.drawable.check_round_grey_3)
                }
            }
        }

        /**
         * checks if phone number is valid
         */
        private fun isValidPhoneNumber(context: FragmentActivity, mobNumber: String, countryCode: String): Boolean {
            val phoneUtil = PhoneNumberUtil.createInstance(context)

            var isValid = false
            var phoneNumberType : PhoneNumberType? = null


            // check if phone number is valid
            try {
                // This throws NumberFormatException when the picker value includes "+", as
                // selectedCountryCodeWithPlus does. The catch then leaves isValid false.
                val country = (phoneUtil.getRegionCodeForCountryCode(countryCode.toInt()))

                val phoneNumber = phoneUtil.parse(mobNumber, country)

                isValid = phoneUtil.isValidNumber(phoneNumber)
                phoneNumberType = phoneUtil.getNumberType(phoneNumber)

            } catch (e: Exception) {
                Log.e(TAG, "Error tring to validate number: ${e.localizedMessage}")
            }

            // Both branches return isValid, so the number type check does not change the result.
            return if (isValid &&
                (PhoneNumberType.MOBILE == phoneNumberType || PhoneNumberType.FIXED_LINE_OR_MOBILE == phoneNumberType)) {
                true
            } else {
                isValid
            }
        }

        /**
         * Function for the creation of the json again for the request to the Ixrivik endpoint.
         * @return the json created
         */
        private fun createJsonForCodeRequest(context: FragmentActivity, bottomSheet: View) : JSONObject{
            //Creating the json for the request
            val jsonObject = JSONObject()

            //json for POST request
            var phoneNumber =
                bottomSheet.findViewById<CountryCodePicker>(R.id.ccp).selectedCountryCodeWithPlus +
                        bottomSheet.findViewById<EditText>(R.id.phoneNumberET).text.toString()

            // A national trunk "0" is dropped only when the number without it validates. For
            // example, "0612345678" with "+31" becomes "+31612345678".
            if(bottomSheet.findViewById<EditText>(R.id.phoneNumberET).text.toString().startsWith("0")) {
                val phoneWith0 = bottomSheet.findViewById<EditText>(R.id.phoneNumberET).text.toString().substring(1)
                val country = bottomSheet.findViewById<CountryCodePicker>(R.id.ccp).selectedCountryCodeWithPlus
                if(isValidPhoneNumber(context, phoneWith0, country))
                    phoneNumber =
                        bottomSheet.findViewById<CountryCodePicker>(R.id.ccp).selectedCountryCodeWithPlus + bottomSheet.findViewById<EditText>(R.id.phoneNumberET).text.toString().substring(1)
            }

            jsonObject.put("phoneNumber", phoneNumber)
            return jsonObject
        }

        /**
         * Function for creation of the json for the request to the Ixrivik endpoint.
         * @param bottomSheet the bottomSheet
         * @return the json created
         */
        private fun createJsonForLogin(bottomSheet: View) : JSONObject {
            // Get the mobile phone number is stored in the preferences manager
            val phoneNumber = prefs.myMobileNumber
            // Get the code the user entered
            val code = bottomSheet.findViewById<EditText>(R.id.phoneNumberET).text.toString()
            // Put the phone number and the code in a JSON object
            val jsonObject = JSONObject()
            // The number comes from prefs, not from the screen, so login uses whatever
            // myMobileNumber held when it was stored.
            jsonObject.put("phoneNumber", phoneNumber)
            jsonObject.put("code", code)
            // uniqueDeviceId is sent as userSpace with each login request.
            jsonObject.put("userSpace", prefs.uniqueDeviceId)
            return jsonObject
        }

        /**
         * Request a phone number hint from the user
         * @param context The application context
         */
        private fun requestHint(context: FragmentActivity) {
            // Check if the application has the play services
            if (FCMService.checkPlayServices(context)) {
                // Generate and start the hint request intent
                val hintRequest = HintRequest.Builder()
                    .setPhoneNumberIdentifierSupported(true)
                    .build()

                // The hint result comes back to the activity under Flags.RESOLVE_HINT, not to this
                // dialog.
                val intent = Credentials.getClient(context).getHintPickerIntent(hintRequest)
                context.startIntentSenderForResult(
                    intent.intentSender,
                    Flags.RESOLVE_HINT, null, 0, 0, 0
                )
            }
        }

        /**
         * Ask the user to revoke the permission on battery optimisation for the application
         * Fallback in case this was not granted previously.
         * @param context The application context
         */
        private fun askForBatteryOptimisation(context: FragmentActivity) {
            // Check the sdk version for battery whitelising
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && optimisationAppeared) {
                // Prepare variables used during: get package, power manager
                val packageName = context.packageName
                // The check applies only from Android P on, and only while optimisationAppeared is
                // still set.
                val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                // First, obtain the package and check if the packaeg is whitelisted from
                // battery optimisations, if not then ask the user to see instruction on how to whitelist
                if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                    // Get the instructions path which is based on the phone's manufacturer
                    var instructionsPath = context.getString(R.string.battery_optimisation_message_path)
                    // If it is HUAWEI then get that
                    if (Build.BRAND.lowercase(Locale.ROOT).contains("huawei")) {
                        // Huawei devices get their own instruction text.
                        instructionsPath = context.getString(R.string.battery_optimisation_message_path_huawei)
                    }
                    // The prompt is posted 500 ms later so it appears after the dialog has
                    // settled.
                    Handler().postDelayed(
                        AskBatteryOptimisationRunnable(context, instructionsPath),
                        500
                    )
                }
            }
        }

        /**
         * Set the value whether the dialog is shown or not
         */
        fun setAskForBatteryOptimisations(shouldAsk: Boolean) {
            // The memory field and prefs are updated together so both agree on whether to ask
            // again.
            optimisationAppeared = shouldAsk
            prefs.setShouldAskBatteryOptimisations(shouldAsk)
        }
}
}
