/*
 * Sends an addressable to the API service and delivers the completion or the error on the Android
 * main thread for UI callers.
 */
package com.ixrivik.android.viewmodel

import androidx.lifecycle.ViewModel
import com.ixrivik.android.server.service.AddressableApiService
import com.ixrivik.restclient.model.Addressable
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable

class BaseAddressableEditorViewModel(private val addressableApiService: AddressableApiService) :
    ViewModel() {

    fun putAddressable(addressable: Addressable): Completable {
        return addressableApiService.putAddressable(addressable)
            .observeOn(AndroidSchedulers.mainThread())
    }

}
