/*
 * Imports overall budget adjustment bills from an Excel workbook. The handler is set up in `init`
 * from the selected model, business model and bill type, which also fixes the header and detail
 * columns to hide. `addBillColsInfo` then trims and relabels the column template. As each bill is
 * read, `afterReadOneBill` fills the hidden header fields and assigns each detail row an ordering
 * key. Before saving, `beforeSaveData` runs the header checks and then the detail checks; each
 * failing bill is logged and removed from the map, so only bills that pass both are saved.
 * Permitted member numbers per dimension are built on first use and cached in the form's page
 * cache under a key made from the model id.
 */
package kd.epm.eb.formplugin.bgadjust.impexp;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.business.billimpexp.BillColGroup;
import kd.epm.eb.business.billimpexp.col.BaseDataCol;
import kd.epm.eb.business.billimpexp.col.ExcelCol;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.DataPermTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.pojo.DimMembPermTreeNode;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.billimpexp.handler.AbstractBillImportHandler;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Every field is assigned in init and only read by the other callbacks, apart from the two
 * hidden-column lists, which init itself extends; each other method therefore assumes init has
 * already run.
 */
public class OverallBudgetAdjustImportPlugin extends AbstractBillImportHandler {

    /**
     * Prefixes of header column keys; any header column whose key starts with one of them is
     * dropped from the template.
     */
    private List<String> headHiddenColumns;

    /**
     * Prefixes of detail column keys to drop. Matching is by startsWith, so an entry also removes
     * every longer key that begins with it.
     */
    private List<String> detailHiddenColumns;

    /**
     * Detail column keys marked as required; unlike the hidden lists these are matched exactly
     * with contains.
     */
    private List<String> mustInputColumns;

    private IFormView iFormView;

    private String formKey;

    private Long modelId;

    private Long bizModelId;

    private String billType;

    private IModelCacheHelper modelCacheHelper;

    /**
     * Custom dimensions of the selected business model, keyed by the detail column key that
     * carries each one. Its size decides how many customdim columns stay visible, and it is passed
     * to AdjustImpExpUtil to narrow the dimensions per dataset. isViewDetailDimExist declares a
     * local map with the same name.
     */
    private Map<String, Dimension> customDimMap;

    @Override
    public void init(IFormView formview, Map<String, Object> params, String entityKey) {
        super.init(formview, params, entityKey);
        this.iFormView = formview;
        this.formKey = entityKey;

        // The casts assume the caller puts a Long under "model" and "bizmodel" and a String under
        // "billtype"; a value of any other type fails with ClassCastException here.
        this.modelId = (Long) params.get("model");
        this.bizModelId = (Long) params.get("bizmodel");
        this.billType = (String) params.get("billtype");
        this.headHiddenColumns = AdjustImpExpUtil.getBgmHeadHiddenColumns();
        // For a model that ModelUtil.isBGModel accepts, the business model column is hidden and
        // filled from the selection in setBillHeadHiddenColumnValue instead.
        if (ModelUtil.isBGModel(modelId)) {
            headHiddenColumns.add("bizmodel");
        }
        this.detailHiddenColumns = AdjustImpExpUtil.getBgmDetailHiddenColumns();
        this.mustInputColumns = AdjustImpExpUtil.getBgmMustInputColumns();
        // Only bill type "1" hides the group number column; for other types addBillColsInfo makes
        // it a required column with its own title.
        if ("1".equals(billType)) {
            detailHiddenColumns.add("groupnum");
        }

        // 按自定义维度数量隐藏多余的自定义维度列
        this.customDimMap = AdjustImpExpUtil.getCustomDimsByBizModel(modelId, bizModelId);
        int maxCustomDimSize = customDimMap.size();
        // Hides customdim(N+1) up to customdim20, where N is the custom dimension count. For
        // example, with 3 custom dimensions, customdim4 through customdim20 are hidden. With 20 or
        // more, nothing is added.
        for (int i = maxCustomDimSize + 1; i < 21; i++) {
            detailHiddenColumns.add("customdim" + i);
        }

        // Cached model data used by the view-membership lookups in getMember and by
        // getPermDimMembers.
        this.modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
    }

