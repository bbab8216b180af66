/*
 * Lists the user's wallboards as expandable rows. The holders build these rows in code. Tapping a
 * name toggles the item's expanded flag. The first time a wallboard is expanded, its full
 * definition is requested. Request results are not written straight into the adapter: they go to
 * the WallboardFetchListener with the row position. The adapter's caches change only when
 * updateWallboards or updateStatistics is called. Those methods store the data under the wallboard
 * id and bind the row again. updateWallboards also starts the statistics request. Each bind
 * rebuilds the value lines from the two caches. If a load fails, the error goes to the row's error
 * consumer, or to the message dialog when no holder was given.
 */
package com.ixrivik.android.recycler

import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.ixrivik.android.R
import com.ixrivik.android.interfaces.MessageListener
import com.ixrivik.android.model.IxrivikWallboard
import com.ixrivik.android.server.model.asRetrofitException
import com.ixrivik.android.server.service.WallboardApiService
import com.ixrivik.restclient.model.Wallboard
import com.ixrivik.restclient.model.WallboardStatistics
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.functions.Consumer
import org.koin.core.component.KoinComponent

/**
 * The user's wallboards. A wallboard row opens by a tap: its definition and then its statistics
 * are loaded and shown as one line per entry (red at or above its second threshold) and one per
 * agent. The refresh button reloads the statistics, the delete button offers to remove the
 * wallboard.
 */
