/*
 * Wraps a RecyclerView and a SwipeRefreshLayout, both looked up by id among this layout's
 * children, and drives a loading, empty and error state around them. init wires in the adapter,
 * the reload listener and the empty-list text; a swipe or the retry button calls reload, which
 * shows the spinner and asks the listener for data. The host then reports the outcome with
 * loadingFinished, loadingFinishedDoNotNotify or loadingFinishedWithError, which stop the spinner
 * and post work to the main thread that refreshes the adapter and shows or hides the message text
 * and retry button. The spinner's refreshing state is the only loading flag.
 */
package com.ixrivik.android.view

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ixrivik.android.R
import com.ixrivik.android.interfaces.ActivityToFragmentCommunicationCallback
import com.ixrivik.android.recycler.BaseCommunticationContentAdapter
import com.ixrivik.android.recycler.util.WrapContentLinearLayoutManager
import com.ixrivik.android.util.logging.Log

class LoadingRecyclerView : RelativeLayout {
    lateinit var adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>

    private var listener: LoadingRecyclerListListener? = null

    /**
     * Posts adapter updates and visibility changes to the main thread, so the finish methods can
     * be called from any thread.
     */
    private val uiHandler = Handler(Looper.getMainLooper())
    var noDataFoundText = ""

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * Read from the spinner itself, so any code that shows or hides the spinner also changes this
     * flag.
     */
    private val isLoading: Boolean
        get() {
            val srl = findViewById<SwipeRefreshLayout>(R.id.srlIncLoading)
            return srl.isRefreshing
        }

    /**
     * Must run before any method that reads adapter, since the lateinit property throws if
     * accessed unset; the cast to a ViewHolder-typed adapter is unchecked.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : RecyclerView.Adapter<VH>, VH : RecyclerView.ViewHolder> init(adapter: T, listener: LoadingRecyclerListListener, noDataFoundTextRes: Int,
                                                  callback: ActivityToFragmentCommunicationCallback? = null) {
        this.adapter = adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        this.listener = listener
        this.noDataFoundText = context.getString(noDataFoundTextRes)
        val layoutManager = WrapContentLinearLayoutManager(context)
        val rv = findViewById<RecyclerView>(R.id.rvIncLoading)
        rv.layoutManager = layoutManager
        rv.adapter = adapter

        val srl = findViewById<SwipeRefreshLayout>(R.id.srlIncLoading)
        srl.setProgressBackgroundColorSchemeResource(R.color.transparent)
        srl.setColorSchemeResources(R.color.ixrivikDarkBlue, R.color.ixrivikGrey, R.color.ixrivikRed)
        // A swipe and the retry button both go through reload, which shows the spinner and calls
        // the listener.
        srl.setOnRefreshListener { reload() }
        findViewById<Button>(R.id.retry_button).setOnClickListener { view: View? -> reload() }
        // Sends an initial position of 0, then reports the first fully visible item's position on
        // every scroll.
        callback?.sendData("0")
        rv.setOnScrollChangeListener({view: View, x: Int, y: Int, olX: Int, oldY: Int ->
            val visibleItem = layoutManager.findFirstCompletelyVisibleItemPosition()
            Log.i("LoadingRecyclerView", "OnScroll called "+visibleItem)
            callback?.sendData(visibleItem.toString())
        });
    }

    fun scrollToPosition(position: Int) {
        val rv = findViewById<RecyclerView>(R.id.rvIncLoading)
        rv.smoothScrollToPosition(position)
    }

    fun setTranscriptMode(mode: Int) {
    }

    fun setStackFromBottom(b: Boolean) {
    }

    /**
     * Replaces the reload handler installed by init, so a swipe then calls onPullDown instead of
     * reloadList; call it after init.
     */
    fun setPullDownListener(pullDownListener: PullDownListener) {
        val srl = findViewById<SwipeRefreshLayout>(R.id.srlIncLoading)
        srl.setOnRefreshListener { pullDownListener.onPullDown() }
    }

    fun hideListItemClickAnimation() {
    }

    fun saveScrollPosition(fragment: Fragment) {
    }

    fun restoreScrollPosition(fragment: Fragment) {
    }

    /**
     * Avoids a second reloadList while the spinner shows a load is already running.
     */
    fun reloadDataIfNotAlreadyLoading() {
        if (!isLoading) {
            reload()
        }
    }

