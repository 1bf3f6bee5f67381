// Stand-in for the host platform's FixedDimension: one member that every row of a save is written to.
package kd.bos.olap.dataSources;

public class FixedDimension {

    final String dimension;
    final String member;

    public FixedDimension(String dimension, String member) {
        this.dimension = dimension;
        this.member = member;
    }
}
