// Stand-in for the host platform's MetadataTypes: the kind of cube object a metadata command works on.
package kd.bos.olap.metadata;

public enum MetadataTypes {
    Cube,
    Measure,
    Partition,
    Dimension,
    Member,
}
