package kd.epm.eb.common.rule.edit;

/**
 * 规则行类型
 */
public enum RuleManageRowPojoTypeEnum {
    /**
     * 批量取数规则
     */
    BATCH;
}
