/*
 * run invokes a Runnable; getTargetIndexInteger scans a collection in iteration order for the
 * first match.
 */
package kd.epm.eb.common.utils.base;

import java.util.Collection;
import java.util.function.Predicate;

/**
 * Lambda工具
 */
public class LambdaUtils {

    public static void run(Runnable runnable) {
        runnable.run();
    }

    /**
     * 第一个满足条件的元素的下标，没有时为null
     */
    public static <T> Integer getTargetIndexInteger(Collection<T> collection, Predicate<T> predicate) {
        int index = 0;
        for (T item : collection) {
            if (predicate.test(item)) {
                return index;
            }
            index++;
        }
        // A boxed null, not -1, signals that nothing matched, so callers must null-check the
        // result before unboxing it.
        return null;
    }
}
