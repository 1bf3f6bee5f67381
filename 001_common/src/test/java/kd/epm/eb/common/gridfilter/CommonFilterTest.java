/*
 * The test class implements CommonFilter itself so it can call the interface's default methods
 * directly. The first test saves registration rows to eb_bgcontrolbizreg and checks which become
 * filter columns for the reimburse bill. Only rows of the registered-field type and of this bill's
 * table are used, each with a list of comparison ids that depends on the field's kind. The second
 * test turns filter-grid rows into a FlexBDValueCondition, checking its readable description and
 * the limit of ten rows.
 */
package kd.epm.eb.common.gridfilter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.flex.FlexBDValueCondition;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.FilterGrid;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.BillFieldTypeEmum;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Plays the filter plug-in that mixes CommonFilter in. */
class CommonFilterTest implements CommonFilter {

    /**
     * Used both as the registered field table and as the entity type whose metadata is passed to
     * getFilterFields.
     */
    private static final String BILL = "er_dailyreimbursebill";

    @BeforeEach
    void clear() {
        DataStore.clear();
    }

    @Test
    void registeredFieldsBecomeColumnsWithoutUnsupportedComparisons() {
        // Registered numbers carry a "model." prefix, and the expected column names have it
        // removed. "model.org.number" becomes just "org", and the entry-level field keeps its
        // entry path.
        register(BillFieldTypeEmum.REGSITFIELD.getNumber(), BILL, "model.billno");
        register(BillFieldTypeEmum.REGSITFIELD.getNumber(), BILL, "bizdate");
        register(BillFieldTypeEmum.REGSITFIELD.getNumber(), BILL, "model.org.number");
        register(BillFieldTypeEmum.REGSITFIELD.getNumber(), BILL, "model.expenseentry.expenseamount");
        // A field registered for a different bill must not show up as a column of this bill.
        register(BillFieldTypeEmum.REGSITFIELD.getNumber(), "er_tripreimbursebill", "remark");
        // The same bill with a type other than the registered-field type is ignored too.
        register("2", BILL, "model.expenseentry.expensedesc");

        Map<String, List<String>> compareIds = new TreeMap<>();
        for (Map<String, Object> column : getFilterFields(EntityMetadataCache.getDataEntityType(BILL))) {
            List<?> types = (List<?>) column.get("compareTypes");
            compareIds.put((String) column.get("fieldName"),
                    types.stream().map(t -> ((CompareTypeDto) t).getId()).collect(Collectors.toList()));
        }
        // Every column gets 67, 83, 36 and 37. On top of these, the text field adds 59, the date
        // and amount fields add 10 to 13, and the org field adds 17.
        assertEquals(Map.of(
                "billno", List.of("67", "83", "59", "36", "37"),
                "bizdate", List.of("67", "83", "10", "11", "12", "13", "36", "37"),
                "org", List.of("67", "83", "17", "36", "37"),
                "expenseentry.expenseamount", List.of("67", "83", "10", "11", "12", "13", "36", "37")), compareIds);
    }

    @Test
    void filterGridRowsBecomeAFlexCondition() {
        FilterGrid grid = new FilterGrid();
        FilterCondition condition = grid.getFilterGridState().getFilterCondition();
        condition.getFilterRow().add(new SimpleFilterRow("billno", "59", "BX"));
        SimpleFilterRow amount = new SimpleFilterRow("expenseentry.expenseamount", "10", 100);
        // Logic "1" joins this row to the previous one with 或者 in the description, shown below.
        amount.setLogic("1");
        condition.getFilterRow().add(amount);

        FlexBDValueCondition flex = filterConditionValue(grid, BILL);
        // The description renders comparison 59 as 包含 and 10 as 大于. Entry fields are named by
        // their last segment only, so "expenseentry.expenseamount" appears as "expenseamount".
        assertEquals("billno 包含 BX 或者 expenseamount 大于 100", flex.getDescription().toString());
        // The flex condition keeps the grid's own FilterCondition object, so later edits to the
        // grid are visible through it.
        assertSame(condition, flex.getFilterCondition());
        assertEquals("", flex.getExpression());

        // at most ten rows
        for (int i = 0; i < 9; i++) {
            condition.getFilterRow().add(new SimpleFilterRow("billno", "67", "BX" + i));
        }
        // Adding nine rows to the existing two gives eleven, one over the limit of ten.
        KDBizException e = assertThrows(KDBizException.class, () -> filterConditionValue(grid, BILL));
        assertEquals("控制条件最多只能设置10个", e.getMessage());
    }

    /**
     * Saves one registration row; its name is just the number so the row is complete.
     */
    private static void register(String type, String table, String number) {
        DynamicObject reg = BusinessDataServiceHelper.newDynamicObject("eb_bgcontrolbizreg");
        reg.set("type", type);
        reg.set("fieldtable", table);
        reg.set("number", number);
        reg.set("name", number);
        SaveServiceHelper.save(new DynamicObject[]{reg});
    }
}
