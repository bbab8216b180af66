/*
 * Declares the Retrofit requests that list the user's favourites and add or remove one by oid,
 * using PUT and DELETE on the same path with no request body.
 */
package com.ixrivik.android.server.api

import com.ixrivik.android.server.model.GetFavouritesResponse
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PUT
import retrofit2.http.Path

internal interface IFavouritesApiService {
    @GET("me/favorites")
    fun getFavourites(): Single<GetFavouritesResponse>

    @PUT("me/favorites/{oid}")
    fun addFavourite(@Path("oid") oid: String): Completable

    @DELETE("me/favorites/{oid}")
    fun removeFavourite(@Path("oid") oid: String): Completable

}
