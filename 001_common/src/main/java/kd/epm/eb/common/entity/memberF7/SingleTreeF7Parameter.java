/*
 * Extends the base selection options with leaf constraints and an optional list of selectable
 * member numbers for a single-select tree.
 */
package kd.epm.eb.common.entity.memberF7;

import java.util.List;

/**
 * 单选树形成员选择界面参数
 */
public class SingleTreeF7Parameter extends BaseF7Parameter {

    private static final long serialVersionUID = 1L;

    /** 按树校验选择：只能选明细、只能选非明细、只能选指定成员 */
    private final boolean keepTree = true;

    private boolean onlyLeaf;

    private boolean notLeaf;

    /** 可选的成员编码，为空时不限 */
    private List<String> optionalNumber;

    /**
     * The field is final and set to true with no setter, so this returns true on every instance.
     */
    public boolean isKeepTree() {
        return keepTree;
    }

    public boolean isOnlyLeaf() {
        return onlyLeaf;
    }

    public void setOnlyLeaf(boolean onlyLeaf) {
        this.onlyLeaf = onlyLeaf;
    }

    public boolean isNotLeaf() {
        return notLeaf;
    }

    public void setNotLeaf(boolean notLeaf) {
        this.notLeaf = notLeaf;
    }

    public List<String> getOptionalNumber() {
        return optionalNumber;
    }

    public void setOptionalNumber(List<String> optionalNumber) {
        this.optionalNumber = optionalNumber;
    }
}
