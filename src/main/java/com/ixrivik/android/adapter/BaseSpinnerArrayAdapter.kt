package com.ixrivik.android.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup

import com.ixrivik.android.R
import com.ixrivik.android.view.viewholder.BaseViewHolder

/**
 * BaseSpinnerArrayAdapter class
 *
 * Module: com.ixrivik.android.adapter
 */

abstract class BaseSpinnerArrayAdapter<T, V : BaseViewHolder<T>, V2 : V>(context: Context, items: List<T>) : BaseArrayAdapter<T, V>(context, items) {

    /**
     * getReUsableSpinnerMainView creates a new main view when there is no recycled one.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): V = setViewHolderData(position, getReUsableSpinnerMainView(convertView as V?))

    /**
     * Reuses [convertView] for the regular (non dropdown) view of the spinner, or creates
     * a new main view when there is nothing to reuse.
     *
     * @param convertView
     * @return an instance of [V]
     */
    private fun getReUsableSpinnerMainView(convertView: V?): V = convertView ?: getNewSpinnerMainView(context)

    @Suppress("UNCHECKED_CAST")
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): V2 {
        // Goes through the base adapter's getView, which uses getNewView and so creates dropdown
        // views.
        val view = super.getView(position, convertView, parent)
        // Safe only while getNewView returns V2 and the recycled views are V2 as well.
        return view as V2
    }

    /**
     * Method that is responsible for providing a new instance of uninitialized [BaseViewHolder]
     * for use in dropdown view of spinner.
     *
     * @param activityContext the Activity context in which it will be inflated
     * @return an uninitialized new [BaseViewHolder] instance
     */
    protected abstract fun getNewSpinnerDropDownView(activityContext: Context): V2

    /**
     * Method that is responsible for providing a new instance of uninitialized [BaseViewHolder]
     * for use in the regular view of spinner.
     *
     * @param activityContext the context of activity in which it is inflated.
     * @return an uninitialized new [BaseViewHolder] instance
     */
    protected abstract fun getNewSpinnerMainView(activityContext: Context): V

    /**
     * Top margin dimension of the first item, taken from [getTopMarginDimenResForFirstDropDownItem].
     *
     * @return the dimension resource id of the top margin.
     */
    override fun getTopMarginDimenResForFirstItem(): Int = getTopMarginDimenResForFirstDropDownItem()

    /**
     * The first dropdown item gets a zero top margin; subclasses may call this to keep that
     * default.
     */
    protected fun getTopMarginDimenResForFirstDropDownItem(): Int = R.dimen.padding_zero

    /**
     * Base-adapter views are dropdown rows, which is what makes the V2 cast in getDropDownView
     * hold.
     */
    protected override fun getNewView(position: Int, activityContext: Context) = getNewSpinnerDropDownView(activityContext)
}
