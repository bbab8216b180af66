/*
 * Shows the colleagues of the current addressable in a list that can be loading, empty or in an
 * error state. Loading starts when the base fragment reports that the full addressable has loaded,
 * or when the loading view asks for a reload; loadColleagues then marks the list busy and
 * subscribes to fetchColleagues. The rows themselves arrive separately through the colleagues
 * LiveData observed since view creation, while the fetch result only carries the count shown in
 * the header. Tapping a colleague opens its overview and logs an analytics event.
 */
package com.ixrivik.android.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.ixrivik.android.R
import com.ixrivik.android.enums.AddressableHeaderFunction
import com.ixrivik.android.navigation.StartAddressableOverviewHandler
import com.ixrivik.android.recycler.ColleagueContentAdapter
import com.ixrivik.android.server.model.asRetrofitException
import com.ixrivik.android.util.analytics.AnalyticsEvent
import com.ixrivik.android.util.analytics.AnalyticsLabel
import com.ixrivik.android.util.analytics.AnalyticsValue
import com.ixrivik.android.view.LoadingRecyclerView
import com.ixrivik.android.view.IxrivikMediaController
import com.ixrivik.android.viewmodel.AddressableViewModel
import com.ixrivik.restclient.model.Addressable
import com.ixrivik.restclient.model.Person

import kotlinx.android.synthetic.main.addressable_loading_list_with_additional_header.*

import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class AddressableColleaguesFragment : BaseAddressableFragment(),
        LoadingRecyclerView.LoadingRecyclerListListener, KoinComponent {
    /**
     * Injected lazily through Koin, so the handler is looked up on first use in a click.
     */
    val startAddressableOverviewHandler: StartAddressableOverviewHandler by inject()

    val viewModel: AddressableViewModel by viewModel()

    override val currentAddressableHeaderFunction: AddressableHeaderFunction
        get() = AddressableHeaderFunction.CONTACT_INFO

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.addressable_loading_list_with_additional_header,
            container,
            false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initLoadingListView()
    }

    /**
     * The empty override means this screen draws no header through this hook and shows its count
     * in tvHeader instead.
     */
    override fun initAddressableHeader(view: View) {}

    /**
     * The observer is tied to this fragment's view, so adapter updates stop once the view is
     * destroyed.
     */
    protected fun initLoadingListView() {
        val colleagueContentAdapter = ColleagueContentAdapter(object :
                ColleagueContentAdapter.OnColleagueClickListener {
            override fun onClick(item: Person) {
                startAddressableOverviewHandler.openAddressableOverviewIfPossible(item,
                        requireActivity())
                ixrivikAnalytics.logEvent(AnalyticsEvent.SHOW_CONTACT, AnalyticsLabel.TEXT,
                        AnalyticsValue.COLLEAGUE)
            }
        })
        // Passing this as the listener lets the loading view call reloadList back, and the string
        // is the message it shows when the list is empty.
        rootIncLoading.init(colleagueContentAdapter, this,
                R.string.error_message_load_colleagues_empty)
        viewModel.colleagues.observe(viewLifecycleOwner) { colleagues ->
            colleagueContentAdapter.updateData(colleagues)
        }
    }

    /**
     * Colleagues are fetched only after the full addressable is available, not in onViewCreated.
     */
    override fun onFullAddressableLoaded(fullAddressable: Addressable) {
        loadColleagues()
    }

    override fun reloadList() {
        loadColleagues()
    }

    override fun onPause() {
        super.onPause()
        // Any playing media controller is stopped whenever this screen is paused.
        IxrivikMediaController.stopAllIxrivikMediaControllers()
    }

    private fun setHeaderText(text: String) {
        // tvHeader starts hidden and is shown only once the first count arrives.
        requireView().findViewById<TextView>(R.id.tvHeader).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvHeader).text = text
    }

    private fun loadColleagues() {
        rootIncLoading.inProgress()
        // The subscription is kept in the base class's compositeDisposable; on success a count of
        // 3 puts the colleagues string followed by " (3)" into the header.
        compositeDisposable.add(viewModel.fetchColleagues().subscribe({ count ->
            rootIncLoading.loadingFinished(false)
            setHeaderText(requireActivity().getString(R.string.colleagues) +
                    " ($count)")
        }) {
            // The failure is turned into a Retrofit exception so the dialog can show details of
            // the server error.
            val error = it.asRetrofitException()
            val errorMessage =
                    requireActivity().getString(R.string.error_message_load_colleagues)
            rootIncLoading.loadingFinishedWithError(errorMessage)
            // The same message appears both inside the list and in a dialog, so the user sees it
            // even after the dialog is dismissed.
            messageListener.showRetrofitErrorDialog(error, errorMessage)
        })
    }
}
