/*
 * Robolectric tests that pass marked-up strings to MarkdownFormatter.formatMarkdown and check the
 * plain text and the spans it leaves behind. Bold, colour and link markers become spans, and
 * incomplete markers stay as text.
 */
package app.markdown;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MarkdownFormatterTest {
    /** A notification template after its tokens are filled in, as TrafficService.formatTemplate hands it on. */
    @Test
    public void formatsTheTemplateMarkersIntoSpans() {
        SpannableStringBuilder text = MarkdownFormatter.formatMarkdown("**剩余** [1.50G](#FF0000) 已用 **2**");
        assertEquals("剩余 1.50G 已用 2", text.toString());
        StyleSpan[] bold = text.getSpans(0, text.length(), StyleSpan.class);
        // There is one StyleSpan for each ** pair, around 剩余 and around 2.
        assertEquals(2, bold.length);
        ForegroundColorSpan[] color = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        assertEquals(1, color.length);
        assertEquals(Color.RED, color[0].getForegroundColor());
        // The colour span starts at 3 because, once the markers are removed, two characters and a
        // space come before it.
        assertEquals(3, text.getSpanStart(color[0]));
    }

    /** A colour tag after a link colours its own text only; the link stays a link. */
    @Test
    public void aLinkBeforeAColourTagStaysALink() {
        SpannableStringBuilder text = MarkdownFormatter.formatMarkdown("[查询](https://m.client.10010.com) [剩余](#FF0000)");
        assertEquals("查询 剩余", text.toString());
        URLSpan[] link = text.getSpans(0, text.length(), URLSpan.class);
        assertEquals(1, link.length);
        assertEquals("https://m.client.10010.com", link[0].getURL());
        assertEquals(0, text.getSpanStart(link[0]));
        ForegroundColorSpan[] color = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        // Link text of two characters plus a space puts the coloured text at index 3 as well.
        assertEquals(3, text.getSpanStart(color[0]));
    }

    @Test
    public void leavesUnclosedMarkersAsText() {
        // The output equals the input, so nothing here was taken as a marker.
        assertEquals("**open [x](#12)", MarkdownFormatter.formatMarkdown("**open [x](#12)").toString());
    }
}
