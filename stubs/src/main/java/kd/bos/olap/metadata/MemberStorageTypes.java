// Stand-in for the host platform's MemberStorageTypes: a member's cells are stored, or computed from its child factors.
package kd.bos.olap.metadata;

public enum MemberStorageTypes {
    Stored,
    DynamicCalc,
}
