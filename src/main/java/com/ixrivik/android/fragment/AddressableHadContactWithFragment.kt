/*
 * Shows the addressables that the current one had contact with, in a LoadingRecyclerView with a
 * count in the header. A load starts when the base class reports the full addressable or asks for
 * a reload. The view model's fetch drives only the progress state, the header count and error
 * handling. The items themselves reach the adapter through the hadContactWithItems LiveData, which
 * initLoadingListView observes. Every view lookup goes through requireView, so loading and header
 * updates need the fragment's view to exist.
 */
package com.ixrivik.android.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.navigation.findNavController
import com.ixrivik.android.R
import com.ixrivik.android.enums.AddressableHeaderFunction
import com.ixrivik.android.enums.CommunicationInputType
import com.ixrivik.android.recycler.HadContactWithContentAdapter
import com.ixrivik.android.server.model.asRetrofitException
import com.ixrivik.android.util.analytics.AnalyticsEvent
import com.ixrivik.android.util.analytics.AnalyticsLabel
import com.ixrivik.android.util.analytics.AnalyticsValue
import com.ixrivik.android.view.LoadingRecyclerView
import com.ixrivik.android.view.IxrivikMediaController
import com.ixrivik.android.viewmodel.AddressableViewModel
import com.ixrivik.restclient.model.Addressable
import com.ixrivik.restclient.model.AddressableReference
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.component.KoinComponent

class AddressableHadContactWithFragment : BaseAddressableFragment(), LoadingRecyclerView.LoadingRecyclerListListener,
    KoinComponent {

    /**
     * Resolved lazily through Koin on first access. It is the source of both the fetch call and
     * the observed item list, so the two stay in step.
     */
    val viewModel: AddressableViewModel by viewModel()

    override val currentAddressableHeaderFunction: AddressableHeaderFunction get() {
        return AddressableHeaderFunction.CONTACT_INFO
    }

    /**
     * Left empty; the header here is filled only by setHeaderText after a successful fetch.
     */
    override fun initAddressableHeader(view: View) {
    }

    override fun onFullAddressableLoaded(fullAddressable: Addressable) {
        // after main addressable is loaded, we can fetch the had-contact-with items
        loadHadContactWith()
    }

    /**
     * Runs the same path as the first load, so a reload shows progress again and rewrites the
     * header count.
     */
    override fun reloadList() {
        loadHadContactWith()
    }

    /**
     * attachToRoot is false because the fragment's container attaches the returned view itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(
            R.layout.addressable_loading_list_with_additional_header, container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run after super and after inflation, since initLoadingListView looks up
        // rootIncLoading through requireView.
        initLoadingListView()
    }

    protected fun initLoadingListView() {
        // Each call builds a fresh adapter; the observer below feeds that same instance.
        val adapterHadContactWith = HadContactWithContentAdapter(object : HadContactWithContentAdapter.OnHadContactWithClickListener {
            override fun onClick(item: AddressableReference) {
                // Open the communication screen for the clicked addressable
                val bundle = bundleOf(
                    "communicationInputType" to CommunicationInputType.NONE,
                    "addressableReference" to item
                )
                // With no activity the safe calls skip navigation, but the analytics event below
                // is still logged.
                activity?.findNavController(R.id.activity_left_fragment_container)?.navigate(
                    R.id.addressable_communication_dest_dest, bundle
                )
                ixrivikAnalytics.logEvent(AnalyticsEvent.SHOW_CONTACT, AnalyticsLabel.TEXT, AnalyticsValue.CONTACT)
            }
        })

        // The listener is this fragment, and the string resource is the message for an empty list.
        requireView().findViewById<LoadingRecyclerView>(R.id.rootIncLoading).init(adapterHadContactWith, this, R.string.error_message_load_had_contact_with_empty)

        // Observing with the fragment's view as owner keeps updates flowing only while it is started; the
        // adapter gets every later emission, not just the first.
        viewModel.hadContactWithItems.observe(viewLifecycleOwner, Observer { items -> adapterHadContactWith.updateData(items) })
    }

    override fun onPause() {
        super.onPause()
        IxrivikMediaController.stopAllIxrivikMediaControllers()
    }

    private fun loadHadContactWith() {
        // Progress is shown before subscribing, so the spinner is up for the whole request.
        requireView().findViewById<LoadingRecyclerView>(R.id.rootIncLoading).inProgress()

        // The subscription is kept in compositeDisposable alongside the fragment's other
        // subscriptions.
        compositeDisposable.addAll(
            viewModel.fetchHadContactWithItems()
                .subscribe(
                    { integer ->
                        requireView().findViewById<LoadingRecyclerView>(R.id.rootIncLoading).loadingFinished(false)
                        // The success value is the count, e.g. integer 7 gives the
                        // had_contact_with text followed by " (7)". Passing false to
                        // loadingFinished marks a finish without error.
                        setHeaderText(requireActivity().getString(R.string.had_contact_with) + " (" + integer + ")")
                    },
                    { throwable ->
                        if (isAdded) {
                            val errorMessageLoadAllFailed =
                                requireActivity().getString(R.string.error_message_load_had_contact_with)
                            requireView().findViewById<LoadingRecyclerView>(R.id.rootIncLoading)
                                .loadingFinishedWithError(errorMessageLoadAllFailed)
                            // The same message appears both inline in the list and in the dialog.
                            messageListener.showRetrofitErrorDialog(
                                throwable.asRetrofitException(),
                                errorMessageLoadAllFailed
                            )
                        }
                    }
                )

        )
    }

    private fun setHeaderText(text: String) {
        // The header is made visible here, so it appears only once a count is known.
        requireView().findViewById<TextView>(R.id.tvHeader).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvHeader).text = text
    }
}
