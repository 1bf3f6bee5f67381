/*
 * Read interface over a parsed template. The parser's implementation returns its internal lists
 * and map directly, so a change a caller makes to them is seen by every later reader of the same
 * model.
 */
package kd.epm.eb.spread.template;

import java.util.List;
import java.util.Map;

import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.spread.style.MetricCellStyleInfo;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

/**
 * 报表模板：页面维度、视点维度、度量格式、各维度所用视图及模板基本信息
 */
public interface ITemplateModel {

    List<IPageDimensionEntry> getPagemembentry();

    List<IViewPointDimensionEntry> getViewpointmembentry();

    List<MetricCellStyleInfo> getMetricCellStyleInfo();

    /** 维度编码 -> 视图 id */
    Map<String, Long> getDimemsionViews();

    BgTemplate getTemplateBaseInfo();

    Long getModelId();

    /** 固定模板的区域设置 */
    List<IMultiAreaSetting> getAreaRanges();
}
