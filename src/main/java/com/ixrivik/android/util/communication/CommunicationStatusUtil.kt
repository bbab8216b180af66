/*
 * Sends patch requests that flag a communication on the server as retrieved or read, through a
 * CommunicationApiService injected with Koin. Both public methods return at once for
 * communications that are not incoming. Otherwise they build a one-operation PatchDocument via a
 * private helper and subscribe to patchCommunication, observing on the Android main thread. Every
 * subscription goes into one shared CompositeDisposable, and only the read path reports results,
 * to an ApiCallback.
 */
package com.ixrivik.android.util.communication

import com.ixrivik.android.apicall.ApiCallback
import com.ixrivik.android.server.model.asRetrofitException
import com.ixrivik.android.server.service.CommunicationApiService
import com.ixrivik.restclient.RestResponse
import com.ixrivik.restclient.core.HATEOASLink
import com.ixrivik.restclient.core.HATEOASRelation
import com.ixrivik.restclient.core.HTTPMethod
import com.ixrivik.restclient.json.PatchDocument
import com.ixrivik.restclient.model.Communication
import com.ixrivik.restclient.model.response.ErrorResponse
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class CommunicationStatusUtil : KoinComponent {

    protected val compositeDisposable = CompositeDisposable()
    /**
     * Resolved lazily by Koin on first access.
     */
    val communicationApiService by inject<CommunicationApiService>()

    fun markCommunicationAsRetrieved(communication: Communication) {
        if (!communication.isIncoming) {
            return
        }

        val patchOperations: MutableList<PatchDocument.PatchOperation> = ArrayList()
        addIsRetrievedOperation(patchOperations, true)
        val patchDoc = PatchDocument(patchOperations)

        // Both the success and the error handler are empty, so the outcome of this request is
        // discarded.
        compositeDisposable.add(
                communicationApiService.patchCommunication(communication.oid, patchDoc)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ }, { })
        )
    }

    /**
     * JvmOverloads gives Java callers overloads without isRead and apiCallback; the default
     * callback ignores both outcomes.
     */
    @JvmOverloads
    fun markCommunicationAsRead(communication: Communication, isRead: Boolean = true, apiCallback: ApiCallback<Void> =
            object : ApiCallback<Void> {
                override fun onSuccess(result: Void?) {}
                override fun onError(restResponse: RestResponse) {}
            }) {
        if (!communication.isIncoming) {
            return
        }

        val patchOperations: MutableList<PatchDocument.PatchOperation> = ArrayList()
        addIsReadOperation(patchOperations, isRead)
        val patchDoc = PatchDocument(patchOperations)

        // onSuccess gets null because a Void result carries no value.
        compositeDisposable.add(
                communicationApiService.patchCommunication(communication.oid, patchDoc)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ apiCallback.onSuccess(null) }, { throwable ->
                                    val retrofitException = throwable.asRetrofitException()
                                    // Maps the failure into a RestResponse: a missing url becomes
                                    // an empty string, and missing payload fields become -1 and
                                    // empty strings, so an exception without payload yields
                                    // ErrorResponse(-1, "", "").
                                    val link = HATEOASLink(HATEOASRelation.self, retrofitException.url
                                            ?: "", HTTPMethod.PATCH, null)
                                    apiCallback.onError(RestResponse(link, "",
                                            ErrorResponse(retrofitException.errorPayload?.errorCode
                                                ?: -1, retrofitException.errorPayload?.message
                                                ?: "", retrofitException.errorPayload?.info ?: "")))
                                })
        )
    }

    /**
     * The read flag is stored under the /displayed path; passing false lets callers mark a
     * communication unread.
     */
    private fun addIsReadOperation(alPatchOperation: MutableList<PatchDocument.PatchOperation>, isRead: Boolean) {
        alPatchOperation.add(
                PatchDocument.PatchOperation(
                        PatchDocument.PatchOperator.REPLACE,
                        "/displayed",
                        isRead
                )
        )
    }

    /**
     * Replaces /retrieved with the given flag; markCommunicationAsRetrieved always passes true.
     */
    private fun addIsRetrievedOperation(alPatchOperation: MutableList<PatchDocument.PatchOperation>, isRetrieved: Boolean) {
        alPatchOperation.add(
                PatchDocument.PatchOperation(
                        PatchDocument.PatchOperator.REPLACE,
                        "/retrieved",
                        isRetrieved
                )
        )
    }
}
