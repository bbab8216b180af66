/*
 * Declares the Retrofit requests for wallboards: searching all wallboards or only the user's own,
 * reading one with its statistics, and adding or removing one from the user's set by PUT or DELETE
 * on me/wallboards/{oid}.
 */
package com.ixrivik.android.server.api

import com.ixrivik.android.server.model.FullWallboardObject
import com.ixrivik.android.server.model.GetWallboardAllResponse
import com.ixrivik.android.server.model.GetWallboardResponse
import com.ixrivik.android.server.model.WallboardStats
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

internal interface IWallboardApiService {
    /**
     * name is left out of the URL when null; both list calls order by "mru" unless told otherwise,
     * but decode into different response types.
     */
    @GET("wallboards")
    fun getWallboards(
            @Query("name") name: String? = null,
            @Query("order_by") orderBy: String = "mru"
    ): Single<GetWallboardAllResponse>

    @GET("me/wallboards")
    fun getMyWallboard(
            @Query("name") name: String? = null,
            @Query("order_by") orderBy: String = "mru"
    ): Single<GetWallboardResponse>

    @GET("wallboards/{oid}")
    fun getFullWallboard(@Path("oid") oid: String): Single<FullWallboardObject>

    @PUT("me/wallboards/{oid}")
    fun addWallboard(@Path("oid") oid: String): Completable

    @DELETE("me/wallboards/{oid}")
    fun removeWallboard(@Path("oid") oid: String): Completable

    @GET("wallboards/{oid}/stats")
    fun getWallboardStatistics(@Path("oid") oid: String): Single<WallboardStats>


}
