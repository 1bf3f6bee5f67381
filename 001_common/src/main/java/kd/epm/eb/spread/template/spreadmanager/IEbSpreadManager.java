/*
 * Exposes a sheet's area managers and formula map; AutoFloatHelper reads the area ranges through
 * it.
 */
package kd.epm.eb.spread.template.spreadmanager;

import java.util.List;
import java.util.Map;

import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;

/**
 * 模板表格：各区域（与模板的区域设置同序）及公式（单元格名 -> 公式）
 */
public interface IEbSpreadManager {

    List<MultiAreaManager> getMultiAreaManager();

    Map<String, String> getFormulaMap();
}
