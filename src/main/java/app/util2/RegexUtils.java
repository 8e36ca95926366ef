/*
 * Returns the given group of the first match, or null for null text or no match; compiles the
 * pattern per call.
 */
package app.util2;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexUtils {

    public static String findGroup(String pattern, CharSequence text, int group) {
        String ret = null;
        if (text != null) {
            Matcher m = Pattern.compile(pattern).matcher(text);
            if (m.find()) {
                ret = m.group(group);
            }
        }
        return ret;
    }
}
