/*
 * Inflates a complete gzip byte array in memory and returns the raw bytes. Bad or non-gzip input
 * is rethrown as UncheckedIOException, and try-with-resources closes the stream either way.
 */
package kd.epm.eb.ebSpread.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.zip.GZIPInputStream;

/**
 * gzip 解压
 */
public class GZIPUtils {

    public static byte[] uncompress(byte[] bytes) {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
