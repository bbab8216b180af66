// Stand-in for TokenAutoComplete (com.splitwise:tokenautocomplete), not served by Maven here on androidx.
package com.tokenautocomplete;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;
import android.view.View;

/**
 * Draws a view in place of the text it covers (a token's view in a TokenCompleteTextView).
 */
public class ViewSpan extends ReplacementSpan {

    /** Gives the widest a span's view may be. */
    public interface Layout {
        int getMaxViewSpanWidth();
    }

    protected final View view;
    private final Layout layout;

    public ViewSpan(View view, Layout layout) {
        this.view = view;
        this.layout = layout;
    }

    private void prepView() {
        int maxWidth = layout.getMaxViewSpanWidth();
        int widthSpec = maxWidth > 0
                ? View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(widthSpec, heightSpec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        prepView();
        if (fm != null) {
            // The line must be tall enough for the view; its baseline (or bottom) sits on the text baseline.
            int height = view.getMeasuredHeight();
            int baseline = view.getBaseline();
            if (baseline == -1) {
                baseline = height;
            }
            fm.ascent = fm.top = -baseline;
            fm.descent = fm.bottom = height - baseline;
        }
        return view.getRight();
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        prepView();
        canvas.save();
        canvas.translate(x, top);
        view.draw(canvas);
        canvas.restore();
    }
}
