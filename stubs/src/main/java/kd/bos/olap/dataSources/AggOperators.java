// Stand-in for the host platform's AggOperators: how a child adds into its dynamic parent.
package kd.bos.olap.dataSources;

public enum AggOperators {
    PLUS(1),
    SUBTRACT(-1),
    NoConsolidationInCurrentDimension(0),
    ;

    final int sign;

    AggOperators(int sign) {
        this.sign = sign;
    }
}
