/*
 * Drives the analysis report generation form through the test host. Each test opens
 * eb_analysereportgen with list-style parameters, feeds member picks back through close callbacks
 * and clicks toolbar items. It then reads the page cache, view states, shown forms and rows
 * written to the data store. Generation results appear in two places: states named
 * webofficeap.bookmark.<variable> hold the filled text, and the bos_operationresult form's
 * errorMsg lists the variables left unfilled, in template order. Every test starts from a cleared
 * store reloaded from the same JSON data with user 7 logged in, so rows one test inserts or
 * deletes never reach the next.
 */
package kd.epm.eb.formplugin.analysereport.webOffice;

import static kd.epm.eb.formplugin.Views.last;
import static kd.epm.eb.formplugin.Views.lastShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.launch.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.epm.eb.common.entity.memberF7.SingleTreeF7Parameter;

/** The analysis report editor on template T01 of model M12 (data: examples/f12-data.json). */
class AnalyseRptGenWebOfficePluginTest {

    /** The dimension values the report list passes for the saved report R01. */
    private static final String DIMS = "{\"Entity\":\"E1!0\",\"BudgetPeriod\":\"P1!0\",\"Version\":\"V1!0\",\"Product\":\"PR1!0\"}";

    /**
     * The store is cleared before the data file is loaded, so rows written by an earlier test do
     * not stay beside the fresh data.
     */
    @BeforeEach
    void load() throws IOException {
        DataStore.clear();
        Host.data(Path.of("../examples/f12-data.json"));
        Host.user(7L);
    }

