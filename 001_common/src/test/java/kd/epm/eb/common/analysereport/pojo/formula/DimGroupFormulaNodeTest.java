/*
 * Checks how a dimension-group result is shown and how it is turned into a number for calculation.
 * It also checks how a formula node writes itself into formula text and how it evaluates. A
 * numeric result with a data format gives both a display string and a rounded calculation value,
 * while a text result is shown unchanged. The node writes a "@dimGroup{" token carrying its id and
 * name. When evaluated against results keyed by that id, it returns the calculation value, or
 * throws a KDBizException naming the node and the text.
 */
package kd.epm.eb.common.analysereport.pojo.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.analysereport.constants.DataFormatTypeEnum;
import kd.epm.eb.common.analysereport.constants.DimGroupTypeEnum;

import org.junit.jupiter.api.Test;

class DimGroupFormulaNodeTest {

    @Test
    void dimGroupValuesAreShownCalculatedAndTextIsRefused() {
        // With the format's arguments 2 and 3, the display is 12345.678 divided by 1000 and
        // rounded to two places, giving 12.35. The calculation value keeps the full magnitude at
        // two places, giving 12345.68.
        DimGroupResult amount = new DimGroupResult(new BigDecimal("12345.678"), true, DimGroupTypeEnum.MEMBER,
                new DimGroupDataFormat(DataFormatTypeEnum.NUMBER, 2, 3));
        assertEquals("12.35", amount.getShowResult());
        assertEquals(new BigDecimal("12345.68"), amount.getToCalculateResult());
        // For a rate with one decimal, the display is the percentage 12.345 rounded to 12.3%. The
        // calculation value stays a ratio and keeps the matching three places, 0.123.
        DimGroupResult rate = new DimGroupResult(new BigDecimal("0.12345"), false, DimGroupTypeEnum.MEMBER,
                new DimGroupDataFormat(DataFormatTypeEnum.RATE, 1, 0));
        assertEquals("12.3%", rate.getShowResult());
        assertEquals(new BigDecimal("0.123"), rate.getToCalculateResult());
        DimGroupResult text = new DimGroupResult("n/a");
        assertEquals("n/a", text.getShowResult());

        DimGroupFormulaNode sales = node(7L, "Sales");
        StringBuilder formula = new StringBuilder();
        sales.addCurFormulaString(formula);
        String formulaText = formula.toString();
        assertTrue(formulaText.startsWith("@dimGroup{") && formulaText.contains("id=7") && formulaText.contains("name=Sales"),
                formulaText);

        Map<Long, DimGroupResult> values = Map.of(7L, amount, 8L, text);
        // The value returned for id 7 equals the result's calculation value, not its display
        // string.
        assertEquals(new BigDecimal("12345.68"), sales.calculateCurNode(values, 2));
        // Id 8 maps to a text-only result that cannot be calculated. The exception message must
        // name both the node and the text so the user can find the cell.
        KDBizException e = assertThrows(KDBizException.class, () -> node(8L, "Notes").calculateCurNode(values, 2));
        assertTrue(e.getMessage().contains("Notes") && e.getMessage().contains("n/a"), e.getMessage());
    }

    private static DimGroupFormulaNode node(Long id, String name) {
        DimGroupFormulaNode node = new DimGroupFormulaNode();
        node.setDimCombinationId(id);
        node.setDimCombinationName(name);
        return node;
    }
}
