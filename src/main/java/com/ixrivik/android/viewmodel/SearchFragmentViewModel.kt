/*
 * Wraps two lookups on the addressable service so their results arrive on the main thread. Search
 * results go into a list LiveData that observers watch. A single fetched addressable goes into a
 * plain field, which callers read after the returned Completable completes.
 */
package com.ixrivik.android.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.ixrivik.android.server.service.AddressableApiService
import com.ixrivik.restclient.core.RequestOptionType
import com.ixrivik.restclient.model.Addressable
import com.ixrivik.restclient.model.AddressableSearchReference

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable

class SearchFragmentViewModel(private val addressableApiService: AddressableApiService) : ViewModel() {

    /**
     * Plain field, not LiveData, so no observer is told when it changes. It is null until
     * getAddressable completes.
     */
    var addressable: Addressable? = null

    val searchItems: MutableLiveData<List<AddressableSearchReference>> = MutableLiveData(ArrayList())

    fun searchAddressables(name: String, type: RequestOptionType?): Completable {
        return addressableApiService.getAddressableSearchReferences(name, type)
            .observeOn(AndroidSchedulers.mainThread())
            .flatMapCompletable {
                // Setting value directly rather than posting is allowed here because observeOn
                // above moved emission to the main thread.
                searchItems.value = it
                Completable.complete()
            }
    }


    fun getAddressable(oid: String): Completable {
        return addressableApiService.getAddressable(oid).observeOn(AndroidSchedulers.mainThread())
            .flatMapCompletable {
                addressable = it
                Completable.complete()
            }
    }
}
