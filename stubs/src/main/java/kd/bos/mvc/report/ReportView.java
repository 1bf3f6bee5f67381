// Stand-in for the host platform's ReportView: the page of a report list form. When the page opens and on the
// "refresh" operation it asks the form's data plug-in ("dataplugin" of metadata/<formId>.json) for the rows: query
// with a query parameter whose custom params are the page's (a JSON array handed over as a set). The answer goes
// back once the tasks the query started on the host's thread pools have ended; its rows are recorded on
// "reportlistap", one column-to-value map each.
package kd.bos.mvc.report;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.threads.ThreadPools;

public class ReportView extends FormView {

    public static final String REPORT_LIST = "reportlistap";

    public ReportView(FormShowParameter showParameter) {
        super(showParameter);
    }

    /** Runs the data plug-in's query and shows its rows. */
    @Override
    public void refresh() {
        Map<String, Object> custom = new HashMap<>();
        getFormShowParameter().getCustomParams().forEach((k, v) -> custom.put(k, v instanceof Collection ? new HashSet<>((Collection<?>) v) : v));
        ReportQueryParam param = new ReportQueryParam();
        param.setCustomParam(custom);
        DataSet rows;
        try {
            AbstractReportListDataPlugin plugin = (AbstractReportListDataPlugin) Class.forName(meta.getString("dataplugin"))
                    .getDeclaredConstructor().newInstance();
            rows = plugin.query(param, null);
            ThreadPools.awaitIdle();
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        List<Map<String, Object>> shown = new ArrayList<>();
        for (Row row : rows) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (String field : rows.getRowMeta().getFieldNames()) {
                values.put(field, row.get(field));
            }
            shown.add(values);
        }
        record(REPORT_LIST + ".rows", shown);
    }
}
