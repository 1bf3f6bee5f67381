/*
 * Serializable term of a condition whose left and right sides are dimension group ids; either side
 * stays null until it is set.
 */
package kd.epm.eb.common.analysereport.pojo.condition;

import java.io.Serializable;

/**
 * 判断条件的一项：左右两边是维度组合id
 */
public class Condition implements Serializable {
    /**
     * A fixed serial version for stored or transferred instances.
     */
    private static final long serialVersionUID = 1L;

    private Long leftVal;

    private Long rightVal;

    public Long getLeftVal() {
        return leftVal;
    }

    public void setLeftVal(Long leftVal) {
        this.leftVal = leftVal;
    }

    public Long getRightVal() {
        return rightVal;
    }

    public void setRightVal(Long rightVal) {
        this.rightVal = rightVal;
    }
}
