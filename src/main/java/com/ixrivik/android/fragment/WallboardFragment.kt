/*
 * Shows the user's wallboards in a LoadingRecyclerView, loads them through WallboardsViewModel,
 * and lets the user add wallboards through a search dialog and remove them after a confirmation.
 * In onActivityCreated the adapter is built, the loading view is set up, and viewModel.items is
 * observed so the adapter gets each new list through updateData; only then does reloadList start
 * the first fetch. The Rx results of fetch, add and remove only update the loading view or redraw
 * the list, or show an error dialog through messageListener. The adapter reports per-row wallboard
 * data and statistics back to this fragment, which hands them to the adapter's update methods for
 * that row. Each subscription is added to the inherited compositeDisposable.
 */
package com.ixrivik.android.fragment

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import com.ixrivik.android.R
import com.ixrivik.android.enums.IxrivikCommandBarType
import com.ixrivik.android.fragment.dialogs.DialogOkCancel
import com.ixrivik.android.fragment.dialogs.DialogSearchObjectReference
import com.ixrivik.android.interfaces.CallbackSearchObjectReference
import com.ixrivik.android.model.IxrivikObjectReference
import com.ixrivik.android.model.IxrivikWallboard
import com.ixrivik.android.recycler.WallboardContentAdapter
import com.ixrivik.android.server.model.RetrofitException
import com.ixrivik.android.server.model.asRetrofitException
import com.ixrivik.android.util.analytics.AnalyticsEvent
import com.ixrivik.android.util.analytics.AnalyticsScreen
import com.ixrivik.android.view.LoadingRecyclerView
import com.ixrivik.android.viewmodel.WallboardsViewModel
import com.ixrivik.restclient.model.Wallboard
import com.ixrivik.restclient.model.WallboardStatistics
import com.ixrivik.restclient.model.IxrivikObjectType
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.component.KoinComponent

