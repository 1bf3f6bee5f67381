/*
 * Removes the dimension header rows and columns from each area of a fixed-template spreadsheet,
 * then restyles any floating areas. invokeDeleteRowCol first decides whether several areas share
 * one row or column band of identical size. It then walks the areas from last to first, pairing
 * each area setting with the area manager at the same index. deleteRowColDimArea removes the
 * header cells inside an area, shrinks the manager's range and in-memory data sheet, deletes
 * trailing rows or columns, shifts the ranges of areas below or to the right, and updates the
 * formula map. When resolveSpread is false, spreadsheet commands are skipped but the in-memory
 * model still changes.
 */
package kd.epm.eb.formplugin.utils;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.template.TemplateFormulaUtil;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.formplugin.template.templateview.FixTemplateProcessHelper;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.report.excel.helper.TemplateHelper;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.utils.AutoFloatHelper;

public class FixReportRowColDeleteHelper {
    /**
     * Used only to record which required argument was null when invokeDeleteRowCol returns early.
     */
    private static Log log = LogFactory.getLog(FixReportRowColDeleteHelper.class);


    /**
     * Entry point: the template's area settings, the spread manager's area managers and the
     * spreadsheet control must all describe the same layout, because settings and managers are
     * matched by list index.
     */
    public static void invokeDeleteRowCol(ITemplateModel templateModel,
                                          IEbSpreadManager spreadManager,
                                          ISpreadContainer spreadContainer,
                                          IFormView formView, boolean resolveSpread) {

        // Any missing collaborator makes the whole operation a no-op, logged with one boolean per
        // argument.
        if (templateModel == null || spreadManager == null || spreadContainer == null || formView == null) {
            log.info("template is null {} or spreadManager is null:{},spreadContainer is null:{},formView is null:{}", (templateModel == null), (spreadManager == null), (spreadContainer == null), (formView == null));
            return;
        }
        List<IMultiAreaSetting> areaSettings = templateModel.getAreaRanges();
        // A template without areas has nothing to strip.
        if (areaSettings == null || areaSettings.size() == 0) {
            return;
        }

        boolean deleteRow = false;
        boolean deleteCol = false;
        // With a single area both flags stay false, so deleteRowColDimArea falls back to its own
        // overlap check for area 0.
        if (areaSettings.size() > 1) {
            // The helper reports "col" or "row" when areas overlap along that axis; any other
            // result leaves both flags false.
            String overlapType = FixTemplateProcessHelper.checkRowColOverlapOnAreas(templateModel.getAreaRanges());
            int dimSize = -1;
            int areaStart = -1;
            int areaEnd = -1;
            if ("col".equals(overlapType)) {
                deleteCol = true;
            } else if ("row".equals(overlapType)) {
                deleteRow = true;
            }

            // Shared deletion is kept only if every area spans the same band along the shared axis
            // and has the same number of header dimensions crossing it.
            if (deleteCol || deleteRow) {
                for (IMultiAreaSetting areaSetting : templateModel.getAreaRanges()) {
                    // Areas without a range string are ignored in the comparison rather than
                    // cancelling the shared deletion.
                    if (areaSetting == null || areaSetting.getAreaRange() == null) {
                        continue;
                    }
                    // The range is expected in "start:end" cell notation, so both halves must be
                    // present for pos2Point.
                    String[] areaRange = areaSetting.getAreaRange().split(":");
                    Point startPoint = ExcelUtils.pos2Point(areaRange[0]);
                    Point endPoint = ExcelUtils.pos2Point(areaRange[1]);
                    // The first usable area sets the baseline. For example, with deleteCol, an
                    // area at B3:F9 with 2 row dims records start x and end x from B and F, and
                    // dimSize 2; later areas must match all three.
                    if (dimSize < 0 || areaStart < 0 || areaEnd < 0) {
                        areaStart = deleteCol ? startPoint.x : startPoint.y;
                        areaEnd = deleteCol ? endPoint.x : endPoint.y;
                        dimSize = deleteCol ? areaSetting.getRowdims().size() : areaSetting.getColdims().size();
                    } else if (areaStart != (deleteCol ? startPoint.x : startPoint.y)
                            || areaEnd != (deleteCol ? endPoint.x : endPoint.y)
                            || dimSize != (deleteCol ? areaSetting.getRowdims().size() : areaSetting.getColdims().size())) {

                        // One mismatching area cancels the shared deletion for all areas, and the
                        // loop stops early.
                        deleteCol = false;
                        deleteRow = false;
                        break;
                    }
                }
            }
        }


        // Areas are handled from the highest index down. Only index 0 receives the shared flags,
        // so a band common to all areas is removed once, when the first area is processed last.
        for (int i = areaSettings.size() - 1; i >= 0; i--) {
            IMultiAreaSetting areaSetting = areaSettings.get(i);
            // Assumes the manager list is at least as long as the settings list and in the same
            // order.
            MultiAreaManager areaManager = spreadManager.getMultiAreaManager().get(i);
            Map<String, List<PropertyObj>> propertyMap = areaManager.getDimPropertys();

            // Resolves the area's start position to an absolute sheet point; later code treats it
            // as the first data cell, past the header dimensions.
            Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(areaManager.getAreaRange().toString(), areaSetting.getStartPosition());
            //dataPoint是第一个数据点，非第一个维度的位置

            if (i == 0) {
                //第1个区域
                dataPoint = deleteRowColDimArea(areaManager, areaSetting, dataPoint, propertyMap, deleteRow, deleteCol, formView, spreadManager, spreadContainer, resolveSpread);
            } else {
                //删除该区域中的行和列
                dataPoint = deleteRowColDimArea(areaManager, areaSetting, dataPoint, propertyMap, false, false, formView, spreadManager, spreadContainer, resolveSpread);
            }

            //动态设置成浮动区域的大小
            if (areaSetting.getFloatInfos() != null && areaSetting.getFloatInfos().size() > 0) {
                // Styling uses the data point returned by the deletion, which a left-right float
                // area shifts left by its removed header columns.
                setFloatAreaStyle(areaManager, dataPoint, areaSetting, propertyMap, spreadContainer, resolveSpread);
                setFloatCellF7Style(areaManager, dataPoint, spreadContainer, resolveSpread);
            }
        }

    }

