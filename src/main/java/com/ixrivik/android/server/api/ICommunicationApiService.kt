/*
 * Declares the Retrofit requests for reading communications: recent incoming items, a paged list,
 * a single item by oid, plus patching an item and marking a chat delivered.
 */
package com.ixrivik.android.server.api

import com.ixrivik.android.server.model.CommunicationModel
import com.ixrivik.restclient.json.PatchDocument
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Low level HTTP calls for accessing the IxrivikServer's communications API.
 */
internal interface ICommunicationApiService {
    @PUT("chats/{oid}/delivered")
    fun putDelivered(@Path("oid") oid: String): Completable



    @GET("communications/recent?where=incoming=true")
    fun getCommunicationsRecents(
            @Query("period") period: String = "14",
            @Query("limit") limit: String = "15",
            @Query("before") before: String? = null
    ): Single<CommunicationModel.GetContactFullResponse>

    /**
     * retrieval defaults to true but passing null drops it, as with with and after; limit is sent
     * as a string.
     */
    @GET("communications")
    fun getCommunications(
        @Query("with") with: String? = null,
        @Query("retrieval") retrieval: Boolean? = true,
        @Query("order") order: String = "descending",
        @Query("limit") limit: String = "15",
        @Query("include") include: String = "attachments,thumbnails",
        @Query("after") after: String? = null
    ): Single<CommunicationModel.GetCommunicationFullResponse>

    @GET("communications/{oid}")
    fun getCommunication(@Path("oid") oid: String): Single<CommunicationModel.CommunicationObject>

    @PATCH("communications/{oid}")
    fun patchCommunication(@Path("oid") oid: String,
                           @Body patch: PatchDocument): Completable
}
