/*
 * Adds nothing to the base member-selection options beyond its own serialization version.
 */
package kd.epm.eb.common.entity.memberF7;

/**
 * 左树右表的成员选择界面参数
 */
public class LeftTreeF7Parameter extends BaseF7Parameter {

    private static final long serialVersionUID = 1L;
}
