/*
 * Compares the ranges of a sheet's areas. It reports whether areas share columns or rows, and it
 * finds the areas lying wholly below or to the right of a given one.
 */
package kd.epm.eb.spread.utils;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.form.IFormView;
import kd.epm.eb.spread.command.rangedefined.RangeModel;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

/**
 * 表格上各区域的相对位置
 */
public class AutoFloatHelper {

    private final IEbSpreadManager spreadManager;

    public AutoFloatHelper(IFormView formView, IEbSpreadManager spreadManager, ISpreadContainer spreadContainer) {
        this.spreadManager = spreadManager;
    }

    /**
     * 有两个区域占用相同的列时为 "col"，否则有两个区域占用相同的行时为 "row"，都没有时为空
     */
    public String checkRowColOverlap() {
        return overlapType(spreadManager.getMultiAreaManager().stream().map(MultiAreaManager::getAreaRange).collect(Collectors.toList()));
    }

    /**
     * Checks each pair once using closed intervals, so touching ends count. For example, x spans
     * 1..3 and 3..5 return "col" at once. A y-only overlap is remembered while later pairs are
     * still checked for an x overlap, and fewer than two ranges give null.
     */
    public static String overlapType(List<RangeModel> ranges) {
        String type = null;
        for (int i = 0; i < ranges.size(); i++) {
            for (int j = i + 1; j < ranges.size(); j++) {
                RangeModel a = ranges.get(i);
                RangeModel b = ranges.get(j);
                if (a.getX_start() <= b.getX_end() && b.getX_start() <= a.getX_end()) {
                    return "col";
                }
                if (a.getY_start() <= b.getY_end() && b.getY_start() <= a.getY_end()) {
                    type = "row";
                }
            }
        }
        return type;
    }

    /**
     * 在该区域下方的区域
     */
    public List<MultiAreaManager> getListOfBottomAreas(MultiAreaManager area) {
        // Strictly below: an area whose top equals this one's bottom is left out, and so is the
        // area itself when its start is not after its end.
        return spreadManager.getMultiAreaManager().stream()
                .filter(m -> m.getAreaRange().getY_start() > area.getAreaRange().getY_end()).collect(Collectors.toList());
    }

    /**
     * 在该区域右侧的区域
     */
    public List<MultiAreaManager> getListOfRightAreas(MultiAreaManager area) {
        return spreadManager.getMultiAreaManager().stream()
                .filter(m -> m.getAreaRange().getX_start() > area.getAreaRange().getX_end()).collect(Collectors.toList());
    }
}
