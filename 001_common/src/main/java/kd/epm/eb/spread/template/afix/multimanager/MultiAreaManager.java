/*
 * Holds the working state of one sheet area, built from its area setting, its data sheet and a
 * dimension property map. Range, float direction, row and column dimensions and the start point
 * are derived once in the constructor. Afterwards only the start point and the user-style flag can
 * be replaced.
 */
package kd.epm.eb.spread.template.afix.multimanager;

import java.util.List;
import java.util.Map;

import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.spread.command.rangedefined.RangeModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.spreadmanager.sheet.ESheet;

/**
 * 表格上一个区域的当前状态：范围、数据表、维度属性、浮动方式、行列维度、浮动起点（"列:行"）
 */
public class MultiAreaManager {

    private final RangeModel areaRange;
    private final AreaData data;
    /**
     * Held by reference, as are the row and column dimension lists below, so changes made through
     * the caller's map or the setting's lists show up here.
     */
    private final Map<String, List<PropertyObj>> dimPropertys;
    private final int floatonWhere;
    private final List<String> rowpartitionDims;
    private final List<String> colpartitionDims;
    private String startpoint;
    /**
     * False until setUserStyle is called.
     */
    private boolean userStyle;

    /**
     * 按区域设置建立：范围、浮动方式、行列维度取自设置，浮动起点为设置的起始单元格
     */
    public MultiAreaManager(IMultiAreaSetting setting, ESheet sheet, Map<String, List<PropertyObj>> dimPropertys) {
        this.areaRange = new RangeModel(setting.getAreaRange());
        this.data = new AreaData(sheet);
        this.dimPropertys = dimPropertys;
        this.floatonWhere = setting.getFloatOnWhere();
        this.rowpartitionDims = setting.getRowdims();
        this.colpartitionDims = setting.getColdims();
        Point start = ExcelUtils.pos2Point(setting.getStartPosition());
        // Point x is written before y, giving the column-then-row form. setStartpoint later
        // replaces it without any format check.
        this.startpoint = start.x + ":" + start.y;
    }

    public RangeModel getAreaRange() {
        return areaRange;
    }

    public AreaData getData() {
        return data;
    }

    public Map<String, List<PropertyObj>> getDimPropertys() {
        return dimPropertys;
    }

    public int getFloatonWhere() {
        return floatonWhere;
    }

    public List<String> getRowpartitionDims() {
        return rowpartitionDims;
    }

    public List<String> getColpartitionDims() {
        return colpartitionDims;
    }

    public String getStartpoint() {
        return startpoint;
    }

    public void setStartpoint(String startpoint) {
        this.startpoint = startpoint;
    }

    public boolean isUserStyle() {
        return userStyle;
    }

    public void setUserStyle(boolean userStyle) {
        this.userStyle = userStyle;
    }
}
