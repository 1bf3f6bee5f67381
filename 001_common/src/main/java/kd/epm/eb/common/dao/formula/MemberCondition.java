/*
 * Reuses the f7 member condition unchanged under the formula package, adding only its own
 * serialization version.
 */
package kd.epm.eb.common.dao.formula;

/**
 * 成员范围条件（公式侧），字段同 f7 的成员范围条件
 */
public class MemberCondition extends kd.epm.eb.common.f7.MemberCondition {

    private static final long serialVersionUID = 1L;
}
