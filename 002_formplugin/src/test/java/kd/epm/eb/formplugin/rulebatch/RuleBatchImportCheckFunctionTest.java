/*
 * Checks RuleBatchImportCheckFunction against import rows whose cells hold comma-separated member
 * lists. The check parameter JSON carries one stored plan row of 400 accounts by 200 entities. The
 * function either returns a Boolean or throws KDBizException with the cell count when the merged
 * plan passes its limit. In these cases it returns false only for a stored plan id with nothing
 * new, and true for a null or unstored id.
 */
package kd.epm.eb.formplugin.rulebatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;
import kd.epm.eb.common.pojo.ImportCheckPojo;
import kd.epm.eb.common.pojo.ImportPojo;

class RuleBatchImportCheckFunctionTest {

    /** "A0,A1,..." with n members. */
    private static String members(String prefix, int n) {
        // Joins the prefix with 0 to n-1 by commas, so members("A", 3) gives A0,A1,A2.
        return IntStream.range(0, n).mapToObj(i -> prefix + i).collect(Collectors.joining(","));
    }

    private static Boolean check(Long planId, List<Map<String, String>> rows) {
        // Replacing each comma by "," quotes every member, which gives
        // {"Account":["A0",...,"A399"],"Entity":["E0",...,"E199"]} as the plan's existing members.
        String existing = "{\"Account\":[\"" + members("A", 400).replace(",", "\",\"") + "\"],\"Entity\":[\""
                + members("E", 200).replace(",", "\",\"") + "\"]}";
        ImportPojo importPojo = new ImportPojo();
        // A null planId is concatenated as the JSON literal null.
        importPojo.setCheckParamString("{\"idLong\":" + planId + ",\"ruleBatchPlanRowPojoList\":[{\"dimMemberNumberListMap\":" + existing + "}]}");
        importPojo.setRowMapList(rows);
        return new RuleBatchImportCheckFunction().apply(new ImportCheckPojo(null, importPojo));
    }

    @Test
    void addsOnlyNewRowsChecksTheCellLimitOfThePlanAndTellsIfANewEntityIsNeeded() {
        DataStore.clear();
        long saved = DataStore.insert("eb_rulebatch", Map.of("number", "RB01")).getLong("id");
        // 400 x 200 = 80000 cells in the plan; the same row again (spaces after commas) adds nothing
        Map<String, String> same = Map.of("Account", members("A", 400).replace(",", ", "), "Entity", members("E", 200));
        assertFalse(check(saved, List.of(same, same)));
        assertTrue(check(null, List.of(same, Map.of("Account", "B1", "Entity", members("E", 200)))));
        // 80000 + 100 x 200 = 100000 is the limit, 100 x 201 goes over it
        assertTrue(check(saved + 1, List.of(Map.of("Account", members("B", 100), "Entity", members("E", 200)))));
        KDBizException e = assertThrows(KDBizException.class,
                () -> check(saved, List.of(Map.of("Account", members("B", 100), "Entity", members("E", 201)))));
        // 100 x 201 adds 20100 cells, so the message reports 80000 + 20100 = 100100.
        assertEquals("取数单元格数量100100超过上限100000，请缩小取数范围。", e.getMessage());
    }
}
