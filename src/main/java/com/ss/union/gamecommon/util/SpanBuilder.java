/*
 * Wraps a SpannableStringBuilder so that styling calls can be chained, each one attaching a span
 * to a character range of one shared mutable copy of the text.
 */
package com.ss.union.gamecommon.util;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

/**
 * Builds styled text: from(text).color(c, start, end).span(what, start, end).build().
 */
public class SpanBuilder {
    private final SpannableStringBuilder text;

    private SpanBuilder(CharSequence text) {
        // The input is copied, so spans never land on the caller's own CharSequence.
        this.text = new SpannableStringBuilder(text);
    }

    public static SpanBuilder from(CharSequence text) {
        return new SpanBuilder(text);
    }

    public SpanBuilder color(int color, int start, int end) {
        return span(new ForegroundColorSpan(color), start, end);
    }

    public SpanBuilder span(Object what, int start, int end) {
        // With EXCLUSIVE_EXCLUSIVE, text inserted later right at start or at end is not styled by
        // this span.
        text.setSpan(what, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }

    public CharSequence build() {
        // Returns the builder itself, not a snapshot, so spans added after build() still show in
        // text already returned.
        return text;
    }
}
