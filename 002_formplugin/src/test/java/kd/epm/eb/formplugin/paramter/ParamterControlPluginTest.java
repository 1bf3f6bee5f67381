/*
 * Drives the control-parameter form for user 7 over the f13 example data, where the grid lists the
 * authorised orgs of the chosen bill with three flags. An org without its own record shows its
 * nearest ancestor's flags. Each test starts from an empty data store and an empty
 * t_eb_startparamter table, so the grid and table helpers see only what the form and the test put
 * there. Setting a flag copies it onto the org's subtree, updates eb_controlparameter and the SQL
 * table, and logs a save. A user without authorised orgs is asked to close.
 */
package kd.epm.eb.formplugin.paramter;

import static kd.epm.eb.formplugin.Views.lastShown;
import static kd.epm.eb.formplugin.Views.last;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.launch.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.epm.eb.common.utils.CacheServiceHelper;

/** Control parameters per org (data: examples/f13.json; bill 11 has records for G, G0101 and G02). */
class ParamterControlPluginTest {

    /**
     * Reassigned when the second test reopens the form, so grid always reads the view opened last.
     */
    private FormView view;

    @BeforeEach
    void open() throws IOException {
        DataStore.clear();
        // The form reads flags back from this table, so rows left by an earlier test would change
        // what grid and table show.
        DB.execute(null, "delete from t_eb_startparamter");
        Host.data(Path.of("../examples/f13.json"));
        Host.user(7L);
        view = Host.open("eb_parametercontrolset", new HashMap<>());
    }

    /** Each grid row as "orgnumber balance/check/beyond" (flags 1 or 0). */
    private List<String> grid() {
        // Joins the flags in the order balance, check, beyond; a row with only balance and beyond
        // on reads as "G 101".
        return view.getModel().getEntryEntity("treeentryentity").stream().map(r -> r.getString("orgnumber") + " "
                + flag(r.getBoolean("showebbalance")) + flag(r.getBoolean("showcheckmempermission"))
                + flag(r.getBoolean("showbeyondmessage"))).collect(Collectors.toList());
    }

    private static String flag(boolean b) {
        return b ? "1" : "0";
    }

    /** t_eb_startparamter of bill 11 as "orgid flag" for one flag column. */
    private static List<String> table(String column) {
        List<String> rows = new ArrayList<>();
        // Rows come sorted by forgid so the expected lists, such as "101 1", "103 1", compare in a
        // fixed order.
        try (DataSet ds = DB.queryDataSet("test", null, "select forgid, " + column + " from t_eb_startparamter order by forgid", new Object[0])) {
            for (Row row : ds) {
                rows.add(row.getLong("forgid") + " " + flag((Boolean) row.get(column)));
            }
        }
        return rows;
    }

    @Test
    void browseShowsTheAuthorisedOrgsWithInheritedFlags() {
        // Opening selects bill 11 first and caches its id, name and number as JSON in billCache.
        assertEquals("{\"id\":11,\"name\":\"财务应付单\",\"number\":\"ap_finapbill\"}", view.getPageCache().get("billCache"));
        // G02 is not authorised; G has its own record
        assertEquals(List.of("null 000", "G 101"), grid());
        // G01 has no record and takes G's; G0101 has its own
        Host.expand(view, "treeentryentity", "1");
        assertEquals(List.of("null 000", "G 101", "G01 101"), grid());
        // Searching the org tree expands it down to the matching org and selects its row, here row
        // 3, G0101.
        Host.search(view, "searchap1", "上海");
        assertEquals(List.of("null 000", "G 101", "G01 101", "G0101 000"), grid());
        assertEquals("treeentryentity.selected = [3]", last(view));
        // The "g0" search selects row 2, G01; each click on orgimagedown moves to the next match,
        // row 3, and a click past the last match only shows a tip.
        Host.search(view, "searchap1", "g0");
        assertEquals("treeentryentity.selected = [2]", last(view));
        Host.click(view, "orgimagedown");
        assertEquals("treeentryentity.selected = [3]", last(view));
        Host.click(view, "orgimagedown");
        assertEquals("tip: 已经是最后一个。", last(view));

        // another bill has no records: every flag off
        Host.node(view, "treeviewap", "12");
        // Choosing another bill node rewrites billCache and reloads the grid from that bill's
        // records.
        assertEquals("{\"id\":12,\"name\":\"费用报销单\",\"number\":\"er_dailyreimbursebill\"}", view.getPageCache().get("billCache"));
        assertEquals(List.of("null 000", "G 000"), grid());
        Host.search(view, "searchap", "报销");
        // Searching the bill tree moves the focus to the matching node, 12.
        assertEquals("treeviewap.focus = 12", last(view));
        // the app's group node loads its first bill
        Host.node(view, "treeviewap", "app1");
        assertEquals("{\"id\":11,\"name\":\"财务应付单\",\"number\":\"ap_finapbill\"}", view.getPageCache().get("billCache"));
        assertEquals(List.of("null 000", "G 101"), grid());
    }

