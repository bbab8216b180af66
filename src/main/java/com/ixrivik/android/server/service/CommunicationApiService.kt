package com.ixrivik.android.server.service

import com.ixrivik.android.server.BaseApiService
import com.ixrivik.android.server.api.ICommunicationApiService
import com.ixrivik.android.server.util.CommunicationApiUtil
import com.ixrivik.restclient.json.PatchDocument
import com.ixrivik.restclient.model.Communication
import com.ixrivik.restclient.model.Contact
import com.ixrivik.restclient.model.response.FullResponse
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * Each method only moves the api call onto the io scheduler and maps the result; observing on
 * another thread is left to the caller.
 */
class CommunicationApiService internal constructor(private val api: ICommunicationApiService) :
    BaseApiService() {
    /**
     * Retrieves communication logs on the io scheduler
     *
     * @param oid the oid to retrieve the communication logs for
     * @param after the paging position handed to the api
     * @return full response containing the list of retrieved logs
     */
    fun getCommunicationFullResponse(
        oid: String,
        after: String?
    ): Single<FullResponse<List<Communication>>> {
        // A null after is passed on unchanged. Unlike the recents call, a failure here is not
        // retried.
        return api.getCommunications(
            oid,
            after = after
        )
            .subscribeOn(Schedulers.io())
            .map(CommunicationApiUtil::convertToFullResponseCommunication)
    }

    /**
     * Retrieves the recent logs on the io scheduler, retrying once on failure
     *
     * @param period the period to retrieve the recent logs for
     * @param before the paging position handed to the api
     * @return full response containing the list of retrieved contacts
     */
    fun getCommunicationRecents(
        period: String,
        before: String?
    ): Single<FullResponse<List<Contact>>> {
        // retry(1) resubscribes once after an error, so the api call is made at most twice; the
        // second failure reaches the subscriber. Because subscribeOn sits above it, the retry also
        // runs on the io scheduler.
        return api.getCommunicationsRecents(
            period,
            before = before
        )
            .subscribeOn(Schedulers.io())
            .retry(1)
            .map(CommunicationApiUtil::convertToFullResponseContact)
    }

    /**
     * Retrieves a single communication on the io scheduler
     *
     * @param oid the communication oid
     * @return the retrieved communication
     */
    fun getCommunication(oid: String): Single<Communication> {
        // Only the communicationItem of the returned object is converted, so the rest of that
        // object is dropped.
        return api.getCommunication(oid)
            .subscribeOn(Schedulers.io())
            .map { communicationObject ->
                CommunicationApiUtil.convertToCommunication(
                    communicationObject.communicationItem
                )
            }
    }

    /**
     * Patches a communication on the io scheduler
     *
     * @param oid The log oid that should be patched
     * @param patchDocument The patch document containing patch operations
     */
    fun patchCommunication(oid: String, patchDocument: PatchDocument): Completable {
        // Nothing runs until the Completable is subscribed, and every subscription sends the patch
        // again.
        return api.patchCommunication(oid, patchDocument)
            .subscribeOn(Schedulers.io())
    }

    /**
     * Marks a communication as delivered on the io scheduler
     *
     * @param oid The communication oid that will be marked as delivered
     */
    fun putDelivered(oid: String): Completable {
        return api.putDelivered(oid)
            .subscribeOn(Schedulers.io())
    }
}
