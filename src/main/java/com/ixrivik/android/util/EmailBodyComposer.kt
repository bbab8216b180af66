/*
 * Builds plain-text email bodies for log and error reports, each holding a block of app, API,
 * server, device and Android version lines framed by dashed rules.
 */
package com.ixrivik.android.util

import android.content.Context
import android.os.Build
import com.ixrivik.android.R
import com.ixrivik.android.preferences.VersionPrefs
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class EmailBodyComposer(private val context: Context) : KoinComponent {

    val versionPrefs: VersionPrefs by inject()

    fun getPushLogsEmailBody(): String {
        val disclaimer = context.getString(R.string.email_disclaimer_privacy)
        val lines = getAppAndDeviceInfoText()

        return disclaimer + lines
    }

    fun getAppAndDeviceInfoText(): String =
        "\n----------\nApp: ${versionPrefs.appVersion}\nAPI: ${versionPrefs.apiVersionFull}\nServer: ${versionPrefs.serverVersionFull}\nDevice: ${Build.MODEL}\nAndroid: ${Build.VERSION.RELEASE} (${Build.VERSION.SDK_INT})\n----------"

    /**
     * The user's text comes first, then the info block, then the attachment text after a blank
     * line.
     */
    fun getErrorReportEmailBody(userInput: String, attachmentContents: String): String {
        return "User input:\n$userInput\n${getAppAndDeviceInfoText()}\n\n$attachmentContents"
    }
}
