/*
 * Keeps the favourites list as LiveData in step with the server. fetchData loads the list on the
 * main thread and stores it, and addItem and removeItem change the server and then fetch again.
 * Each returned Completable does nothing until it is subscribed.
 */
package com.ixrivik.android.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.ixrivik.android.model.IxrivikObjectReference
import com.ixrivik.android.server.service.FavouritesApiService
import com.ixrivik.restclient.model.AddressableInfo

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable

class FavouritesViewModel(private val favouritesApiService: FavouritesApiService) : ViewModel() {
    private val favouritesItems = MutableLiveData<List<AddressableInfo>>(mutableListOf())
    fun getItems(): LiveData<List<AddressableInfo>> = favouritesItems

    fun fetchData(): Completable =
        favouritesApiService.getFavouritesList()
            .observeOn(AndroidSchedulers.mainThread())
            .flatMapCompletable {
                favouritesItems.value = it
                return@flatMapCompletable Completable.complete()
            }

    fun removeItem(favouriteItem: AddressableInfo): Completable =
        favouritesApiService.removeFavourite(favouriteItem.addressable.oid)
            .andThen(Completable.defer { fetchData() })

    fun addItem(favouriteItem: IxrivikObjectReference): Completable =
        favouritesApiService.addFavourite(favouriteItem.oid)
            .andThen(Completable.defer { fetchData() })
}