    /**
     * Sorts the area's cells by role and, when resolveSpread is true, pushes them to the
     * spreadsheet. Float cells become list-selection cells, while fixed member cells are reset.
     * Cell coordinates are relative to dataPoint and are converted to absolute positions.
     */
    private static void setFloatCellF7Style(MultiAreaManager areaManager, Point dataPoint, ISpreadContainer spreadContainer, boolean resolveSpread) {
        List<ECell> floatcells = new ArrayList<>(16);
        List<ECell> floatF7cells = new ArrayList<>(16);
        List<ECell> floatF7cells_quickAddNew = new ArrayList<>(16);
        List<CellArea> floatF7Areas = new ArrayList<>(16);
        List<CellArea> fixMemberAreas = new ArrayList<>(16);
        // Lambda state is collected in the outer lists, because the iterator gives no return
        // value.
        areaManager.getData().getDataSheet().iteratorECells((cell) -> {
            if (cell == null) {
                return ;
            }
            // Example: a cell at relative (2,1) with dataPoint x=4, y=6 maps to row 8, column 5.
            int absRow = cell.getRow() + dataPoint.y;
            int absCol = cell.getCol() + dataPoint.x;

            // Property cells are left untouched by both the float and the fixed handling.
            if (TemplateHelper.checkPropertyCell(cell)) {
                return;
            }

            if (cell.isFloatCell()) {
                ECell absCell = new ECell(absRow, absCol, cell.getValue());
                // Only float cells with a value are written back, but every float cell is still
                // configured and unlocked.
                if (cell.getValue() != null) {
                    floatcells.add(absCell);
                }
                // The "isQuickAddNew" user object picks the variant of setFListCells whose last
                // flag is true; all other float cells use the default variant.
                if ("true".equals(cell.getUserObject("isQuickAddNew"))) {
                    floatF7cells_quickAddNew.add(absCell);
                } else {
                    floatF7cells.add(absCell);
                }

                floatF7Areas.add(new CellArea(absRow, absCol, 1, 1));
            } else {
                fixMemberAreas.add(new CellArea(absRow, absCol, 1, 1));
            }
        });


        //设置浮动单元格的F7，
        //设置浮动区域的默认值
        //填写值
        if (resolveSpread && floatF7cells.size() > 0)
            spreadContainer.setFListCells(floatF7cells, true, false, false);
        // Quick-add cells are configured separately so each call carries one flag combination.
        if (resolveSpread && floatF7cells_quickAddNew.size() > 0)
            spreadContainer.setFListCells(floatF7cells_quickAddNew, true, false, true);
        // Non-float, non-property cells are reset instead of given a list selector.
        if (resolveSpread && fixMemberAreas.size() > 0)
            spreadContainer.resetCell(fixMemberAreas);

        //浮动单元格样式，并解锁浮动单元格
        AreasStyle areasStyle = new AreasStyle();
        // Each float cell gets its own 1x1 range, so scattered float cells can be styled in one
        // command.
        areasStyle.setRange(floatF7Areas);
        CellStyleInfo floatcellstyle = new CellStyleInfo();
        // The background is cleared only when the area has no user-defined style, so custom
        // colours survive.
        if (!areaManager.isUserStyle()) {
            floatcellstyle.setBkc("");
        }
        // "@" is the spreadsheet text format, so typed entries in float cells keep their literal
        // form.
        floatcellstyle.setFm("@");
        areasStyle.setStyle(floatcellstyle);


        if (resolveSpread) {

            // Values are written before cells are unlocked and styled; all three steps need
            // resolveSpread.
            spreadContainer.updateCellValue2(floatcells);
            spreadContainer.unlockCells(floatF7Areas);
            spreadContainer.setCellStyle(Lists.newArrayList(areasStyle));
        }
    }

