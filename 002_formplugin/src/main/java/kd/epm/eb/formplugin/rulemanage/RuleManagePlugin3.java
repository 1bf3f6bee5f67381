package kd.epm.eb.formplugin.rulemanage;

import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 规则管理页面插件；体系内改动规则的操作以本类名加体系ID为锁键互斥
 */
public class RuleManagePlugin3 extends AbstractFormPlugin {
}
