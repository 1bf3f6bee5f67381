/*
 * Position and count helpers for fixed templates. They check whether configured areas overlap by
 * row or column, turn a position inside an area into a sheet position, and count the properties
 * shown on a set of dimensions.
 */
package kd.epm.eb.formplugin.template.templateview;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.spread.command.rangedefined.RangeModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.utils.AutoFloatHelper;

/**
 * 固定模板的区域计算
 */
public class FixTemplateProcessHelper {

    /**
     * 有两个区域占用相同的列时为 "col"，否则有两个区域占用相同的行时为 "row"，都没有时为空
     */
    public static String checkRowColOverlapOnAreas(List<IMultiAreaSetting> areaSettings) {
        // Each area's range string is wrapped in a RangeModel, and the overlap decision is left to
        // AutoFloatHelper.overlapType.
        return AutoFloatHelper.overlapType(areaSettings.stream().map(a -> new RangeModel(a.getAreaRange())).collect(Collectors.toList()));
    }

    /**
     * 区域（"B2:F8"）内相对位置（如 "C3"）在表格上的位置
     */
    public static Point getAbsolutePosPoint(String range, String startPosition) {
        // Only the part before ':' is used as the start; a range without a colon is taken whole as
        // the start.
        Point start = ExcelUtils.pos2Point(range.split(":")[0]);
        Point offset = ExcelUtils.pos2Point(startPosition);
        // Adds the offset to the start coordinate by coordinate, with both positions parsed by the
        // same pos2Point.
        return new Point(start.x + offset.x, start.y + offset.y);
    }

    /**
     * 这些维度上显示的属性个数
     */
    public static int getPropertyCount(Map<String, List<PropertyObj>> propertyMap, List<String> dims) {
        // Dimensions missing from the map count as zero; a dimension listed twice is counted
        // twice.
        return dims.stream().mapToInt(d -> propertyMap.getOrDefault(d, List.of()).size()).sum();
    }
}
