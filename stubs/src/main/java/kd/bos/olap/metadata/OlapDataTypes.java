// Stand-in for the host platform's OlapDataTypes: the data type of a measure (object: numbers or text).
package kd.bos.olap.metadata;

public enum OlapDataTypes {
    object,
}
