package com.ixrivik.android.viewmodel

import androidx.lifecycle.MutableLiveData

/**
 * Extension function for forcing observers to get notified
 * when a list in `MutableLiveData` changes values in between.
 */
fun <T> MutableLiveData<T>.notifyObserver() {
    // Setting the same value again makes LiveData notify observers after in-place changes; it must
    // run on the main thread.
    this.apply {
        value = this.value
    }
}
