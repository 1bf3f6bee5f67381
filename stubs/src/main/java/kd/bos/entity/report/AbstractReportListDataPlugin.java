// Stand-in for the host platform's AbstractReportListDataPlugin: the data plug-in of a report list; the host calls
// query with the report's query parameter and shows the rows of the data set it returns.
package kd.bos.entity.report;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {

    public abstract DataSet query(ReportQueryParam reportQueryParam, Object selectedObj) throws Throwable;
}
