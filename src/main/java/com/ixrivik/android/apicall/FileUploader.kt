/*
 * Uploads an attachment held as a Base64 string as a raw POST body and reports the parsed server
 * attachment, or an error, to an ApiCallback. uploadFileChatConcept only chooses the chat concept
 * path, and uploadFile does the work. uploadFile inserts the oid into the path, checks
 * connectivity, and either reports a no-network error at once or runs the request in an AsyncTask.
 * That task sends the auth token, MIME type and file name as headers. It reads the reply from the
 * input or error stream, then parses it for onSuccess or wraps it with the status for onError.
 */
package com.ixrivik.android.apicall

import android.annotation.SuppressLint
import android.content.Context
import android.os.AsyncTask
import android.util.Base64
import com.bosphere.filelogger.FL
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import com.ixrivik.android.model.NoNetworkConnectionErrorResponse
import com.ixrivik.android.preferences.IxrivikPreferences
import com.ixrivik.android.server.retrofit.RetrofitFactory
import com.ixrivik.android.util.Network
import com.ixrivik.restclient.RestLink
import com.ixrivik.restclient.RestResponse
import com.ixrivik.restclient.core.ClientErrorCode
import com.ixrivik.restclient.core.HATEOASLink
import com.ixrivik.restclient.core.HATEOASRelation
import com.ixrivik.restclient.core.HTTPMethod
import com.ixrivik.restclient.json.readers.AttachmentReader
import com.ixrivik.restclient.model.Attachment
import com.ixrivik.restclient.model.response.ClientErrorResponse
import com.ixrivik.restclient.model.response.ErrorResponse
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Singleton whose network dependency is resolved lazily through Koin on first access.
 */
object FileUploader: KoinComponent {
    val network: Network by inject()

    fun uploadFileChatConcept(
        context: Context,
        oid: String,
        attachment: Attachment,
        mime: String,
        callback: ApiCallback<Attachment>,
        prefs: IxrivikPreferences
    ) {
        uploadFile(
            context,
            oid,
            attachment,
            mime,
            callback,
            prefs,
            "/chats/__OID__/concept/attachment"
        )
    }

    fun uploadFile(
        context: Context,
        oid: String,
        attachment: Attachment,
        mime: String,
        callback: ApiCallback<Attachment>,
        prefs: IxrivikPreferences,
        urlBase: String = "/communications/email/draft/__OID__/attachment"
    ) {
        // Every __OID__ is replaced before the URL is built; for example, oid "42" with the chat
        // base gives "/chats/42/concept/attachment", which getURL then appends to the server base.
        val url = URL(getURL(urlBase.replace("__OID__", oid), prefs))
        // This check runs on the calling thread, so with no connection onError fires synchronously
        // and no task is created.
        val isNetworkAvailable = network.hasConnection(true)

        if (isNetworkAvailable) {
            @SuppressLint("StaticFieldLeak")
            val async = object : AsyncTask<Void, Void, String>() {
                // Both callbacks are invoked from here, on the task's worker thread rather than
                // the main thread.
                override fun doInBackground(vararg params: Void): String {
                    val output = ByteArrayOutputStream()
                    try {
                        val connection = FirebasePerfUrlConnection.instrument(url.openConnection()) as HttpURLConnection
                        val stream: InputStream
                        // Only the last path segment names the file, so "docs/reports/report.pdf"
                        // becomes "report.pdf"; a name with no slash is used whole.
                        val filenameTab = attachment.commonName.split('/')
                        val buffer = ByteArray(1024)
                        connection.requestMethod = "POST"
                        connection.doInput = true
                        connection.doOutput = true
                        connection.setRequestProperty(
                            "Authorization", "ixrivik " + prefs.authToken
                        )
                        connection.setRequestProperty(
                                "Content-Type", mime
                        )
                        connection.setRequestProperty(
                            "Content-Disposition", "attachment; filename=\"${filenameTab.last()}\""
                        )
                        connection.connect()

                        // The whole file is decoded into memory and written in one call.
                        val fileBytes = Base64.decode(attachment.contentsB64String, Base64.DEFAULT)

                        connection.outputStream.write(fileBytes)

                        // Reading the response code sends the body and waits for the reply; an
                        // error status has its body on the error stream.
                        stream = (if (connection.responseCode == HttpURLConnection.HTTP_OK) connection.inputStream else connection.errorStream)
                            ?: ByteArrayInputStream(ByteArray(0))

                        var count: Int
                        // Copies the reply in 1024-byte chunks until read returns -1, whichever
                        // stream was chosen.
                        while (stream.read(buffer).also { count = it } != -1) {
                            output.write(buffer, 0, count)
                        }

                        connection.disconnect()

                        // Only status 200 counts as success; any other code, such as 201, goes to
                        // onError with the raw body and the status message.
                        if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                            val response = output.toString()
                            FL.i("NETWORK", "Reponse uploadFile is: $response")

                            // Cut the response at the first NUL character, if there is one
                            val nulIndex = response.indexOf("\u0000", 0)
                            // For example, a body of {"id":1} followed by NUL padding keeps only
                            // {"id":1}.
                            val cleanResponse = if (nulIndex >= 0) response.substring(0, nulIndex) else response

                            // The parsed server attachment shadows the parameter of the same name.
                            val attachment = AttachmentReader().getObject(cleanResponse)!!
                            callback.onSuccess(attachment)
                        } else {
                            FL.i("NETWORK", "Error Reponse uploadFile is: ${connection.responseMessage}")
                            val response = output.toString()
                            val newErrorResponse = ErrorResponse(
                                connection.responseCode, connection.responseMessage
                            )
                            // Unlike the IOException branch, this response carries no link, only
                            // the body and status.
                            callback.onError(RestResponse(null, response, newErrorResponse))
                        }

                    } catch (e: IOException) {
                        FL.e("NETWORK", "uploadFile failed: $e")
                        // Failures from connecting, writing or reading all land here, and the link
                        // records the full target URL.
                        val hateOASLink = HATEOASLink(HATEOASRelation.self, url.toString(), HTTPMethod.POST, RestLink.UPLOAD_FILE)
                        callback.onError(createNewRestResponse(hateOASLink, ClientErrorResponse(ClientErrorCode.GET_RESPONSE_CODE_IO_EXCEPTION, e)))
                    }
                    return ""
                }
            }
            async.execute()

        } else {
            // The offline link carries an empty href, unlike the IOException branch, which reports
            // the URL.
            val hateOASLink =
                HATEOASLink(HATEOASRelation.self, "", HTTPMethod.POST, RestLink.UPLOAD_FILE)
            val errorResponse =
                NoNetworkConnectionErrorResponse(context, hateOASLink, 0)
            callback.onError(createNewRestResponse(hateOASLink, errorResponse))
        }
    }

    private fun getURL(uri: String, preferences: IxrivikPreferences): String {
        // Only one leading slash is dropped, so "/chats/42" and "chats/42" give the same URL.
        return RetrofitFactory.baseUrl(preferences.ixrivikConnectParameters) + uri.removePrefix("/")
    }

    /**
     * Public entry for error responses; the service return is always empty here.
     */
    fun createNewRestResponse(
        link: HATEOASLink,
        newErrorResponse: ClientErrorResponse
    ): RestResponse = createNewRestResponse(link, "", newErrorResponse)

    private fun createNewRestResponse(
        href: HATEOASLink,
        serviceReturn: String,
        newErrorResponse: ClientErrorResponse
    ): RestResponse {
        return RestResponse(
            href, serviceReturn, newErrorResponse
        )
    }

}
