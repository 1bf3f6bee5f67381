/*
 * Represents one member of a dimension or view tree. Parent and child links are set by addChild
 * when MemberTree.link runs. The package-private fields are filled by ModelCacheHelper for base
 * members only, so members read from a view carry id, number and name but no dimension, dataset,
 * aggregation, data type or source.
 */
package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.List;

/**
 * 维度成员
 */
public class Member extends BaseCache {

    private static final long serialVersionUID = 1L;

    Member parent;

    private final List<Member> children = new ArrayList<>(10);

    private String membersource;

    private String longNumber;

    Long datasetId;

    String aggType;

    String datatype;

    Dimension dimension;

    public Member() {
        super(null, null, null);
    }

    public Member(Long id, String number, String name) {
        super(id, number, name);
    }

    /**
     * 从根成员到本成员的编码，以 "!" 连接；设置过时为所设的值
     */
    public String getLongNumber() {
        // A value set through setLongNumber wins, which lets clone keep the full path though the
        // copy has no parent; otherwise it is rebuilt recursively on each call, e.g. root A with
        // child B gives A!B.
        if (longNumber != null) {
            return longNumber;
        }
        return parent == null ? getNumber() : parent.getLongNumber() + "!" + getNumber();
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    /**
     * 成员所属数据集（科目成员），没有时为 0
     */
    public Long getDatasetId() {
        return datasetId;
    }

    /**
     * 汇总方式符号（AggOprtEnum 的 sign）
     */
    public String getAggType() {
        return aggType;
    }

    /**
     * 度量的数据类型（MetricDataTypeEnum 的 index），其他维度的成员为空
     */
    public String getDatatype() {
        return datatype;
    }

    /**
     * 成员所属维度（体系缓存读入的成员）
     */
    public Dimension getDimension() {
        return dimension;
    }

    public List<Member> getChildren() {
        return children;
    }

    /**
     * 本成员及其所有下级
     */
    public List<Member> getAllMembers() {
        // Depth-first pre-order: this member, then each child's subtree in child order.
        List<Member> members = new ArrayList<>(10);
        members.add(this);
        children.forEach(child -> members.addAll(child.getAllMembers()));
        return members;
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    /**
     * 本成员下的明细成员；本成员是明细时为它自己
     */
    public List<Member> getLeaf() {
        // Only childless members count, so for A with children B (holding D and E) and C the
        // result is D, E, C.
        List<Member> leaves = new ArrayList<>(10);
        if (isLeaf()) {
            leaves.add(this);
        }
        children.forEach(child -> leaves.addAll(child.getLeaf()));
        return leaves;
    }

    public String getMembersource() {
        return membersource;
    }

    void setMembersource(String membersource) {
        this.membersource = membersource;
    }

    /**
     * 不带上下级的副本，保留长编码
     */
    @Override
    public Member clone() {
        // Parent and children are not copied, so the copy has no parent and isLeaf returns true
        // for it.
        Member copy = new Member(getId(), getNumber(), getName());
        copy.membersource = membersource;
        copy.longNumber = getLongNumber();
        copy.datasetId = datasetId;
        copy.aggType = aggType;
        copy.datatype = datatype;
        copy.dimension = dimension;
        return copy;
    }

    void addChild(Member child) {
        child.parent = this;
        children.add(child);
    }
}