    @Test
    void changingAFlagCopiesItDownSavesAndLogs() {
        // The search expands the tree down to G0101, so the grid asserts below see all four rows.
        Host.search(view, "searchap1", "上海");
        // A cached value under the bill number's key, put here to show that saving a change
        // removes it.
        CacheServiceHelper.put("ap_finapbill_IS_SHOWCHECKMEMPERMISSION", true);
        Host.select(view, "treeentryentity", List.of(1));
        // Turning check on for G copies it to G01, which has no record, and to G0101, which has
        // one; the other flags keep their values, so G becomes 111 and G0101 010.
        Host.set(view, "showcheckmempermission", true, 1);
        assertEquals(List.of("null 000", "G 111", "G01 111", "G0101 010"), grid());
        assertNull(CacheServiceHelper.get("ap_finapbill_IS_SHOWCHECKMEMPERMISSION", Boolean.class));
        // Still three records: the copy-down updates the existing ones of G, G0101 and G02 and
        // adds none for G01.
        assertEquals(3, DataStore.rows("eb_controlparameter").size());
        // the records of G and everything under it, G02 too
        assertEquals(List.of("101 1", "103 1", "104 1"), table("fshowcheckmempermission"));

        // G01 has no record yet: it is added
        Host.select(view, "treeentryentity", List.of(2));
        // Turning balance off on G01 inserts its first record, for org 102 with longnumber G!G01
        // and creator 7, and in the table changes 102 and the record under it, 103, while 101 and
        // 104 keep theirs.
        Host.set(view, "showebbalance", false, 2);
        assertEquals(List.of("null 000", "G 111", "G01 011", "G0101 010"), grid());
        assertTrue(DataStore.rows("eb_controlparameter").stream().anyMatch(r -> r.getLong("org") == 102L
                && r.getLong("bill") == 11L && !r.getBoolean("showebbalance") && r.getBoolean("showcheckmempermission")
                && "G!G01".equals(r.getString("longnumber")) && r.getLong("creator") == 7L));
        assertEquals(List.of("101 1", "102 0", "103 0", "104 1"), table("fshowebbalance"));
        // The save also writes an operation log with the success description.
        assertTrue(LogServiceHelper.getLogs().stream().anyMatch(l -> "保存成功".equals(l.getOpDescription())));

        // The showparamter item opens eb_customparamset and passes the current bill's id as the
        // custom param "bill".
        Host.item(view, "showparamter");
        FormShowParameter shown = lastShown(view);
        assertEquals("eb_customparamset", shown.getFormId());
        assertEquals(11L, shown.getCustomParam("bill"));

        // reopened, the page reads the records as the SQL updates left them (G0101's check flag)
        view = Host.open("eb_parametercontrolset", new HashMap<>());
        Host.search(view, "searchap1", "上海");
        assertEquals(List.of("null 000", "G 111", "G01 011", "G0101 010"), grid());
    }

    @Test
    void aUserWithoutAuthorisedOrgsIsAskedToClose() {
        // User 8 gets no authorised org from the f13 data: opening asks to close and leaves the
        // grid empty.
        Host.user(8L);
        FormView other = Host.open("eb_parametercontrolset", new HashMap<>());
        assertEquals("confirm close (OKCancel): 当前组织没有授权，请切换组织", last(other));
        assertTrue(other.getModel().getEntryEntity("treeentryentity").isEmpty());
        // Answering Yes closes only that view; the view opened for user 7 in the setup stays open.
        Host.confirm(other, "close", MessageBoxResult.Yes);
        assertTrue(other.isClosed());
        assertFalse(view.isClosed());
    }
}
