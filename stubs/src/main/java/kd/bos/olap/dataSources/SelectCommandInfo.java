// Stand-in for the host platform's SelectCommandInfo: reads cells by a member set per dimension; a dimension
// without a filter takes all its members.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SelectCommandInfo extends CommandInfo {

    final Map<String, List<String>> filters = new LinkedHashMap<>();
    final List<String> measures = new ArrayList<>();
    List<String> dimensions = new ArrayList<>();
    boolean excludeNull;
    boolean excludeDynamicCalcResult;

    public void addFilter(String dimension, String... members) {
        filters.put(dimension, Arrays.asList(members));
    }

    public void addMeasures(String... measures) {
        this.measures.addAll(Arrays.asList(measures));
    }

    /** The dimensions each row read gives, in this order. */
    public void setDimensions(List<String> dimensions) {
        this.dimensions = dimensions;
    }

    public void setExcludeNull(boolean excludeNull) {
        this.excludeNull = excludeNull;
    }

    public void setExcludeDynamicCalcResult(boolean excludeDynamicCalcResult) {
        this.excludeDynamicCalcResult = excludeDynamicCalcResult;
    }
}
