/*
 * Collects text-layout settings in public fields, which chainable setters fill in and which start
 * with defaults set by the constructor. build() then turns them into an Android StaticLayout.
 * Along the way it shortens single-line text to fit the width, flips single-line RTL alignment,
 * and passes line spacing and hyphenation only when they apply.
 */
package com.google.android.material.internal;

import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class StaticLayoutBuilderCompat {
    /**
     * Becomes the starting hyphenationFrequency. build() forwards hyphenationFrequency only when
     * maxLines is above 1.
     */
    public static final int DEFAULT_HYPHENATION_FREQUENCY = 1;

    public Layout.Alignment alignment;
    @Nullable
    public TextUtils.TruncateAt ellipsize;
    public int end;
    public boolean includePad;
    public boolean isRtl;
    public int maxLines;
    public float lineSpacingAdd;
    public float lineSpacingMultiplier;
    public final TextPaint paint;
    public int hyphenationFrequency;
    public int start;
    /**
     * Stored as given, even if negative. Only build() clamps it, so a negative value stays in the
     * field.
     */
    public final int width;
    public CharSequence source;

    public static class StaticLayoutBuilderCompatException extends Exception {
    }

    /**
     * Same as calling the constructor, with the same requirement that source is non-null.
     */
    @NonNull
    public static StaticLayoutBuilderCompat obtain(
            @NonNull CharSequence source, @NonNull TextPaint paint, @IntRange(from = 0) int width) {
        return new StaticLayoutBuilderCompat(source, paint, width);
    }

    /**
     * The text must be non-null here because its length becomes the default end. Only a later null
     * assigned to source is turned into "" by build(). maxLines of Integer.MAX_VALUE means no line
     * limit.
     */
    public StaticLayoutBuilderCompat(CharSequence source, TextPaint paint, int width) {
        this.source = source;
        this.paint = paint;
        this.width = width;
        this.start = 0;
        this.end = source.length();
        this.alignment = Layout.Alignment.ALIGN_NORMAL;
        this.maxLines = Integer.MAX_VALUE;
        this.lineSpacingAdd = 0.0f;
        this.lineSpacingMultiplier = 1.0f;
        this.hyphenationFrequency = DEFAULT_HYPHENATION_FREQUENCY;
        this.includePad = true;
        this.ellipsize = null;
    }

    /**
     * build() changes the builder itself: source, end and alignment keep the values it assigns, so a
     * second build() starts from them. A negative width is clamped to 0.
     */
    public StaticLayout build() throws StaticLayoutBuilderCompatException {
        if (this.source == null) {
            this.source = "";
        }
        int max = Math.max(0, this.width);
        CharSequence charSequence = this.source;
        if (this.maxLines == 1) {
            // With one line, the whole source is shortened up front to fit max pixels using the
            // chosen truncation. The layout below is then built from this shortened text, not from
            // source.
            charSequence = TextUtils.ellipsize(charSequence, this.paint, max, this.ellipsize);
        }
        // The shortened text can be shorter than the old end. For example, 50 characters cut to 20
        // turn end 50 into 20, which keeps end inside the text handed to StaticLayout.Builder.
        this.end = Math.min(charSequence.length(), this.end);
        if (this.isRtl && this.maxLines == 1) {
            // Only single-line RTL text is flipped to the opposite edge; multi-line RTL keeps its
            // alignment.
            this.alignment = Layout.Alignment.ALIGN_OPPOSITE;
        }
        StaticLayout.Builder builder = StaticLayout.Builder.obtain(charSequence, this.start, this.end, this.paint, max);
        builder.setAlignment(this.alignment);
        builder.setIncludePad(this.includePad);
        builder.setTextDirection(this.isRtl ? TextDirectionHeuristics.RTL : TextDirectionHeuristics.LTR);
        if (this.ellipsize != null) {
            builder.setEllipsize(this.ellipsize);
        }
        builder.setMaxLines(this.maxLines);
        // Spacing is passed only when it differs from the defaults of 0 added and 1.0 multiplier.
        if (!(this.lineSpacingAdd == 0.0f && this.lineSpacingMultiplier == 1.0f)) {
            builder.setLineSpacing(this.lineSpacingAdd, this.lineSpacingMultiplier);
        }
        // Hyphenation is set only for multi-line layouts; a maxLines of 0 or 1 skips it.
        if (this.maxLines > 1) {
            builder.setHyphenationFrequency(this.hyphenationFrequency);
        }
        return builder.build();
    }

    @NonNull
    public StaticLayoutBuilderCompat setAlignment(@NonNull Layout.Alignment alignment) {
        this.alignment = alignment;
        return this;
    }

    @NonNull
    public StaticLayoutBuilderCompat setEllipsize(@Nullable TextUtils.TruncateAt ellipsize) {
        this.ellipsize = ellipsize;
        return this;
    }

    @NonNull
    public StaticLayoutBuilderCompat setHyphenationFrequency(int hyphenationFrequency) {
        this.hyphenationFrequency = hyphenationFrequency;
        return this;
    }

    @NonNull
    public StaticLayoutBuilderCompat setIncludePad(boolean includePad) {
        this.includePad = includePad;
        return this;
    }

    /**
     * build() uses isRtl to pick the RTL or LTR direction heuristic and to flip single-line
     * alignment.
     */
    @NonNull
    public StaticLayoutBuilderCompat setIsRtl(boolean isRtl) {
        this.isRtl = isRtl;
        return this;
    }

    @NonNull
    public StaticLayoutBuilderCompat setLineSpacing(float lineSpacingAdd, float lineSpacingMultiplier) {
        this.lineSpacingAdd = lineSpacingAdd;
        this.lineSpacingMultiplier = lineSpacingMultiplier;
        return this;
    }

    @NonNull
    public StaticLayoutBuilderCompat setMaxLines(@IntRange(from = 0) int maxLines) {
        this.maxLines = maxLines;
        return this;
    }
}
