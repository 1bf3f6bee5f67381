/*
 * Event posted on the event bus whose map is keyed by status number, which
 * ReportQueryListPagePlugin looks up for each status label.
 */
package kd.epm.eb.formplugin.report.query;

import java.util.Map;

/**
 * 报表查询列表的数据变化：各状态（及全部）的报表数
 */
public class ReportListDataChangeEvent {

    private final Map<String, Integer> statusCount;

    public ReportListDataChangeEvent(Map<String, Integer> statusCount) {
        this.statusCount = statusCount;
    }

    public Map<String, Integer> getStatusCount() {
        return statusCount;
    }
}
