/*
 * Supplies the rows of a report-process query list. It reads org, template, status and process id
 * sets from the custom parameters, then queries eb_reportprocess once for the permitted org and
 * template sets and once for the processes in noCheckProcessSet. It returns their union, narrowed
 * to the statuses currently chosen. Before returning, it counts rows per status and posts the
 * counts in a ReportListDataChangeEvent; when there is nothing to query it returns an empty result
 * and posts zero for each status tab. Sort keys and table-header filters name list columns, which
 * tableFieldMap turns into entity property paths.
 */
package kd.epm.eb.formplugin.report.query;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ReportQueryStatusEnum;
import kd.epm.eb.common.eventbus.EventBusUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.Nullable;

public class ReportQueryListDataPlugin extends AbstractReportListDataPlugin {

    /**
     * Each set is cast from the caller's custom parameters; currentStatus is read without a null
     * check, so it must be present whenever one of the two pairs of sets is.
     */
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        Map<String, Object> customParam = reportQueryParam.getCustomParam();
        if (customParam == null) {
            return noData();
        }
        HashSet<Long> orgSet = (HashSet<Long>) customParam.get("orgId");
        HashSet<Long> templateSet = (HashSet<Long>) customParam.get("tempId");
        HashSet<Long> noPermOrgSet = (HashSet<Long>) customParam.get("noPermOrgId");
        HashSet<Long> noPermTemplateSet = (HashSet<Long>) customParam.get("noPermTempId");
        HashSet<Long> noCheckProcessSet = (HashSet<Long>) customParam.get("noCheckProcessSet");
        // A side is usable only when both of its sets are present; a present but empty set still
        // counts as present here.
        boolean hasPremEmpty = (orgSet == null || templateSet == null);
        boolean noPermEmpty = noPermOrgSet == null || noPermTemplateSet == null;
        if(hasPremEmpty && noPermEmpty){
            return noData();
        }
        List<FilterItemInfo> tableHeadFilterItems = reportQueryParam.getFilter().getTableHeadFilterItems();
        // This filter always exists, since getRowFilter falls back to a model filter when org or
        // template is missing.
        QFilter rowFilter = getRowFilter(customParam, orgSet, templateSet, noCheckProcessSet, tableHeadFilterItems);
        // With no sort, the list orders by template number. A sort such as "repnumber desc"
        // becomes "template.number desc", while a single word with no direction passes on
        // unchanged.
        String sortInfo = reportQueryParam.getSortInfo() == null ? "template.number" : reportQueryParam.getSortInfo();
        String[] sortParts = sortInfo.split(" ");
        if (sortParts.length > 1) {
            sortInfo = tableFieldMap.get(sortParts[0]) + " " + sortParts[1];
        }
        HashSet<String> currentStatus = (HashSet<String>)customParam.get("currentStatus");
        // For statuses A and B the builder ends as "repstatus in ( 'A','B',"; dropping the last
        // character and appending ")" below gives "repstatus in ( 'A','B')".
        StringBuilder sqlBd = new StringBuilder();
        sqlBd.append("repstatus in ( ");
        currentStatus.forEach((status)->{
            sqlBd.append("'").append(status).append("'").append(",");
        });
        String substring = sqlBd.substring(0, sqlBd.length() - 1);
        if(!hasPremEmpty && !noPermEmpty){
            DataSet dataSetHasPerm = getProcess(rowFilter, sortInfo);
            DataSet dataSetNoPerm = getTaskProcess(customParam, noPermOrgSet, noPermTemplateSet, noCheckProcessSet, sortInfo);
            // The permitted query leaves out the ids in noCheckProcessSet, and those are the only
            // ids the second query can return, so the two parts hold different process rows.
            DataSet union = dataSetHasPerm.union(dataSetNoPerm);
            DataSet dataSet1 = union.filter(substring+")");
            // Counts come from a copy of the union taken before the status filter, so every status
            // tab gets a count while the returned set holds only the current statuses; the copy is
            // iterated instead of the returned DataSet.
            DataSet copy = union.copy();
            countStatus(copy);
            return dataSet1;
        }
        if(!hasPremEmpty){
            DataSet dataSetHasPerm = getProcess(rowFilter, sortInfo);
            DataSet dataSet1 = dataSetHasPerm.filter(substring+")");
            DataSet copy = dataSetHasPerm.copy();
            countStatus(copy);
            return dataSet1;
        }
        if(!noPermEmpty){
            DataSet dataSetNoPerm = getTaskProcess(customParam, noPermOrgSet, noPermTemplateSet, noCheckProcessSet, sortInfo);
            DataSet dataSet1 = dataSetNoPerm.filter(substring + ")");
            // In this branch the copy is made from the already filtered set, so the posted counts
            // cover only the current statuses.
            DataSet copy = dataSet1.copy();
            countStatus(copy);
            return dataSet1;
        }
        return noData();
    }

    /**
     * Selects the shown columns, aliased to the keys of tableFieldMap, under this class's algo
     * key; rowFilter must not be null.
     */
    private DataSet getProcess(QFilter rowFilter, String sortInfo) {
        return QueryServiceHelper.queryDataSet(algoKey, "eb_reportprocess",
                "id as repid, template.number as repnumber ,template.name as repname,status as repstatus ,entity,modifier.name as modifier ,modifydate,submituser.name as submitter,submitdate as submittime,approvebill.approverid.name as reviewer,approvebill.approvedate as reviewtime ,template as template  ",
                rowFilter.toArray(), sortInfo);
    }

    /**
     * Lists the processes in noCheckProcessSet, limited to the not-permitted orgs and templates
     * and to the status parameter, with the same columns as getProcess so the two DataSets can be
     * joined by union.
     */
    private DataSet getTaskProcess(Map<String, Object> customParam, HashSet<Long> noPermOrgSet, HashSet<Long> noPermTemplateSet, HashSet<Long> noCheckProcessSet, String sortInfo) {
        QFilter rowFilter2 = new QFilter("id", "in", noCheckProcessSet);
        rowFilter2.and(new QFilter("entity", "in", noPermOrgSet));
        rowFilter2.and(new QFilter("template", "in", noPermTemplateSet));
        rowFilter2.and(new QFilter("status", "in", customParam.get("status")));
        return QueryServiceHelper.queryDataSet("noPerm", "eb_reportprocess",
                "id as repid, template.number as repnumber ,template.name as repname,status as repstatus ,entity,modifier.name as modifier ,modifydate,submituser.name as submitter,submitdate as submittime,approvebill.approverid.name as reviewer,approvebill.approvedate as reviewtime ,template as template  ",
                rowFilter2.toArray(), sortInfo);
    }

    /**
     * Filters on id -1 so the list gets a DataSet with the usual columns and no rows, with no
     * sort, then resets the status counts.
     */
    private DataSet noData() {
        QFilter qFilter = new QFilter("id", "=", -1L);
        DataSet dataSet = getProcess(qFilter, null);
        noDataEvent();
        return dataSet;
    }

    /**
     * Builds the permitted query's filter: org and template limits, model, business model, period,
     * version, data type and status, the exclusion of noCheckProcessSet ids, then the header
     * filters. Despite the annotation, every path returns a non-null filter.
     */
    @Nullable
    private QFilter getRowFilter(Map<String, Object> customParam, HashSet<Long> orgSet, HashSet<Long> templateSet, HashSet<Long> noCheckProcessSet, List<FilterItemInfo> tableHeadFilterItems) {
        QFilter qFilter = null;
        // Org and template are filtered when both sets are non-empty; when both are given but one
        // is empty, the permitted side matches no row.
        if (CollectionUtils.isNotEmpty(orgSet) && CollectionUtils.isNotEmpty(templateSet)) {
            if (CollectionUtils.isNotEmpty(orgSet)) {
                qFilter = new QFilter("entity", "in", orgSet);
            }
            if (CollectionUtils.isNotEmpty(templateSet)) {
                if (qFilter != null) {
                    qFilter.and(new QFilter("template", "in", templateSet));
                } else {
                    qFilter = new QFilter("template", "in", templateSet);
                }
            }
        } else if (orgSet != null && templateSet != null) {
            qFilter = new QFilter("id", "=", -1L);
        }
        if (qFilter != null) {
            // A null qFilter here means orgSet or templateSet was null, so model becomes the base
            // condition instead of being ANDed in.
            setFilter(qFilter, customParam.get("model"), "model", "=");
        } else {
            qFilter = new QFilter("model", "=", customParam.get("model"));
        }
        qFilter.and(new QFilter("template.dataset.businessmodel", "=", customParam.get("businessModel")));
        setFilter(qFilter, customParam.get("period"), "period", "=");
        setFilter(qFilter, customParam.get("version"), "version", "=");
        setFilter(qFilter, customParam.get("datatype"), "datatype", "=");
        setFilter(qFilter, customParam.get("status"), "status", "in");
        if (noCheckProcessSet != null && CollectionUtils.isNotEmpty(noCheckProcessSet)) {
            setFilter(qFilter, noCheckProcessSet, "id", "not in");
        }
        buildTableHeadFilter(tableHeadFilterItems, qFilter);
        return qFilter;
    }

    /**
     * Adds one condition per header item, mapping its column through tableFieldMap; compare types
     * not listed are ignored. Example: column repnumber, type "lIKE", value "B01" adds
     * template.number like "B01%".
     */
    private void buildTableHeadFilter(List<FilterItemInfo> tableHeadFilterItems, QFilter qFilter) {
        if (CollectionUtils.isNotEmpty(tableHeadFilterItems)) {
            for (FilterItemInfo tableHeadFilterItem : tableHeadFilterItems) {
                // "LIKE" means contains, "lIKE" starts with, "like" ends with
                if ("LIKE".equals(tableHeadFilterItem.getCompareType())) {
                    setFilter(qFilter, "%" + tableHeadFilterItem.getValue() + "%", tableFieldMap.get(tableHeadFilterItem.getPropName()), "like");
                } else if ("not like".equalsIgnoreCase(tableHeadFilterItem.getCompareType())) {
                    setFilter(qFilter, "%" + tableHeadFilterItem.getValue() + "%", tableFieldMap.get(tableHeadFilterItem.getPropName()), "not like");
                } else if ("=".equalsIgnoreCase(tableHeadFilterItem.getCompareType())) {
                    setFilter(qFilter, tableHeadFilterItem.getValue(), tableFieldMap.get(tableHeadFilterItem.getPropName()), "=");
                } else if ("<>".equalsIgnoreCase(tableHeadFilterItem.getCompareType())) {
                    setFilter(qFilter, tableHeadFilterItem.getValue(), tableFieldMap.get(tableHeadFilterItem.getPropName()), "<>");
                } else if ("lIKE".equals(tableHeadFilterItem.getCompareType())) {
                    setFilter(qFilter, tableHeadFilterItem.getValue() + "%", tableFieldMap.get(tableHeadFilterItem.getPropName()), "like");
                } else if ("like".equals(tableHeadFilterItem.getCompareType())) {
                    setFilter(qFilter, "%" + tableHeadFilterItem.getValue(), tableFieldMap.get(tableHeadFilterItem.getPropName()), "like");
                } else if ("ISNULL".equalsIgnoreCase(tableHeadFilterItem.getCompareType())) {
                    setFilter(qFilter, "", tableFieldMap.get(tableHeadFilterItem.getPropName()), "is null");
                } else if ("NOTISNULL".equalsIgnoreCase(tableHeadFilterItem.getCompareType())) {
                    setFilter(qFilter, "", tableFieldMap.get(tableHeadFilterItem.getPropName()), "is not null");
                }
            }
        }
    }

    /**
     * Maps list column aliases from the select clause to entity property paths for sort keys and
     * header filters; "template" maps to template.name, so filtering that column compares names,
     * not ids.
     */
    private static Map<String, String> tableFieldMap;
    static {
        tableFieldMap = new HashMap<>(10);
        tableFieldMap.put("repnumber","template.number");
        tableFieldMap.put("template","template.name");
        tableFieldMap.put("repstatus","status");
        tableFieldMap.put("entity", "entity.name");
        tableFieldMap.put("modifier", "modifier.name");
        tableFieldMap.put("modifydate", "modifydate");
        tableFieldMap.put("submitter", "submituser.name");
        tableFieldMap.put("submittime", "submitdate");
        tableFieldMap.put("reviewer", "approvebill.approverid.name");
        tableFieldMap.put("reviewtime", "approvebill.approvedate");
    }

    /**
     * DataSet key for the permitted query; getTaskProcess uses its own key "noPerm".
     */
    private final String algoKey = this.getClass().getName();


    /**
     * Counts rows per repstatus and adds the row total under the ALL status number, so statuses A,
     * A, B give A=2, B=1 and a total of 3; the map is posted through EventBusUtil.asyncPost.
     * Iterating reads through dataSet, hence callers pass a copy.
     */
    private void countStatus(DataSet dataSet) {
        Map<String, Integer> statusMap = new HashMap<>(16);
        Iterator<Row> iterator = dataSet.iterator();
        Integer all = 0;
        while(iterator.hasNext()){
            Row next = iterator.next();
            String repstatus = next.getString("repstatus");
            Integer count = statusMap.get(repstatus);
            if(count == null){
                count = 1;
            }else {
                count++;
            }
            statusMap.put(repstatus, count);
            all++;
        }
        statusMap.put(ReportQueryStatusEnum.ALL.getNumber(), all);
        EventBusUtil.asyncPost(new ReportListDataChangeEvent(statusMap));
    }

    /**
     * Posts a zero count for each key in ReportQueryListPagePlugin.LAB_KEYS that
     * ReportQueryStatusEnum resolves; keys without a matching enum get no entry.
     */
    private void noDataEvent() {
        Map<String, Integer> statusMap = new HashMap<>(ReportQueryListPagePlugin.LAB_KEYS.size());
        for (String labKey : ReportQueryListPagePlugin.LAB_KEYS) {
            ReportQueryStatusEnum enumByKey = ReportQueryStatusEnum.getEnumByKey(labKey);
            if(enumByKey != null){
                statusMap.put(enumByKey.getNumber(),0);
            }
        }
        EventBusUtil.asyncPost(new ReportListDataChangeEvent(statusMap));
    }
    /**
     * ANDs the condition "entry qcp object" into qFilter in place; every caller here passes an
     * already built filter, so the added condition shows up in the caller's filter.
     */
    private void setFilter(QFilter qFilter, Object object, String entry, String qcp) {
        if (qFilter != null) {
            qFilter.and(new QFilter(entry, qcp, object));
        } else {
            qFilter = new QFilter(entry, qcp, object);
        }
    }
}
