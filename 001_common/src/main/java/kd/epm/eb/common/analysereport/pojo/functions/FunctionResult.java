package kd.epm.eb.common.analysereport.pojo.functions;

/**
 * 函数变量取数结果
 */
public class FunctionResult {
}
