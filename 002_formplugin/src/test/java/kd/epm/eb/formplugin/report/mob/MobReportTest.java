/*
 * Walks the mobile report forms over approval bill 501 of the f3 data. The bill card shows the
 * bill and opens the detail for a chosen entry, passing the dimension members as custom params.
 * The detail queries the cube for the permitted members of its title dimensions and fills a table.
 * The more form picks columns, unit and preset members and hands them back. The data is loaded
 * once for the class, so tests that change template 401 reload it in a finally block to keep the
 * other tests unaffected.
 */
package kd.epm.eb.formplugin.report.mob;

import static kd.epm.eb.formplugin.Views.last;
import static kd.epm.eb.formplugin.Views.lastShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.launch.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;

/** Data: approval bill 501 (org E, period FY2024) with entry 511 on template 401 (page dims Entity, BudgetPeriod, Version, DataType). */
class MobReportTest {

    /**
     * Ids of the bill, its entry and the orgs E, E1 and E2 in the example data.
     */
    private static final long BILL = 3100000501L, ENTRY = 3100000511L, E = 3100000201L, E1 = 3100000202L, E2 = 3100000203L;

    @BeforeAll
    static void load() throws Exception {
        DataStore.clear();
        Host.data(Path.of("../examples/f3-data.json"));
        Host.user(7L);
    }

    private static FormView openCard() {
        return Host.open("eb_mobreportlist", new HashMap<>(Map.of("pkId", BILL)));
    }

    /**
     * Follows the user's path: select the entry, click the panel, then open the detail as a child
     * of the card, which carries the params the click set.
     */
    private static FormView openDetail() {
        FormView card = openCard();
        Host.select(card, "billlistap", List.of(ENTRY));
        Host.click(card, "cardflexpanelap");
        return Host.open("eb_mobreportdetail", new HashMap<>(), card);
    }

    @Test
    void billCardShowsTheBillAndOpensTheSelectedEntry() {
        FormView card = openCard();
        Map<String, Object> states = card.getStates();
        assertEquals("AB-001", states.get("title.text"));
        assertEquals("预算组织：集团", states.get("orglab.text"));
        assertEquals("创建人：张三", states.get("createrlab.text"));
        assertEquals("创建日期：2024-03-01 09:30:00", states.get("createtimelab.text"));
        assertEquals("移动体系", states.get("modellab.text"));
        // The list holds the bill's id, not the entry's.
        assertEquals(List.of(BILL), states.get("billlistap.rows"));

        Host.select(card, "billlistap", List.of(ENTRY));
        Host.click(card, "cardflexpanelap");
        FormShowParameter shown = lastShown(card);
        assertEquals("eb_mobreportdetail", shown.getFormId());
        assertEquals("收支表", shown.getCaption());
        // The detail opens floating, with the caption of the entry's template.
        assertEquals(ShowType.Floating, shown.getOpenStyle().getShowType());
        // A TreeMap sorts the params so the string does not depend on map order; they carry the
        // bill's org as approveOrgId and the entry as pkid, next to the member ids.
        assertEquals("{KEY_MODEL_ID=3100000001, approveOrgId=3100000201, businessmodel=3100000301, dataset=3100000311, "
                + "datatype=3100000241, period=3100000221, pkid=3100000511, rptProcessType=1, sourceid=3100000601, "
                + "version=3100000231}", new java.util.TreeMap<>(shown.getCustomParams()).toString());
    }

    @Test
    void detailShowsTheCubeValuesOfThePermittedTitleMembers() {
        FormView detail = openDetail();
        // the title members the plug-in sets while new data is made raise no change checks
        assertFalse(detail.getRecords().stream().anyMatch(r -> r.startsWith("error:")), detail.getRecords().toString());
        assertEquals(List.of("主要指标", "金额", "占比"), detail.getStates().get("mobtableap.columns"));
        // amounts in thousands with the template's format, rates as percent
        assertEquals("[{主要指标=收入, 金额=200.00, 占比=12.34%}, {主要指标=成本, 金额=80.00, 占比=5.00%}]",
                detail.getStates().get("mobtableap.rows").toString());
        // The title members start on the bill's org and period.
        assertEquals("E", ((DynamicObject) detail.getModel().getValue("ebf7_org")).getString("number"));
        assertEquals("FY2024", ((DynamicObject) detail.getModel().getValue("ebf7_period1")).getString("number"));

        // E2 is not readable for user 7: refused, E restored
        Host.set(detail, "ebf7_org", E2, 0);
        // The refusal arrives as an error record, and the field is set back to E.
        assertTrue(detail.getRecords().contains("error: 无维度成员华南的成员权限或该成员不在模板设置范围内,请重新选择"));
        assertEquals(E, ((DynamicObject) detail.getModel().getValue("ebf7_org")).getLong("id"));

        // the picker offers the permitted members as a tree: E with E1 under it
        Host.f7(detail, "ebf7_org");
        FormShowParameter picker = lastShown(detail);
        assertEquals("mob_report_singlef7", picker.getFormId());
        // The tree comes as a JSON string; E1 appears with E as its parent, and E2 is left out.
        String tree = (String) picker.getCustomParam("tree");
        assertTrue(tree.contains("\"id\":\"3100000202\",\"parentid\":\"3100000201\""), tree);
        assertFalse(tree.contains("3100000203"), tree);

        // E1 is readable: the table shows E1's values
        Host.set(detail, "ebf7_org", E1, 0);
        // Only the amounts change for E1; the rates are the same as for E.
        assertEquals("[{主要指标=收入, 金额=123.46, 占比=12.34%}, {主要指标=成本, 金额=50.00, 占比=5.00%}]",
                detail.getStates().get("mobtableap.rows").toString());
    }

