// Stand-in for the host platform's OLAP data reader: the rows a select read, members by dimension and values
// by measure.
package kd.bos.olap.dataSources;

import java.util.List;

public class OlapDataReader {

    private final List<String> dimensions;
    private final List<String> measures;
    private final List<Object[]> rows;
    private int index = -1;

    OlapDataReader(List<String> dimensions, List<String> measures, List<Object[]> rows) {
        this.dimensions = dimensions;
        this.measures = measures;
        this.rows = rows;
    }

    public boolean next() {
        return ++index < rows.size();
    }

    public String getMember(String dimension) {
        return (String) rows.get(index)[at(dimensions, dimension)];
    }

    public Object getValue(String measure) {
        return rows.get(index)[dimensions.size() + at(measures, measure)];
    }

    private static int at(List<String> names, String name) {
        int at = names.indexOf(name);
        if (at < 0) {
            throw new IllegalArgumentException("not read: " + name);
        }
        return at;
    }

    public List<String> getMeasures() {
        return measures;
    }

    public void close() {
        index = rows.size();
    }
}