    @Override
    public void addBillColsInfo(BillColGroup bgmInfoColGroup) {
        super.addBillColsInfo(bgmInfoColGroup);

        // 基础信息页签
        Map<String, ExcelCol> headColumnMap = bgmInfoColGroup.getBaseCols();
        // Removal goes through the iterator because removing from the map inside a for-each would
        // throw ConcurrentModificationException.
        Iterator<Map.Entry<String, ExcelCol>> headIterator = headColumnMap.entrySet().iterator();
        while (headIterator.hasNext()) {
            Map.Entry<String, ExcelCol> entry = headIterator.next();
            String fieldKey = entry.getKey();
            for (String head : headHiddenColumns) {
                if (fieldKey.startsWith(head)) {
                    headIterator.remove();
                    break;
                }
            }
        }

        // 科目调整页签
        Map<String, BillColGroup> childMap = bgmInfoColGroup.getChildEntrys();
        Iterator<Map.Entry<String, BillColGroup>> childIterator = childMap.entrySet()
                .iterator();
        while (childIterator.hasNext()) {
            Map.Entry<String, BillColGroup> entry = childIterator.next();
            String fieldKey = entry.getKey();
            // The plain entryentity group is dropped entirely, so the workbook carries only the
            // adjustment detail rows.
            if ("entryentity".equals(fieldKey)) {
                childIterator.remove();
            }
            else if ("adjdetailentity".equals(fieldKey)) {
                BillColGroup billColGroup = entry.getValue();
                // The detail group is marked as required, so a bill is expected to have at least
                // one adjustment row.
                billColGroup.setMustInput(true);
                Map<String, ExcelCol> detailColumnMap = billColGroup.getBaseCols();
                Iterator<Map.Entry<String, ExcelCol>> detailIterator = detailColumnMap
                        .entrySet()
                        .iterator();
                while (detailIterator.hasNext()) {
                    // 设置必输项
                    Map.Entry<String, ExcelCol> excelColEntry = detailIterator
                            .next();
                    String key = excelColEntry.getKey();
                    ExcelCol excelCol = excelColEntry.getValue();
                    if (mustInputColumns.contains(key)) {
                        excelCol.setMustInput(true);
                    }
                    // This branch is reached only when the group number column is visible, because
                    // bill type "1" put groupnum in the hidden list during init.
                    if ("groupnum".equals(key) && (!"1".equals(billType))) {
                        excelCol.setTitle(ResManager.loadKDString("调剂组号",
                                "OverallBudgetAdjustImportPlugin_1",
                                "epm-eb-formplugin", new Object[0]));
                        excelCol.setMustInput(true);
                    }
                    for (Map.Entry<String, Dimension> customDimEntry : customDimMap
                            .entrySet()) {
                        // Custom dimension columns are matched by the map key plus a dot. Their
                        // titles are replaced with the dimension's own name, so the column headers
                        // show the real dimension names rather than generic slot names.
                        String customDimKey = customDimEntry.getKey() + ".";
                        Dimension customDim = customDimEntry.getValue();
                        if (key.startsWith(customDimKey)) {
                            // The cast assumes every column under a custom dimension key is a base
                            // data column.
                            BaseDataCol col = (BaseDataCol) excelCol;
                            col.setTitle(customDim.getName());
                            col.setCombineQ(false);
                        }
                    }

                    // 移除不显示列
                    for (String detail : detailHiddenColumns) {
                        if (key.startsWith(detail)) {
                            detailIterator.remove();
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void beforeBaseDataQuery(List<QFilter> qfs, String entityKey, String colKey) {
        super.beforeBaseDataQuery(qfs, entityKey, colKey);
        // The shared model filters from AdjustImpExpUtil are applied first; the branches below
        // only add restrictions for particular member trees.
        AdjustImpExpUtil.setBaseDataQuery(qfs, entityKey, modelId);
        if ("epm_datatypemembertree".equals(entityKey)) {
            // Data type values are limited to members whose long number starts with
            // "DataType!Budget".
            qfs.add(new QFilter("longnumber", "like", "DataType!Budget%"));
        }
        else if ("epm_versionmembertree".equals(entityKey)) {
            qfs.add(new QFilter("isactual", "!=", "1"));
        }
        else if ("epm_changetypemembertree".equals(entityKey)) {
            // 调剂变动类型不包含以下三种类型：占用，执行，实际变动
            Set<String> noIn = new HashSet<>();
            noIn.add("Occupation");
            noIn.add("Execute");
            noIn.add("ActualChanges");
            // In a model that ModelServiceHelper.isBGMDModel accepts, the leaf members under
            // ActualChanges are excluded as well as ActualChanges itself. The leaf lookup is
            // skipped when that member is absent from the cache.
            Member actualChangesMember = ModelCacheContext.getOrCreate(modelId)
                    .getMember(SysDimensionEnum.ChangeType.getNumber(), "ActualChanges");
            if (ModelServiceHelper.isBGMDModel(modelId) && actualChangesMember != null) {
                List<String> actualChangesLeafMemNumbers = actualChangesMember.getLeaf().stream().map(BaseCache::getNumber).collect(Collectors.toList());
                noIn.addAll(actualChangesLeafMemNumbers);
            }
            qfs.add(new QFilter("number", "not in", noIn));
        }
        else if ("epm_entitymembertree".equals(entityKey)) {
            // 组织维不含比率预设成员
            qfs.add(new QFilter("number", "!=", "RatePreset"));
        }
        else if ("epm_userdefinedmembertree".equals(entityKey)) {
            // Custom dimension members all share one tree entity, so the column key decides which
            // dimension's members may match.
            qfs.add(new QFilter("dimension.number", "=", getCustomDimNumber(colKey)));
        }
    }

    /**
     * Returns the number of the first custom dimension whose key plus a dot prefixes the column
     * key. It returns an empty string when none matches, and the caller then filters on that empty
     * value.
     */
    private String getCustomDimNumber(String colKey) {
        String customDimNumber = "";
        for (Map.Entry<String, Dimension> customDimEntry : customDimMap.entrySet()) {
            String customDimKey = customDimEntry.getKey() + ".";
            Dimension customDim = customDimEntry.getValue();
            if (colKey.startsWith(customDimKey)) {
                customDimNumber = customDim.getNumber();
                break;
            }
        }
        return customDimNumber;
    }

    @Override
    public void beforeSaveData(Map<Integer, DynamicObject> billObjs, Workbook book) {
        super.beforeSaveData(billObjs, book);
        // 校验基础信息页签
        checkBillHeaderColumn(billObjs);
        // 校验单据分录
        checkBillDetailColumn(billObjs);
    }

    @Override
    public void addOpLog(String entityKey, int sussSize, int errorSize,
                            Collection<DynamicObject> savedBillobjs, StringBuilder logInfo) {
        super.addOpLog(entityKey, sussSize, errorSize, savedBillobjs, logInfo);
        // After the standard log entry, the saved bills are also passed to AdjustImpExpUtil for
        // the adjustment-specific operation log.
        AdjustImpExpUtil.saveOperateLog(savedBillobjs, logInfo);
    }

    @Override
    public void afterReadOneBill(int billSeq, DynamicObject billObj) {
        super.afterReadOneBill(billSeq, billObj);
        // The header must be filled before the detail rows are processed; both methods run once
        // per bill as it is read.
        setBillHeadHiddenColumnValue(billObj);
        setBillDetailHiddenColumnValue(billObj);
    }

    private void setBillHeadHiddenColumnValue(DynamicObject billObj) {
        // 设置单据编号
        ICodeRuleService service = (ICodeRuleService) ServiceFactory
                .getService("ICodeRuleService");
        // The bill number comes from the code rule service for this form, evaluated against the
        // bill as read so far.
        String billNumber = service.getNumber(formKey, billObj, null);

        // 设置申请人、申请人所属公司、部门、职位、申请日期等默认值
        Long userId = UserUtils.getUserId();
        Map<String, String> userInfo = AdjustImpExpUtil.getUserInfo(userId);

        billObj.set("billno", billNumber);
        billObj.set("applier", userId);
        billObj.set("company", userInfo.get("company"));
        billObj.set("department", userInfo.get("department"));
        billObj.set("position", userInfo.get("position"));
        // Status and bill type are forced here regardless of the workbook. The apply date is the
        // moment of import.
        billObj.set("billstatus", "A");
        billObj.set("billtype", billType);
        billObj.set("applydate", new Date());
        billObj.set("model", modelId);
        // The business model is filled only where its column was hidden in init; otherwise the
        // value read from the file is kept and checked later in checkBillHeaderColumn.
        if (ModelUtil.isBGModel(modelId)) {
            billObj.set("bizmodel", bizModelId);
        }
    }

    /**
     * Rows are grouped by entity, account, metric and the custom dimension members of the
     * account's dataset, without the period. Distinct period numbers are kept in first-seen order.
     * Each row then gets ordersign "groupIndex:periodPosition". For example, rows (E1,A1,M1,P1),
     * (E1,A1,M1,P2) and (E2,A1,M1,P1) give periodNums [P1,P2] and two groups. The first group
     * visited gets "0:1" and "0:2", and the other gets "1:1".
     */
    private void setBillDetailHiddenColumnValue(DynamicObject billObj) {
        DynamicObjectCollection billDetails = billObj
                .getDynamicObjectCollection("adjdetailentity");
        List<String> periodNums = new ArrayList<>(billDetails.size());
        Map<String, List<DynamicObject>> billDetailMap = new HashMap<>(billDetails.size());
        for (DynamicObject billDetail : billDetails) {
            StringBuilder rowCustomDims = new StringBuilder();
            String entityNumber = billDetail.getString("entity.number");
            String accountNumber = billDetail.getString("account.number");
            String metricNumber = billDetail.getString("metric.number");
            // The "!!" separator keeps different member numbers from running together into the
            // same key.
            rowCustomDims.append(entityNumber).append("!!").append(accountNumber).append("!!").append(metricNumber);
            Long accountId = billDetail.getLong("account.id");
            Long datasetId = AdjustHelper.getDatasetId(accountId);

            // Only custom dimensions of the account's dataset are added to the key, so rows of
            // different datasets may use different numbers of parts.
            Map<String, Dimension> rowCustomDimMap = AdjustImpExpUtil.getCustomDimsByDataset(modelId, datasetId, customDimMap);
            for (Map.Entry<String, Dimension> customDimEntry : rowCustomDimMap.entrySet()) {
                String customDimKey = customDimEntry.getKey();
                DynamicObject customDimObj = billDetail.getDynamicObject(customDimKey);
                // A missing custom member is skipped rather than rejected here;
                // isRowCustomDimEmpty reports it later, in beforeSaveData.
                if (customDimObj != null) {
                    rowCustomDims.append("!!").append(customDimObj.getString("number"));
                }
            }
            if (billDetailMap.containsKey(rowCustomDims.toString())) {
                List<DynamicObject> detailBillList = billDetailMap.get(rowCustomDims.toString());
                detailBillList.add(billDetail);
            } else {
                List<DynamicObject> detailBillList = new ArrayList<>(billDetails.size());
                detailBillList.add(billDetail);
                billDetailMap.put(rowCustomDims.toString(), detailBillList);
            }
            String periodNum = billDetail.getString("budgetperiod.number");
            // Contains on a list keeps first-seen order, which the period position in ordersign
            // depends on.
            if (!periodNums.contains(periodNum)) {
                periodNums.add(periodNum);
            }
        }
        int i = 0;
        // The group index follows HashMap iteration order, which Java does not tie to the order of
        // rows in the file.
        for (Map.Entry<String, List<DynamicObject>> billEntry : billDetailMap.entrySet()) {
            List<DynamicObject> billDetailList = billEntry.getValue();
            for (int j = 0; j < billDetailList.size(); j++) {
                DynamicObject billDetail = billDetailList.get(j);
                String periodNumber = billDetail.getString("budgetperiod.number");
                int index = periodNums.indexOf(periodNumber);
                // 设置排序标识
                billDetail.set("ordersign", i + ":" + (index + 1));
                // 设置调剂后金额
                billDetail.set("finaldata", billDetail.getString("adjustdata"));
            }
            i++;
        }
    }

    private void checkBillHeaderColumn(Map<Integer, DynamicObject> billMap) {
        Set<Integer> errorBillSeqs = new HashSet<>(billMap.size());
        for (Map.Entry<Integer, DynamicObject> billEntry : billMap.entrySet()) {
            Integer billSeq = billEntry.getKey();
            DynamicObject billObj = billEntry.getValue();
            // Reads the business model id from the imported header; for BG models this was already
            // set to the selected id while the bill was read.
            Long curBizModelId = billObj.getLong("bizmodel.id");
            // 校验当前导入的业务模型与选中的是否一致
            if (!bizModelId.equals(curBizModelId) && !ModelUtil.isBGModel(modelId)) {
                errorBillSeqs.add(billSeq);
                addErrorLog(billObj, ResManager.loadKDString(
                        "导入的业务模型不是当前选中的业务模型",
                        "OverallBudgetAdjustImportPlugin_22", "epm-eb-formplugin", new Object[0]));
                continue;
            }
            // 校验维度成员权限
            boolean hasPerm = hasPermForDimMember(billObj, billSeq, errorBillSeqs);
            if (!hasPerm) {
                continue;
            }
        }
        // Failing bills are removed after the loop, because removing from billMap while iterating
        // its entry set would throw ConcurrentModificationException.
        errorBillSeqs.forEach(billMap::remove);
    }

    private void checkBillDetailColumn(Map<Integer, DynamicObject> billMap) {
        Set<Integer> errorBillSeqs = new HashSet<>(billMap.size());
        for (Map.Entry<Integer, DynamicObject> billEntry : billMap.entrySet()) {
            Integer billSeq = billEntry.getKey();
            DynamicObject billObj = billEntry.getValue();
            // Distinct period ids of this bill in first-seen order; each new one is also added to
            // the header's budgetperiods collection.
            List<Long> periodIds = new ArrayList<>(16);
            DynamicObjectCollection budgetPeriods = billObj
                    .getDynamicObjectCollection("budgetperiods");
            DynamicObjectCollection billDetails = billObj
                    .getDynamicObjectCollection("adjdetailentity");
            Set<String> rowCustomDimSet = new HashSet<>(billDetails.size());
            // The checks on each row run in a fixed order, and the first failure stops the loop
            // with break. Later rows of the same bill are then neither checked nor counted toward
            // the header periods.
            for (int i = 0; i < billDetails.size(); i++) {
                DynamicObject billDetail = billDetails.get(i);
                // 动态设置单据头期间成员
                Long periodId = billDetail.getLong("budgetperiod.id");
                if (!periodIds.contains(periodId)) {
                    periodIds.add(periodId);
                    // The header period collection is built from the detail rows rather than read
                    // from the file.
                    DynamicObject period = budgetPeriods.addNew();
                    period.set("fbasedataid_id", periodId);
                }

                // 校验调整金额只能保留2位小数
                BigDecimal adjustData = billDetail.getBigDecimal("adjustdata");
                // BigDecimal.scale counts written decimal places, trailing zeros included. So
                // 12.34 passes, while 12.345 and 1.000 (scale 3) are rejected.
                if (adjustData.scale() > 2) {
                    errorBillSeqs.add(billSeq);
                    addErrorLog(billDetail, ResManager.loadKDString(
                            "调整金额只能保留2位小数",
                            "OverallBudgetAdjustImportPlugin_16",
                            "epm-eb-formplugin", new Object[0]));
                    break;
                }
                // 校验调剂组号只能是数字
                String groupNum = billDetail.getString("groupnum");
                if (StringUtils.isNotEmpty(groupNum)) {
                    // The group number is optional here; an empty value skips the numeric check.
                    boolean number = AdjustImpExpUtil.isNumber(groupNum);
                    if (!number) {
                        errorBillSeqs.add(billSeq);
                        addErrorLog(billDetail, ResManager.loadKDString(
                                "调剂组号只能是数字",
                                "OverallBudgetAdjustImportPlugin_2",
                                "epm-eb-formplugin", new Object[0]));
                        break;
                    }
                }
                // 校验自定义维度成员编码是否为空
                boolean isEmpty = isRowCustomDimEmpty(billDetail, billSeq, errorBillSeqs);
                if (isEmpty) {
                    break;
                }
                // 校验上面选择的维度成员在数据集中是否存在
                boolean isExist = isViewDetailDimExist(billDetail, billSeq,
                        errorBillSeqs);
                if (!isExist) {
                    break;
                }
                // 校验单据各分录之间的期间、科目、度量、组织、分析维是否相同
                boolean isSame = isRowCustomDimSame(billDetail, rowCustomDimSet);
                if (isSame) {
                    errorBillSeqs.add(billSeq);
                    addErrorLog(billDetail, ResManager
                            .loadKDString("单据分录存在相同的维度组合",
                                    "OverallBudgetAdjustImportPlugin_3",
                                    "epm-eb-formplugin", new Object[0]));
                    break;
                }

                // 校验维度成员权限
                boolean hasPerm = hasPermForDetailDimMember(billDetail, billSeq, errorBillSeqs);
                if (!hasPerm) {
                    break;
                }
            }
            // Rejects a bill with 20 or more distinct periods, counting only the rows checked
            // before any break. For example, 20 rows with different periods fail, and 19 pass.
            if (periodIds.size() >= 20) {
                errorBillSeqs.add(billSeq);
                addErrorLog(billObj,
                        ResManager.loadKDString("期间成员数量请选择20个以内的期间",
                                "OverallBudgetAdjustImportPlugin_4",
                                "epm-eb-formplugin", new Object[0]));
            }

        }
        errorBillSeqs.forEach(billMap::remove);
    }

    /**
     * Returns false and logs one error per problem found. The checks cover a missing Entity,
     * Account or Metric dimension in the account's dataset, an entity or metric member outside the
     * business model's view, and custom members whose dimension is missing from the dataset or
     * whose member is outside the view. Every check runs even after an earlier one fails, so
     * several errors can be logged for one row.
     */
    private boolean isViewDetailDimExist(DynamicObject billDetail, Integer billSeq,
                                         Set<Integer> errorBillSeqs) {
        boolean isExistViewDim = true;
        Long accountId = billDetail.getLong("account.id");
        // The dataset comes from the row's account, so rows under different accounts may be
        // checked against different dimension sets.
        Long datasetId = AdjustHelper.getDatasetId(accountId);
        // The map is keyed by dimension number, which is how both the system dimension enum
        // numbers and the custom dimension numbers below look it up.
        Map<String, Dimension> dimensionMap = modelCacheHelper.getDimensionMap(datasetId);
        // 获取所有维度的维度ID
        Set<Long> dimIds = new HashSet<>(16);
        for (Map.Entry<String, Dimension> dimensionEntry : dimensionMap.entrySet()) {
            Dimension value = dimensionEntry.getValue();
            Long id = value.getId();
            dimIds.add(id);
        }
        // View id per dimension id for the selected business model. A dimension without an entry
        // yields null, which getMember treats as no view.
        Map<Long, Long> viewIds = BusinessModelServiceHelper.getInstance().getViewIds(bizModelId, dimIds);
        // 数据集的组织、科目、度量维度
        Dimension entityDimension = dimensionMap.get(SysDimensionEnum.Entity.getNumber());
        Dimension accountDimension = dimensionMap.get(SysDimensionEnum.Account.getNumber());
        Dimension metricDimension = dimensionMap.get(SysDimensionEnum.Metric.getNumber());
        // Stays 0 when the Entity dimension is missing, so the member lookup below falls back to
        // the whole model; the row has already been flagged in that case.
        Long entityViewId = 0L;
        if (entityDimension == null) {
            isExistViewDim = false;
            errorBillSeqs.add(billSeq);
            addErrorLog(billDetail, ResManager.loadResFormat("数据集不存在 %1 维度",
                    "OverallBudgetAdjustImportPlugin_17",
                    "epm-eb-formplugin", new Object[]{SysDimensionEnum.Entity.getChineseName()}));
        } else {
            entityViewId = viewIds.get(entityDimension.getId());
        }
        // The Account dimension is only checked for presence; the account member itself is not
        // checked against a view here.
        if (accountDimension == null) {
            isExistViewDim = false;
            errorBillSeqs.add(billSeq);
            addErrorLog(billDetail, ResManager.loadResFormat("数据集不存在 %1 维度",
                    "OverallBudgetAdjustImportPlugin_17",
                    "epm-eb-formplugin", new Object[]{SysDimensionEnum.Account.getChineseName()}));
        }
        Long metricViewId = 0L;
        if (metricDimension == null) {
            isExistViewDim = false;
            errorBillSeqs.add(billSeq);
            addErrorLog(billDetail, ResManager.loadResFormat("数据集不存在 %1 维度",
                    "OverallBudgetAdjustImportPlugin_17",
                    "epm-eb-formplugin", new Object[]{SysDimensionEnum.Metric.getChineseName()}));
        } else {
            metricViewId = viewIds.get(metricDimension.getId());
        }

        Long entityId = billDetail.getLong("entity.id");
        Member entityMember = getMember(SysDimensionEnum.Entity.getNumber(), entityViewId, entityId);
        if (entityMember == null) {
            isExistViewDim = false;
            errorBillSeqs.add(billSeq);
            addErrorLog(billDetail, ResManager.loadResFormat("%1 不在业务模型对应的视图里",
                    "OverallBudgetAdjustImportPlugin_18",
                    "epm-eb-formplugin", new Object[]{SysDimensionEnum.Entity.getChineseName()}));
        }
        Long metricId = billDetail.getLong("metric.id");
        Member metricMember = getMember(SysDimensionEnum.Metric.getNumber(), metricViewId, metricId);
        if (metricMember == null) {
            isExistViewDim = false;
            errorBillSeqs.add(billSeq);
            addErrorLog(billDetail, ResManager.loadResFormat("%1 不在业务模型对应的视图里",
                    "OverallBudgetAdjustImportPlugin_18",
                    "epm-eb-formplugin", new Object[]{SysDimensionEnum.Metric.getChineseName()}));
        }
        // 分录中自定义维度成员ID
        Set<Long> customDimMemberIds = new HashSet<>(16);
        int maxCustomDimSize = customDimMap.size();
        // Reads the customdim1 to customdimN ids, where N is the number of custom dimensions of
        // the business model, and skips empty ones.
        for (int i = 1; i <= maxCustomDimSize; i++) {
            Long customDimId = billDetail.getLong("customdim" + i + ".id");
            if (IDUtils.isNotNull(customDimId)) {
                customDimMemberIds.add(customDimId);
            }
        }
        List<String> dimList = new ArrayList<>(16);
        List<String> dimViewList = new ArrayList<>(16);
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("id", "in", customDimMemberIds);
        // This local map, keyed by member id, shadows the field of the same name inside this
        // method.
        Map<Object, DynamicObject> customDimMap = BusinessDataServiceHelper.loadFromCache("epm_userdefinedmembertree",
                filter.toArray());
        for (Map.Entry<Object, DynamicObject> mapEntry : customDimMap.entrySet()) {
            Object dimMemberId = mapEntry.getKey();
            DynamicObject value = mapEntry.getValue();
            DynamicObject dimensionObj = value.getDynamicObject("dimension");
            String dimensionNumber = dimensionObj.getString("number");
            String dimensionName = dimensionObj.getString("name");

            Dimension dimension = dimensionMap.get(dimensionNumber);
            // A custom member whose dimension is not in the dataset goes to dimList. A dimension
            // with no view, or a member outside its view, goes to dimViewList.
            if (dimension == null) {
                dimList.add(dimensionName);
            } else {
                Long dimViewId = viewIds.get(dimension.getId());
                if (dimViewId == null || dimViewId == 0) {
                    dimViewList.add(dimensionName);
                } else {
                    Member customMember = getMember(dimensionNumber, dimViewId, (Long) dimMemberId);
                    if (customMember == null) {
                        dimViewList.add(dimensionName);
                    }
                }

            }
        }
        if (dimList.size() > 0) {
            StringBuilder errorInfo = new StringBuilder();
            for (String name : dimList) {
                errorInfo.append(name).append(";");
            }
            // Drops the trailing separator, so the names D1 and D2 become "D1;D2" in the message.
            errorInfo.deleteCharAt(errorInfo.lastIndexOf(";"));
            isExistViewDim = false;
            errorBillSeqs.add(billSeq);
            addErrorLog(billDetail, ResManager.loadResFormat("科目所属的数据集不存在维度：%1",
                    "OverallBudgetAdjustImportPlugin_19",
                    "epm-eb-formplugin", new Object[]{errorInfo.toString()}));
        }
        if (dimViewList.size() > 0) {
            StringBuilder errorInfo = new StringBuilder();
            for (String name : dimViewList) {
                errorInfo.append(name).append(";");
            }
            errorInfo.deleteCharAt(errorInfo.lastIndexOf(";"));
            isExistViewDim = false;
            errorBillSeqs.add(billSeq);
            addErrorLog(billDetail, ResManager.loadResFormat("%1 不在业务模型对应的视图里",
                    "OverallBudgetAdjustImportPlugin_20",
                    "epm-eb-formplugin", new Object[]{errorInfo.toString()}));
        }
        return isExistViewDim;
    }

    /**
     * A view id of null or 0 means no view, so the plain model lookup is used. Otherwise the
     * lookup is restricted to the view.
     */
    private Member getMember(String dimensionNumber, Long viewId, Long memberId) {
        // The model-wide lookup is always made first and replaced by the view-restricted lookup
        // only when a real view id is given.
        Member member = modelCacheHelper.getMember(dimensionNumber, memberId);
        if (viewId != null && viewId != 0) {
            member = modelCacheHelper.getMember(dimensionNumber, viewId, memberId);
        }
        return member;
    }

    /**
     * Checks the header's change type, data type, version and currency, in that order, against the
     * permitted member numbers. It stops at the first failure, logs the error on the bill and
     * marks its sequence.
     */
    private boolean hasPermForDimMember(DynamicObject billObj, Integer billSeq,
                                        Set<Integer> errorBillSeqSet) {
        // The permission lists are read from the page cache after the first build, so calling this
        // for every bill does not query again.
        Map<String, List<String>> perDimMemberMap = getPermDimMembers();
        // 校验变动类型
        String changeTypeNumber = billObj.getString("changetype.number");
        List<String> permChangeTypeMembers = perDimMemberMap
                .get(SysDimensionEnum.ChangeType.getNumber());
        // A dimension with no list in the map fails the same way as an empty list, because
        // CollectionUtils.isEmpty treats null as empty.
        if (CollectionUtils.isEmpty(permChangeTypeMembers)
                || !permChangeTypeMembers.contains(changeTypeNumber)) {
            errorBillSeqSet.add(billSeq);
            addErrorLog(billObj,
                    ResManager.loadResFormat("变动类型的成员编码【%1】没有权限或为非明细节点",
                            "OverallBudgetAdjustImportPlugin_5", "epm-eb-formplugin",
                            new Object[]{changeTypeNumber}));
            return false;
        }
        // 校验数据类型
        String dataTypeNumber = billObj.getString("datatype.number");
        List<String> permDataTypeMembers = perDimMemberMap
                .get(SysDimensionEnum.DataType.getNumber());
        if (CollectionUtils.isEmpty(permDataTypeMembers)
                || !permDataTypeMembers.contains(dataTypeNumber)) {
            errorBillSeqSet.add(billSeq);
            addErrorLog(billObj,
                    ResManager.loadResFormat("数据类型的成员编码【%1】没有权限或为非明细节点",
                            "OverallBudgetAdjustImportPlugin_6", "epm-eb-formplugin",
                            new Object[]{dataTypeNumber}));
            return false;
        }
        // 校验版本
        String versionNumber = billObj.getString("version.number");
        List<String> permVersionMembers = perDimMemberMap
                .get(SysDimensionEnum.Version.getNumber());
        if (CollectionUtils.isEmpty(permVersionMembers)
                || !permVersionMembers.contains(versionNumber)) {
            errorBillSeqSet.add(billSeq);
            addErrorLog(billObj,
                    ResManager.loadResFormat("版本的成员编码【%1】没有权限或为非明细节点",
                            "OverallBudgetAdjustImportPlugin_7", "epm-eb-formplugin",
                            new Object[]{versionNumber}));
            return false;
        }
        // 校验币种维度
        String currencyNumber = billObj.getString("currency.number");
        List<String> permCurrencyMembers = perDimMemberMap
                .get(SysDimensionEnum.Currency.getNumber());
        if (CollectionUtils.isEmpty(permCurrencyMembers)
                || !permCurrencyMembers.contains(currencyNumber)) {
            errorBillSeqSet.add(billSeq);
            addErrorLog(billObj,
                    ResManager.loadResFormat("币种的成员编码【%1】没有权限或为非明细节点",
                            "OverallBudgetAdjustImportPlugin_8", "epm-eb-formplugin",
                            new Object[]{currencyNumber}));
            return false;
        }
        return true;
    }

    /**
     * Checks the row's entity, account and metric, and then each custom dimension of the account's
     * dataset, against the permitted leaf member numbers. It stops at the first failure.
     */
    private boolean hasPermForDetailDimMember(DynamicObject billDetail,
                                              Integer billSeq, Set<Integer> errorBillSeqSet) {
        Map<String, List<String>> perDimMemberMap = getPermDimMembers();
        // 校验组织维度
        String entityNumber = billDetail.getString("entity.number");
        String accountNumber = billDetail.getString("account.number");
        String metricNumber = billDetail.getString("metric.number");
        List<String> permEntityMembers = perDimMemberMap
                .get(SysDimensionEnum.Entity.getNumber());
        if (CollectionUtils.isEmpty(permEntityMembers)
                || !permEntityMembers.contains(entityNumber)) {
            errorBillSeqSet.add(billSeq);
            addErrorLog(billDetail,
                    ResManager.loadResFormat("组织的成员编码【%1】没有权限或为非明细节点",
                            "OverallBudgetAdjustImportPlugin_9", "epm-eb-formplugin",
                            new Object[]{entityNumber}));
            return false;
        }
        // 校验科目
        List<String> permAccountMembers = perDimMemberMap
                .get(SysDimensionEnum.Account.getNumber());
        if (CollectionUtils.isEmpty(permAccountMembers)
                || !permAccountMembers.contains(accountNumber)) {
            errorBillSeqSet.add(billSeq);
            addErrorLog(billDetail,
                    ResManager.loadResFormat("科目的成员编码【%1】没有权限或为非明细节点",
                            "OverallBudgetAdjustImportPlugin_10", "epm-eb-formplugin",
                            new Object[]{accountNumber}));
            return false;
        }
        // 校验度量
        List<String> permMetricMembers = perDimMemberMap
                .get(SysDimensionEnum.Metric.getNumber());
        if (CollectionUtils.isEmpty(permMetricMembers)
                || !permMetricMembers.contains(metricNumber)) {
            errorBillSeqSet.add(billSeq);
            addErrorLog(billDetail,
                    ResManager.loadResFormat("度量的成员编码【%1】没有权限或为非明细节点",
                            "OverallBudgetAdjustImportPlugin_11", "epm-eb-formplugin",
                            new Object[]{metricNumber}));
            return false;
        }
        // 校验自定义维度
        Long accountId = billDetail.getLong("account.id");
        Long datasetId = AdjustHelper.getDatasetId(accountId);
        Map<String, Dimension> rowCustomDimMap = AdjustImpExpUtil
                .getCustomDimsByDataset(modelId, datasetId, customDimMap);
        for (Map.Entry<String, Dimension> customDimEntry : rowCustomDimMap
                .entrySet()) {
            String customDimKey = customDimEntry.getKey();
            Dimension customDimension = customDimEntry.getValue();
            DynamicObject customDimObj = billDetail.getDynamicObject(customDimKey);
            // Only called after isRowCustomDimEmpty has passed for this row, so customDimObj is
            // set for every dimension in rowCustomDimMap.
            String customDimNumber = customDimObj.getString("number");
            List<String> permCustomDimMembers = perDimMemberMap
                    .get(customDimension.getNumber());
            if (CollectionUtils.isEmpty(permCustomDimMembers)
                    || !permCustomDimMembers.contains(customDimNumber)) {
                errorBillSeqSet.add(billSeq);
                addErrorLog(billDetail, ResManager
                        .loadResFormat("%1的成员编码【%2】没有权限或为非明细节点",
                                "OverallBudgetAdjustImportPlugin_12",
                                "epm-eb-formplugin",
                                new Object[]{customDimension.getName(), customDimNumber}));
                return false;
            }
        }
        return true;
    }

    /**
     * Builds, for each relevant dimension number, the list of leaf member numbers the user may
     * write. The result is cached in the page cache as Base64 of the serialized map, under a key
     * built only from modelId.
     */
    private Map<String, List<String>> getPermDimMembers() {
        String bgmDims = iFormView.getPageCache().get("bgm_dim_" + modelId);
        if (bgmDims != null) {
            return (Map<String, List<String>>) SerializationUtils
                    .deSerializeFromBase64(bgmDims);
        }
        Map<String, List<String>> permDimMemberMap = new HashMap<>(16);
        List<String> dimNumbers = Arrays.asList("Entity", "Account", "BudgetPeriod",
                "Version", "Currency", "Metric", "ChangeType", "DataType");
        // Selects the listed system dimensions plus every non-system dimension of the model,
        // ordered by dseq.
        QFBuilder builder = new QFBuilder("model", "=", modelId);
        builder.add(new QFilter("number", "in", dimNumbers)
                .or(new QFilter("issysdimension", "=", Boolean.FALSE)));
        DynamicObjectCollection dimensionList = QueryServiceHelper.query("epm_dimension",
                "id,number,name,membermodel", builder.toArray(), "dseq");
        for (DynamicObject dimensionObj : dimensionList) {
            String dimensionNumber = dimensionObj.getString("number");
            // A null set here is treated as no write restriction in both branches below.
            Set<Long> writePermMembIds = DimMembPermHelper.getPermMembIds(dimensionNumber,
                    modelId, bizModelId, DataPermTypeEnum.WRITE, true);

            // 科目特殊处理
            if (SysDimensionEnum.Account.getNumber().equals(dimensionNumber)) {
                // Accounts use the model's leaf members of the Account dimension rather than a
                // permission tree, limited to members whose dataset belongs to the business model.
                Model modelCache = modelCacheHelper.getModelobj();
                List<Member> accountMemberList = modelCache
                        .getDimension("Account").getLeafMembers();
                List<Long> datasetIds = BusinessModelServiceHelper.getInstance()
                        .queryDataSetIds(bizModelId);
                List<Member> accountMembers = accountMemberList.stream()
                        .filter(e -> datasetIds.contains(e.getDatasetId()))
                        .collect(Collectors.toList());
                Iterator<Member> iterator = accountMembers.iterator();
                while (iterator.hasNext()) {
                    Member member = iterator.next();
                    // 写权限为null时不过滤成员
                    if (writePermMembIds == null) {
                        continue;
                    }
                    if (!writePermMembIds.contains(member.getId())) {
                        // Iterator removal avoids ConcurrentModificationException while members
                        // without write permission are dropped from the list.
                        iterator.remove();
                    }
                }
                permDimMemberMap.put(dimensionNumber,
                        accountMembers.stream().map(BaseCache::getNumber).collect(Collectors.toList()));
            } else {
                List<String> memberList = new ArrayList<>(16);
                Long userId = UserUtils.getUserId();
                DimMembPermTreeNode permTree = DimMembPermUtil
                        .getMembTreeNodeWithDataPerm(modelId, bizModelId, userId, dimensionNumber);
                // A dimension with no permission tree, or no children, gets no entry, so every
                // value of that dimension later fails the permission checks.
                if (permTree == null || CollectionUtils.isEmpty(permTree.getChildren())) {
                    continue;
                }
                List<DimMembPermTreeNode> children = permTree.getChildren();
                for (DimMembPermTreeNode child : children) {
                    parsePermTree(memberList, child, writePermMembIds);
                }
                permDimMemberMap.put(dimensionNumber, memberList);
            }
        }
        // The map is stored even when it is partial, so later calls on this page reuse it without
        // querying again.
        iFormView.getPageCache().put("bgm_dim_" + modelId,
                SerializationUtils.serializeToBase64(permDimMemberMap));
        return permDimMemberMap;
    }

    /**
     * Walks the tree depth first and collects only leaf member numbers. Parent members are never
     * added, which is why the error messages mention non-leaf nodes. For example, root > A > (A1,
     * A2) and root > B collect A1, A2 and B.
     */
    private void parsePermTree(List<String> memberList, DimMembPermTreeNode child,
                               Set<Long> writePermMembIds) {
        List<DimMembPermTreeNode> children = child.getChildren();
        if (children.size() > 0) {
            for (DimMembPermTreeNode child1 : children) {
                parsePermTree(memberList, child1, writePermMembIds);
            }
        } else {
            // 写权限为null时不过滤成员
            if (writePermMembIds == null || writePermMembIds.contains(child.getMembId())) {
                memberList.add(child.getMembNumber());
            }
        }
    }

    /**
     * Returns true and logs an error naming the dimension for the first custom dimension of the
     * account's dataset that has no member on the row. Custom dimensions outside that dataset may
     * stay empty.
     */
    private boolean isRowCustomDimEmpty(DynamicObject billDetail, Integer billSeq,
                                        Set<Integer> errorBillSeqSet) {
        boolean isEmpty = false;
        Long accountId = billDetail.getLong("account.id");
        Long datasetId = AdjustHelper.getDatasetId(accountId);
        Map<String, Dimension> rowCustomDimMap = AdjustImpExpUtil
                .getCustomDimsByDataset(modelId, datasetId, customDimMap);
        for (Map.Entry<String, Dimension> customDimEntry : rowCustomDimMap
                .entrySet()) {
            String customDimKey = customDimEntry.getKey();
            Dimension customDim = customDimEntry.getValue();
            DynamicObject customDimObj = billDetail.getDynamicObject(customDimKey);
            if (customDimObj == null) {
                errorBillSeqSet.add(billSeq);
                addErrorLog(billDetail, ResManager.loadResFormat("%1." + "编码为空",
                        "OverallBudgetAdjustImportPlugin_13", "epm-eb-formplugin",
                        new Object[]{customDim.getName()}));
                isEmpty = true;
                break;
            }
        }
        return isEmpty;
    }

    // 获取期间、组织、科目、度量以及自定义维度组成的重复性维度
    private boolean isRowCustomDimSame(DynamicObject billDetail, Set<String> rowCustomDimSet) {
        // Unlike the grouping key in setBillDetailHiddenColumnValue, this key includes the period.
        // For example, "P1!!E1!!A1!!M1!!C1" repeated in one bill returns true for the second row.
        boolean isSame = false;
        StringBuilder rowCustomDims = new StringBuilder();
        String periodNumber = billDetail.getString("budgetperiod.number");
        String entityNumber = billDetail.getString("entity.number");
        String accountNumber = billDetail.getString("account.number");
        String metricNumber = billDetail.getString("metric.number");
        rowCustomDims.append(periodNumber).append("!!").append(entityNumber).append("!!").append(accountNumber).append("!!").append(metricNumber);
        Long accountId = billDetail.getLong("account.id");
        Long datasetId = AdjustHelper.getDatasetId(accountId);
        Map<String, Dimension> rowCustomDimMap = AdjustImpExpUtil.getCustomDimsByDataset(modelId, datasetId, customDimMap);
        for (Map.Entry<String, Dimension> customDimEntry : rowCustomDimMap.entrySet()) {
            String customDimKey = customDimEntry.getKey();
            DynamicObject customDimObj = billDetail.getDynamicObject(customDimKey);
            if (customDimObj != null) {
                rowCustomDims.append("!!").append(customDimObj.getString("number"));
            }
        }
        if (StringUtils.isNotEmpty(rowCustomDims.toString())) {
            if (rowCustomDimSet.contains(rowCustomDims.toString())) {
                isSame = true;
            } else {
                // The first occurrence is recorded, so only later rows with the same key are
                // reported as duplicates.
                rowCustomDimSet.add(rowCustomDims.toString());
            }
        }
        return isSame;
    }
}