    private fun reload() {
        val srl = findViewById<SwipeRefreshLayout>(R.id.srlIncLoading)
        srl.isRefreshing = true
        listener?.reloadList()
    }

    /**
     * Shows the spinner and hides both the message and the retry button while a load is running.
     */
    fun inProgress() {
        val srl = findViewById<SwipeRefreshLayout>(R.id.srlIncLoading)
        srl.isRefreshing = true
        findViewById<TextView>(R.id.no_data_text_view).visibility = GONE
        findViewById<Button>(R.id.retry_button).visibility = GONE
    }

    fun loadingFinished(scrollToBottom: Boolean) {
        val srl = findViewById<SwipeRefreshLayout>(R.id.srlIncLoading)
        srl.isRefreshing = false
        notifyDataSetChanged(scrollToBottom)
    }

    /**
     * Stops the spinner and updates the empty-state text from the adapter's current item count
     * without notifying the adapter of changes.
     */
    fun loadingFinishedDoNotNotify() {
        val srl = findViewById<SwipeRefreshLayout>(R.id.srlIncLoading)
        srl.isRefreshing = false
        uiHandler.post(object : Runnable {
            override fun run() {
                noDataLoaded()
            }
        })
    }

    /**
     * Notifies first and then checks the item count, so the empty message reflects the adapter
     * after the update.
     */
    fun notifyDataSetChanged(scrollToBottom: Boolean) {
        uiHandler.post(object : Runnable {
            override fun run() {
                notifyDataSetChangedInternal(scrollToBottom)
                noDataLoaded()
            }
        })
    }

    /**
     * Retry stays hidden in both branches; only the error path shows it.
     */
    private fun noDataLoaded() {
        if (adapter.itemCount == 0) {
            val tv = findViewById<TextView>(R.id.no_data_text_view)
            tv.text = noDataFoundText
            tv.visibility = VISIBLE
            findViewById<Button>(R.id.retry_button).visibility = GONE
        } else {
            findViewById<TextView>(R.id.no_data_text_view).visibility = GONE
            findViewById<Button>(R.id.retry_button).visibility = GONE
        }
    }

    fun loadingFinishedWithError(errorMessage: String) {
        val srl = findViewById<SwipeRefreshLayout>(R.id.srlIncLoading)
        srl.isRefreshing = false
        notifyDataSetChangedWithError(errorMessage)
    }

    private fun notifyDataSetChangedWithError(errorMessage: String?) {
        uiHandler.post(object : Runnable {
            override fun run() {
                notifyDataSetChangedInternal(false)
                if (adapter.itemCount == 0) {
                    val tv = findViewById<TextView>(R.id.no_data_text_view)
                    // Falls back to the generic load error text when the message is null or empty.
                    tv.text = if (errorMessage == null || errorMessage.isEmpty()) context.getString(R.string.error_message_load) else errorMessage
                    tv.visibility = VISIBLE
                    findViewById<Button>(R.id.retry_button).visibility = VISIBLE
                } else {
                    findViewById<TextView>(R.id.no_data_text_view).visibility = GONE
                    findViewById<Button>(R.id.retry_button).visibility = GONE
                }
            }
        })
    }

    private fun notifyDataSetChangedInternal(scrollToBottom: Boolean) {
        val adapter = adapter
        // Adapters of this type are refreshed through notifyDataSetChangedWithDateHeader, posted
        // to this view's queue, so that call runs after this method returns; other adapters are
        // notified at once.
        if (adapter is BaseCommunticationContentAdapter<*, *>) {
            this.post(object : Runnable {
                override fun run() {
                    val callbackAdapter = adapter as BaseCommunticationContentAdapter<*, *>
                    callbackAdapter.notifyDataSetChangedWithDateHeader()
                }
            })
        } else {
            adapter.notifyDataSetChanged()
        }
        // Scrolls to the last item only when asked and the list is not empty, so itemCount - 1 is
        // never negative.
        if (scrollToBottom && adapter.itemCount > 0) {
            val rv = findViewById<RecyclerView>(R.id.rvIncLoading)
            rv.scrollToPosition(adapter.itemCount - 1)
        }
    }

    interface LoadingRecyclerListListener {
        fun reloadList()
    }

    interface PullDownListener {
        fun onPullDown()
    }
}
