/*
 * Checks the submit, cancel-submit and check-only commands for budget reports from two entry
 * points: the task execution page and the report preparation list. Each test reloads a cleared
 * store as user 1, opens a page, picks a tree node and rows, and fires a toolbar item. A submit
 * that passes shows up as the bgm_dimrangeselect dialog, whose submitinfo JSON carries submitDims.
 * Blocked rows show up as messages in the bos_operationresult form.
 */
package kd.epm.eb.formplugin.approveBill;

import static kd.epm.eb.formplugin.Views.lastShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.launch.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;

/**
 * Task page rows after clicking org E1: 0 income E1, 1 income E11 (in approval bill AB-1), 2 cost E1 (fails its
 * check 50 >= 30 + 35), 3 old template E1 (disabled). Org E2 has an income report with no status yet, which passes, and
 * one of disabled template T4, which scheme 1500 does not hold.
 */
class CommitCommandTest {

    @BeforeEach
    void load() throws Exception {
        DataStore.clear();
        Host.data(Path.of("../examples/f11-data.json"));
        Host.user(1L);
    }

    /**
     * Opens the task page for model 10 under parent task 1000, then clicks the tree node whose
     * grid rows the class comment lists.
     */
    private static FormView taskPage(long task) {
        FormView view = Host.open("eb_bgtaskexecute", new java.util.HashMap<>(Map.of("model", 10, "current_taskp", 1000, "current_task", task)));
        Host.node(view, "tasktree", "1000_100_2");
        return view;
    }

    /**
     * Asserts that the last shown form is the range dialog with a matching callback, then returns
     * the submitDims object nested in the submitinfo JSON string.
     */
    private static JSONObject submitDims(FormView view) {
        FormShowParameter shown = lastShown(view);
        assertEquals("bgm_dimrangeselect", shown.getFormId());
        assertEquals("bgm_dimrangeselect", shown.getCloseCallBack().getActionId());
        return JSON.parseObject((String) shown.getCustomParam("submitinfo")).getJSONObject("submitDims");
    }

    @SuppressWarnings("unchecked")
    private static List<String> errors(FormView view) {
        assertEquals("bos_operationresult", lastShown(view).getFormId());
        return (List<String>) lastShown(view).getCustomParam("errorMsg");
    }

    @Test
    void submitsFromTheTaskPageOnlyCheckedAndExaminedReports() {
        FormView view = taskPage(1100);
        Host.select(view, "entryentity", List.of(0, 3));
        Host.item(view, "batch_commit");
        // With rows 0 and 3 selected, only the disabled-template row 3 is reported.
        assertEquals(List.of("报表“旧表”的模板不存在或已禁用，不能提交。"), errors(view));
        Host.select(view, "entryentity", List.of(0, 2));
        Host.item(view, "batch_commit");
        // The failed check shows its right side already summed: 30 + 35 gives 65.
        assertEquals(List.of("报表“费用表”（E1）未通过勾稽关系“费用合计”：50 >= 65。"), errors(view));

        Host.select(view, "entryentity", List.of(0));
        Host.item(view, "batch_commit");
        // Row 0 alone passes. Template 900, commit type 1, the org, model, business model and view
        // ids, and the data type, version and year numbers are all passed to the dialog.
        JSONObject dims = submitDims(view);
        assertEquals("900", dims.getString("tempIds"));
        assertEquals("1", dims.getString("commitType"));
        assertEquals(List.of(100L, 10L, 600L, 500L), List.of(dims.getLong("orgId"), dims.getLong("modelId"), dims.getLong("bizModelId"), dims.getLong("viewId")));
        assertEquals(List.of("Budget", "V1", "FY2026"), List.of(dims.getString("dataTypeNumber"), dims.getString("versionNumber"), dims.getString("yearPeriodNumber")));

        // A report opened through its name link is submitted alone with the plain commit item.
        Host.link(view, "entryentity", "ls_reportname", 0);
        Host.item(view, "commit");
        assertEquals("900", submitDims(view).getString("tempIds"));

        Host.node(view, "tasktree", "1000_103_2");
        // Org-level submit uses commit type 2 with the org number and id. Only template 900 is
        // passed, since scheme 1500 does not hold T4.
        Host.item(view, "orgcommit");
        dims = submitDims(view);
        assertEquals(List.of("2", "E2", "900", "103"), List.of(dims.getString("commitType"), dims.getString("orgNumber"),
                dims.getString("tempIds"), dims.getString("selectOrg")));

        // Task 1101 is disabled: an error is recorded and no form of any kind is shown.
        FormView disabled = taskPage(1101);
        Host.select(disabled, "entryentity", List.of(0));
        Host.item(disabled, "batch_commit");
        assertTrue(disabled.getRecords().contains("error: 该任务已禁用，无法进行此操作。"));
        assertTrue(disabled.getShownForms().isEmpty());
    }

