/*
 * Loads, creates, patches and joins addressables through the addressable service, with every
 * result delivered on the main thread. getAddressable(oid) and createAddressable store their
 * results, which the getAddressable() getter and addressableReference read back. patchAddressable
 * and joinUnknownAddressable only pass the service's Completable through.
 */
package com.ixrivik.android.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.ixrivik.android.server.service.AddressableApiService
import com.ixrivik.restclient.json.PatchDocument
import com.ixrivik.restclient.model.Addressable
import com.ixrivik.restclient.model.AddressableReference

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable

class NewAddressableCreatorViewModel(
    private val addressableApiService: AddressableApiService
) : ViewModel() {
    private val _addressable = MutableLiveData<Addressable>()
    private val _addressableReference = MutableLiveData<AddressableReference>()

    /**
     * Returns null until a getAddressable(oid) call has succeeded; each later call overwrites the
     * value.
     */
    fun getAddressable(): Addressable? = _addressable.value
    val addressableReference: AddressableReference? get() = _addressableReference.value

    fun getAddressable(oid: String): Completable = addressableApiService.getAddressable(oid)
        .observeOn(AndroidSchedulers.mainThread())
        .flatMapCompletable {
            _addressable.value = it
            Completable.complete()
        }

    /**
     * The reference returned by the server, not the argument, is what addressableReference stores.
     */
    fun createAddressable(addressable: AddressableReference): Completable =
        addressableApiService.createAddressable(addressable)
            .observeOn(AndroidSchedulers.mainThread())
            .flatMapCompletable {
                _addressableReference.value = it
                Completable.complete()
            }

    fun patchAddressable(oid: String, patchDocument: PatchDocument): Completable =
        addressableApiService.patchAddressable(oid, patchDocument)
            .observeOn(AndroidSchedulers.mainThread())

    fun joinUnknownAddressable(
        unknownAddressable: Addressable,
        targetAddressableReference: AddressableReference
    ): Completable =
        addressableApiService.joinUnknownAddressable(unknownAddressable, targetAddressableReference)
            .observeOn(AndroidSchedulers.mainThread())
}
