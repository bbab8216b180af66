/*
 * Base for adapters whose rows are tied to dates. It keeps its own item list, shows or hides a
 * fixed DateHeader on every refresh, and answers ContentAdapterItemPosition position queries.
 * Subclasses supply getDate and the view holders.
 */
package com.ixrivik.android.recycler

import androidx.recyclerview.widget.RecyclerView

import com.ixrivik.android.recycler.adapter.ContentAdapterItemPosition
import com.ixrivik.android.view.DateHeader

import java.util.Calendar

abstract class BaseCommunticationContentAdapter<T, VH : RecyclerView.ViewHolder>(
    protected val fixedDateHeader: DateHeader
) :
  RecyclerView.Adapter<VH>(), ContentAdapterItemPosition<T> {

  private val TAG = "CommunticationContentAdapter"

  protected val items: MutableList<T> = mutableListOf()

  override fun getItemCount(): Int = items.size

  fun updateData(newItems: List<T>) {
    items.clear()
    items.addAll(newItems)
    notifyDataSetChangedWithDateHeader()
  }

  /**
   * The header shows only when items is non-empty; for example, updateData(emptyList()) hides it.
   */
  fun notifyDataSetChangedWithDateHeader() {
    super.notifyDataSetChanged()
    if (items.isNotEmpty()) {
      fixedDateHeader.show()
    } else {
      fixedDateHeader.hide()
    }
  }

  var loading = true
  private var startingPageIndex = 0
  private var currentPage = 0
  private var previousTotalItemCount = 0
  private val visibleThreshold = 1

  private var previousDY = 0

  protected abstract fun getDate(item: T): Calendar

  override fun isFirstItem(pos: Int): Boolean = pos == 0

  override fun isLastItem(pos: Int): Boolean = pos == itemCount - 1

  /**
   * Neighbour lookups go through getItem, so getPreviousItem(0) and getNextItem on the last
   * position return null.
   */
  override fun getPreviousItem(pos: Int): T? = getItem(pos - 1)

  override fun getNextItem(pos: Int): T? = getItem(pos + 1)

  /**
   * Out-of-range positions give null instead of throwing.
   */
  override fun getItem(pos: Int): T? = items.getOrNull(pos)


  /**
   * Sets currentPage to 1 and clears previousTotalItemCount, and leaves items and loading
   * unchanged.
   */
  fun reset() {
    currentPage = 1
    previousTotalItemCount = 0
  }
}
