// Stand-in for the host platform's DataSet: an in-memory, read-once result set of named columns,
// filled from the data store or from SQL.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private int cursor;

    public DataSet(String[] fieldNames, List<Object[]> rows) {
        this.rowMeta = new RowMeta(fieldNames);
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(rowMeta, rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    public boolean isEmpty() {
        return !hasNext();
    }

    /** The rows not read yet, as a new data set. */
    public DataSet copy() {
        return new DataSet(rowMeta.getFieldNames(), new ArrayList<>(rows.subList(cursor, rows.size())));
    }

    public DataSet union(DataSet other) {
        List<Object[]> all = new ArrayList<>(rows.subList(cursor, rows.size()));
        all.addAll(other.rows.subList(other.cursor, other.rows.size()));
        return new DataSet(rowMeta.getFieldNames(), all);
    }

    /** The rows not read yet whose field is in the list: "<field> in ('a','b')" (an empty list keeps none). */
    public DataSet filter(String expression) {
        Matcher m = Pattern.compile("\\s*(\\w+)\\s+in\\s*\\((.*)\\)\\s*", Pattern.CASE_INSENSITIVE).matcher(expression);
        if (!m.matches()) {
            throw new IllegalArgumentException("unsupported filter " + expression);
        }
        Set<String> values = new HashSet<>();
        for (String v : m.group(2).split(",")) {
            if (!v.isBlank()) {
                values.add(v.trim().replaceAll("^'|'$", ""));
            }
        }
        int column = rowMeta.getFieldIndex(m.group(1));
        List<Object[]> kept = new ArrayList<>();
        rows.subList(cursor, rows.size()).stream().filter(r -> values.contains(String.valueOf(r[column]))).forEach(kept::add);
        return new DataSet(rowMeta.getFieldNames(), kept);
    }

    @Override
    public void close() {
        cursor = rows.size();
    }
}
