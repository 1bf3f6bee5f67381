/*
 * Lets a form report which dimension a control's member filter uses.
 */
package kd.epm.eb.business.dataperm;

/**
 * 按成员权限过滤的界面：给出控件对应的维度
 */
public interface EbMembPerm {

    String getCurrentDimNumber(String controlKey);
}