    @Test
    void entityInTheMoreMenuDefaultsToTheApprovalOrg() throws Exception {
        // page dims Version, DataType in the title; Entity and BudgetPeriod in "more"
        DynamicObject template = DataStore.load("eb_templateentity", 3100000401L);
        // The text block replaces the page dims so that Version and DataType fill the title and
        // Entity and BudgetPeriod go to the more menu.
        template.set("data", """
                {"modelId": 3100000001, "pagemembentry": [{"dimension": {"number": "Version"}, "members": [{"number": "V1"}]},
                {"dimension": {"number": "DataType"}, "members": [{"number": "D1"}]},
                {"dimension": {"number": "Entity"}, "members": [{"number": "E", "scope": 50}]},
                {"dimension": {"number": "BudgetPeriod"}, "members": [{"number": "FY2024"}, {"number": "FY2025"}]}],
                "metricCellStyleInfo": [{"metricNumber": "Amount", "fm": "#,##0.00"}]}""");
        // Saved before the detail opens, so the detail reads the changed template.
        DataStore.save(template);
        try {
            FormView detail = openDetail();
            // the approval org E on FY2024
            assertEquals("[{主要指标=收入, 金额=200.00, 占比=12.34%}, {主要指标=成本, 金额=80.00, 占比=5.00%}]",
                    detail.getStates().get("mobtableap.rows").toString());
        } finally {
            // Reloading the example data restores the template for the later tests, whether or not
            // the asserts pass.
            load();
        }
    }

    @Test
    void aMoreDimensionWithoutReadableMembersIsReported() throws Exception {
        // Account in "more"; its permissions name only another user, so user 7 may read none of its members
        DynamicObject template = DataStore.load("eb_templateentity", 3100000401L);
        // Splices an Account dim with member A1 into the page dims just before
        // metricCellStyleInfo; the match text must equal the loaded data exactly, or nothing is
        // replaced.
        template.set("data", template.getString("data").replace("]}], \"metricCellStyleInfo\"",
                "]}, {\"dimension\": {\"number\": \"Account\"}, \"members\": [{\"number\": \"A1\"}]}], \"metricCellStyleInfo\""));
        DataStore.save(template);
        // The only Account member permission names user 8, so user 7 may read no Account member.
        DataStore.insert("eb_dimmembperm", Map.of("user", 8L, "model", 3100000001L, "dimension", 3100000102L,
                "bizmodel", 0L, "member", 3100000211L, "permtype", "1"));
        try {
            assertTrue(openDetail().getRecords().contains("error: 当前用户没有维度编码为【Account】的权限，请配置权限后再试"));
        } finally {
            load();
        }
    }

    @Test
    void moreSelectionPresetsChecksAndReturnsToTheDetail() {
        FormView detail = openDetail();
        // The click on f7_flex_more sets what the more form reads; that form is then opened as a
        // child of the detail.
        Host.click(detail, "f7_flex_more");
        FormView more = Host.open("eb_mobreportdetail_more", new HashMap<>(), detail);
        assertEquals("V1", ((DynamicObject) more.getModel().getValue("version")).getString("number"));
        // Version and DataType are title dims here, so the more form shows their members but locks
        // them.
        assertEquals(false, more.getStates().get("version.enable"));
        assertEquals(false, more.getStates().get("datatype.enable"));
        // colap is a comma-led list of column keys; ",0,1" selects keys 0 and 1, the amount and
        // rate columns.
        assertEquals(",0,1", more.getModel().getValue("colap"));
        assertEquals("THOUSAND", more.getModel().getValue("unitap"));

        // With no columns, OK only raises an error and the form stays open.
        Host.set(more, "colap", null, 0);
        Host.click(more, "btn_ok");
        assertEquals("error: 列选项不能为空", last(more));
        Host.set(more, "colap", ",0", 0);
        Host.set(more, "unitap", "TENTHOUSAND", 0);
        Host.click(more, "btn_ok");
        assertTrue(more.isClosed());
        // The returned entry holds the column keys without the leading empty item, the unit, and
        // the members of the locked dims.
        MobMoreSelectEntry selected = (MobMoreSelectEntry) more.getReturnedData();
        assertEquals(List.of("0"), selected.getColItem());
        assertEquals("TENTHOUSAND", selected.getUnitName());
        assertEquals(Map.of("DataType", "D1", "Version", "V1"), selected.getDimMemberMap());
        // the detail queries again: one column, in ten thousands
        assertEquals(List.of("主要指标", "金额", ""), detail.getStates().get("mobtableap.columns"));
        // In ten thousands, 200.00 thousand becomes 20.00; the dropped rate column remains as an
        // empty header with null cells.
        assertEquals("[{主要指标=收入, 金额=20.00, =null}, {主要指标=成本, 金额=8.00, =null}]",
                detail.getStates().get("mobtableap.rows").toString());

        // opened again, it restores the selection
        Host.click(detail, "f7_flex_more");
        FormView again = Host.open("eb_mobreportdetail_more", new HashMap<>(), detail);
        // The reopened more form reads back the last selection from the detail.
        assertEquals("0", again.getModel().getValue("colap"));
        assertEquals("TENTHOUSAND", again.getModel().getValue("unitap"));
    }
}
