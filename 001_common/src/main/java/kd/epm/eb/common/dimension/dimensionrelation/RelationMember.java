/*
 * Identifies a member by dimension number and member number; it is immutable and compared by
 * value, so it can key hash maps and sets.
 */
package kd.epm.eb.common.dimension.dimensionrelation;

import java.io.Serializable;
import java.util.Objects;

/**
 * 维度关联中的一个成员（维度编码及成员编码），按值比较
 */
public class RelationMember implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String dimNumber;

    private final String memberNumber;

    public RelationMember(String dimNumber, String memberNumber) {
        this.dimNumber = dimNumber;
        this.memberNumber = memberNumber;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    @Override
    public boolean equals(Object o) {
        // Either number may be null on both sides; instances with equal dimension and member
        // numbers are equal, consistent with the hash.
        return o instanceof RelationMember && Objects.equals(dimNumber, ((RelationMember) o).dimNumber)
                && Objects.equals(memberNumber, ((RelationMember) o).memberNumber);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dimNumber, memberNumber);
    }
}
