package app.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Small comparisons: version strings and lists.
 */
public final class Util {

    /**
     * Turns a version such as "2.10.3" into a number that orders like the version: up to four
     * numeric parts of 0 to 9999 each, so "2.10.3" &gt; "2.9.12". Any text that is not a digit
     * separates parts ("1.2-beta3" reads as 1.2.3). Null or a version without digits gives 0.
     */
    public static long parseVersion(String version) {
        long value = 0;
        int parts = 0;
        if (version != null) {
            for (String part : version.split("\\D+")) {
                if (part.isEmpty()) {
                    continue;
                }
                if (parts == 4) {
                    break;
                }
                long n = part.length() > 4 ? 9999 : Math.min(9999, Long.parseLong(part));
                value = value * 10000 + n;
                parts++;
            }
        }
        // Missing parts count as 0, so "2.1" equals "2.1.0".
        for (; parts < 4; parts++) {
            value *= 10000;
        }
        return value;
    }

    /**
     * True when both lists hold equal elements. A null list counts as empty. With ordered set the
     * elements must also be in the same order; otherwise each element must occur as often in
     * both lists.
     */
    public static boolean listsEqual(List<?> a, List<?> b, boolean ordered) {
        int sizeA = a != null ? a.size() : 0;
        int sizeB = b != null ? b.size() : 0;
        if (sizeA != sizeB) {
            return false;
        }
        if (sizeA == 0) {
            return true;
        }
        if (ordered) {
            for (int i = 0; i < sizeA; i++) {
                if (!Objects.equals(a.get(i), b.get(i))) {
                    return false;
                }
            }
            return true;
        }
        List<Object> rest = new ArrayList<>(b);
        for (Object item : a) {
            if (!rest.remove(item)) {
                return false;
            }
        }
        return true;
    }
}
