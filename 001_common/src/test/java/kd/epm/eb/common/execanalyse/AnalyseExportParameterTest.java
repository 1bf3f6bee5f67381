/*
 * Checks that an export parameter flattens to a map whose values are all strings and rebuilds from
 * that map with every field intact. The parameter is built from a query parameter, a scheme
 * dimension, a period range, a member show type and a scheme name. The test then reads each query
 * and scheme field back through the getters. Finally it shows that a query parameter rebuilt from
 * a map with no needSplit key treats the query as split.
 */
package kd.epm.eb.common.execanalyse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.applybill.MemberShowType;

import org.junit.jupiter.api.Test;

class AnalyseExportParameterTest {

    @Test
    void exportParameterGoesToAFlatStringMapAndBack() {
        // From the getters checked below, 1 is the model id, 2 the dataset id, the set the amount
        // periods and the map the max-month map. The remaining arguments are not asserted.
        AnalyseQueryParameter query = new AnalyseQueryParameter(1L, 2L, Set.of("P01", "P02"), Map.of("2024", "M12"),
                List.of("Entity"), 1, false);
        query.setSchemeId(3L);
        query.setQueryParam(Map.of("Account", List.of("A1", "A2")));
        query.setColKeys(Map.of("budget", "col1"));
        query.setColKeyList(List.of("col1", "col2"));
        // needSplit is set false on purpose: true is what a missing key yields, so only false
        // proves the value really travels.
        query.setNeedSplit(false);
        SchemeDimension schemeDimension = new SchemeDimension();
        schemeDimension.setRowDims(List.of("Entity", "Account"));
        schemeDimension.setColDim("BudgetPeriod");
        AnalyseExportParameter export = new AnalyseExportParameter(query, schemeDimension, Map.of("range_pre", "P01"),
                MemberShowType.NUMBER_NAME, "Scheme A");

        Map<String, Object> map = export.toMapValues();
        // Lists, sets and nested maps must all be turned into strings here, which is what lets the
        // map constructor below parse them back.
        assertTrue(map.values().stream().allMatch(String.class::isInstance), map.toString());

        AnalyseExportParameter back = new AnalyseExportParameter(map);
        AnalyseQueryParameter backQuery = back.getQueryParameter();
        assertEquals(1L, backQuery.getModelId());
        assertEquals(2L, backQuery.getDatasetId());
        assertEquals(3L, backQuery.getSchemeId());
        assertFalse(backQuery.isNeedSplit());
        assertEquals(Set.of("P01", "P02"), backQuery.getAmountPeriods());
        assertEquals(Map.of("2024", "M12"), backQuery.getMaxMonthMap());
        assertEquals(Map.of("Account", List.of("A1", "A2")), backQuery.getQueryParam());
        assertEquals(Map.of("budget", "col1"), backQuery.getColKeys());
        assertEquals(List.of("col1", "col2"), backQuery.getColKeyList());
        assertEquals(List.of("Entity", "Account"), back.getSchemeDimension().getRowDims());
        assertEquals("BudgetPeriod", back.getSchemeDimension().getColDim());
        assertEquals(Map.of("range_pre", "P01"), back.getPeriodRange());
        assertEquals(MemberShowType.NUMBER_NAME, back.getShowType());
        assertEquals("Scheme A", back.getSchemeName());

        // needSplit missing from the map means a split query
        map.remove("needSplit");
        // AnalyseQueryParameter has its own map constructor reading the same keys as the export
        // parameter's map.
        assertTrue(new AnalyseQueryParameter(map).isNeedSplit());
    }
}