class WallboardFragment : BaseFragmentCommandBar(), WallboardContentAdapter.WallboardDeleteClickListener,
    LoadingRecyclerView.LoadingRecyclerListListener, WallboardContentAdapter.WallboardFetchListener, KoinComponent {

    /**
     * Reset to a new empty list in onActivityCreated and handed to the adapter as its starting
     * data; later contents reach the adapter through updateData, not through this field.
     */
    private var alIxrivikWallboard: List<IxrivikWallboard> = arrayListOf()

    private val viewModel: WallboardsViewModel by viewModel()

    private val TAG = WallboardFragment::class.java.simpleName

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.wallboards_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A new AddWallboardClicked is the click listener, and it also serves as the search
        // dialog's callback, so the chosen reference comes back to its onObjectReferenceSelected.
        requireView().findViewById<ConstraintLayout>(R.id.addWallboardButton)
            .setOnClickListener(AddWallboardClicked())
    }

    /**
     * The adapter must exist and the observer must be registered before reloadList runs, or the
     * first fetched items would not reach the adapter.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        commandBar.setCommandHighlight(IxrivikCommandBarType.WALLBOARD)

        alIxrivikWallboard = arrayListOf()
        // This fragment is passed twice because it implements both the delete-click and the fetch
        // listener interfaces of the adapter.
        val adapter = WallboardContentAdapter(
            requireActivity(),
            alIxrivikWallboard,
            this,
            messageListener,
            this
        )
        // This fragment is passed as the LoadingRecyclerListListener whose reloadList the view can
        // call, and the string is the message for an empty list.
        requireView()
            .findViewById<LoadingRecyclerView>(R.id.rootIncLoading)
            .init(
                adapter,
                this,
                R.string.error_message_load_wallboards_empty
            )

        // Observing with the view as owner means updates stop once the view is destroyed,
        // so each view has only its own observer.
        viewModel.items.observe(viewLifecycleOwner) {
            adapter.updateData(it)
        }

        reloadList()
    }

    override fun onResume() {
        super.onResume()

        ixrivikAnalytics.logScreenView(
            requireActivity(),
            AnalyticsScreen.STATISTICS,
            "WallboardFragment"
        )
    }

    /**
     * Both the first load and any reload requested by the loading view take this same path.
     */
    override fun reloadList() {
        loadWallboards()
    }

    private fun loadWallboards() {
        // The progress state is set before the request, so it stays visible until one of the two
        // callbacks below ends it.
        requireView()
            .findViewById<LoadingRecyclerView>(R.id.rootIncLoading)
            .inProgress()

        compositeDisposable.addAll(
            viewModel.fetchData().subscribe(
                {
                    // Success only ends the loading state, because the items themselves arrive
                    // through the viewModel.items observer.
                    requireView()
                        .findViewById<LoadingRecyclerView>(R.id.rootIncLoading)
                        ?.loadingFinished(false)
                },
                {
                    Log.e(TAG, "getCalendarAppointments()::Failed", it)
                    val errorMessage = requireActivity().getString(R.string.error_message_load_wallboards)
                    requireView()
                        .findViewById<LoadingRecyclerView>(R.id.rootIncLoading)
                        ?.loadingFinishedWithError(errorMessage)

                    if (it is RetrofitException) {
                        messageListener.showRetrofitErrorDialog(it, errorMessage)
                    } else {
                        // Wrap other errors so the error dialog can show them
                        val throwable: Throwable? = it.cause
                            ?: Throwable("Unknown")
                        // The wrapped throwable is the error's cause, not the error itself; for
                        // example, an error with no cause becomes
                        // RetrofitException(Throwable("Unknown")), and its own message is not
                        // passed on.
                        val retrofitException = RetrofitException(throwable!!)
                        messageListener.showRetrofitErrorDialog(retrofitException, errorMessage)
                    }
                })
        )
    }

    /**
     * The adapter calls this when one row's statistics arrive; a negative position is ignored, and
     * the isAdded check skips results that arrive after the fragment was removed.
     */
    override fun onWallboardStatisticsReceived(wallboardStatistics: WallboardStatistics, itemPosition: Int) {
        if (itemPosition >= 0 && isAdded) {
            requireView()
                .findViewById<LoadingRecyclerView>(R.id.rootIncLoading)
                ?.adapter
                ?.let {
                    (it as WallboardContentAdapter).updateStatistics(wallboardStatistics, itemPosition)
                }
        }
    }

    /**
     * This uses the same guards as the statistics callback, and the position selects the row whose
     * wallboard data is replaced.
     */
    override fun onWallboardDataReceived(wallboard: Wallboard, itemPosition: Int) {
        if (itemPosition >= 0 && isAdded) {
            requireView()
                .findViewById<LoadingRecyclerView>(R.id.rootIncLoading)
                ?.adapter
                ?.let {
                    (it as WallboardContentAdapter).updateWallboards(wallboard, itemPosition)
                }
        }
    }

    /**
     * The wallboard's name is the dialog message; nothing is removed and no event is logged unless
     * the user presses OK.
     */
    override fun onWallboardDeleteClicked(wallboardToDelete: IxrivikWallboard, itemPosition: Int) {
        val title = requireActivity().getString(R.string.remove_wallboard)
        val message = wallboardToDelete.name
        DialogOkCancel.newInstance(title, message)
            .setOkClickListener(object : DialogOkCancel.DialogOkClickListener {
                override fun onDialogOkClick() {
                    ixrivikAnalytics.logEvent(AnalyticsEvent.WALLBOARD_REMOVE)
                    removeWallboard(wallboardToDelete)
                }
            })
            .show(activity)
    }

    /**
     * On success the list is redrawn, and any error is converted with asRetrofitException so the
     * same error dialog can show it.
     */
    private fun removeWallboard(wallboard: IxrivikWallboard) {
        compositeDisposable.addAll(
            viewModel.removeItem(wallboard)
                .subscribe(
                    {
                        requireView()
                            .findViewById<LoadingRecyclerView>(R.id.rootIncLoading)
                            ?.notifyDataSetChanged(false)
                    },
                    {
                        messageListener.showRetrofitErrorDialog(it.asRetrofitException())
                    })
        )
    }

    /**
     * As an inner class it reaches the fragment's viewModel, compositeDisposable and analytics,
     * and it handles both the button click and the dialog result.
     */
    inner class AddWallboardClicked : CallbackSearchObjectReference, View.OnClickListener {

        override fun onClick(v: View) {
            // The search is limited to XCCWallboardEntry objects.
            DialogSearchObjectReference.newInstance(
                requireContext(),
                IxrivikObjectType.XCCWallboardEntry,
                true
            )
                .setCallback(this)
                .show(activity)
        }

        /**
         * The chosen reference is added through the view model, and then the list is refreshed or
         * an error is shown, as in removeWallboard.
         */
        override fun onObjectReferenceSelected(ixrivikObjectReference: IxrivikObjectReference) {
            ixrivikAnalytics.logEvent(AnalyticsEvent.WALLBOARD_ADD)
            compositeDisposable.addAll(
                viewModel.addItem(ixrivikObjectReference)
                    .subscribe(
                        {
                            requireView()
                                .findViewById<LoadingRecyclerView>(R.id.rootIncLoading)
                                ?.notifyDataSetChanged(false)
                        },
                        {
                            messageListener.showRetrofitErrorDialog(it.asRetrofitException())
                        })
            )
        }
    }
}
