// Stand-in for the host platform's ReportQueryParam: a report list's query: custom params, filter and sort.
package kd.bos.entity.report;

import java.util.Map;

public class ReportQueryParam {

    private Map<String, Object> customParam;
    private FilterInfo filter = new FilterInfo();
    private String sortInfo;

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public void setCustomParam(Map<String, Object> customParam) {
        this.customParam = customParam;
    }

    public FilterInfo getFilter() {
        return filter;
    }

    /** "column [asc|desc]", or null. */
    public String getSortInfo() {
        return sortInfo;
    }

    public void setSortInfo(String sortInfo) {
        this.sortInfo = sortInfo;
    }
}
