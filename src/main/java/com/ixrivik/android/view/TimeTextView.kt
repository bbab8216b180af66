/*
 * The time is rendered as 24-hour HH:mm through DateFormatter.
 */
package com.ixrivik.android.view

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

import com.ixrivik.restclient.util.DateFormatter

import java.util.Calendar

/**
 * A [TimeTextView] displays a formatted time, specified with [setTime]
 */
class TimeTextView : AppCompatTextView {

	constructor(context: Context) : super(context)

	constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

	constructor(context: Context, attrs: AttributeSet?, defStyle: Int) :
			super(context, attrs, defStyle)

	/**
	 * A null calendar clears the text to an empty string. A calendar at 14:05 shows "14:05".
	 */
	fun setTime(calendar: Calendar?) =
			super.setText(calendar?.let { DateFormatter.format(it, "HH:mm") } ?: "")
}
