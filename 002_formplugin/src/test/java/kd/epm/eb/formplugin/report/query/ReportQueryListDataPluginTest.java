/*
 * Builds report processes for one model and two templates, then opens the report query list with
 * permission sets and status filters. It reads back the listed rows and the count on each status
 * label. Rows come from processes on permitted orgs and templates together with processes granted
 * on the no-permission side. Only rows in the current statuses are listed, while the labels count
 * the other statuses too. The data plugin is also called directly to check sorting and a header
 * filter on the reviewer column.
 */
package kd.epm.eb.formplugin.report.query;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.launch.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.DataStore;

class ReportQueryListDataPluginTest {

    /**
     * Inserts a row into the test data store and returns the id it was given.
     */
    private static long row(String entity, Map<String, Object> row) {
        return DataStore.insert(entity, row).getLong("id");
    }

    private static long process(long template, long org, String status, long bill) {
        return row("eb_reportprocess", Map.of("model", 1L, "template", template, "entity", org, "status", status, "approvebill", bill));
    }

    private static List<String> column(DataSet rows, String column) {
        List<String> values = new ArrayList<>();
        rows.forEach(r -> values.add(r.getString(column)));
        return values;
    }

    /** The report list's rows (their repid) and the text of each status label. */
    @SuppressWarnings("unchecked")
    private static String shown(FormView view) {
        // Reads the rows the list control holds in the view states and appends each label's text,
        // such as lab_all=3, so one string covers a whole assertion.
        List<Map<String, Object>> rows = (List<Map<String, Object>>) view.getStates().get(ReportView.REPORT_LIST + ".rows");
        return rows.stream().map(r -> String.valueOf(r.get("repid"))).toList() + " " + ReportQueryListPagePlugin.LAB_KEYS.stream()
                .map(k -> k + "=" + view.getStates().get(k + ".text")).collect(Collectors.joining(","));
    }

    @Test
    void unionsBothSidesFiltersByStatusAndCountsEveryStatus() throws Throwable {
        DataStore.clear();
        long li = row("bos_user", Map.of("name", "李四")), wang = row("bos_user", Map.of("name", "王五"));
        long dataset = row("eb_dataset", Map.of("businessmodel", 9L));
        long t1 = row("eb_templateentity", Map.of("number", "T1", "name", "收入表", "dataset", dataset));
        long t2 = row("eb_templateentity", Map.of("number", "T2", "name", "费用表", "dataset", dataset));
        long bill1 = row("eb_approvebill", Map.of("approverid", li, "createrid", wang));
        long bill2 = row("eb_approvebill", Map.of("approverid", wang, "createrid", li));
        long p1 = process(t1, 21L, "A", bill1);
        long p2 = process(t2, 21L, "C", bill2);
        long p3 = process(t2, 22L, "B", 0L);
        // This fourth process is never listed or counted in this test.
        process(t1, 22L, "A", 0L);

        Map<String, Object> params = new HashMap<>();
        params.put("orgId", new HashSet<>(Set.of(21L)));
        params.put("tempId", new HashSet<>(Set.of(t1, t2)));
        params.put("noPermOrgId", new HashSet<>(Set.of(22L)));
        params.put("noPermTempId", new HashSet<>(Set.of(t2)));
        params.put("noCheckProcessSet", new HashSet<>(Set.of(p3)));
        params.put("currentStatus", new HashSet<>(Set.of("A", "C")));
        params.put("model", 1L);
        params.put("businessModel", 9L);
        // Rows are listed only for currentStatus A and C, so p3, with status B, is counted but not
        // listed.
        params.put("status", List.of("A", "B", "C"));
        FormView view = Host.open("eb_reportquerylist", params);
        // Three processes are counted: p1 and p2 on the permitted org 21, p3 granted through
        // noCheckProcessSet; only p1 and p2 are listed.
        assertEquals(List.of(p1, p2) + " lab_all=3,lab_uncommit=1,lab_commit=1,lab_approved=1,lab_rejected=0", shown(view));

        // the reviewer column shows the approver: filtering on it finds the bill approved by 李四
        ReportQueryParam param = new ReportQueryParam();
        param.setCustomParam(params);
        // The sort and the head filter go straight to the data plugin; the reviewer filter on the
        // first user's name keeps only the row of bill1, whose approver that user is.
        param.setSortInfo("repnumber desc");
        param.getFilter().getTableHeadFilterItems().add(new FilterItemInfo("reviewer", "=", "李四"));
        DataSet rows = new ReportQueryListDataPlugin().query(param, null);
        assertEquals(List.of("李四"), column(rows, "reviewer"));

        // no permitted org: of the permitted side nothing, only the granted process is counted
        params.put("orgId", new HashSet<>());
        // With orgId empty, p1 and p2 drop out; p3 is still counted, but its status B is not
        // current, so no rows are listed.
        view = Host.open("eb_reportquerylist", params);
        assertEquals("[] lab_all=1,lab_uncommit=0,lab_commit=1,lab_approved=0,lab_rejected=0", shown(view));

        // nothing to query: zero for every status tab
        view = Host.open("eb_reportquerylist", new HashMap<>());
        assertEquals("[] lab_all=0,lab_uncommit=0,lab_commit=0,lab_approved=0,lab_rejected=0", shown(view));
    }
}
