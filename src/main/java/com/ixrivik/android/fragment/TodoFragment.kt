package com.ixrivik.android.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.findNavController
import com.ixrivik.android.R
import com.ixrivik.android.enums.CommunicationInputType
import com.ixrivik.android.enums.IxrivikCommandBarType
import com.ixrivik.android.fragment.dialogs.DialogOkCancel
import com.ixrivik.android.fragment.dialogs.DialogSearchObjectReference
import com.ixrivik.android.fragment.dialogs.DialogTextEditor
import com.ixrivik.android.interfaces.CallbackSearchObjectReference
import com.ixrivik.android.model.IxrivikObjectReference
import com.ixrivik.android.navigation.StartAddressableOverviewHandler
import com.ixrivik.android.navigation.StartCalendarHandler
import com.ixrivik.android.navigation.StartCallHandler
import com.ixrivik.android.navigation.StartChatHandler
import com.ixrivik.android.navigation.StartSmsHandler
import com.ixrivik.android.recycler.TodoContentAdapter
import com.ixrivik.android.server.model.asRetrofitException
import com.ixrivik.android.util.Flags
import com.ixrivik.android.util.analytics.AnalyticsEvent
import com.ixrivik.android.util.analytics.AnalyticsScreen
import com.ixrivik.android.util.logging.Log
import com.ixrivik.android.view.LoadingRecyclerView
import com.ixrivik.android.viewmodel.ToDoViewModel
import com.ixrivik.restclient.model.AddressableReference
import com.ixrivik.restclient.model.X1ListItem
import com.ixrivik.restclient.model.IxrivikObjectType
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class TodoFragment : BaseFragmentCommandBar(),
    LoadingRecyclerView.LoadingRecyclerListListener,
    TodoContentAdapter.TodoClickListener,
    KoinComponent {

    /**
     * Resolved lazily by Koin on first access, so the view model is created when onActivityCreated
     * first touches it.
     */
    private val viewModel: ToDoViewModel by viewModel()

    /**
     * Kept so onDestroy can unregister from the same manager. It stays null until onCreateView has
     * run.
     */
    private var localBroadcastManager: LocalBroadcastManager? = null

    /**
     * Each handler is injected lazily through KoinComponent, so it is only resolved on the first
     * click that needs it.
     */
    private val startAddressableOverviewHandler: StartAddressableOverviewHandler by inject()
    private val startCalendarHandler: StartCalendarHandler by inject()
    private val startCallHandler: StartCallHandler by inject()
    private val startChatHandler: StartChatHandler by inject()
    private val startSmsHandler: StartSmsHandler by inject()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.todo_fragment, container, false)
        // This runs while the fragment is attached, so requireContext() inside the registration
        // does not throw.
        registerCallbackBroadcastReceiver()
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // One AddTodoClicked object serves as both the button's click listener and the search
        // dialog's callback.
        requireView().findViewById<ConstraintLayout>(R.id.addTodoButton)
            .setOnClickListener(AddTodoClicked())
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        commandBar.setCommandHighlight(IxrivikCommandBarType.TODO)

        // Passing this as the listener routes every row tap to the on*Clicked and onLongClicked
        // overrides below.
        val contentAdapter = TodoContentAdapter(this, requireActivity())
        // The fragment is given as the list listener, together with the message resource shown for
        // an empty list.
        requireView().findViewById<LoadingRecyclerView>(R.id.rootIncLoading).init(
            contentAdapter,
            this,
            R.string.error_message_load_todo_empty
        )

        // The observer is bound to this fragment's view lifecycle. Each emitted list replaces the
        // adapter data and clears the loading state, whichever call triggered the change.
        viewModel.items.observe(viewLifecycleOwner) { items ->
            contentAdapter.updateData(items)
            requireView().findViewById<LoadingRecyclerView>(R.id.rootIncLoading)?.loadingFinished(false)
        }

        // Called after the observer is bound, so the first list the view model emits is already
        // delivered to the adapter.
        reloadList()
    }

    /**
     * Used both as the log tag and as the screen class name in analytics.
     */
    private val TAG = "TodoFragment"

    /**
     * Receiver for intent actions to update todos
     */
    private var refreshList: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Skips the reload when the fragment is no longer added. Otherwise requireActivity()
            // and requireView() inside reloadList could throw.
            if (isAdded) {
                reloadList()
            }
        }
    }

    /** Register the BroadcastReceiver */
    private fun registerCallbackBroadcastReceiver() {
        localBroadcastManager = LocalBroadcastManager.getInstance(requireContext())
        // Only the refresh action is matched, so no other local broadcast triggers a reload.
        val intentFilter = IntentFilter()
        intentFilter.addAction(Flags.ACTION_REFRESH)
        localBroadcastManager?.registerReceiver(refreshList, intentFilter)
    }

    override fun onResume() {
        super.onResume()
        // Logged on every resume, so returning to this screen counts as another view.
        ixrivikAnalytics.logScreenView(requireActivity(), AnalyticsScreen.TODO, TAG)
    }

    override fun reloadList() {
        // The spinner is shown before the request starts. Both the success and the error paths
        // below clear it.
        requireView().findViewById<LoadingRecyclerView>(R.id.rootIncLoading)?.inProgress()
        // The subscription is tracked in compositeDisposable along with the fragment's other
        // pending requests.
        compositeDisposable.addAll(viewModel.fetchData()
            .subscribe(
                {
                    // The success path only ends the loading state. The rows themselves arrive
                    // through the items observer.
                    requireView().findViewById<LoadingRecyclerView>(R.id.rootIncLoading)?.loadingFinished(false)
                },
                { exception ->
                    Log.e(TAG, "fetchData()::Failed: ${exception.asRetrofitException()}")
                    // The same message is shown in the list's error state and in the retrofit
                    // error dialog.
                    val errorMessage = requireActivity().getString(R.string.error_message_load_todo)
                    requireView().findViewById<LoadingRecyclerView>(R.id.rootIncLoading)?.loadingFinishedWithError(errorMessage)
                    messageListener.showRetrofitErrorDialog(exception.asRetrofitException(), errorMessage)
                }
            )
        )
    }

    override fun onDestroy() {
        super.onDestroy()

        // The ?. skips unregistering when onCreateView never ran and the manager is still null.
        localBroadcastManager?.unregisterReceiver(refreshList)
    }

    override fun onLongClicked(item: X1ListItem) {
        // A long press does not delete at once. It opens the confirmation dialog in onDeleteTodo.
        onDeleteTodo(item)
    }

    override fun onReferableClicked(addressableReference: AddressableReference) {
        // Each handler receives the host activity. The call and chat handlers also get
        // messageListener.
        startAddressableOverviewHandler.openAddressableOverviewIfPossible(addressableReference, requireActivity())
    }

    override fun onCallClicked(addressableReference: AddressableReference) {
        startCallHandler.execute(addressableReference, requireActivity(), messageListener)
    }

    override fun onChatClicked(addressableReference: AddressableReference) {
        startChatHandler.openChatScreenIfChattable(addressableReference, requireActivity(), messageListener)
    }

    override fun onSmsClicked(addressableReference: AddressableReference) {
        startSmsHandler.openSmsScreenIfSmsable(addressableReference, requireActivity())
    }

    override fun onCalendarClicked(addressableReference: AddressableReference) {
        startCalendarHandler.openCalendarScreenIfCalendarable(addressableReference, requireActivity())
    }

    override fun onCommentClicked(view: TextView, x1ListItem: X1ListItem) {
        // A new editor is created for each click, bound to the tapped TextView and its list item.
        CommentEditor(view, x1ListItem).run()
    }

    override fun onCommunicationInfoClicked(addressableReference: AddressableReference) {
        // Sends the reference to the communication destination with input type NONE. Nothing
        // happens when the fragment has no activity.
        val args = bundleOf(
            "communicationInputType" to CommunicationInputType.NONE,
            "addressableReference" to addressableReference,
        )
        activity?.findNavController(R.id.activity_left_fragment_container)?.navigate(
            R.id.addressable_communication_dest_dest,
            args
        )
    }

    /**
     * Used to add todos
     */
    private inner class AddTodoClicked : View.OnClickListener, CallbackSearchObjectReference {
        override fun onClick(v: View) {
            // The search is limited to Addressable objects, and the selection comes back through
            // onObjectReferenceSelected on this object.
            DialogSearchObjectReference.newInstance(
                requireContext(),
                IxrivikObjectType.Addressable,
                false
            )
                .setCallback(this)
                .show(activity)
        }

        override fun onObjectReferenceSelected(ixrivikObjectReference: IxrivikObjectReference) {
            // Logged before the request, so the event counts attempts whether or not creation
            // succeeds.
            ixrivikAnalytics.logEvent(AnalyticsEvent.TODO_ADD)
            // Only the oid of the chosen reference is sent. The success handler does nothing, and
            // this fragment triggers no reload.
            compositeDisposable.add(
                viewModel.createItem(ixrivikObjectReference.oid)
                    .subscribe(
                        { },
                        { messageListener.showRetrofitErrorDialog(it.asRetrofitException()) }
                    )
            )
        }
    }

    private fun onDeleteTodo(toRemove: X1ListItem) {
        val deleteDialogMessage = requireActivity().getString(R.string.remove_todo)
        // When the item has no underlying object, the dialog title falls back to an empty string.
        val deleteDialogTitle = toRemove.item?.commonName ?: ""

        DialogOkCancel.newInstance(
            deleteDialogMessage,
            deleteDialogTitle
        ).setOkClickListener(object : DialogOkCancel.DialogOkClickListener {
            override fun onDialogOkClick() {
                ixrivikAnalytics.logEvent(AnalyticsEvent.TODO_REMOVE)
                // Removal runs only after the user confirms with OK. Cancelling does nothing.
                compositeDisposable.addAll(viewModel.removeItem(toRemove)
                    .subscribe(
                        {
                            // After a successful removal, the recycler is told its data changed.
                            requireView().findViewById<LoadingRecyclerView>(R.id.rootIncLoading)?.notifyDataSetChanged(false)
                        },
                        {
                            // On failure only a dialog is shown. The list is left as it was.
                            messageListener.showRetrofitErrorDialog(it.asRetrofitException())
                        }
                    )
                )
            }
        }).show(activity)
    }

    private inner class CommentEditor(
        private val view: TextView,
        private val x1ListItem: X1ListItem
    ) :
        DialogTextEditor.TextEditorCallback {

        fun run() {
            val title = requireActivity().getString(R.string.edit)
            // The editor is prefilled from the TextView's current text, not from
            // x1ListItem.comments.
            val text = view.text.toString()
            DialogTextEditor.newInstance(title, text)
                .setTextEditorCallback(this)
                .show(activity)
        }

        override fun textChanged(newText: String) {
            // The view and the item are updated before the server call. A failure shows a dialog
            // but leaves the new text in both.
            view.text = newText
            x1ListItem.comments = newText
            val disposable: Disposable =
                viewModel.updateItem(x1ListItem, newText)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // nothing to do
                    }, {
                        messageListener.showRetrofitErrorDialog(it.asRetrofitException())
                    })
            compositeDisposable.add(disposable)
        }

        /**
         * Cancelling leaves both the TextView and the item unchanged.
         */
        override fun actionCancelled() {
            // nothing to do
        }
    }
}
