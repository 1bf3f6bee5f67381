/*
 * Tests the adjust-and-decompose form that a budget page opens on three rows. It passes the
 * drill-down rows, dimensions and model as byte-serialized custom parameters, then edits amounts,
 * saves and closes through Host. Before each test the fixture data is reloaded. The tests check
 * records written to eb_decomposeadjust, per-cell locks in eb_adjustlock, and the values read back
 * from cube M10. A multi-member row spreads its adjustment over its members, and a later save
 * replaces the effect of the earlier one.
 */
package kd.epm.eb.formplugin.decompose;

import static kd.epm.eb.formplugin.Views.last;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.launch.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.olapdao.BgmdOlapReader;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.adjustdecompose.AdjustUtil;

class DecomposeAdjustFormPluginTest {

    /**
     * Dimension order passed to the cube reader.
     */
    private static final List<String> DIMS = List.of("Entity", "Account", "BudgetPeriod", "Version");

    /**
     * Each test starts from the same fixture and user, because saves change both the store and the
     * cube.
     */
    @BeforeEach
    void load() throws Exception {
        DataStore.clear();
        Host.data(Path.of("../examples/f10-data.json"));
        Host.user(7L);
    }

    /**
     * An insertion-ordered map, so equal cells always serialize to the same JSON and the same md5
     * lock key.
     */
    private static Map<String, String> cell(String entity) {
        Map<String, String> cell = new LinkedHashMap<>();
        cell.put("Entity", entity);
        cell.put("Account", "A1");
        cell.put("BudgetPeriod", "P1");
        cell.put("Version", "V1");
        return cell;
    }

    /** The budget page's drill-down: rows E1 (1,000), Entity over E1+E2 (3,000, several dimensions open), E2 (2,000). */
    private static FormView open() {
        List<Map<String, String>> multi = new ArrayList<>();
        // Null entries mark rows without a multi-member range, so only row 1 spans E1 and E2.
        multi.add(null);
        multi.add(Map.of("Entity", "E1,E2"));
        multi.add(null);
        return open(multi);
    }

