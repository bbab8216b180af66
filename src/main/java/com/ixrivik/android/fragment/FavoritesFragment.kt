/*
 * Shows the user's favourite addressables in a LoadingRecyclerView and lets them add, remove and
 * act on them. FavouritesViewModel owns the data: its LiveData feeds the adapter, while fetchData,
 * addItem and removeItem return Rx streams whose subscriptions go into the inherited
 * compositeDisposable. Those subscriptions only switch the list's loading or error state or show
 * an error dialog; the rows themselves change only through the LiveData observer. Item clicks go
 * to the injected start handlers, a long click opens a confirmation dialog before removal, and the
 * add button opens an object search dialog whose selection is added as a favourite.
 */
package com.ixrivik.android.fragment

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.lifecycle.Observer
import com.ixrivik.android.R
import com.ixrivik.android.enums.IxrivikCommandBarType
import com.ixrivik.android.fragment.dialogs.DialogOkCancel
import com.ixrivik.android.fragment.dialogs.DialogSearchObjectReference
import com.ixrivik.android.interfaces.CallbackSearchObjectReference
import com.ixrivik.android.model.IxrivikObjectReference
import com.ixrivik.android.navigation.StartAddressableOverviewHandler
import com.ixrivik.android.navigation.StartCalendarHandler
import com.ixrivik.android.navigation.StartCallHandler
import com.ixrivik.android.navigation.StartChatHandler
import com.ixrivik.android.navigation.StartSmsHandler
import com.ixrivik.android.preferences.CapabilityPrefs
import com.ixrivik.android.recycler.AddressableInfoContentAdapter
import com.ixrivik.android.server.model.asRetrofitException
import com.ixrivik.android.util.analytics.AnalyticsEvent
import com.ixrivik.android.util.analytics.AnalyticsScreen
import com.ixrivik.android.view.LoadingRecyclerView
import com.ixrivik.android.viewmodel.FavouritesViewModel
import com.ixrivik.restclient.model.AddressableInfo
import com.ixrivik.restclient.model.AddressableReference
import com.ixrivik.restclient.model.IxrivikObjectType
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Just the view of the favorites you added in the Ixrivik backend.
 *
 * localstorage: none
 */
class FavoritesFragment : BaseFragmentCommandBar(), AddressableInfoContentAdapter.AddressableClickListener, LoadingRecyclerView.LoadingRecyclerListListener, KoinComponent {
    /**
     * Koin creates this view model lazily on first access, scoped to this fragment.
     */
    private val viewModel: FavouritesViewModel by viewModel()

    val capabilityPrefs: CapabilityPrefs by inject()

    val startAddressableOverviewHandler: StartAddressableOverviewHandler by inject<StartAddressableOverviewHandler>()

    val startCalendarHandler: StartCalendarHandler by inject<StartCalendarHandler>()

    val startCallHandler: StartCallHandler by inject<StartCallHandler>()

    val startChatHandler: StartChatHandler by inject<StartChatHandler>()

