// Stand-in for TokenAutoComplete (com.splitwise:tokenautocomplete), not served by Maven here on androidx.
package com.tokenautocomplete;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * A text field holding objects as tokens. Each token is the object's text followed by ", ", covered
 * by a span that draws the view from {@link #getViewForObject}. Text typed after the tokens becomes a
 * token (through {@link #defaultObject}) when a split character (',', ';', new line) is typed, on the
 * IME action, and when the field loses focus. Deleting any part of a token removes the whole token.
 */
public abstract class TokenCompleteTextView<T> extends AppCompatAutoCompleteTextView implements ViewSpan.Layout {

    public interface TokenListener<T> {
        void onTokenAdded(T token);

        void onTokenRemoved(T token);

        /**
         * Nothing in this stub ever calls this, while the library calls it for a token it declines
         * to add.
         */
        void onTokenIgnored(T token);
    }

    /**
     * Fixed here, while the library's split characters can be changed through its tokenizer.
     */
    private static final String SPLIT_CHARS = ",;\n";
    private static final String TOKEN_END = ", ";

    private TokenListener<T> listener;
    private boolean internalEdit;
    private final List<TokenSpan> spansToRemove = new ArrayList<>();

    public TokenCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // IME suggestions would compose over the tokens' text.
        setInputType(getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        addTextChangedListener(new TokenTextWatcher());
    }

    /** The view drawn for a token. */
    protected abstract View getViewForObject(T object);

    /** The object made from text typed by hand. */
    protected abstract T defaultObject(String completionText);

    public void setTokenListener(TokenListener<T> l) {
        listener = l;
    }

    /** The tokens' objects, in the order they stand. */
    public List<T> getObjects() {
        List<T> objects = new ArrayList<>();
        for (TokenSpan span : tokenSpans(getText())) {
            objects.add(tokenOf(span));
        }
        return objects;
    }

    /** The whole text, tokens included. */
    public CharSequence getContentText() {
        return getText();
    }

    /** The text typed after the tokens, not yet made a token. */
    protected String currentCompletionText() {
        Editable text = getText();
        if (text == null) {
            return "";
        }
        return text.subSequence(typedTextStart(text), text.length()).toString().trim();
    }

    public void clearCompletionText() {
        Editable text = getText();
        if (text == null) {
            return;
        }
        internalEdit = true;
        try {
            text.delete(typedTextStart(text), text.length());
        } finally {
            internalEdit = false;
        }
    }

    public void addObjectAsync(final T object) {
        post(() -> addObjectSync(object));
    }

    /** Removes every token (each reported to the listener) and the typed text. */
    public void clearAsync() {
        post(() -> setText(""));
    }

    @Override
    public int getMaxViewSpanWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    @Override
    public void onEditorAction(int actionCode) {
        commitTypedText();
        super.onEditorAction(actionCode);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (!focused) {
            commitTypedText();
        }
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        // The cursor never stands inside a token: it goes to the token's end.
        Editable text = getText();
        if (text != null && selStart == selEnd) {
            for (TokenSpan span : text.getSpans(selStart, selEnd, TokenSpan.class)) {
                int spanEnd = text.getSpanEnd(span);
                if (text.getSpanStart(span) < selStart && selStart < spanEnd) {
                    setSelection(spanEnd);
                    return;
                }
            }
        }
        super.onSelectionChanged(selStart, selEnd);
    }

    private void addObjectSync(T object) {
        Editable text = getText();
        if (object == null || text == null) {
            return;
        }
        internalEdit = true;
        try {
            insertToken(text, typedTextStart(text), object);
        } finally {
            internalEdit = false;
        }
        if (isFocused()) {
            setSelection(text.length());
        }
        if (listener != null) {
            listener.onTokenAdded(object);
        }
    }

    private void insertToken(Editable text, int at, T object) {
        String tokenText = object + TOKEN_END;
        text.insert(at, tokenText);
        text.setSpan(new TokenSpan(getViewForObject(object), this, object), at, at + tokenText.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /** Makes the typed text, if any, a token. */
    private void commitTypedText() {
        if (internalEdit) {
            return;
        }
        String typed = currentCompletionText();
        if (!typed.isEmpty()) {
            T object = defaultObject(typed);
            clearCompletionText();
            addObjectSync(object);
        }
    }

    /** Where the typed text starts: after the last token. */
    private int typedTextStart(Spanned text) {
        int start = 0;
        for (TokenSpan span : text.getSpans(0, text.length(), TokenSpan.class)) {
            start = Math.max(start, text.getSpanEnd(span));
        }
        return start;
    }

    private List<TokenSpan> tokenSpans(Spanned text) {
        if (text == null) {
            return new ArrayList<>();
        }
        TokenSpan[] spans = text.getSpans(0, text.length(), TokenSpan.class);
        Arrays.sort(spans, Comparator.comparingInt(text::getSpanStart));
        return Arrays.asList(spans);
    }

    @SuppressWarnings("unchecked")
    private T tokenOf(TokenSpan span) {
        return (T) span.token;
    }

    private static class TokenSpan extends ViewSpan {
        final Object token;

        TokenSpan(View view, Layout layout, Object token) {
            super(view, layout);
            this.token = token;
        }
    }

    private class TokenTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (internalEdit || count == 0 || !(s instanceof Spanned)) {
                return;
            }
            Spanned text = (Spanned) s;
            int end = start + count;
            for (TokenSpan span : text.getSpans(start, end, TokenSpan.class)) {
                if (text.getSpanStart(span) < end && text.getSpanEnd(span) > start) {
                    spansToRemove.add(span);
                }
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable text) {
            if (internalEdit) {
                return;
            }
            List<TokenSpan> removed = new ArrayList<>(spansToRemove);
            spansToRemove.clear();
            List<T> added = new ArrayList<>();
            internalEdit = true;
            try {
                // What is left of a partly deleted token goes too.
                for (TokenSpan span : removed) {
                    int spanStart = text.getSpanStart(span);
                    int spanEnd = text.getSpanEnd(span);
                    if (spanStart >= 0) {
                        text.removeSpan(span);
                        text.delete(spanStart, spanEnd);
                    }
                }
                splitTypedText(text, added);
            } finally {
                internalEdit = false;
            }
            if (listener != null) {
                for (TokenSpan span : removed) {
                    listener.onTokenRemoved(tokenOf(span));
                }
                for (T object : added) {
                    listener.onTokenAdded(object);
                }
            }
        }

        /** Each piece of typed text ended by a split character becomes a token. */
        private void splitTypedText(Editable text, List<T> added) {
            int start = typedTextStart(text);
            for (int i = start; i < text.length(); i++) {
                if (SPLIT_CHARS.indexOf(text.charAt(i)) < 0) {
                    continue;
                }
                String typed = text.subSequence(start, i).toString().trim();
                text.delete(start, i + 1);
                if (!typed.isEmpty()) {
                    T object = defaultObject(typed);
                    if (object != null) {
                        insertToken(text, start, object);
                        added.add(object);
                    }
                }
                start = typedTextStart(text);
                i = start - 1;
            }
        }
    }
}
