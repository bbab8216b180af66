/*
 * A login screen that shows LoginFragment and opens the main activity when the fragment reports
 * completion. Incoming intents with a data URI that is a phone number open a call confirmation
 * dialog, and confirming it starts a dial. The launch intent is handled 1200 ms after creation and
 * then cleared, while later intents are handled at once in onNewIntent. onActivityResult takes the
 * SMS consent and phone number hint results, stores the SMS code or mobile number, and sends local
 * broadcasts that DialogProvisioningData listens for.
 */
package com.ixrivik.android.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.auth.api.credentials.Credential
import com.ixrivik.android.R
import com.ixrivik.android.fragment.LoginFragment
import com.ixrivik.android.fragment.dialogs.DialogCallConfirmation
import com.ixrivik.android.fragment.dialogs.DialogProvisioningData
import com.ixrivik.android.interfaces.ActivityToFragmentCommunicationCallback
import com.ixrivik.android.model.PhoneNumber
import com.ixrivik.android.util.Flags
import com.ixrivik.android.util.analytics.AnalyticsScreen
import com.ixrivik.android.util.communication.IxrivikDialerManager
import com.ixrivik.android.util.conversion.UriFormatter
import com.ixrivik.android.util.logging.Log
import java.net.URLDecoder
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class LoginActivity : BaseActivity(), LoginFragment.LoginListener, KoinComponent {
    val ixrivikDialerManager: IxrivikDialerManager by inject()
    val uriFormatter: UriFormatter by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base)

        navigationManager.activateSingleFragment(this, LoginFragment())
        // The launch intent is handled once after the delay and then set to null, so it is not
        // handled again.
        Handler().postDelayed({
            val intent: Intent? = intent
            if (intent != null) {
                codeOnNewIntent(intent)
            }
            setIntent(null)
        }, 1200)
    }

    override fun onResume() {
        super.onResume()
        ixrivikAnalytics.logScreenView(this, AnalyticsScreen.LOGIN, null)
    }

    override fun onComplete() {
        navigationManager.startMainActivity(this)
    }

    override fun onNewIntent(newIntent: Intent) {
        super.onNewIntent(newIntent)
        codeOnNewIntent(newIntent)
    }

    private fun codeOnNewIntent(newIntent: Intent) {
        val url: String? = newIntent.dataString
        if (url != null) {
            // URLDecoder turns '+' into a space. When the raw string has '+' at index 4, right
            // after "tel:", the prefix is restored. For example, "tel:+3120" decodes to "tel:
            // 3120" and then becomes "tel:+3120".
            var decode: String = URLDecoder.decode(url, "UTF-8")
            if (url.indexOf("+") == 4) {
                decode = decode.replace("tel: ", "tel:+")
            }

            // The dialog opens only for phone number URIs and only while the activity is not
            // destroyed.
            if (uriFormatter.isPhoneNumberUri(decode) && !isDestroyed) {
                DialogCallConfirmation.newInstance(this, decode, object : ActivityToFragmentCommunicationCallback {
                    override fun sendData(value: String) {
                        // The confirmed value gets a "tel:" prefix again and is parsed. A null or
                        // empty number dials nothing.
                        val phoneNumberUri = "tel:" + value
                        val cli: PhoneNumber = uriFormatter.getPhoneNumberFromUri(phoneNumberUri)

                        if (!cli.number.isNullOrEmpty()) {
                            ixrivikDialerManager.startDial(this@LoginActivity, cli, false)
                        }
                    }
                })
            }
        }

        // The action is cleared after handling, whether or not a dialog was shown.
        newIntent.action = null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == Flags.SMS_CONSENT_REQUEST) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                val message = data.getStringExtra("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE")

                message?.let { notNullMessage ->
                    val messageParts: List<String> = notNullMessage.split(":")

                    if (messageParts.size > 1) {
                        DialogProvisioningData.code = messageParts[1].trim()

                        // Broadcast that the SMS code has been set
                        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(DialogProvisioningData.SMS_RETRIEVAL_RESPONSE))
                    }
                }
            }
        } else if (requestCode == Flags.RESOLVE_HINT) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // Only a non-empty credential id replaces the stored mobile number.
                val credential = data.getParcelableExtra<Credential>("com.google.android.gms.credentials.Credential")

                credential?.let { notNullCredential ->
                    Log.i("Credential", "Number: " + notNullCredential.id)

                    notNullCredential.id?.let { notNullId ->
                        if (notNullId.isNotEmpty()) {
                            prefs.myMobileNumber = notNullId
                        }
                    }
                }

                // PHONE_RETRIEVAL_RESPONSE is sent on success and on failure alike, so listeners
                // get a reply either way.
                LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(DialogProvisioningData.PHONE_RETRIEVAL_RESPONSE))
            } else {
                LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(DialogProvisioningData.PHONE_RETRIEVAL_RESPONSE))
            }
        }
    }
}