    //动态设置成浮动区域的大小
    private static void setFloatAreaStyle(MultiAreaManager areaManager, Point dataPoint, IMultiAreaSetting areaSetting,
                                          Map<String, List<PropertyObj>> propertyMap, ISpreadContainer spreadContainer, boolean resolveSpread) {
        // floatOnWhere 0 yields a band that runs downward from the data point, 1 yields a band
        // that runs rightward; any other value styles nothing.
        boolean deleterowpartition = areaManager.getFloatonWhere() != 0;
        boolean deletecolpartition = areaManager.getFloatonWhere() != 1;


        // Band thickness is the number of partition dimensions on that axis plus any property
        // columns or rows attached to those dimensions.
        int coldims = areaManager.getColpartitionDims().size();
        int rowdims = areaManager.getRowpartitionDims().size();
        if (propertyMap != null) {
            coldims += FixTemplateProcessHelper.getPropertyCount(propertyMap, areaSetting.getColdims());
            rowdims += FixTemplateProcessHelper.getPropertyCount(propertyMap, areaSetting.getRowdims());
        }

        CellArea floatarea = null;
        if (!deleterowpartition) {
            // Example: dataPoint y=5, area y_end=12, rowdims=2 gives a band 8 rows tall and 2
            // columns wide starting at the data point.
            floatarea = new CellArea(dataPoint.y, dataPoint.x, areaManager.getAreaRange().getY_end() - dataPoint.y + 1, rowdims);
        }
        if (!deletecolpartition) {
            floatarea = new CellArea(dataPoint.y, dataPoint.x, coldims, areaManager.getAreaRange().getX_end() - dataPoint.x + 1);
        }

        // With no float direction matched, no style command is built.
        if (floatarea != null) {
            AreasStyle areasStyle = new AreasStyle();
            areasStyle.setRange(Lists.newArrayList(floatarea));
            CellStyleInfo cellStyle = new CellStyleInfo();
            if (!areaManager.isUserStyle()) {
                cellStyle.setBkc("");
            }
            areasStyle.setStyle(cellStyle);

            if (resolveSpread) {
                spreadContainer.setCellStyle(Lists.newArrayList(areasStyle));
            }

        }
    }