    /**
     * Pairs the varargs as key, value, key, value. An odd count fails on params[i + 1] with an
     * index error, and a non-String key fails with a class cast.
     */
    private static FormView open(Object... params) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < params.length; i += 2) {
            map.put((String) params[i], params[i + 1]);
        }
        return Host.open("eb_analysereportgen", map);
    }

    /**
     * A new, unsaved report R02 on template 1400. No id or dimension JSON is passed, so the
     * dimension fields start empty until members are picked.
     */
    private static FormView newReport() {
        return open("tempid", 1400L, "rptnumber", "R02", "rptname", "二月分析", "isnew", true);
    }

    /**
     * Each selected row carries the member id plus a data map whose viewid is "0". The picker
     * callback keeps this view id, as the ProductviewId page cache entry shows after a Product
     * pick.
     */
    private static ListSelectedRowCollection rows(Object... ids) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object id : ids) {
            ListSelectedRow row = new ListSelectedRow(id);
            row.setDataMap(new HashMap<>(Map.of("viewid", "0")));
            rows.add(row);
        }
        return rows;
    }

    /** The member picker of each shown dimension returns its member (Entity's when given). */
    private static void pickAll(FormView view, String entity) {
        // Entity is optional because template 1403 shows no Entity dimension, so callers pass null
        // for it.
        if (entity != null) {
            Host.closed(view, "memberSelect_Entity", rows(entity));
        }
        Host.closed(view, "memberSelect_BudgetPeriod", rows("1321"));
        Host.closed(view, "memberSelect_Version", rows("1331"));
        Host.closed(view, "memberSelect_Product", rows("1341"));
    }

    /** A new report of template T03, which holds every variable kind, generated for the entity. */
    private static FormView generateAll(String entity) {
        // Template 1402 with number R04; the bookmarks sales, cost, gm, top, ranktable and best
        // that the later tests read all come from generating this template.
        FormView view = open("tempid", 1402L, "rptnumber", "R04", "rptname", "三月分析", "isnew", true);
        pickAll(view, entity);
        Host.item(view, "btn_gen");
        return view;
    }

    /**
     * An absent bookmark name gives null, which tells it apart from a bookmark that was cleared to
     * the empty string.
     */
    private static Object bookmark(FormView view, String name) {
        return view.getStates().get("webofficeap.bookmark." + name);
    }

    /**
     * Reads a multi-basedata field: each row's fbasedataid is the referenced object, so the set
     * holds its ids, e.g. users 7 and 8 as a new report's share users.
     */
    private static Set<Long> ids(Object multi) {
        return ((DynamicObjectCollection) multi).stream().map(r -> r.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
    }

    @Test
    void openShowsTheVariablesDimensionsAndTheDocument() {
        // A new report lists its four dimensions in order in showdim. Product is shown through
        // userdim1 while account stays hidden, and the document is named after the report name.
        FormView view = newReport();
        assertEquals(List.of("Entity", "BudgetPeriod", "Version", "Product"),
                SerializationUtils.fromJsonStringToList(view.getPageCache().get("showdim"), String.class));
        assertEquals(true, view.getStates().get("userdim1.visible"));
        assertEquals(false, view.getStates().get("account.visible"));
        assertEquals(false, view.getStates().get("splitcontainerap.left.hidden"));
        assertEquals("二月分析", view.getStates().get("webofficeap.file"));
        assertEquals(Set.of(7L, 8L), ids(view.getModel().getValue("shareusers")));

        // The saved report is reopened read-only. Entries in DIMS of the form number!view fill the
        // fields, so E1!0 becomes entity E1. The read-only flag hides save and collapses the left
        // panel.
        view = open("tempid", 1400L, "rptnumber", "R01", "rptname", "一月分析", "isnew", false, "id", 1600L, "json", DIMS, "isReadOnly", "1");
        assertEquals("E1", ((DynamicObject) view.getModel().getValue("entity")).getString("number"));
        assertEquals("PR1", ((DynamicObject) view.getModel().getValue("userdim1")).getString("number"));
        assertEquals(false, view.getStates().get("btn_save.visible"));
        assertEquals(true, view.getStates().get("splitcontainerap.left.hidden"));

        // Template 1401 is disabled: the form still opens, but it records a tip and disables
        // generation.
        view = open("tempid", 1401L, "rptnumber", "R03", "rptname", "旧报告", "isnew", true);
        assertTrue(view.getRecords().contains("tip: 当前报告的模板已被禁用，您将不能对该报告进行修改。"));
        assertEquals(false, view.getStates().get("btn_gen.enable"));
    }

    @Test
    void generateFillsTheVariablesListsTheEmptyOnesAndSaves() {
        FormView view = newReport();
        // Generating before any member is picked stops with a tip that a dimension has no value.
        Host.item(view, "btn_gen");
        assertEquals("tip: 存在没有设置值的维度，不能生成报告。", last(view));

        // With entity 1302 picked, generation fills org and sales and reports cost as unfilled. It
        // then saves the report, whose stored file name follows number(name)_RPT.docx.
        pickAll(view, "1302");
        Host.item(view, "btn_gen");
        assertEquals("华南", view.getStates().get("webofficeap.bookmark.org"));
        assertEquals("900.00", view.getStates().get("webofficeap.bookmark.sales"));
        FormShowParameter error = lastShown(view);
        assertEquals(List.of("bos_operationresult", List.of("cost")), List.of(error.getFormId(), error.getCustomParam("errorMsg")));
        assertEquals("success: 保存成功。", last(view));
        // get() throws when no R02 row was saved, which fails the test before the content check.
        DynamicObject report = DataStore.rows("eb_analysereport").stream().filter(r -> "R02".equals(r.getString("number"))).findFirst().get();
        assertTrue(report.getString("content").contains("\"sales\":\"900.00\""));
        assertEquals("R02(二月分析)_RPT.docx", report.getString("filename"));
    }

    @Test
    void saveKeepsTheDimensionsReplacesAttachmentsAndRecordsMemberQuotes() {
        // Saving an existing report after changing only Entity to 1302 makes the stored dimsjson
        // swap E1!0 for E2!0 and keep the other three entries.
        FormView view = open("tempid", 1400L, "rptnumber", "R01", "rptname", "一月分析", "isnew", false, "id", 1600L, "json", DIMS);
        // Seeds an older attachment of report 1600, so the save can be seen replacing it with the
        // one named in the attach popup cache.
        DataStore.insert("bos_attachment", Map.of("fInterID", "1600", "fBillType", "eb_analysereport", "fattachmentname", "old.pdf"));
        // The cache value is a base64 serialization of a list of name and url maps, the shape the
        // save reads back.
        view.getPageCache().put("attachPopupCache", SerializationUtils.serializeToBase64(
                new java.util.ArrayList<>(List.of(new HashMap<>(Map.of("name", "plan.xlsx", "url", "tempfile/1/plan.xlsx"))))));
        Host.closed(view, "memberSelect_Entity", rows("1302"));
        Host.item(view, "btn_save");

        assertEquals("{\"Entity\":\"E2!0\",\"BudgetPeriod\":\"P1!0\",\"Version\":\"V1!0\",\"Product\":\"PR1!0\"}",
                DataStore.load("eb_analysereport", 1600L).getString("dimsjson"));
        assertEquals(List.of("plan.xlsx"), DataStore.rows("bos_attachment").stream().map(r -> r.getString("fattachmentname")).toList());
        // Member quotes of resource type 56 for source 1600 are kept as dimension:member pairs,
        // one per dimension, e.g. 1201:1302 for the newly picked Entity.
        assertEquals(Set.of("1201:1302", "1203:1321", "1204:1331", "1205:1341"), DataStore.rows("eb_memberquote").stream()
                .filter(r -> r.getLong("sourceid") == 1600L && r.getInt("resourcetype") == 56)
                .map(r -> r.getLong("dimension") + ":" + r.getLong("member")).collect(Collectors.toSet()));
    }

    @Test
    void dimensionFieldsOpenTheMemberPicker() {
        FormView view = newReport();
        // F7 on a dimension field opens the single-tree member picker for that dimension, with the
        // root not selectable and the callback memberSelect_<dimension>.
        Host.f7(view, "entity");
        FormShowParameter picker = lastShown(view);
        assertEquals(List.of("eb_membersingletreef7", "Entity", false, "memberSelect_Entity"), List.of(picker.getFormId(),
                picker.getCustomParam("dimensionNumber"), picker.getCustomParam("canSelectRoot"), picker.getCloseCallBack().getActionId()));
        SingleTreeF7Parameter f7Parameter = SerializationUtils.deSerializeFromBase64((String) picker.getCustomParam("f7Parameter"));
        assertEquals(false, f7Parameter.isOnlyLeaf());
        // The serialized picker parameter allows non-leaf members for Entity but only leaves for
        // Version.
        Host.f7(view, "version");
        f7Parameter = SerializationUtils.deSerializeFromBase64((String) lastShown(view).getCustomParam("f7Parameter"));
        assertEquals(true, f7Parameter.isOnlyLeaf());

        // Closing a picker writes the member into the mapped field (Product into userdim1) and
        // caches the row's view id under <dimension>viewId.
        Host.closed(view, "memberSelect_Product", rows("1341"));
        assertEquals("PR1", ((DynamicObject) view.getModel().getValue("userdim1")).getString("number"));
        assertEquals("0", view.getPageCache().get("ProductviewId"));
    }

    @Test
    void publishNotifyBaseInfoAndAttachments() {
        FormView view = newReport();
        // Push before any save only asks to save first, and note before publishing only asks to
        // publish first.
        Host.item(view, "btn_push");
        assertEquals("tip: 请先保存报告。", last(view));
        pickAll(view, "1301");
        Host.item(view, "btn_save");
        Host.item(view, "btn_note");
        assertEquals("tip: 请先发布报告。", last(view));

        // Push opens a user list whose btn_push callback brings back the chosen users. Closing it
        // with 8 and 9 sets status 1 and replaces the share users with exactly 8 and 9, so user 7
        // is dropped. It also writes one eb_analyserptuser row per user.
        Host.item(view, "btn_push");
        assertEquals(List.of("bos_list", "btn_push"), List.of(lastShown(view).getFormId(), lastShown(view).getCloseCallBack().getActionId()));
        Host.closed(view, "btn_push", rows(8L, 9L));
        assertEquals("success: 发布成功。", last(view));
        assertEquals(Set.of(8L, 9L), ids(view.getModel().getValue("shareusers")));
        Long reportId = DataStore.rows("eb_analysereport").stream().filter(r -> "R02".equals(r.getString("number"))).findFirst().get().getLong("id");
        assertEquals("1", DataStore.load("eb_analysereport", reportId).getString("status"));
        assertEquals(Set.of(8L, 9L), DataStore.rows("eb_analyserptuser").stream().filter(r -> r.getLong("report") == reportId)
                .map(r -> r.getLong("user")).collect(Collectors.toSet()));

        Host.item(view, "btn_note");
        // Notify passes the published users to the shown form as a base64-serialized set of string
        // ids.
        assertEquals(Set.of("8", "9"), SerializationUtils.deSerializeFromBase64((String) lastShown(view).getCustomParam("executorid")));
        Host.item(view, "btn_baseinfo");
        assertEquals(List.of("eb_analysereport", "R02", "btn_baseinfo"), List.of(lastShown(view).getFormId(),
                lastShown(view).getCustomParam("rptnumber"), lastShown(view).getCloseCallBack().getActionId()));
        // Closing base info with a new name and then saving writes that name to the stored report.
        Host.closed(view, "btn_baseinfo", new HashMap<>(Map.of("rptname", "二月经营分析", "rptnumber", "R02")));
        Host.item(view, "btn_save");
        assertEquals("二月经营分析", DataStore.load("eb_analysereport", reportId).getString("name"));
        Host.item(view, "btn_attache");
        // The attachment popup is keyed by the report id given as a string.
        assertEquals(List.of("eb_attachpopup", String.valueOf(reportId)), List.of(lastShown(view).getFormId(), lastShown(view).getCustomParam("fileid")));

        // the report was deleted meanwhile: publishing it to user 10 fails and its publication stays as it was
        DataStore.delete("eb_analysereport", reportId);
        // After the report row is gone, the user rows are still read by the old id: a failed
        // publish leaves 8 and 9 and does not add 10.
        Host.closed(view, "btn_push", rows(10L));
        assertEquals("error: 发布失败，未找到报告。", last(view));
        assertEquals(Set.of(8L, 9L), DataStore.rows("eb_analyserptuser").stream().filter(r -> r.getLong("report") == reportId)
                .map(r -> r.getLong("user")).collect(Collectors.toSet()));
    }

    @Test
    void formulaAndMemberCombinationsShowInTheirOwnFormat() {
        FormView view = generateAll("1301");
        // Each variable keeps its own format: sales with two decimals, cost with one, and gm as a
        // percent with one decimal.
        assertEquals(List.of("1200.00", "0.8", "33.3%"), List.of(bookmark(view, "sales"), bookmark(view, "cost"), bookmark(view, "gm")));
    }

    @Test
    void aFormulaDividingByZeroLeavesOnlyItsOwnBookmarkEmpty(@TempDir Path dir) throws IOException {
        // A second data load sets Sales of E1/P1/V1/PR1 to 0, and generation sees it as 0.00. Only
        // gm, which divides by sales, becomes empty, while cost keeps 0.8.
        Path zeroSales = dir.resolve("zero-sales.json");
        Files.writeString(zeroSales, "{\"olap\": {\"http://127.0.0.1:18120/bos-olap-webserver/services/httpolap\": {\"M12\": {"
                + "\"dimensions\": [\"Entity\", \"Account\", \"BudgetPeriod\", \"Version\", \"Product\"], \"cells\": [[\"E1\", \"Sales\", \"P1\", \"V1\", \"PR1\", 0]]}}}}");
        Host.data(zeroSales);
        FormView view = generateAll("1301");
        assertEquals(List.of("0.00", "0.8", ""), List.of(bookmark(view, "sales"), bookmark(view, "cost"), bookmark(view, "gm")));
        // gm now joins judge and best, which the run with normal data also reports unfilled.
        assertEquals(List.of("gm", "judge", "best"), lastShown(view).getCustomParam("errorMsg"));
    }

    @Test
    void orderFunctionsRankTheRangeMembersByTheirCombinationAndLayThemOut() {
        FormView view = generateAll("1301");
        // top joins member name and value pairs with 、, e.g. 华北 1500.00 then 华东 1200.00.
        assertEquals("华北 1500.00、华东 1200.00", bookmark(view, "top"));
        // ranktable puts member numbers on the first line and their formatted values under them,
        // tab separated; the value for E2 is empty.
        assertEquals("E1\tE3\tE2\n33.3%\t40.0%\t", bookmark(view, "ranktable"));

        // Template 1403 has no Entity dimension, so showdim holds three entries and pickAll skips
        // Entity, yet ranking gives the same top text.
        view = open("tempid", 1403L, "rptnumber", "R05", "rptname", "收入排名", "isnew", true);
        assertEquals(List.of("BudgetPeriod", "Version", "Product"),
                SerializationUtils.fromJsonStringToList(view.getPageCache().get("showdim"), String.class));
        pickAll(view, null);
        Host.item(view, "btn_gen");
        assertEquals("华北 1500.00、华东 1200.00", bookmark(view, "top"));
    }

    @Test
    void conditionsAndFunctionsFilteredByAConditionStayUnfilled() {
        FormView view = generateAll("1301");
        // Conditions and functions filtered by a condition are listed as unfilled, and their
        // bookmarks hold the empty string.
        assertEquals(List.of("judge", "best"), lastShown(view).getCustomParam("errorMsg"));
        assertEquals("", bookmark(view, "best"));
    }

    @Test
    void aVariableWithNoValueClearsItsBookmark() {
        FormView view = generateAll("1301");
        // Regenerating with entity 1302 leaves cost and gm without values. Their bookmarks are
        // cleared instead of keeping the earlier run's text, and the saved content stores them as
        // empty strings.
        Host.closed(view, "memberSelect_Entity", rows("1302"));
        Host.item(view, "btn_gen");
        assertEquals(List.of("cost", "gm", "judge", "best"), lastShown(view).getCustomParam("errorMsg"));
        assertEquals(List.of("", ""), List.of(bookmark(view, "cost"), bookmark(view, "gm")));
        assertTrue(DataStore.rows("eb_analysereport").stream().filter(r -> "R04".equals(r.getString("number")))
                .findFirst().get().getString("content").contains("\"cost\":\"\",\"gm\":\"\""));
    }
}
