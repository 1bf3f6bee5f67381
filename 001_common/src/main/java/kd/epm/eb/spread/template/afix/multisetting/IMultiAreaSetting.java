package kd.epm.eb.spread.template.afix.multisetting;

import java.util.List;

/**
 * 固定模板中一个区域的设置
 */
public interface IMultiAreaSetting {

    /** 区域，如 "B2:F8" */
    String getAreaRange();

    /** 行维度（占列），维度编码 */
    List<String> getRowdims();

    /** 列维度（占行），维度编码 */
    List<String> getColdims();

    /** 区域内容的起始单元格，相对区域左上角，如 "A1" */
    String getStartPosition();

    /** 浮动信息，浮动区域非空 */
    List<String> getFloatInfos();

    /** 0 左右浮动，1 上下浮动，其他为固定区域 */
    int getFloatOnWhere();
}
