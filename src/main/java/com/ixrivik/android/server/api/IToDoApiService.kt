/*
 * Declares the Retrofit requests that read the user's to-do list and patch it, either as a whole
 * or one item by oid.
 */
package com.ixrivik.android.server.api

import com.ixrivik.android.server.model.GetToDoResponse
import com.ixrivik.restclient.json.PatchDocument
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.Path

internal interface IToDoApiService {
    @GET("me/todo")
    fun getToDoList(): Single<GetToDoResponse>

    @PATCH("me/todo")
    fun updateToDo(@Body toDoPatch: PatchDocument): Completable

    @PATCH("me/todo/{oid}")
    fun updateToDo(@Path("oid") oid: String, @Body toDoPatch: PatchDocument): Completable


}
