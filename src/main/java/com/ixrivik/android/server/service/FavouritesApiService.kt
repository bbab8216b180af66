/*
 * Wraps the favourites API so that each request subscribes on the RxJava io scheduler. The list
 * call takes the response's data, emits each entry, converts that entry's favouritesItem into an
 * AddressableInfo and collects the results into one list. Add and remove pass the addressable id
 * straight through and report only completion.
 */
package com.ixrivik.android.server.service

import com.ixrivik.android.server.BaseApiService
import com.ixrivik.android.server.api.IFavouritesApiService
import com.ixrivik.android.server.util.FavouritesApiUtils
import com.ixrivik.restclient.model.AddressableInfo
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers

class FavouritesApiService internal constructor(private val api: IFavouritesApiService) : BaseApiService() {

    /**
     * The result keeps the order of data, because flattenAsObservable emits items in sequence and
     * toList collects them in that same order.
     */
    fun getFavouritesList(): Single<List<AddressableInfo>> =
            api.getFavourites()
                    .subscribeOn(Schedulers.io())
                    .map { it -> it.data.orEmpty() }
                    .flattenAsObservable {
                        // A null data field produces an empty list here, not an error.
                        it.toList()
                    }
                    .map {
                        FavouritesApiUtils.convertToAddressableInfo(it.favouritesItem)
                    }
                    .toList()


    fun addFavourite(addressableOid: String): Completable =
            api.addFavourite(addressableOid)
                    .subscribeOn(Schedulers.io())


    fun removeFavourite(addressableOid: String): Completable =
            api.removeFavourite(addressableOid)
                    .subscribeOn(Schedulers.io())
}
