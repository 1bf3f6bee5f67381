// Stand-in for the host platform's DimensionFilterItem: the members of one dimension a compute runs over.
package kd.bos.olap.dataSources;

import java.util.List;

public class DimensionFilterItem {

    final String dimension;
    final List<String> members;

    public DimensionFilterItem(String dimension, List<String> members) {
        this.dimension = dimension;
        this.members = members;
    }
}
