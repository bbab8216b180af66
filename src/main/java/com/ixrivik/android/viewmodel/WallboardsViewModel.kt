/*
 * Keeps the wallboard list in a LiveData that is replaced as a whole on each fetch. Adding and
 * removing go to the server first and then refetch, so the list mirrors the server and is never
 * edited locally.
 */
package com.ixrivik.android.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.ixrivik.android.model.IxrivikObjectReference
import com.ixrivik.android.model.IxrivikWallboard
import com.ixrivik.android.server.service.WallboardApiService

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable

/**
 * Holds the user's wallboards list for the UI; like FavouritesViewModel every network call returns
 * a Completable, so the caller decides when it runs.
 */
class WallboardsViewModel(private val wallboardApiService: WallboardApiService) : ViewModel() {
    /**
     * Starts as an empty list, so observers never see null before the first fetch.
     */
    private val wallboardItems = MutableLiveData<List<IxrivikWallboard>>(mutableListOf())
    val items: LiveData<List<IxrivikWallboard>> get() = wallboardItems

    /**
     * The list is written on the main thread because setting a LiveData value from any other
     * thread throws.
     */
    fun fetchData(): Completable =
        wallboardApiService.getMyWallBoardList()
            .observeOn(AndroidSchedulers.mainThread())
            .flatMapCompletable { phoneLines ->
                wallboardItems.value = phoneLines.map { IxrivikWallboard(it) }
                // The list was set as a side effect above, so an empty reply also empties the
                // list.
                return@flatMapCompletable Completable.complete()
            }

    /**
     * The list is reloaded only after the removal succeeded.
     */
    fun removeItem(wallboard: IxrivikWallboard): Completable =
        wallboardApiService.removeWallboard(wallboard.getId())
            .andThen(Completable.defer { fetchData() })

    /**
     * Deferring builds the refetch only after the add completes, so a failed add never reloads the
     * list.
     */
    fun addItem(wallboardItem: IxrivikObjectReference): Completable =
        wallboardApiService.addWallboard(wallboardItem.oid)
            .andThen(Completable.defer { fetchData() })
}
