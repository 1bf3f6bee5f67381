// Stand-in for the host platform's AggFactorMetadataItem: one child of a dynamic member and its operator.
package kd.bos.olap.dataSources;

public class AggFactorMetadataItem extends MetadataItem {

    final AggOperators operator;

    public AggFactorMetadataItem(String name, AggOperators operator) {
        super(name);
        this.operator = operator;
    }
}
