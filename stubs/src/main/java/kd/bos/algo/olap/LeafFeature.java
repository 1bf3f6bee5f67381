// Stand-in for the host platform's LeafFeature: which cells a rule computes, leaf cells only or all cells.
package kd.bos.algo.olap;

public enum LeafFeature {
    LEAF,
    ALL
}
