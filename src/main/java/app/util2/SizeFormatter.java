/*
 * Formats sizes as a number with two decimals and a unit suffix, scaling by a base such as 1024,
 * and parses such strings back to a BigDecimal.
 */
package app.util2;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SizeFormatter {
    public final static String[] shortUnits = new String[]{"B", "K", "M", "G", "T", "P", "E"};
    public final static String[] longUnits = new String[]{"B", "KB", "MB", "GB", "TB", "PB", "EB", "ZB", "YB", "BB", "NB", "DB"};

    public static String formatScaled(BigDecimal size, boolean isBits, BigDecimal base, int refUnit, String[] units) {
        DecimalFormat sizeFormatter = new DecimalFormat("0.00");
        sizeFormatter.setRoundingMode(RoundingMode.HALF_UP);

        if (isBits) {
            size = size.multiply(new BigDecimal(8)); // 8 bits = 1 byte
        }
        int unit = refUnit < 0 ? 0 : refUnit;
        // Divides while the magnitude is at least the base: 1536 from refUnit 0 becomes 1.5 at
        // unit 1, printed "1.50K"; refUnit names the unit the input is already in.
        while (size.abs().compareTo(base.abs()) >= 0 && unit < units.length) {
            // Exact division throws ArithmeticException for a base whose quotient does not
            // terminate; 1024 always divides exactly.
            size = size.divide(base);
            unit += 1;
        }
        StringBuilder builder = new StringBuilder(sizeFormatter.format(size));
        builder.append(units[unit]);

        return builder.toString();
    }

    public static String formatBytes(Object size) {
        return formatShort(size, 0);
    }

    public static String formatShort(Object size, int refUnit) {
        return formatScaled(g.a.h.a.a.A(size), false, new BigDecimal(1024), refUnit, shortUnits);
    }

    public static String formatLong(Object size, int refUnit) {
        return formatScaled(g.a.h.a.a.A(size), false, new BigDecimal(1024), refUnit, longUnits);
    }

    public static BigDecimal parseSize(String formatted, String[] units, BigDecimal base) {
        // Accepts only digits and dots followed by one or two letters, with no spaces; for "1.5M"
        // with shortUnits and base 1024 the multiplier reaches 1024^2, giving 1572864.0.
        Matcher matcher = Pattern.compile("^([0-9\\.]+)([a-zA-Z]{1,2})$").matcher(formatted);
        if (matcher.find()) {
            BigDecimal result = new BigDecimal(matcher.group(1));
            BigDecimal multiplier = BigDecimal.ONE;
            String unit = matcher.group(2);
            int index = 0;
            for (String it : units) {
                if (it.equalsIgnoreCase(unit)) {
                    return index > 0 ? result.multiply(multiplier) : result;
                }
                multiplier = multiplier.multiply(base);
                index++;
            }
        }
        throw new NumberFormatException();
    }
}
