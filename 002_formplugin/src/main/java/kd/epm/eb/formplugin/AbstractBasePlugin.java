package kd.epm.eb.formplugin;

/**
 * 基础资料插件基类
 */
public class AbstractBasePlugin extends kd.bos.form.plugin.AbstractFormPlugin implements CommonMethod {
}
