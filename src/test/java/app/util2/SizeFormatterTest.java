/*
 * Checks SizeFormatter with unit 2 for megabytes, scaling up by 1024 per unit: 1536 / 1024 =
 * 1.50G, and 2097152 MB = 2048 GB = 2.00TB. formatShort uses one-letter suffixes, formatLong uses
 * two; empty text counts as 0, and a minus sign is kept.
 */
package app.util2;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Test;

public class SizeFormatterTest {
    /** Usage arrives in MB (unit 2) as text or a decimal, as the notification and the dashboard pass it. */
    @Test
    public void scalesMegabytesUpThroughTheUnits() {
        assertEquals("512.00M", SizeFormatter.formatShort("512", 2));
        assertEquals("1.50G", SizeFormatter.formatShort(new BigDecimal("1536"), 2));
        assertEquals("2.00TB", SizeFormatter.formatLong("2097152", 2));
        assertEquals("0.00MB", SizeFormatter.formatLong("", 2));
        assertEquals("-1.50G", SizeFormatter.formatShort("-1536", 2));
    }
}