    @Test
    void cancelTakesTheReportOutOfItsBillBackToItsEarlierStatus() {
        FormView view = taskPage(1100);
        Host.link(view, "entryentity", "ls_reportname", 0);
        // Row 0 was never submitted, so cancel is refused with a message naming the report.
        Host.item(view, "cancelcommit");
        assertEquals(List.of("报表“收入表”未提交，不能取消提交。"), errors(view));
        Host.link(view, "entryentity", "ls_reportname", 1);
        // Row 1 is in bill AB-1. Cancelling returns process 1203 to status 7, clears its bill link
        // and removes bill 1300.
        Host.item(view, "cancelcommit");
        assertTrue(view.getRecords().contains("success: 已取消提交1张报表。"));
        DynamicObject process = DataStore.load("eb_reportprocess", 1203L);
        assertEquals("7", process.getString("status"));
        assertNull(process.get("approvebill"));
        assertNull(DataStore.load("eb_approvebill", 1300L));
    }

    @Test
    void checksInTheListWithoutSubmitting() {
        FormView view = taskPage(1100);
        Host.select(view, "entryentity", List.of(0, 3));
        // The in-list check only checks and does not submit: rows 0 and 3 pass with both counted,
        // even though row 3's template is disabled.
        Host.item(view, "examinecheck_inlist");
        assertTrue(view.getRecords().contains("success: 勾稽检查通过，共检查2张报表。"));
        Host.select(view, "entryentity", List.of(0, 2));
        // A failing check gives one error. No range dialog opens, and afterwards the
        // isOnlyExamineCheck flag is not left in the page cache.
        Host.item(view, "examinecheck_inlist");
        assertEquals(1, errors(view).size());
        assertTrue(view.getShownForms().stream().noneMatch(f -> "bgm_dimrangeselect".equals(f.getFormId())));
        assertNull(view.getPageCache().get("isOnlyExamineCheck"));
    }

    @Test
    void submitsFromTheReportPreparationList() {
        // The preparation list is opened for scheme 1500, year 200, data type 300 and version 400.
        // Org 100 shows four rows.
        FormView view = Host.open("eb_reportpreparationlist",
                new java.util.HashMap<>(Map.of("model", 10, "scheme", 1500, "year", 200, "datatype", 300, "version", 400)));
        Host.node(view, "ORGTREE", "100");
        assertEquals(4, view.getModel().getEntryRowCount("billlist_entity"));
        Host.select(view, "billlist_entity", List.of(0));
        Host.item(view, "btn_batchcommit");
        JSONObject dims = submitDims(view);
        assertEquals(List.of("1", "900", "FY2026"), List.of(dims.getString("commitType"), dims.getString("tempIds"), dims.getString("yearPeriodNumber")));
        assertEquals(500L, dims.getLong("viewId"));

        Host.node(view, "ORGTREE", "103");
        // Org submit from this list passes commit type 2 and business model 600, as the task page
        // does.
        Host.item(view, "orgcommit");
        dims = submitDims(view);
        assertEquals(List.of("2", "E2", "103", "900"), List.of(dims.getString("commitType"), dims.getString("orgNumber"),
                dims.getString("selectOrg"), dims.getString("tempIds")));
        assertEquals(600L, dims.getLong("bizModelId"));
    }
}
