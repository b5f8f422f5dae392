/*
 * Offers one emptiness test for callers that handle values of mixed types.
 */
package kd.scmc.sm.util;

import java.util.Collection;
import java.util.Map;

/**
 * 通用工具类
 */
public class CommonUtils {

    /**
     * 判空：null、空字符串、空集合、空Map均视为空
     */
    public static boolean isNull(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof String) {
            // Only length zero counts as empty; " " is not empty.
            return ((String) obj).isEmpty();
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        // Numbers, arrays and other objects count as present, even a zero-length array.
        return false;
    }
}
