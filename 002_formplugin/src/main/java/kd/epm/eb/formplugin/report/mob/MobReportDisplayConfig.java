/*
 * Mutable bean whose four lists are filled through setters, plus retrieveQuoteMembers, which
 * collects the member codes used anywhere in the grid, grouped by dimension.
 */
package kd.epm.eb.formplugin.report.mob;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Collection;

/**
 * 模板的移动端显示设置（eb_mobreportconfig.mobconfig 的 JSON）：行名、列名，以及每行每列单元格在各维度
 * （dimensions 的顺序）上的成员编码 members[行][列][维度]，不限定的维度为 null
 */
public class MobReportDisplayConfig {

    private List<String> rowNames;

    private List<String> colNames;

    private List<String> dimensions;

    /**
     * Position i of each cell array is paired with dimensions.get(i), so dimensions needs at least
     * as many entries as the longest cell array.
     */
    private List<List<String[]>> members;

    public List<String> getRowNames() {
        return rowNames;
    }

    public void setRowNames(List<String> rowNames) {
        this.rowNames = rowNames;
    }

    public List<String> getColNames() {
        return colNames;
    }

    public void setColNames(List<String> colNames) {
        this.colNames = colNames;
    }

    public List<String> getDimensions() {
        return dimensions;
    }

    public void setDimensions(List<String> dimensions) {
        this.dimensions = dimensions;
    }

    public List<List<String[]>> getMembers() {
        return members;
    }

    public void setMembers(List<List<String[]>> members) {
        this.members = members;
    }

    /**
     * 行列单元格用到的维度及其成员编码
     */
    public Map<String, Collection<String>> retrieveQuoteMembers() {
        // Null cells and null entries are skipped, duplicates collapse in the sets, and both
        // members and dimensions must be set. Example: dimensions [Account, Period] with cells
        // {A1, null} and {A2, P1} give Account -> {A1, A2} and Period -> {P1}.
        Map<String, Collection<String>> quoted = new LinkedHashMap<>(16);
        for (List<String[]> row : members) {
            for (String[] cell : row) {
                for (int i = 0; cell != null && i < cell.length; i++) {
                    if (cell[i] != null) {
                        quoted.computeIfAbsent(dimensions.get(i), k -> new LinkedHashSet<>(16)).add(cell[i]);
                    }
                }
            }
        }
        return quoted;
    }
}