    val startSmsHandler: StartSmsHandler by inject<StartSmsHandler>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.favorites_fragment, container, false)
    }

    /**
     * Backing list handed to the adapter; onActivityCreated replaces it with a fresh ArrayList
     * just before building the adapter, so each adapter gets its own list.
     */
    private var alAddressableInfo: MutableList<AddressableInfo> = ArrayList<AddressableInfo>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The view is set by the time onViewCreated runs, so the non-null assertion holds here; a
        // new FavoriteAdder is created per view.
        this.view!!.findViewById<RelativeLayout>(R.id.addFavouriteButton)
                .setOnClickListener(FavoriteAdder())
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        commandBar.setCommandHighlight(IxrivikCommandBarType.FAVORITES)

        alAddressableInfo = ArrayList()
        val adapter = AddressableInfoContentAdapter(alAddressableInfo, this, capabilityPrefs)
        // Passes this fragment as the list listener so the LoadingRecyclerView can call
        // reloadList, and names the message to show when no favourites exist.
        view!!.findViewById<LoadingRecyclerView>(R.id.rootIncLoading)
                .init(adapter, this, R.string.error_message_load_favorites_empty)

        // Observing with viewLifecycleOwner ties updates to the view's lifetime; every later add,
        // remove or fetch reaches the adapter only through updateData here.
        viewModel.getItems().observe(viewLifecycleOwner, Observer { favourites -> adapter.updateData(favourites) })

        // Runs after the observer is attached, so the first fetched result is delivered to the
        // adapter.
        reloadList()
    }

    override fun onResume() {
        super.onResume()
        ixrivikAnalytics.logScreenView(requireActivity(), AnalyticsScreen.FAVORITES, "FavoritesFragment")
    }

    /**
     * LoadingRecyclerListListener callback; it does nothing except rerun the full favourites
     * fetch.
     */
    override fun reloadList() {
        loadFavorites()
    }

    /**
     * Load all favorites and show the loading state while doing so.
     */
    private fun loadFavorites() {
        // The list is put into its progress state before the request starts, and the subscribe
        // callbacks below end that state.
        view!!.findViewById<LoadingRecyclerView>(R.id.rootIncLoading)?.inProgress()
        compositeDisposable.addAll(viewModel.fetchData()
                .subscribe({
                    // On success only the loading indicator is cleared; the data itself has
                    // already arrived through the LiveData observer.
                    view!!.findViewById<LoadingRecyclerView>(R.id.rootIncLoading)?.loadingFinished(false)
                }, { t ->
                    Log.e(TAG, "getCalendarAppointments()::Failed", t)
                    // The same localized message is shown inside the list and passed to the
                    // Retrofit error dialog.
                    val sErrorMessage = requireActivity().getString(R.string.error_message_load_favorites)

                    view!!.findViewById<LoadingRecyclerView>(R.id.rootIncLoading)?.loadingFinishedWithError(sErrorMessage)

                    // The throwable is converted with asRetrofitException so the dialog can report
                    // the server error together with the message.
                    messageListener.showRetrofitErrorDialog(t.asRetrofitException(), sErrorMessage)
                }))
    }

    override fun onAddressableClicked(addressable: AddressableReference) {
        startAddressableOverviewHandler.openAddressableOverviewIfPossible(addressable, requireActivity())
    }

    override fun onCallClicked(addressableReference: AddressableReference) {
        startCallHandler.execute(addressableReference, requireActivity(), messageListener)
    }

    override fun onChatClicked(addressable: AddressableReference) {
        startChatHandler.openChatScreenIfChattable(addressable, requireActivity(), messageListener)
    }

    override fun onSmsClicked(addressable: AddressableReference) {
        startSmsHandler.openSmsScreenIfSmsable(addressable, requireActivity())
    }

    override fun onCalendarClicked(addressable: AddressableReference) {
        startCalendarHandler.openCalendarScreenIfCalendarable(addressable, requireActivity())
    }

    override fun onAddressableLongClicked(addressableInfo: AddressableInfo) {
        // A new FavoritesDeleter is built for every long click; it holds no state of its own.
        FavoritesDeleter().onDeleteAddressable(addressableInfo)
    }

    protected inner class FavoritesDeleter {
        /**
         * Activated on long click on a favorites item. Activates the dialog.
         *
         * @param addressableInfo The favorites item to be deleted.
         */
        fun onDeleteAddressable(addressableInfo: AddressableInfo) {

            val sTitle = requireActivity().getString(R.string.remove_favorite)

            // The dialog title is the remove-favourite string and its message is the item's
            // commonName; the OK listener is bound to this exact item.
            DialogOkCancel.newInstance(sTitle, addressableInfo.commonName)
                    .setOkClickListener(OnOkClicked(addressableInfo))
                    .show(activity)
        }

        /**
         * Remove the favorite item.
         */
        private inner class OnOkClicked(private val addressableInfo: AddressableInfo) : DialogOkCancel.DialogOkClickListener {

            /**
             * Runs only when the user confirms, logs the removal event, then asks the view model
             * to delete the item.
             */
            override fun onDialogOkClick() {

                ixrivikAnalytics.logEvent(AnalyticsEvent.FAVORITES_REMOVE)

                if (addressableInfo == null)
                    return

                compositeDisposable.addAll(viewModel.removeItem(addressableInfo)
                        .subscribe({
                            // After a successful removal the list is refreshed with
                            // notifyDataSetChanged(false), and errors go to the Retrofit error
                            // dialog.
                            view!!.findViewById<LoadingRecyclerView>(R.id.rootIncLoading).notifyDataSetChanged(false)
                        }, { t ->
                            messageListener.showRetrofitErrorDialog(t.asRetrofitException())
                        }))
            }
        }
    }

    /**
     * Serves as both the add button's click listener and the search dialog's callback, so the
     * selected reference comes back to this same object.
     */
    private inner class FavoriteAdder : View.OnClickListener, CallbackSearchObjectReference {
        override fun onClick(v: View) {
            // The search is limited to IxrivikObjectType.Addressable, so only addressables can be
            // picked as favourites.
            DialogSearchObjectReference.newInstance(requireContext(), IxrivikObjectType.Addressable, false)
                    .setCallback(this)
                    .show(activity)
        }

        /**
         * Called with the object the user chose in the search dialog; the add event is logged
         * before the request is sent.
         */
        override fun onObjectReferenceSelected(ixrivikObjectReference: IxrivikObjectReference) {
            ixrivikAnalytics.logEvent(AnalyticsEvent.FAVORITES_ADD)

            compositeDisposable.addAll(viewModel.addItem(ixrivikObjectReference)
                    .subscribe({
                        // On success the list is refreshed with notifyDataSetChanged(false), and
                        // any failure is shown through the Retrofit error dialog.
                        view!!.findViewById<LoadingRecyclerView>(R.id.rootIncLoading)?.notifyDataSetChanged(false)
                    }, { t ->
                        messageListener.showRetrofitErrorDialog(t.asRetrofitException())
                    }))
        }
    }

    /**
     * Log tag built from the class's simple name; loadFavorites uses it when logging a failed
     * fetch.
     */
    private val TAG = FavoritesFragment::class.java.simpleName
}
