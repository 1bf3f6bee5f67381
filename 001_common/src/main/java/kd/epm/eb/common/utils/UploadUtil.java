/*
 * Turns a JSON array of temporary-file URLs into input streams read from the platform's temp file
 * cache, one stream per URL, in list order.
 */
package kd.epm.eb.common.utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * 上传的附件
 */
public class UploadUtil {

    /**
     * 附件地址列表（JSON）对应的文件流
     */
    public static List<InputStream> getFileInputStreams(String jsonUrlList) {
        List<String> urls = SerializationUtils.fromJsonStringToList(jsonUrlList, String.class);
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        List<InputStream> streams = new ArrayList<>(urls.size());
        for (String url : urls) {
            // The streams are returned open, and the caller is responsible for closing them.
            streams.add(cache.getInputStream(url));
        }
        return streams;
    }
}
