/*
 * Separates member or function pieces from plain text pieces.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.panel;

/**
 * 公式面板片段类型：成员（含函数，显示值）或文字（运算符、数字、括号）
 */
public enum ExprPanelType {
    Member,
    Text
}
