/*
 * Robolectric tests of turning text codes such as ":-)" into InlineImageSpan ranges: each code
 * found gets one span over its characters, the text itself stays unchanged, and hasInlineImages
 * answers whether any code occurs.
 */
package com.welbetia.util.inlineimage;

import android.text.Spannable;

import com.welbetia.ui.InlineImageSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class InlineImageRendererTest {

    @Test
    public void eachCodeBecomesOneImageTheLongestCodeWinning() {
        InlineImageRenderer renderer = InlineImageRenderer.getInstance(RuntimeEnvironment.getApplication());
        // Traced: ":-)" covers 3 to 6 (end exclusive), and the other two codes, ":)" and "<3", sit
        // back to back at 11 to 13 and 13 to 15.
        Spannable text = renderer.createSpannable("hi :-) and :)<3", 20f);

        InlineImageSpan[] spans = text.getSpans(0, text.length(), InlineImageSpan.class);
        assertEquals(3, spans.length);
        assertEquals(3, text.getSpanStart(spans[0]));
        assertEquals(6, text.getSpanEnd(spans[0]));
        assertEquals(":-)", spans[0].getSource());
        assertEquals("hi :-) and :)<3", text.toString());
    }

    @Test
    public void textWithoutCodesHasNoImages() {
        // A colon and parentheses alone, as in "(1)", are not a code.
        assertFalse(InlineImageRenderer.hasInlineImages("plain: text (1)"));
        // A null string answers false instead of throwing.
        assertFalse(InlineImageRenderer.hasInlineImages(null));
        assertTrue(InlineImageRenderer.hasInlineImages("ok :D"));
        Spannable text = InlineImageRenderer.getInstance(RuntimeEnvironment.getApplication()).createSpannable("plain", 20f);
        assertEquals(0, text.getSpans(0, text.length(), InlineImageSpan.class).length);
    }
}
