/*
 * Shows a recurrence as a text label. setRecurrence passes the recurrence and this view's context
 * to the injected RecurrenceLabelUtil and sets the returned label as the text.
 */
package com.ixrivik.android.view

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

import com.ixrivik.android.util.display.RecurrenceLabelUtil
import com.ixrivik.restclient.model.Recurrence

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class RecurrenceSummaryView : AppCompatTextView, KoinComponent {
	val recurrenceLabelUtil: RecurrenceLabelUtil by inject()

	/**
	 * There is no context-only constructor, so an AttributeSet is required.
	 */
	constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
	constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) :
			super(context, attrs, defStyleAttr)

	fun setRecurrence(recurrence: Recurrence) {
		text = recurrenceLabelUtil.getLabel(context, recurrence)
	}
}
