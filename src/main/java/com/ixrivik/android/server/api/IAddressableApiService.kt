/*
 * Declares the Retrofit requests for addressables and their calendar appointments: searching and
 * fetching records, creating, replacing, patching and joining them, and reading colleagues,
 * contacts, avatars and appointments. Each method becomes one HTTP call relative to the Retrofit
 * base URL, with {oid} filled from the oid argument and Kotlin default arguments supplying the
 * query values callers usually omit. Reads return a Single with the decoded response; writes whose
 * reply body is not used return a Completable that only signals success or failure.
 */
package com.ixrivik.android.server.api

import com.ixrivik.android.server.model.AddressableCalendarAppointment
import com.ixrivik.android.server.model.AddressableModel
import com.ixrivik.android.server.model.CalendarAppointmentObject
import com.ixrivik.android.server.model.CommunicationModel
import com.ixrivik.android.server.model.GetAddressableReferencesResponse
import com.ixrivik.android.server.model.GetCalendarAppointmentsResponse
import com.ixrivik.android.server.model.GetColleaguesResponse
import com.ixrivik.android.server.model.GetContactsResponse
import com.ixrivik.restclient.core.RequestOptionType
import com.ixrivik.restclient.json.PatchDocument
import com.ixrivik.restclient.model.AddressableReference
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

internal interface IAddressableApiService {
    /**
     * Only name is required; with name = "an" and the defaults the request is
     * addressables?order_by=mru&include=status&name=an&limit=50, the limit going out as a string.
     */
    @GET("addressables")
    fun getAddressableReferencesList(@Query("order_by") order_by: String = "mru",
                             @Query("include") include: String = "status",
                             @Query("name") name: String,
                             @Query("limit") limit: String = "50"):
            Single<GetAddressableReferencesResponse>

    /**
     * Same endpoint as the list call, but it also takes a type filter (left out when null), includes
     * employment, and defaults to 20 results instead of 50.
     */
    @GET("addressables")
    fun getAddressableSearchReferencesList(@Query("order_by") order_by: String = "mru",
                                           @Query("include") include: String = "status,employment",
                                           @Query("type") type: RequestOptionType?,
                                           @Query("name") name: String,
                                           @Query("limit") limit: String = "20"):
            Single<GetAddressableReferencesResponse>


    @GET("addressables/{oid}/image")
    fun getAvatar(@Path("oid") oid: String): Single<CommunicationModel.AttachmentResponse>

    /**
     * include defaults to null, and a null query value is left out of the URL.
     */
    @GET("addressables/{oid}")
    fun getAddressable(@Path("oid") oid: String, @Query("include") include: String? = null): Single<AddressableModel>

    @POST("addressables")
    fun createAddressable(@Body value: AddressableReference): Single<AddressableModel>

    /**
     * The target OID travels as the request body rather than in the path.
     */
    @POST("addressables/{oid}/join")
    fun joinUnknownAddressable(@Path("oid") oid: String,
                               @Body targetOID: String): Completable

    /**
     * A RequestBody argument is sent as the caller built it, content type included, without
     * passing through a converter; patchAddressable is the partial alternative.
     */
    @PUT("addressables/{oid}")
    fun putAddressable(@Path("oid") oid: String, @Body value: RequestBody ): Completable

    @PATCH("addressables/{oid}")
    fun patchAddressable(@Path("oid") oid: String,
                         @Body value: PatchDocument): Completable


    @GET("addressables/{oid}/colleagues")
    fun getColleagues(
            @Path("oid") oid: String,
            @Query("order_by") order_by: String = "name",
            @Query("include") include: String = "status",
            @Query("limit") limit: Int = 100
    ): Single<GetColleaguesResponse>

    @GET("addressables/{oid}/contacts")
    fun getHadContactWith(
            @Path("oid") oid: String,
            @Query("limit") limit: Int = 100
    ): Single<GetContactsResponse>





    /**
     * after and before are dropped when null, so the default call is bounded only by limit.
     */
    @GET("addressables/{oid}/calendar")
    fun getAllCalendarAppointments(
            @Path("oid") oid: String,
            @Query("after") after: String? = null,
            @Query("before") before: String? = null,
            @Query("limit") limit: Int = 5001
    ): Single<GetCalendarAppointmentsResponse>

    /**
     * Appointments have their own top-level path: creation posts the whole appointment and returns
     * the stored object, and later reads, deletes and patches address it by its own oid.
     */
    @POST("appointments")
    fun createCalendarAppointment(@Body appointment: AddressableCalendarAppointment): Single<CalendarAppointmentObject>

    @GET("appointments/{oid}")
    fun getCalendarAppointment(@Path("oid") oid: String): Single<CalendarAppointmentObject>

    @DELETE("appointments/{oid}")
    fun removeCalendarAppointment(@Path("oid") oid: String): Completable

    @PATCH("appointments/{oid}")
    fun updateCalendarAppointment(@Path("oid") oid: String, @Body patch: PatchDocument): Completable


}
