package kd.epm.eb.common.shrek.domain;

/**
 * Shrek 调优配置参数
 */
public class ShrekConfig {
}
