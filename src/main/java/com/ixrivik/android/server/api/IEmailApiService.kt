/*
 * Declares the Retrofit requests for email drafts and attachments. A draft is made either from
 * scratch or as a forward, reply or reply-all to an existing communication, each returning the new
 * draft as a CommunicationObject; it can then be read, patched, listed or deleted by its oid.
 * Sending takes only that oid, so a draft has to exist before sendEmail is called.
 */
package com.ixrivik.android.server.api

import com.ixrivik.android.server.model.CommunicationModel
import com.ixrivik.restclient.json.PatchDocument
import com.ixrivik.restclient.model.EmailMessage
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Low level HTTP calls for accessing the IxrivikServer's communications API.
 */
internal interface IEmailApiService {

    /**
     * The path oid picks the communication being answered or forwarded, and the EmailMessage body
     * supplies the draft's own content.
     */
    @POST("communications/email/{oid}/forward")
    fun forwardDraft(@Path("oid") oid: String,
                     @Body draft: EmailMessage): Single<CommunicationModel.CommunicationObject>

    @POST("communications/email/{oid}/reply")
    fun replyDraft(@Path("oid") oid: String,
                   @Body draft: EmailMessage): Single<CommunicationModel.CommunicationObject>

    @POST("communications/email/{oid}/reply_all")
    fun replyAllDraft(@Path("oid") oid: String,
                      @Body draft: EmailMessage): Single<CommunicationModel.CommunicationObject>




    @GET("communications/email/draft/{oid}")
    fun getDraft(@Path("oid") oid: String): Single<CommunicationModel.CommunicationObject>

    @GET("communications/email/draft")
    fun getDraftsList(): Single<CommunicationModel.GetDraftsListResponse>

    @DELETE("communications/email/draft/{oid}")
    fun removeDraft(@Path("oid") oid: String): Completable

    @PATCH("communications/email/draft/{oid}")
    fun partchDraft(@Path("oid") oid: String,
                    @Body patch: PatchDocument): Completable

    @POST("communications/email/draft")
    fun createDraft(@Body draft: EmailMessage): Single<CommunicationModel.CommunicationObject>

    @POST("communications/email/draft/{oid}/send")
    fun sendEmail(@Path("oid") oid: String): Completable

    /**
     * Attachments are read by their own oid and decode to the same AttachmentResponse type that
     * avatar requests return.
     */
    @GET("attachments/{oid}")
    fun getAttachment(@Path("oid") oid: String): Single<CommunicationModel.AttachmentResponse>


}
