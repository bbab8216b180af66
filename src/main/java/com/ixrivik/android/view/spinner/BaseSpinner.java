/*
 * Spinner base that shows a lazily created item list through an ArrayAdapter and forwards user
 * selections to an OnItemChangedListener. One boolean flag swallows the selection callback that
 * follows a programmatic change, such as a new adapter or a suppressed selectItem. A 250 ms timer
 * clears the flag if no such callback comes. Subclasses supply items via initAllItems and call
 * notifyDataSetChanged after changing them.
 */
package com.ixrivik.android.view.spinner;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatSpinner;

import com.ixrivik.android.R;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseSpinner<T> extends AppCompatSpinner implements AdapterView.OnItemSelectedListener {

	private   boolean                   shouldPreventTriggerOnItemChanged;
	private   CountDownTimer            booleanResetTimer;
	private   OnItemChangedListener<T>  onItemChangedListener;
	private   List<T>                   allItems;

	public BaseSpinner(final Context context) {
		super(context);

		this.init();
	}

	public BaseSpinner(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		this.init();
	}

	public BaseSpinner(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		this.init();
	}

	private void init() {
		// Skipped in the layout editor preview, so no adapter or listener is installed there.
		if (!this.isInEditMode()) {
			this.initSpinner();
		}
	}

	protected void initSpinner() {
		this.initNewAdapter();

		this.setOnItemSelectedListener(this);
	}

	private void initNewAdapter() {

		// Set before setAdapter so the selection callback caused by the new adapter is not passed
		// to the listener.
		this.setShouldPreventTriggerOnItemChanged(true);

		this.setAdapter(this.getNewAdapter(this.getContext(), this.getAllItems()));
	}

	protected final List<T> getAllItems() {
		// Created once on first access; the adapter wraps this same list, so positions in
		// onItemSelected index into it.
		if (this.allItems == null) {
			this.allItems = this.initAllItems();
		}
		return this.allItems;
	}

	@NonNull
    protected List<T> initAllItems() {
        return new ArrayList<>();
    }

	@Override
	@SuppressWarnings("unchecked")
	public T getSelectedItem() {
		return (T) super.getSelectedItem();
	}

	protected ArrayAdapter<T> getNewAdapter(final Context context, final List<T> items) {
		final ArrayAdapter<T> newAdapter = new ArrayAdapter<>(context, R.layout.simple_spinner_item, items);
		newAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);

		return newAdapter;
	}

	protected void notifyDataSetChanged() {
		this.initNewAdapter();
	}

	public final void selectItem(final T itemToSelect) {
		this.selectItem(itemToSelect, false);
	}

	protected final void selectItem(final T itemToSelect, final boolean select) {
		// The flag passed as select is the suppress flag: the public overload passes false, so its
		// selection does reach the listener.
		this.setShouldPreventTriggerOnItemChanged(select);

		this.setSelection(this.findItemPositionInList(itemToSelect));
	}

	protected int findItemPositionInList(final T item) {
		int index = 0;
		// An item not in the list yields 0, so the first entry is selected; for items [a, b, c], b
		// gives 1 and d gives 0.
		if (this.getAllItems().contains(item)) {
			for (final T realItem : this.getAllItems()) {
				if (realItem.equals(item)) {
					return index;
				}
				index++;
			}
		}
		return index;
	}

	public final void setOnItemChangedListener(final OnItemChangedListener<T> listener) {
		this.onItemChangedListener = listener;
	}

	@Override
	public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
		// Consumes exactly one suppressed callback and clears the flag, so the next user selection
		// is forwarded.
		if (this.shouldPreventTriggerOnItemChanged) {
			this.setShouldPreventTriggerOnItemChanged(false);
			return;
		}

		if (this.onItemChangedListener != null) {

			final T item = this.getAllItems().get(position);
			this.onItemChangedListener.onItemChanged(item);
		}
	}

	@Override
	public void onNothingSelected(final AdapterView<?> parent) {
	}

	private void setShouldPreventTriggerOnItemChanged(final boolean prevent) {
		this.shouldPreventTriggerOnItemChanged = prevent;

		this.resetBooleanAfterShortTime(prevent);
	}

	private void resetBooleanAfterShortTime(final boolean prevent) {
		if (prevent) {
			// Cancelling the previous timer keeps an older timer from clearing a flag set later.
			if (this.booleanResetTimer != null) {
				this.booleanResetTimer.cancel();
			}
			this.booleanResetTimer = new CountDownTimer(250, 250) {

				@Override
				public void onTick(final long millisUntilFinished) {
					// Nothing to do for the tick
				}

				@Override
				public void onFinish() {
					// Clears the flag when no selection callback came to consume it, for example
					// when the selection did not change.
					BaseSpinner.this.setShouldPreventTriggerOnItemChanged(false);

				}
			};
			this.booleanResetTimer.start();
		}
	}

	public interface OnItemChangedListener<T> {
		public void onItemChanged(T item);
	}
}
