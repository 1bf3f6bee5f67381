/*
 * Wraps an OLAP data reader together with the connection it came from, so one close releases both.
 * Callers loop on next and read the current row. Members are read by dimension number, and the
 * value is taken from the first measure.
 */
package kd.epm.eb.common.olapdao;

import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;

/**
 * 读取立方体数据；持有打开的连接，关闭时一并关闭
 */
public class BgmdOlapReader implements AutoCloseable {

    private final OlapConnection conn;

    private final OlapDataReader reader;

    private final boolean excludeStr;

    public BgmdOlapReader(OlapConnection conn, OlapDataReader reader, boolean excludeStr) {
        this.conn = conn;
        this.reader = reader;
        this.excludeStr = excludeStr;
    }

    /**
     * 下一行；excludeStr 时跳过值为文本的行
     */
    public boolean next() {
        while (reader.next()) {
            // A row passes when filtering is off or when none of its measures holds a String. A
            // row with one text measure among numeric ones is still skipped.
            if (!excludeStr || reader.getMeasures().stream().noneMatch(m -> reader.getValue(m) instanceof String)) {
                return true;
            }
        }
        return false;
    }

    public String getMember(String dimNumber) {
        return reader.getMember(dimNumber);
    }

    /**
     * 当前行的度量值；去重读取时没有值
     */
    public Object getValue() {
        return reader.getMeasures().isEmpty() ? null : reader.getValue(reader.getMeasures().get(0));
    }

    @Override
    public void close() {
        // The finally block closes the connection even when closing the reader throws.
        try {
            reader.close();
        } finally {
            ShrekOlapUtils.close(conn);
        }
    }
}
