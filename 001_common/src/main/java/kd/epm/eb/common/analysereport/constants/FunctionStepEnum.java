package kd.epm.eb.common.analysereport.constants;

/**
 * 函数设置步骤
 */
public enum FunctionStepEnum {
    // 成员过滤
    MEMBERFILTER,
    // 排序方式
    SORTWAY,
    // 显示设置
    SHOWSETTING
}
