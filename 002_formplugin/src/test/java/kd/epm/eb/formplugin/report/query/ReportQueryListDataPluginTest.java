package kd.epm.eb.formplugin.report.query;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.google.common.eventbus.Subscribe;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.DataStore;
import kd.epm.eb.common.eventbus.EventBusUtil;

class ReportQueryListDataPluginTest {

    private final BlockingQueue<Map<String, Integer>> counts = new LinkedBlockingQueue<>();

    @Subscribe
    public void listen(ReportListDataChangeEvent event) {
        counts.add(event.getStatusCount());
    }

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

    @Test
    void unionsBothSidesFiltersByStatusAndCountsEveryStatus() throws Throwable {
        DataStore.clear();
        EventBusUtil.register(this);
        long li = row("bos_user", Map.of("name", "李四")), wang = row("bos_user", Map.of("name", "王五"));
        long dataset = row("eb_dataset", Map.of("businessmodel", 9L));
        long t1 = row("eb_templateentity", Map.of("number", "T1", "name", "收入表", "dataset", dataset));
        long t2 = row("eb_templateentity", Map.of("number", "T2", "name", "费用表", "dataset", dataset));
        long bill1 = row("eb_approvebill", Map.of("approverid", li, "createrid", wang));
        long bill2 = row("eb_approvebill", Map.of("approverid", wang, "createrid", li));
        long p1 = process(t1, 21L, "A", bill1);
        long p2 = process(t2, 21L, "C", bill2);
        long p3 = process(t2, 22L, "B", 0L);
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
        params.put("status", List.of("A", "B", "C"));
        ReportQueryParam param = new ReportQueryParam();
        param.setCustomParam(params);
        param.setSortInfo("repnumber desc");

        DataSet rows = new ReportQueryListDataPlugin().query(param, null);
        assertEquals(List.of(String.valueOf(p2), String.valueOf(p1)), column(rows, "repid"));
        assertEquals(Map.of("A", 1, "B", 1, "C", 1, "ALL", 3), counts.poll(5, TimeUnit.SECONDS));

        // the reviewer column shows the approver: filtering on it finds the bill approved by 李四
        param.getFilter().getTableHeadFilterItems().add(new FilterItemInfo("reviewer", "=", "李四"));
        rows = new ReportQueryListDataPlugin().query(param, null);
        assertEquals(List.of("李四"), column(rows, "reviewer"));
        counts.poll(5, TimeUnit.SECONDS);

        // nothing to query: zero for every status tab
        param.setCustomParam(new HashMap<>());
        new ReportQueryListDataPlugin().query(param, null);
        assertEquals(Map.of("ALL", 0, "A", 0, "B", 0, "C", 0, "D", 0), counts.poll(5, TimeUnit.SECONDS));
        EventBusUtil.unregister(this);
    }
}
