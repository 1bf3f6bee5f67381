// Stand-in for the host platform's TempFileCache: temporary files (uploads, downloads) kept in the process by url.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class TempFileCache {

    private static final AtomicLong IDS = new AtomicLong();

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** Keeps the stream's bytes and gives the url "tempfile/<n>/<name>" they are found by. */
    public String saveAsUrl(String name, InputStream in, int timeout) {
        String url = "tempfile/" + IDS.incrementAndGet() + "/" + name;
        try {
            files.put(url, in.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return url;
    }

    /** The file kept under the url; null when there is none. */
    public InputStream getInputStream(String url) {
        byte[] bytes = files.get(url);
        return bytes == null ? null : new ByteArrayInputStream(bytes);
    }
}
