/*
 * Lays out one fixed sentence at a 20 px text size through StaticLayoutBuilderCompat and checks
 * how width, line limit, direction and spacing come out on the built StaticLayout. Every layout
 * starts from builder, which always ends the text with an ellipsis, so each test varies only the
 * width, the line count or one extra setter.
 */
package com.google.android.material.internal

import android.text.Layout
import android.text.TextPaint
import android.text.TextUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StaticLayoutBuilderCompatTest {
    private val paint = TextPaint().apply { textSize = 20f }
    private val text = "The quick brown fox jumps over the lazy dog"

    /**
     * The defaults of 100 px and one line are too narrow for the sentence, so a plain builder()
     * truncates it.
     */
    private fun builder(width: Int = 100, lines: Int = 1) = StaticLayoutBuilderCompat.obtain(text, paint, width)
        .setMaxLines(lines).setEllipsize(TextUtils.TruncateAt.END)

    @Test
    fun singleLineShortensTextThatDoesNotFitAndClampsEnd() {
        val b = builder()
        val shown = b.build().text.toString()
        assertTrue(shown, shown.endsWith("…") && text.startsWith(shown.dropLast(1)))
        // end must count what was kept, with the ellipsis character included.
        assertEquals(shown.length, b.end)
        assertEquals(text, builder(width = 2000).build().text.toString())
        // A negative width is clamped to 0 instead of failing the build.
        assertEquals(0, builder(width = -5).build().width)
    }

    @Test
    fun rtlSingleLineIsForcedToAlignOpposite() {
        val single = builder(width = 2000).setIsRtl(true).setAlignment(Layout.Alignment.ALIGN_NORMAL).build()
        assertEquals(Layout.Alignment.ALIGN_OPPOSITE, single.alignment)
        assertEquals(Layout.DIR_RIGHT_TO_LEFT, single.getParagraphDirection(0))
        // Only a single-line RTL layout is flipped. Three lines, or LTR text, keep ALIGN_NORMAL.
        assertEquals(Layout.Alignment.ALIGN_NORMAL, builder(lines = 3).setIsRtl(true).build().alignment)
        assertEquals(Layout.Alignment.ALIGN_NORMAL, builder(width = 2000).build().alignment)
    }

    @Test
    fun lineSpacingIsAppliedWhenEitherValueDiffersFromTheDefault() {
        // Either value alone makes spacing apply: an add of 4 with a multiplier of 1, then an add
        // of 0 with a multiplier of 1.5.
        assertEquals(4f, builder(lines = 3).setLineSpacing(4f, 1f).build().spacingAdd, 0f)
        assertEquals(1.5f, builder(lines = 3).setLineSpacing(0f, 1.5f).build().spacingMultiplier, 0f)
    }

    @Test
    fun maxLinesLimitsTheLayout() {
        val limited = builder(lines = 2).build()
        assertEquals(2, limited.lineCount)
        assertTrue(limited.getEllipsisCount(1) > 0)
        // Int.MAX_VALUE lines means no limit, so at 100 px the sentence wraps past two lines.
        assertTrue(builder(lines = Int.MAX_VALUE).build().lineCount > 2)
    }
}
