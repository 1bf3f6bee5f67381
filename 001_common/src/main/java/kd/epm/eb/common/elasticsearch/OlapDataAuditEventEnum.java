/*
 * Names the sources a data-writing command can come from; only decompose adjustment is defined.
 */
package kd.epm.eb.common.elasticsearch;

/**
 * 数据审计事件：写数命令的来源
 */
public enum OlapDataAuditEventEnum {
    DecomposeAdjust,
    ;
}
