/*
 * Keeps template formulas in step with deleted rows and columns, rewriting the caller's map in
 * place. Formulas that sit in deleted cells are dropped. Both the cell keys and every cell
 * reference inside the formulas move up and left.
 */
package kd.epm.eb.business.template;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.Point;

/**
 * 模板公式：单元格名 -> 公式（如 "D8" -> "=D5+D6"）
 */
public class TemplateFormulaUtil {

    private static final TemplateFormulaUtil INSTANCE = new TemplateFormulaUtil();

    /**
     * Matches whole-word references such as D5, that is, capital letters followed by digits.
     */
    private static final Pattern CELL = Pattern.compile("\\b([A-Z]+[0-9]+)\\b");

    public static TemplateFormulaUtil getInstance() {
        return INSTANCE;
    }

    /**
     * 删除了这些行、列（从 0 开始）后，公式所在单元格及公式中引用的单元格随之上移、左移；被删除的单元格的公式随之删除
     */
    public void updateFormulaMap(Map<String, String> formulaMap, List<Integer> rows, List<Integer> cols) {
        if (formulaMap == null || formulaMap.isEmpty()) {
            return;
        }
        Map<String, String> moved = new LinkedHashMap<>(formulaMap.size());
        formulaMap.forEach((cell, formula) -> {
            Point at = ExcelUtils.pos2Point(cell);
            // A formula whose own cell lies in a deleted row or column is dropped.
            if (rows.contains(at.y) || cols.contains(at.x)) {
                return;
            }
            Matcher ref = CELL.matcher(formula);
            StringBuffer text = new StringBuffer();
            while (ref.find()) {
                // Shifted names contain only letters and digits, so appendReplacement finds no
                // group references in them.
                ref.appendReplacement(text, shift(ref.group(1), rows, cols));
            }
            ref.appendTail(text);
            moved.put(shift(cell, rows, cols), text.toString());
        });
        // Clearing and refilling keeps the caller's map object.
        formulaMap.clear();
        formulaMap.putAll(moved);
    }

    private String shift(String cell, List<Integer> rows, List<Integer> cols) {
        Point p = ExcelUtils.pos2Point(cell);
        // Each deleted index below the cell's index moves it back by one. Example: with rows 0 and
        // 3 deleted, row index 5 becomes 3.
        int x = p.x - (int) cols.stream().filter(c -> c < p.x).count();
        int y = p.y - (int) rows.stream().filter(r -> r < p.y).count();
        return ExcelUtils.point2Pos(x, y);
    }
}