    /**
     * For each row, pending and fixed start equal and the adjustment starts at zero, so after =
     * before + adjustment holds on open.
     */
    private static FormView open(List<Map<String, String>> multi) {
        List<Map<String, String>> dims = List.of(cell("E1"), cell("Entity"), cell("E2"));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (long pending : new long[]{1000, 3000, 2000}) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("pendingtrial", BigDecimal.valueOf(pending));
            row.put("adjusttrial", BigDecimal.ZERO);
            row.put("fixtrial", BigDecimal.valueOf(pending));
            rows.add(row);
        }
        Map<String, Object> params = new HashMap<>();
        params.put("dynamicObjectCollection", rows);
        params.put("selectedDimensions", dims);
        params.put("selectedDimensionsMulti", multi);
        params.put("dimenCnName", new HashMap<>(Map.of("Entity", "组织", "Account", "科目", "BudgetPeriod", "期间", "Version", "版本")));
        params.put("dimenEntityName", new HashMap<>(Map.of("Entity", "epm_entitymembertree", "Account", "epm_accountmembertree",
                "BudgetPeriod", "epm_periodmembertree", "Version", "epm_versionmembertree")));
        params.put("modelCollection", new HashMap<>(Map.of("model", 1L)));
        params.put("rowAndCol", new HashMap<>(Map.of("rows", List.of("Entity"), "cols", List.of("Account"))));
        params.put("KEY_MODEL_ID", 1L);
        params.put("datasetId", 11L);
        // Every parameter is stored as its byte-serialized form, the same shape the form reads its
        // custom parameters in.
        params.replaceAll((k, v) -> ObjectSerialUtil.toByteSerialized(v));
        return Host.open("eb_adjust_trial", params);
    }

    /**
     * Base-data fields are reduced to their member number; other values, such as formatted
     * amounts, pass through unchanged.
     */
    private static Object value(FormView view, String field, int row) {
        Object v = view.getModel().getValue(field, row);
        return v instanceof DynamicObject ? ((DynamicObject) v).getString("number") : v;
    }

    /**
     * Reads the A1/P1/V1 cells for the given entities and joins them as "E1=1000 E2=2000".
     * stripTrailingZeros plus toPlainString turns 1000.00 into "1000", not "1E+3".
     */
    private static String cube(String... entities) {
        Map<String, Set<String>> range = Map.of("Entity", new LinkedHashSet<>(List.of(entities)), "Account", Set.of("A1"), "BudgetPeriod", Set.of("P1"), "Version", Set.of("V1"));
        StringBuilder out = new StringBuilder();
        try (BgmdOlapReader reader = BgmdShrekDao.getInstance().read(ModelCacheContext.getOrCreate(1L).getModelobj(), "M10", range, DIMS)) {
            while (reader.next()) {
                out.append(reader.getMember("Entity")).append('=').append(new BigDecimal(reader.getValue().toString()).stripTrailingZeros().toPlainString()).append(' ');
            }
        }
        return out.toString().trim();
    }

    /**
     * Entity varies per row, so it is a grid column and stays empty in the header. Period, version
     * and model are the same for all rows and are shown only in the header.
     */
    @Test
    void showsRowsByMemberNumberAndTheFixedDimensionsInTheHeader() {
        FormView view = open();
        assertEquals(3, view.getModel().getEntryRowCount("entryentity"));
        assertEquals(List.of("E1", "Entity", "E2"), List.of(value(view, "dynamic_column_entity", 0),
                value(view, "dynamic_column_entity", 1), value(view, "dynamic_column_entity", 2)));
        assertEquals("A1", value(view, "dynamic_column_account", 0));
        // Amounts come back as formatted strings with thousands separators.
        assertEquals(List.of("3,000", "0", "3,000"), List.of(value(view, "pendingtrial", 1), value(view, "adjusttrial", 1), value(view, "fixtrial", 1)));
        DynamicObject head = view.getModel().getDataEntity();
        assertEquals("P1", head.getString("dynamic_column_budgetperiod.number"));
        assertEquals("V1", head.getString("dynamic_column_version.number"));
        assertEquals("M10", head.getString("model.number"));
        assertEquals(null, head.get("dynamic_column_entity"));
        assertEquals(List.of("dynamic_column_entity", "dynamic_column_account", "pendingtrial", "adjusttrial", "fixtrial",
                "adjustexplain", "modifyoperator", "modifytime"), ((EntryGrid) view.getControl("entryentity"))
                .getItems().stream().map(c -> c.getKey()).toList());
    }

    /**
     * Checks that after = before + adjustment holds whichever of the two fields is edited.
     */
    @Test
    void editingOneAmountKeepsAfterEqualToBeforePlusAdjustment() {
        FormView view = open();
        Host.set(view, "adjusttrial", "200", 0);
        assertEquals("1,200", value(view, "fixtrial", 0));
        // Editing the result side back-computes the adjustment: 2950.5 − 3000 = −49.5.
        Host.set(view, "fixtrial", "2,950.5", 1);
        assertEquals("-49.5", value(view, "adjusttrial", 1));
        assertEquals("false", view.getPageCache().get("ADJUST_SAVE_STATUS"));

        // Seven decimal places are rejected with a tip and the row's fixed amount is left at
        // 2,000.
        Host.set(view, "adjusttrial", "1.1234567", 2);
        assertEquals("tip: 小数位请不要超过6位:1.1234567", last(view));
        // Eighteen integer digits exceed the 17-digit limit and get a different tip.
        Host.set(view, "adjusttrial", "123456789012345678", 2);
        assertEquals("tip: 请输入整数不超过17位且小数精度不超过6位的数值，当前输入不合法:123456789012345678", last(view));
        assertEquals("2,000", value(view, "fixtrial", 2));
        // the invalid amount, already reported, stops the save without a second tip
        int seen = view.getRecords().size();
        // The save is cancelled, and the only new record is that cancellation.
        Host.item(view, "savedatabtn");
        assertEquals("toolbarap.savedatabtn = cancelled", last(view));
        assertEquals(seen + 1, view.getRecords().size());
    }

    /**
     * Covers a lock held by another user, the first successful save, and a second save that
     * replaces the first one's effect in the cube.
     */
    @Test
    void saveWritesRecordsAndCubeAndUndoesThePreviousSave() {
        // Locks the Entity row's cell for user 8, so the first save is refused before anything is
        // written.
        DataStore.insert("eb_adjustlock", Map.of("model", 1L, "cellkey",
                AdjustUtil.md5(AdjustUtil.toJsonString(cell("Entity"))), "user", 8L));
        FormView view = open();
        Host.set(view, "adjusttrial", "200", 0);
        Host.set(view, "adjusttrial", "300", 1);
        Host.set(view, "adjusttrial", "0.00", 2);
        Host.item(view, "savedatabtn");
        assertTrue(view.getRecords().stream().anyMatch(r -> r.startsWith("tip: 数据正被用户李四调整，不能保存")), view.getRecords().toString());
        assertEquals(0, DataStore.rows("eb_decomposeadjust").size());
        assertEquals("E1=1000 E2=2000", cube("E1", "E2"));

        // Drops only user 8's lock, then saves again.
        DataStore.rows("eb_adjustlock").stream().filter(r -> r.getLong("user") == 8L).forEach(r -> DataStore.delete("eb_adjustlock", r.getPkValue()));
        Host.item(view, "savedatabtn");
        assertTrue(view.getRecords().contains("success: 保存成功"));
        assertEquals("true", view.getPageCache().get("ADJUST_SAVE_STATUS"));
        // E2's zero adjustment is skipped; Entity's 300 is spread 1:2 over E1 and E2, then E1 gets its own 200
        List<DynamicObject> saved = DataStore.rows("eb_decomposeadjust");
        assertEquals(List.of("E1", "Entity"), saved.stream().map(r -> r.getString("entity.number")).toList());
        DynamicObject sub = saved.get(1).getDynamicObjectCollection("eb_decomposeadjustsub").get(0);
        assertEquals(List.of("1", "1", "3000", "300", "3300"), List.of(sub.getString("type"), sub.getString("status"),
                sub.getBigDecimal("pendingtrial").toPlainString(), sub.getBigDecimal("adjusttrial").toPlainString(),
                sub.getBigDecimal("fixtrial").toPlainString()));
        // E1 = 1000 + 100 + 200 = 1300 and E2 = 2000 + 200 = 2200, the spread 300 being split 100
        // to E1 and 200 to E2.
        assertEquals("E1=1300 E2=2200", cube("E1", "E2"));

        // Saving E1 at 50 undoes its earlier 200: 1300 − 200 + 50 = 1150. The record count stays
        // at 2, and E1's sub-row now holds 50.
        Host.set(view, "adjusttrial", "50", 0);
        Host.item(view, "savedatabtn");
        assertEquals("E1=1150 E2=2200", cube("E1", "E2"));
        assertEquals(2, DataStore.rows("eb_decomposeadjust").size());
        assertEquals("50", DataStore.rows("eb_decomposeadjust").get(0).getDynamicObjectCollection("eb_decomposeadjustsub").get(0)
                .getBigDecimal("adjusttrial").toPlainString());
    }

    /**
     * With an empty multi list even the "Entity" row is treated as a plain cell; only E1's own 200
     * reaches the cube.
     */
    @Test
    void withoutMultiDimensionCellsEveryRowSavesAsLeafIncrement() {
        FormView view = open(new ArrayList<>());
        Host.set(view, "adjusttrial", "200", 0);
        Host.item(view, "savedatabtn");
        assertTrue(view.getRecords().contains("success: 保存成功"), view.getRecords().toString());
        assertEquals("E1=1200 E2=2000", cube("E1", "E2"));
    }

    @Test
    void togglesTheDimensionPanelAndOpensTheLogOfTheSelectedRows() {
        FormView view = open();
        // The first toggle sets hideflag to 1 and the second hides the dimension panel.
        Host.item(view, "showorhide");
        assertEquals(1, view.getModel().getValue("hideflag"));
        Host.item(view, "showorhide");
        assertEquals(false, view.getStates().get("dimension.visible"));

        // The log view needs a selected row and gives a tip without one.
        Host.item(view, "logview");
        assertEquals("tip: 请选择要查看的数据行", last(view));
        // For the selected Entity row it opens the record form in a new main tab. The row's
        // dimensions are passed byte-serialized, with isFormBegin set to "logview".
        Host.select(view, "entryentity", List.of(1));
        Host.item(view, "logview");
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("eb_adjust_record", shown.getFormId());
        assertEquals(List.of(cell("Entity")), ObjectSerialUtil.deSerializedBytes((String) shown.getCustomParam("selectedDimensions")));
        assertEquals("logview", shown.getCustomParam("isFormBegin"));
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
    }

    @Test
    void closingUnsavedAsksThenUnlocksAndReturnsSuccess() {
        FormView view = open();
        Host.set(view, "adjusttrial", "200", 0);
        Host.item(view, "savedatabtn");
        Host.set(view, "adjusttrial", "250", 0);
        // Each of the three rows holds a lock after the save, and the unsaved edit is still
        // pending.
        assertEquals(3, DataStore.rows("eb_adjustlock").size());
        Host.close(view);
        // Closing with unsaved changes is cancelled and an OK/Cancel prompt is shown instead.
        assertEquals("close cancelled", last(view));
        assertTrue(view.getRecords().contains("confirm adjust_nosave_warn (OKCancel): 当前调整未保存，确认退出？"));
        // Confirming closes the form, returns "success", removes every lock and clears the
        // callback entry from the page cache.
        Host.confirm(view, "adjust_nosave_warn", MessageBoxResult.Yes);
        assertTrue(view.isClosed());
        assertEquals("success", view.getReturnedData());
        assertEquals(0, DataStore.rows("eb_adjustlock").size());
        assertEquals(null, view.getPageCache().get("CALL_BACK_MAP_ADJUST"));
    }
}