    //删除该区域中的行和列
    protected static Point deleteRowColDimArea(MultiAreaManager areaManager, IMultiAreaSetting areaSetting, Point dataPoint,
                                               Map<String, List<PropertyObj>> propertyMap,
                                               boolean deleteRow, boolean deleteCol,
                                               IFormView formView, IEbSpreadManager spreadManager, ISpreadContainer spreadContainer, boolean resolveSpread) {


        // floatOnWhere 0 and 1 mark floating areas; every other value is treated as a fixed area.
        boolean isFloat = areaSetting.getFloatOnWhere() == 0 || areaSetting.getFloatOnWhere() == 1;
        int rowPropertyCount;
        int rowdims;
        int colPropertyCount;
        int coldims;


        coldims = areaSetting.getColdims().size();
        rowdims = areaSetting.getRowdims().size();
        colPropertyCount = 0;
        rowPropertyCount = 0;

        // Property rows and columns attached to dimensions widen the header band that must be
        // removed.
        if (propertyMap != null) {
            //浮动的话，属性列在最后，不需要考虑，这里可以假定浮动区的所有维度都不在属性列中
            if (!isFloat) {
                colPropertyCount = FixTemplateProcessHelper.getPropertyCount(propertyMap, areaSetting.getColdims());
                coldims += colPropertyCount;
            }

            // Row-dimension properties are counted for both fixed and floating areas, unlike
            // column-dimension properties.
            rowPropertyCount = FixTemplateProcessHelper.getPropertyCount(propertyMap, areaSetting.getRowdims());
            rowdims += rowPropertyCount;
        }

        // Built from the original range string, then resized locally as headers are removed, so
        // later sub-ranges are measured against the shrinking area.
        CellArea cellArea = new CellArea(areaSetting.getAreaRange());


        AutoFloatHelper autoFloatHelper = new AutoFloatHelper(formView, spreadManager, spreadContainer);
        String overlapType = autoFloatHelper.checkRowColOverlap();
        // A caller-forced flag wins; otherwise rows (or columns) may be deleted unless the
        // sheet-wide check reports an overlap on that axis.
        boolean canDeleteRow = deleteRow ? deleteRow : !"row".equals(overlapType);
        boolean canDeleteCol = deleteCol ? deleteCol : !"col".equals(overlapType);

        //删除固定区域
        Point newDataPoint = dataPoint;

        if (!isFloat) {
            //固定区域
            //先删除列，后删除行,要不然删完列，行序号就不对了
            if (resolveSpread) {
                // In the spreadsheet call, false removes rowdims columns at the data column and
                // true removes coldims rows at the data row.
                spreadContainer.fieldDeleteRowCol(cellArea, dataPoint.x, rowdims, false);
                spreadContainer.fieldDeleteRowCol(cellArea, dataPoint.y, coldims, true);
            }
            // The manager's range end shrinks by the removed counts; the start stays, so the area
            // keeps its anchor.
            areaManager.getAreaRange().setX_end(areaManager.getAreaRange().getX_end() - rowdims);
            areaManager.getAreaRange().setY_end(areaManager.getAreaRange().getY_end() - coldims);

            cellArea.setCc(cellArea.getCc() - rowdims);
            cellArea.setRc(cellArea.getRc() - coldims);

            //删除单元格
            for (int i = 0; i < rowdims; i++) {
                // Header columns and rows sit at index 0 of the in-memory sheet, so repeatedly
                // deleting index 0 strips them; the size check stops on an empty sheet.
                if (areaManager.getData().getDataSheet().getMaxColumnCount() > 0) {
                    areaManager.getData().getDataSheet().delColumn(0);
                }
            }
            for (int i = 0; i < coldims; i++) {
                if (areaManager.getData().getDataSheet().getMaxRowCount() > 0) {
                    areaManager.getData().getDataSheet().delRow(0);
                }
            }


        } else if (areaSetting.getFloatOnWhere() == 0) {
            //左右浮动，保留左上角前rowdims列
            String[] startPointSplit = areaManager.getStartpoint().split(":");
            // The first startpoint component counts the columns before the float band. When it is
            // at least rowdims, the header columns can be taken from inside the area; otherwise
            // the area sits at the edge.
            boolean hasReservedFloatCols = Integer.parseInt(startPointSplit[0]) >= rowdims;


            if (hasReservedFloatCols) {
                //中间的浮动区
                // + 0 1 2
                // 0 a b c
                // 1 d c f
                // 2 g h i

                // 1、先删除上边部分
                // - 2
                // 0 a b c
                if (resolveSpread) {
                    // Header rows go first, so the two sub-ranges below are measured on the
                    // already shortened area.
                    spreadContainer.fieldDeleteRowCol(cellArea, dataPoint.y, coldims, true);
                }

                // 2、再删除左边部分
                // - 0 1 2
                //     c
                //

                //选区2: 上边部分的左边部分
                CellArea cellArea_header = new CellArea(cellArea.getR(), cellArea.getC() + rowdims, dataPoint.y - cellArea.getR(), cellArea.getCc() - rowdims);
                //选区3: 下边部分，即数据前的左侧部分
                CellArea cellArea_data = new CellArea(dataPoint.y, cellArea.getC(), cellArea.getRc() - cellArea_header.getRc(), cellArea.getCc());


                if (resolveSpread) {
                    spreadContainer.fieldDeleteRowCol(cellArea_header, dataPoint.x, rowdims, false);
                    // The data rows lost their header columns at dataPoint.x - rowdims, the
                    // columns immediately to the left of the data point.
                    spreadContainer.fieldDeleteRowCol(cellArea_data, dataPoint.x - rowdims, rowdims, false);
                }

                areaManager.getAreaRange().setX_end(areaManager.getAreaRange().getX_end() - rowdims);
                areaManager.getAreaRange().setY_end(areaManager.getAreaRange().getY_end() - coldims);


                // Only rows are removed from the in-memory sheet here; its columns are kept.
                for (int i = 0; i < coldims; i++) {
                    if (areaManager.getData().getDataSheet().getMaxRowCount() > 0) {
                        areaManager.getData().getDataSheet().delRow(0);
                    }
                }

                cellArea.setRc(cellArea.getRc() - coldims);
                // Example: startpoint "3:0" with rowdims 2 becomes "1:0", and the data point moves
                // two columns left to match.
                areaManager.setStartpoint((Integer.parseInt(startPointSplit[0]) - rowdims) + ":" + startPointSplit[1]);
                newDataPoint = new Point(dataPoint.x - rowdims, dataPoint.y);

            } else {
                //靠边的浮动区
                //+ 0 1
                //0 a b
                //1 d c

                //先删除行
                if (resolveSpread) {
                    spreadContainer.fieldDeleteRowCol(cellArea, dataPoint.y, coldims, true);
                }

                areaManager.getAreaRange().setY_end(areaManager.getAreaRange().getY_end() - coldims);

                for (int i = 0; i < coldims; i++) {
                    if (areaManager.getData().getDataSheet().getMaxRowCount() > 0) {
                        areaManager.getData().getDataSheet().delRow(0);
                    }
                }
                cellArea.setRc(cellArea.getRc() - coldims);
                // An edge float area keeps its header columns, so the trailing column deletion
                // below is also suppressed.
                canDeleteCol = false;
            }

        }

        //删除右侧和下侧区域的行列
        List<Integer> rowIndexes = new ArrayList<>(coldims);

        // Row indexes are computed after y_end shrank and are added in descending order. Example:
        // y_end 10 reduced to 8 with coldims 2 gives [10, 9].
        if (canDeleteRow) {
            for (int i = coldims; i > 0; i--) {
                rowIndexes.add(i + areaManager.getAreaRange().getY_end());
            }

            if (resolveSpread) {
                spreadContainer.deleteRowCol(rowIndexes, null);
            }


            List<MultiAreaManager> bottomAreas = autoFloatHelper.getListOfBottomAreas(areaManager);
            if (bottomAreas != null) {
                for (MultiAreaManager m : bottomAreas) {
                    // Areas below move up by the number of deleted rows so their stored ranges
                    // match the sheet.
                    m.getAreaRange().setY_start(m.getAreaRange().getY_start() - rowIndexes.size());
                    m.getAreaRange().setY_end(m.getAreaRange().getY_end() - rowIndexes.size());
                }
            }
        }

        List<Integer> colIndexes = new ArrayList<>(16);
        if (canDeleteCol) {
            // Column indexes follow the same scheme, in descending order just past the shrunk
            // x_end.
            for (int i = rowdims; i > 0; i--) {
                colIndexes.add(i + areaManager.getAreaRange().getX_end());
            }
            if (resolveSpread) {
                spreadContainer.deleteRowCol(null, colIndexes);
            }

            List<MultiAreaManager> rightAreas = autoFloatHelper.getListOfRightAreas(areaManager);
            if (rightAreas != null) {
                for (MultiAreaManager m : rightAreas) {
                    // Areas to the right move left by the number of deleted columns.
                    m.getAreaRange().setX_start(m.getAreaRange().getX_start() - colIndexes.size());
                    m.getAreaRange().setX_end(m.getAreaRange().getX_end() - colIndexes.size());
                }

            }
        }

        // Formula references are adjusted with both index lists, even when one or both are empty.
        TemplateFormulaUtil.getInstance().updateFormulaMap(spreadManager.getFormulaMap(), rowIndexes, colIndexes);

        // Only the left-right float case with reserved columns returns a shifted point; every
        // other case returns the input point.
        return newDataPoint;
    }
}
