/*
 * Helpers for importing budget adjustment bills. They provide fixed column lists for two bill
 * kinds, map custom dimensions to the keys customdim1, customdim2 and so on, add a base-data
 * filter, write the operation log, and find the applicant's company, department and position. The
 * custom dimension methods build on each other: by model gives all custom dimensions in dseq
 * order, by business model keeps those its datasets use and numbers them again, and by dataset
 * filters a given map without renumbering.
 */
package kd.epm.eb.formplugin.bgadjust.impexp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.OperationLogUtil;

/**
 * 调整调剂单引入的公共方法
 */
public class AdjustImpExpUtil {

    private static final String CUSTOM_DIM_KEY = "customdim";

    /**
     * 费用预算调整单：由引入自动赋值的单据头字段
     */
    public static List<String> getHeadHiddenColumns() {
        // Each call returns a new modifiable list, so callers may add or remove columns without
        // affecting other calls.
        return new ArrayList<>(Arrays.asList("billno", "applier", "company", "department", "position", "billstatus",
                "billtype", "applydate", "model", "datatype", "changetype"));
    }

    public static List<String> getDetailHiddenColumns() {
        return new ArrayList<>(Arrays.asList("ordersign", "finaldata"));
    }

    public static List<String> getMustInputColumns() {
        return new ArrayList<>(Arrays.asList("entity.number", "account.number", "period.number", "adjustdata"));
    }

    /**
     * 预算调整调剂单：由引入自动赋值的单据头字段
     */
    public static List<String> getBgmHeadHiddenColumns() {
        return new ArrayList<>(Arrays.asList("billno", "applier", "company", "department", "position", "billstatus",
                "billtype", "applydate", "model"));
    }

    public static List<String> getBgmDetailHiddenColumns() {
        return new ArrayList<>(Arrays.asList("ordersign", "finaldata"));
    }

    public static List<String> getBgmMustInputColumns() {
        return new ArrayList<>(Arrays.asList("entity.number", "account.number", "metric.number",
                "budgetperiod.number", "adjustdata"));
    }

    /**
     * 体系的自定义维度，按维度顺序对应 customdim1、customdim2 ...
     */
    public static Map<String, Dimension> getCustomDimsByModel(Long model) {
        QFilter filter = new QFilter("model", "=", model).and("issysdimension", "=", Boolean.FALSE);
        // Sorting by dseq decides which dimension becomes customdim1.
        List<String> numbers = QueryServiceHelper.query("epm_dimension", "number", filter.toArray(), "dseq").stream()
                .map(row -> row.getString("number")).collect(Collectors.toList());
        return toCustomDimMap(model, numbers);
    }

    /**
     * 业务模型数据集用到的自定义维度，按维度顺序对应 customdim1、customdim2 ...
     */
    public static Map<String, Dimension> getCustomDimsByBizModel(Long model, Long bizModel) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(model);
        Set<String> datasetDims = BusinessModelServiceHelper.getInstance().queryDataSetIds(bizModel).stream()
                .flatMap(datasetId -> modelCache.getDimensionMap(datasetId).keySet().stream())
                .collect(Collectors.toSet());
        // Filtering happens before numbering, so the keys run without gaps over the kept
        // dimensions. For example, with model dimensions D1, D2 and D3 and datasets that use D1
        // and D3, D1 becomes customdim1 and D3 becomes customdim2.
        List<String> numbers = getCustomDimsByModel(model).values().stream().map(Dimension::getNumber)
                .filter(datasetDims::contains).collect(Collectors.toList());
        return toCustomDimMap(model, numbers);
    }

    private static Map<String, Dimension> toCustomDimMap(Long model, List<String> numbers) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(model);
        Map<String, Dimension> customDims = new LinkedHashMap<>(16);
        for (String number : numbers) {
            // The key number comes from the map size before the put, so keys run from 1 in list
            // order.
            customDims.put(CUSTOM_DIM_KEY + (customDims.size() + 1), modelCache.getDimension(number));
        }
        return customDims;
    }

    /**
     * customDims 中属于数据集的那些
     */
    public static Map<String, Dimension> getCustomDimsByDataset(Long model, Long datasetId,
                                                                Map<String, Dimension> customDims) {
        Set<String> datasetDims = ModelCacheContext.getOrCreate(model).getDimensionMap(datasetId).keySet();
        Map<String, Dimension> datasetCustomDims = new LinkedHashMap<>(16);
        // Keys are kept as given, so the result can have gaps, for example customdim1 and
        // customdim3.
        customDims.forEach((key, dimension) -> {
            if (datasetDims.contains(dimension.getNumber())) {
                datasetCustomDims.put(key, dimension);
            }
        });
        return datasetCustomDims;
    }

    /**
     * 体系下的基础资料只查当前体系的
     */
    public static void setBaseDataQuery(List<QFilter> qfs, String baseDataKey, Long model) {
        // Entities whose key starts with bos_ get no model filter.
        if (!baseDataKey.startsWith("bos_")) {
            qfs.add(new QFilter("model", "=", model));
        }
    }

    /**
     * 记录引入的操作日志，带上保存的单据编号
     */
    public static void saveOperateLog(Collection<DynamicObject> bills, StringBuilder logInfo) {
        // Without bills nothing is logged. Otherwise the first bill's entity name names the logged
        // entity.
        if (bills.isEmpty()) {
            return;
        }
        String entity = bills.iterator().next().getDataEntityType().getName();
        // Bill numbers are joined with commas after a leading space and appended to the caller's
        // builder, which is changed in place.
        logInfo.append(bills.stream().map(bill -> bill.getString("billno")).collect(Collectors.joining(",", " ", "")));
        OperationLogUtil.log(OperationLogUtil.buildLogInfo(ResManager.loadKDString("引入", "AdjustImpExpUtil_0",
                "epm-eb-formplugin"), logInfo.toString(), "eb", entity));
    }

    /**
     * 用户主任职的公司、部门、职位；公司是部门往上第一个公司组织
     */
    public static Map<String, String> getUserInfo(Long userId) {
        Map<String, String> userInfo = new HashMap<>(4);
        QFilter filter = new QFilter("id", "=", userId).and("entryentity.ispartjob", "=", Boolean.FALSE);
        DynamicObject job = QueryServiceHelper.queryOne("bos_user",
                "entryentity.dpt dpt,entryentity.position position", filter.toArray());
        // A user with no matching non-part-time job gets an empty map, with no company, department
        // or position keys.
        if (job == null) {
            return userInfo;
        }
        userInfo.put("department", job.getString("dpt"));
        userInfo.put("position", job.getString("position"));
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id,parent,iscompany",
                new QFilter("id", "=", job.getLong("dpt")).toArray());
        // Walks up the parent chain from the department until it finds an org marked as a company.
        // For example, team, then department, then company stops at the third query. If the chain
        // ends first, company is null.
        while (org != null && !org.getBoolean("iscompany")) {
            org = QueryServiceHelper.queryOne("bos_org", "id,parent,iscompany",
                    new QFilter("id", "=", org.getLong("parent")).toArray());
        }
        userInfo.put("company", org == null ? null : org.getString("id"));
        return userInfo;
    }

    public static boolean isNumber(String str) {
        // True only for one or more digits 0 to 9, with no sign, point or spaces. An empty string
        // gives false, and a null argument throws.
        return str.matches("\\d+");
    }
}