class WallboardContentAdapter(
    val activity: FragmentActivity,
    items: List<IxrivikWallboard>,
    private val wallboardDeleteClickListener: WallboardDeleteClickListener,
    val messageListener: MessageListener,
    private val wallboardFetchListener: WallboardFetchListener
) : RecyclerView.Adapter<WallboardContentAdapter.WallboardViewHolder>(), KoinComponent {

    /**
     * Created on first use, that is, on the first definition or statistics request, and cast to
     * the service type.
     */
    val wallboardApiService: WallboardApiService by lazy {
        WallboardApiServiceProvider(this, null, null).invoke() as WallboardApiService
    }

    /**
     * The adapter works on its own copy of the constructor list.
     */
    private val items: MutableList<IxrivikWallboard> = items.toMutableList()
    /**
     * Both caches use the wallboard id as the key, not the position. updateData does not clear
     * them, so a wallboard that is still listed keeps its loaded data after the list is replaced.
     */
    private val wallboards = mutableMapOf<String, Wallboard>()
    private val statistics = mutableMapOf<String, WallboardStatistics>()
    /**
     * Holds every load subscription that this adapter starts.
     */
    private val compositeDisposable = CompositeDisposable()

    interface WallboardDeleteClickListener {
        fun onWallboardDeleteClicked(wallboardToDelete: IxrivikWallboard, itemPosition: Int)
    }

    interface WallboardFetchListener {
        fun onWallboardStatisticsReceived(wallboardStatistics: WallboardStatistics, itemPosition: Int)
        fun onWallboardDataReceived(wallboard: Wallboard, itemPosition: Int)
    }

    fun updateData(newItems: List<IxrivikWallboard>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    /**
     * Keeps the loaded definition of the wallboard at this position and loads its statistics.
     */
    fun updateWallboards(wallboard: Wallboard, itemPosition: Int) {
        // This call can arrive after the list has shrunk. For example, position 5 with only 3
        // items gives null and the result is dropped.
        val item = items.getOrNull(itemPosition) ?: return
        wallboards[item.getId()] = wallboard
        // The definition is now present but the statistics are not, so the bind shows each entry
        // as "name: -" until updateStatistics is called.
        notifyItemChanged(itemPosition)
        // No holder is passed here, so a failure shows the error dialog instead of being handled
        // by a row.
        loadStatistics(item, itemPosition, null)
    }

    fun updateStatistics(wallboardStatistics: WallboardStatistics, itemPosition: Int) {
        val item = items.getOrNull(itemPosition) ?: return
        statistics[item.getId()] = wallboardStatistics
        notifyItemChanged(itemPosition)
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WallboardViewHolder =
        WallboardViewHolder(LinearLayout(parent.context).apply {
            orientation = LinearLayout.VERTICAL
            // Full width, and as tall as its content, so the row grows with the number of value
            // lines.
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        })

    override fun onBindViewHolder(holder: WallboardViewHolder, position: Int) {
        holder.bind(items[position], position)
    }

    private fun loadWallboard(item: IxrivikWallboard, itemPosition: Int, holder: WallboardViewHolder) {
        // The progress bar stays visible until the row is bound again, because bind always hides
        // it.
        holder.showLoading()
        compositeDisposable.add(wallboardApiService.getFullWallboard(item.getId())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ wallboardFetchListener.onWallboardDataReceived(it, itemPosition) }, WallboardLoadErrorConsumer(holder)))
    }

    private fun loadStatistics(item: IxrivikWallboard, itemPosition: Int, holder: WallboardViewHolder?) {
        holder?.showLoading()
        compositeDisposable.add(wallboardApiService.getWallboardStatistics(item.getId())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ wallboardFetchListener.onWallboardStatisticsReceived(it, itemPosition) },
                holder?.let { WallboardRefreshErrorConsumer(it) }
                    ?: Consumer { messageListener.showRetrofitErrorDialog(it.asRetrofitException()) }))
    }

    inner class WallboardViewHolder(private val root: LinearLayout) : RecyclerView.ViewHolder(root) {

        /**
         * Gives code that only has the holder access to the adapter that owns it.
         */
        val adapter: WallboardContentAdapter
            get() = this@WallboardContentAdapter

        private val padding = root.resources.getDimensionPixelSize(R.dimen.padding_default)
        private val nameView = TextView(root.context).apply { setTypeface(null, Typeface.BOLD) }
        private val progress = ProgressBar(root.context)
        private val refreshButton = ImageView(root.context).apply { setImageResource(android.R.drawable.ic_popup_sync) }
        private val deleteButton = ImageView(root.context).apply { setImageResource(android.R.drawable.ic_delete) }
        private val valuesContainer = LinearLayout(root.context).apply { orientation = LinearLayout.VERTICAL }

        init {
            val header = LinearLayout(root.context).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(padding, padding, padding, padding)
            }
            // Zero width with weight 1 makes the name take all the remaining width. This pushes
            // the progress bar and the buttons to the right end.
            header.addView(nameView, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            listOf(progress, refreshButton, deleteButton).forEach { header.addView(it) }
            root.addView(header)
            valuesContainer.setPadding(padding, 0, padding, padding)
            root.addView(valuesContainer)
            // The progress bar starts hidden, and only showLoading makes it visible.
            progress.visibility = View.GONE
        }

        fun bind(item: IxrivikWallboard, position: Int) {
            nameView.text = item.name
            nameView.setOnClickListener {
                // The flag is stored on the item, not the holder, so the expanded state survives
                // when holders are reused.
                item.isExpanded = !item.isExpanded
                // The definition is fetched once per id. Collapsing and expanding again reuses the
                // cached definition.
                if (item.isExpanded && !wallboards.containsKey(item.getId())) {
                    loadWallboard(item, position, this)
                }
                // Binding again applies the new state to the refresh button and to the value
                // lines.
                notifyItemChanged(position)
            }
            // Listeners capture the position at bind time. They are replaced on every bind, so
            // they follow the row's current position.
            deleteButton.setOnClickListener { wallboardDeleteClickListener.onWallboardDeleteClicked(item, position) }
            refreshButton.visibility = if (item.isExpanded) View.VISIBLE else View.GONE
            refreshButton.setOnClickListener { loadStatistics(item, position, this) }
            // Every bind hides the progress bar, including the bind that runs when a load result
            // is stored.
            refreshWallboardLoadingFinished()
            renderValues(item)
        }

        fun showLoading() {
            progress.visibility = View.VISIBLE
        }

        fun refreshWallboardLoadingFinished() {
            progress.visibility = View.GONE
        }

        private fun renderValues(item: IxrivikWallboard) {
            // The lines are created in code and holders are reused, so old lines are always
            // removed before new ones are drawn.
            valuesContainer.removeAllViews()
            val wallboard = wallboards[item.getId()]
            // A collapsed row, or an expanded row whose definition has not arrived, shows no
            // values at all.
            if (!item.isExpanded || wallboard == null) {
                valuesContainer.visibility = View.GONE
                return
            }
            valuesContainer.visibility = View.VISIBLE
            val stats = statistics[item.getId()]
            // This maps each statistic id to its value. Missing statistics give an empty map. If
            // an id appears twice, associate keeps the last value.
            val values = stats?.accumulatedStatistics.orEmpty().associate { it.id to it.value }
            wallboard.entries.orEmpty().forEach { entry ->
                val value = values[entry.id]
                // Entries are listed in the definition's order. An entry without a value shows
                // "-".
                addLine("${entry.name}: ${value ?: "-"}").apply {
                    // A threshold2 of 0 or less never colours a line. With threshold2 10, a value
                    // of 10 or 12 turns red and a value of 9 does not.
                    if (value != null && entry.threshold2 > 0 && value >= entry.threshold2) {
                        setTextColor(context.getColor(R.color.wallboard_red))
                    }
                }
            }
            stats?.agentsStatistics.orEmpty().forEach { agent ->
                addLine("${agent.name}: ${agent.numCalls} (${agent.activeCalls})").apply {
                    // Each line is a new TextView, so a connected agent needs no colour reset.
                    if (!agent.isConnected) setTextColor(context.getColor(R.color.ixrivikGrey))
                }
            }
        }

        /**
         * The line is returned so the caller can colour it after it has been added.
         */
        private fun addLine(text: String): TextView = TextView(root.context).also {
            it.text = text
            valuesContainer.addView(it)
        }
    }
}
