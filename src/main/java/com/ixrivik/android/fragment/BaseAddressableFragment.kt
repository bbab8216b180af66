/*
 * Base fragment that shows one addressable. It reads an AddressableReference from its arguments
 * and inflates a layout that holds an AddressableHeader. Once the activity exists, it asks an
 * AddressableViewModel for the full addressable. The observed LiveData stores the result in
 * addressableFull, passes it to the header and then to the subclass hook onFullAddressableLoaded.
 * Fetch failures go to the header and to an error dialog. AddressableUpdated app events clear the
 * cached data and refetch. The lifecycle order sets the reference in onCreate, the header in
 * onViewCreated and starts loading in onActivityCreated, so the header normally exists before data
 * arrives.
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
import com.ixrivik.android.server.model.RetrofitException
import com.ixrivik.android.server.model.asRetrofitException
import com.ixrivik.android.util.Flags
import com.ixrivik.android.util.analytics.AnalyticsScreen
import com.ixrivik.android.util.logging.Log
import com.ixrivik.android.util.publisher.AppEvent
import com.ixrivik.android.util.publisher.AppEventPublisher
import com.ixrivik.android.view.AddressableHeader
import com.ixrivik.android.viewmodel.AddressableViewModel
import com.ixrivik.restclient.model.Addressable
import com.ixrivik.restclient.model.AddressableReference
import com.ixrivik.restclient.model.Organisation
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

abstract class BaseAddressableFragment : BaseFragment(), AddressableHeader.AddressableHeaderClickListener, KoinComponent {
    private val TAG = "BaseAddressableFragment"

    private val appEventPublisher: AppEventPublisher by inject()

    @Transient
    private var addressableHeader: AddressableHeader? = null
    /**
     * Set in onCreate from the "addressableReference" argument. While it is null, initViewModel
     * does nothing and no load starts.
     */
    protected open var addressableReference: AddressableReference? = null
    /**
     * Cache of the last full addressable emitted by the view model. An AddressableUpdated event
     * sets it to null until the next emission.
     */
    var addressableFull: Addressable? = null

    protected open fun getAddressable(): Addressable? {
        return addressableFull
    }

    override fun onResume() {
        super.onResume()
        ixrivikAnalytics.logScreenView(
            requireActivity(),
            AnalyticsScreen.ADDRESSABLE,
            BaseAddressableFragment::class.java.simpleName
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val data = arguments
        data?.let {
            if (it.containsKey("addressableReference"))
                // The cast throws if the argument holds another type. A missing key leaves the
                // property at its current value.
                addressableReference = data.get("addressableReference") as AddressableReference
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.base_addressable_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initAddressableHeader(view)
        initBackButtonIfTablet()
    }

    private fun initBackButtonIfTablet() {
        if (Flags.isTablet) {
            requireView().findViewById<TextView>(R.id.back_button)?.visibility = View.VISIBLE
            // The lookup is null-safe, so a layout without back_button skips this silently.
            requireView().findViewById<TextView>(R.id.back_button)?.setOnClickListener() {
                activity?.onBackPressed()
            }
        }

    }

    protected open fun initAddressableHeader(view: View) {
        addressableHeader = view.findViewById<AddressableHeader>(R.id.addressable_header)
        addressableHeader?.init(activity, this, currentAddressableHeaderFunction)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // This runs after onCreate has already read addressableReference. So the restored
        // arguments, saved under TAG by onSaveInstanceState, only affect later readers of
        // arguments.
        savedInstanceState?.let { arguments = it.getBundle(TAG) }

        initViewModel()
        observeAppPublisherEvents()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBundle(TAG, getArgumentsNonNull())
        super.onSaveInstanceState(outState)
    }

    protected open fun initViewModel() {
        addressableReference?.let {
            // Koin's viewModel delegate gives the view model scoped to this fragment.
            // onAddressableUpdated declares the same delegate, so its refetch feeds the observer
            // registered here.
            val addressableViewModel: AddressableViewModel by viewModel()
            addressableViewModel.setOid(it.oid)
            //Listen to full addressable
            addressableViewModel.addressable.observe(viewLifecycleOwner, Observer { addressable ->
                this.addressableFull = addressable
                addressableHeader?.onSuccess(addressable)
                // The observer is bound to viewLifecycleOwner, so emissions after the view is
                // destroyed are not delivered. The header receives the data before the subclass
                // hook runs.
                onFullAddressableLoaded(addressable)
            })
            //Load the full addressable
            loadFullAddressable(it, addressableViewModel)
        }
    }

    protected open fun loadFullAddressable(
        addressableReference: AddressableReference,
        viewModel: AddressableViewModel
    ) {
        // Covers a call that arrives before the header has been set up. requireView throws if the
        // fragment has no view yet.
        if (addressableHeader == null) initAddressableHeader(requireView())
        // The success callback is empty because results reach the UI through the LiveData observer
        // in initViewModel. The subscription is kept in compositeDisposable.
        compositeDisposable.addAll(viewModel.fetchAddressable().subscribe({ }, {
            addressableHeader?.onError()
            onAddressableLoadedError(
                it.asRetrofitException(),
                String.format(getString(R.string.error_message_load_full_addressable_x), addressableReference.commonName)
            )
        }))
    }

    protected open fun onAddressableLoadedError(
        retrofitException: RetrofitException,
        errorMessage: String
    ) {
        messageListener.showRetrofitErrorDialog(retrofitException, errorMessage)
    }

    protected abstract fun onFullAddressableLoaded(fullAddressable: Addressable)

    protected abstract val currentAddressableHeaderFunction: AddressableHeaderFunction

    private fun observeAppPublisherEvents() {
        compositeDisposable.addAll(appEventPublisher.observeEvents()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                Log.i(TAG, " observeAppPublisherEvents()::New event: $it")
                // Other event types are only logged.
                if (it is AppEvent.AddressableUpdated) {
                    onAddressableUpdated(it.addressable)
                }
            }, {
                Log.e(TAG, " observeAppPublisherEvents()::Failed: ${it.message}")
            })
        )
    }

    private fun onAddressableUpdated(addressable: Addressable) {
        Log.e(TAG, "onAddressableUpdated()")
        //Reset addressableHolder
        AddressableHeader.setAddressableHolder(null)
        //Reset full addressable
        addressableFull = null
        val addressableViewModel: AddressableViewModel by viewModel()
        // The updated Addressable is passed where a reference is expected. The fetch itself uses
        // the oid that initViewModel set on the view model, which is not changed here.
        loadFullAddressable(addressable, addressableViewModel)
    }

    override fun onAddressableEmployeeOrganisationClicked(organisation: Organisation) {
        // Does nothing when the fragment is not attached to an activity.
        val activity = activity ?: return
        val startHandler: StartAddressableOverviewHandler by inject()
        startHandler.openAddressableOverviewIfPossible(organisation, activity)
    }
}
