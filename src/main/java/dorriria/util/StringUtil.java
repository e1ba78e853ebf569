package dorriria.util;

import java.util.Collection;

public class StringUtil {
    /**
     * Joins items in their order with separator between them, e.g. "a,b".
     */
    public static String join(String separator, Collection<String> items) {
        // An empty collection yields an empty string, and a null item is written as "null".
        return String.join(separator, items);
    }
}
