/*
 * Keeps one object per class in a page cache as JSON, keyed by the class name; a second put of the
 * same class overwrites the first, and get yields null when nothing is stored.
 */
package kd.epm.eb.common.utils.base;

import kd.bos.form.IPageCache;

/**
 * 页面缓存工具：对象以JSON存放，键为对象的类全名
 */
public class CacheUtils {

    public static <T> T get(IPageCache pageCache, Class<T> clazz) {
        String jsonString = pageCache.get(clazz.getName());
        return jsonString == null ? null : JsonUtils.readValue(jsonString, clazz);
    }

    public static void put(IPageCache pageCache, Object obj) {
        pageCache.put(obj.getClass().getName(), JsonUtils.getJsonString(obj));
    }
}
