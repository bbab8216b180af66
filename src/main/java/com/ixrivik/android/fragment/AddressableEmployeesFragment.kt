/*
 * Shows the employees of an addressable in a loading list. When the view is created, the adapter,
 * the LoadingRecyclerView and an observer on the view model's colleagues LiveData are set up. A
 * fetch then starts from the full-addressable callback or a reload. The fetch subscription only
 * yields a count for the header; the list itself reaches the adapter through the LiveData. The
 * subscription is kept in compositeDisposable, and a failure shows both an error state in the list
 * and an error dialog.
 */
package com.ixrivik.android.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Observer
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
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

internal class AddressableEmployeesFragment : BaseAddressableFragment(),
                                              LoadingRecyclerView.LoadingRecyclerListListener,
                                              KoinComponent {

    /**
     * Resolved lazily through Koin the first time it is read, so it is first created when
     * initLoadingListView observes colleagues.
     */
    val viewModel: AddressableViewModel by viewModel()

    override val currentAddressableHeaderFunction: AddressableHeaderFunction
        get() = AddressableHeaderFunction.CONTACT_INFO

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(
            R.layout.addressable_loading_list_with_additional_header,
            container,
            false
        )
    }

    /**
     * Left empty: this screen sets no header here, and the header text appears only after a
     * successful fetch through setHeaderText.
     */
    override fun initAddressableHeader(view: View) {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after super so that requireView() inside initLoadingListView already returns the
        // inflated layout.
        initLoadingListView()
    }

    /**
     * Employees are requested from this callback rather than from onViewCreated, so fetching waits
     * until the full addressable is reported.
     */
    override fun onFullAddressableLoaded(fullAddressable: Addressable) {
        loadCompanyEmployees()
    }

    /**
     * Takes the same path as the first load, so a retry shows progress again and refreshes the
     * header count.
     */
    override fun reloadList() {
        loadCompanyEmployees()
    }

    override fun onPause() {
        super.onPause()
        // Stops any playing media once the fragment leaves the foreground.
        IxrivikMediaController.stopAllIxrivikMediaControllers();
    }

    protected fun initLoadingListView() {
        val colleagueContentAdapter = ColleagueContentAdapter(
            object : ColleagueContentAdapter.OnColleagueClickListener {
                override fun onClick(item: Person) {
                    // Injected lazily inside the click handler, so the handler is resolved through
                    // Koin only when a colleague is actually tapped.
                    val startAddressableOverviewHandler: StartAddressableOverviewHandler by inject()
                    startAddressableOverviewHandler.openAddressableOverviewIfPossible(
                        item, requireActivity()
                    )
                    ixrivikAnalytics.logEvent(
                        AnalyticsEvent.SHOW_CONTACT,
                        AnalyticsLabel.TEXT,
                        AnalyticsValue.EMPLOYEE
                    )
                }
            })
        // Passes this fragment as the list listener, which routes reload requests to reloadList,
        // and a string resource to show when the list is empty.
        requireView().findViewById<LoadingRecyclerView>(R.id.rootIncLoading).init(
            colleagueContentAdapter,
            this,
            R.string.error_message_load_employees_empty
        )

        // Observing with the view lifecycle owner ties the updates to the current view, so an
        // observer from an earlier view is removed when that view is destroyed.
        viewModel.colleagues.observe(viewLifecycleOwner, Observer { list ->
            colleagueContentAdapter.updateData(list)
        })
    }

    private fun loadCompanyEmployees() {
        // Progress is shown before subscribing, so one of the two callbacks below must end it.
        requireView().findViewById<LoadingRecyclerView>(R.id.rootIncLoading).inProgress()

        // Adding the subscription to compositeDisposable lets the base fragment dispose it, which
        // stops the callbacks from touching a view that is gone.
        compositeDisposable.addAll(viewModel.fetchColleagues().subscribe({ size ->
            requireView().findViewById<LoadingRecyclerView>(R.id.rootIncLoading).loadingFinished(false)
            // With a size of 12, the header becomes the companyEmployees string followed by "
            // (12)".
            setHeaderText("${requireActivity().getString(R.string.companyEmployees)} ($size)")
        }, {
            val errorMessage =
                requireActivity().getString(R.string.error_message_load_employees)
            requireView().findViewById<LoadingRecyclerView>(R.id.rootIncLoading).loadingFinishedWithError(
                errorMessage
            )
            // The error is converted with asRetrofitException so the dialog gets the same message
            // that the list shows.
            messageListener.showRetrofitErrorDialog(it.asRetrofitException(), errorMessage)
        }))
    }

    /**
     * Makes the header visible before setting its text; the view is looked up by id on each call.
     */
    private fun setHeaderText(header: String) {
        requireView().findViewById<TextView>(R.id.tvHeader).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvHeader).text = header
    }
}
