/*
 * Immutable pair of a dimension number and the member number held fixed for that dimension.
 */
package kd.epm.eb.common.olapdao;

/**
 * 保存时固定的维度成员
 */
public class FixMember {

    private final String dimNumber;

    private final String memberNumber;

    public FixMember(String dimNumber, String memberNumber) {
        this.dimNumber = dimNumber;
        this.memberNumber = memberNumber;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public String getMemberNumber() {
        return memberNumber;
    }
}
