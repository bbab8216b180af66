/*
 * Handles a finished address search. It logs the results, hides the spinner in the bottom sheet's
 * search bar, and then hands the list to onAddressablesLoaded.
 */
package com.ixrivik.android.fragment.dialogs

import android.view.View
import android.widget.ProgressBar
import com.ixrivik.android.R
import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailComposer.Companion.onAddressablesLoaded
import com.ixrivik.android.util.logging.Log
import com.ixrivik.restclient.model.AddressableSearchReference
import io.reactivex.rxjava3.functions.Consumer

internal class StartSearchSuccessConsumer(private val bottomSheet: View) :
    Consumer<List<AddressableSearchReference>> {

    override fun accept(result: List<AddressableSearchReference>) {
        Log.i("Dialog", "OnSuccess:$result")
        val firstTopView = bottomSheet.findViewById<View>(R.id.search_bar)
        // The spinner is hidden before the results are passed on. Both lookups assume the sheet
        // contains search_bar and search_progress.
        firstTopView.findViewById<ProgressBar>(R.id.search_progress).visibility =
            View.GONE
        onAddressablesLoaded(result)
    }

}
