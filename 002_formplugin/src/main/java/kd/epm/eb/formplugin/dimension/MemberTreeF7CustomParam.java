package kd.epm.eb.formplugin.dimension;

/**
 * 标记：成员树选择界面按其打开参数（model、dimensionNumber、viewId 等）自行构建成员树
 */
public interface MemberTreeF7CustomParam {
}
