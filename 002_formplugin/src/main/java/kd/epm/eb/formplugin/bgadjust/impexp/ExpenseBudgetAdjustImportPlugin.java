/*
 * Customizes the generic bill import for budget adjustment bills. init reads the model id and bill
 * type from the parameters and loads the model's custom dimensions, which drive every later step.
 * addBillColsInfo uses these to prune, relabel and mark required columns in the Excel template,
 * and beforeBaseDataQuery narrows member lookups. After each bill is read, afterReadOneBill fills
 * header fields that are not in the sheet and gives every detail row an ordering key. Before
 * saving, beforeSaveData checks permissions, amounts, group numbers, dimension combinations and
 * the period count, and drops failing bills; permitted member lists are built once per model and
 * kept in the page cache.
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

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.billimpexp.BillColGroup;
import kd.epm.eb.business.billimpexp.col.BaseDataCol;
import kd.epm.eb.business.billimpexp.col.ExcelCol;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.DataPermTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.pojo.DimMembPermTreeNode;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.billimpexp.handler.AbstractBillImportHandler;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.ss.usermodel.Workbook;

public class ExpenseBudgetAdjustImportPlugin extends AbstractBillImportHandler {


    //隐藏的字段
    private List<String> headHiddenColumns;
    /**
     * Prefixes of detail column keys to drop from the template; init appends groupnum and the
     * unused customdimN fields to this list.
     */
    private List<String> detailHiddenColumns;
    /**
     * Exact detail column keys that addBillColsInfo marks as mandatory.
     */
    private List<String> mustInputColumns;

    private IFormView iFormView;
    private String formKey;
    private Long modelId;
    /**
     * Bill type from the import parameters; the value "1" hides the group number column and skips
     * its relabeling.
     */
    private String billType;
    /**
     * Custom dimensions of the model, keyed by the detail field key. Column keys are matched
     * against key + "." and row values are read with the key itself; row grouping, query filters,
     * titles and permission checks all iterate this map.
     */
    private Map<String, Dimension> customDimMap;


    @Override
    public void init(IFormView formview, Map<String, Object> params, String entityKey) {
        super.init(formview, params, entityKey);
        iFormView = formview;
        formKey = entityKey;
        // The "model" parameter must be a Long, since any other type fails this cast with
        // ClassCastException.
        modelId = (Long)params.get("model");
        billType = (String) params.get("billtype");
        headHiddenColumns = AdjustImpExpUtil.getHeadHiddenColumns();
        detailHiddenColumns = AdjustImpExpUtil.getDetailHiddenColumns();
        mustInputColumns = AdjustImpExpUtil.getMustInputColumns();
        // Comparing from the literal side keeps a missing billtype parameter from throwing; it is
        // simply treated as not type 1.
        if ("1".equals(billType)) { //单据类型为1时，不需要调剂组号字段
            detailHiddenColumns.add("groupnum");
        }

        customDimMap = AdjustImpExpUtil.getCustomDimsByModel(modelId);//自定义维度
        int maxCustomDimSize = customDimMap.size();
        // Example: a model with 2 custom dimensions gives i = 3..6, so customdim3 to customdim6
        // are hidden; with 6 or more the loop does not run.
        for (int i = maxCustomDimSize + 1; i < 7; i++) { //隐藏超出模型自定义维度数量的字段
            detailHiddenColumns.add("customdim" + i);
        }
    }

    @Override
    public void addBillColsInfo(BillColGroup colConfig) {
        super.addBillColsInfo(colConfig);

        // Head columns are removed by prefix match, so a hidden entry also drops sub-columns such
        // as key.number. Removal goes through the iterator so the map can change while it is
        // walked.
        Map<String, ExcelCol> headColumnMap = colConfig.getBaseCols();
        Iterator<Map.Entry<String, ExcelCol>> headIterator = headColumnMap.entrySet().iterator();
        while (headIterator.hasNext()) {
            Map.Entry<String, ExcelCol> headEntry = headIterator.next();
            String fieldKey = headEntry.getKey();
            for (String column : headHiddenColumns) {
                if (fieldKey.startsWith(column)) { //不需要的字段去掉
                    headIterator.remove();
                    break;
                }
            }
        }

        Map<String, BillColGroup> childMap = colConfig.getChildEntrys();
        Iterator<Map.Entry<String, BillColGroup>> childIterator = childMap.entrySet().iterator();
        while (childIterator.hasNext()) {
            Map.Entry<String, BillColGroup> childEntry = childIterator.next();
            String fieldKey = childEntry.getKey();
            // The entryentity child group is dropped as a whole. Only adjdetailentity is adjusted
            // below, and any other child group is left unchanged.
            if ("entryentity".equals(fieldKey)) {
                childIterator.remove();
                continue;
            }

            if ("adjdetailentity".equals(fieldKey)) {
                BillColGroup billColGroup = childEntry.getValue();
                billColGroup.setMustInput(true); //分录字段必填
                Map<String, ExcelCol> detailColumnMap = billColGroup.getBaseCols();
                Iterator<Map.Entry<String, ExcelCol>> detailIterator = detailColumnMap.entrySet().iterator();
                while (detailIterator.hasNext()) {
                    Map.Entry<String, ExcelCol> excelColEntry = detailIterator.next();
                    String key = excelColEntry.getKey();
                    ExcelCol excelCol = excelColEntry.getValue();

                    if (mustInputColumns.contains(key)) { //字段设置为必填
                        excelCol.setMustInput(true);
                    }

                    // For bill types other than 1 the group number gets its title and becomes
                    // mandatory; for type 1 it was added to the hidden list in init and is removed
                    // further down.
                    if ("groupnum".equals(key) && !"1".equals(billType)) {
                        excelCol.setTitle(ResManager.loadKDString("调剂组号","OverallBudgetAdjustImportPlugin_1",
                                "epm-eb-formplugin"));
                        excelCol.setMustInput(true);//字段必填
                    }


                    // Columns under a custom dimension key take that dimension's display name. The
                    // cast assumes every such column is a BaseDataCol.
                    for (Map.Entry<String, Dimension> customDimEntry : customDimMap.entrySet()) { //设置自定义维度名称
                        String customDimKey = customDimEntry.getKey() + ".";
                        Dimension customDim = customDimEntry.getValue();
                        if (key.startsWith(customDimKey)) {
                            BaseDataCol col = (BaseDataCol)excelCol;
                            col.setTitle(customDim.getName());
                            col.setCombineQ(false);
                        }
                    }

                    // Hidden columns are removed after relabeling, so a column that is both
                    // relabeled and hidden is simply dropped.
                    for (String column : detailHiddenColumns) {//分录中不需要的字段去掉
                        if (key.startsWith(column)) {
                            detailIterator.remove();
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void beforeBaseDataQuery(List<QFilter> qFilterList, String baseDataKey, String colKey) {
        super.beforeBaseDataQuery(qFilterList, baseDataKey, colKey);
        // The shared model filter from AdjustImpExpUtil is applied first, and then the extra
        // filters for specific member trees.
        AdjustImpExpUtil.setBaseDataQuery(qFilterList, baseDataKey, modelId);

        if ("epm_versionmembertree".equals(baseDataKey)) {//版本 剔除实际版本
            qFilterList.add(new QFilter("isactual", "!=", "1"));
        } else if ("epm_entitymembertree".equals(baseDataKey)) { //组织，剔除汇率
            qFilterList.add(new QFilter("number", "!=", "RatePreset"));
        } else if ("epm_userdefinedmembertree".equals(baseDataKey)) { //自定义维度
            // The custom dimension is found from the column key. If colKey matches no custom
            // dimension, the filter compares against an empty number.
            qFilterList.add(new QFilter("dimension.number", "=", getCustomDimNumber(colKey)));
        }
    }

    /**
     * Returns the number of the first custom dimension whose key + "." prefixes colKey; for
     * example, "customdim2.number" under key customdim2 gives that dimension's number. It returns
     * an empty string when nothing matches.
     */
    private String getCustomDimNumber(String colKey) {
        String customDimNumber = "";
        for (Map.Entry<String, Dimension> customDimEntry : customDimMap.entrySet()) {  //按自定义维度字段的名称查询维度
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
        // The header check removes failing bills from billMap first, so the detail check only sees
        // bills that passed it.
        checkBillHeaderColumn(billObjs); //校验头数据
        checkBillDetailColumn(billObjs); //校验明细
    }

    @Override
    public void addOpLog(String entityKey, int sussSize, int errorSize, Collection<DynamicObject> savedBillobjs,
        StringBuilder logInfo) {
        super.addOpLog(entityKey, sussSize, errorSize, savedBillobjs, logInfo);
        AdjustImpExpUtil.saveOperateLog(savedBillobjs, logInfo);
    }

    @Override
    public void afterReadOneBill(int billSeq, DynamicObject billObj) {
        super.afterReadOneBill(billSeq, billObj);
        // Header values are filled before detail values; both run on every bill as soon as it is
        // read, before any validation.
        setBillHeadHiddenColumnValue(billObj);
        setBillDetailHiddenColumnValue(billObj);
    }

    private void setBillHeadHiddenColumnValue(DynamicObject billObj) {
        // The code rule service builds the bill number from formKey and billObj before applier,
        // company and the other header fields below are set on the object.
        ICodeRuleService service = (ICodeRuleService)ServiceFactory.getService("ICodeRuleService");
        String billNumber = service.getNumber(formKey, billObj, null);
        Long userId = UserUtils.getUserId();
        // The user info map supplies the company, department and position for the current user,
        // who is recorded as the applier.
        Map<String, String> userInfo = AdjustImpExpUtil.getUserInfo(userId);

        billObj.set("billno", billNumber);
        billObj.set("applier", userId);
        billObj.set("company", userInfo.get("company"));
        billObj.set("department", userInfo.get("department"));
        billObj.set("position", userInfo.get("position"));
        // Each imported bill starts with status "A", today's date and the bill type taken from the
        // import parameters.
        billObj.set("billstatus", "A");
        billObj.set("billtype", billType);
        billObj.set("applydate", new Date());
        billObj.set("model", modelId);
        //数据类型字段
        billObj.set("datatype", getDataType(modelId));
        //变动类型
        billObj.set("changetype", getChangeType(modelId));
    }

    /**
     * Groups rows by entity!!account!!custom dimension numbers, leaving out the period, and
     * collects distinct periods in order of first appearance. Each row then gets ordersign =
     * groupIndex:periodPosition. Example: rows (E1,A1,P1), (E1,A1,P2), (E2,A1,P1) give periods
     * [P1,P2], and the rows get 0:1, 0:2 and 1:1 if E1!!A1 is iterated first. Group indexes follow
     * HashMap iteration order, not row order.
     */
    private void setBillDetailHiddenColumnValue(DynamicObject billObj) {

        //调整的期间去重，按出现的顺序排序
        DynamicObjectCollection billDetails = billObj.getDynamicObjectCollection("adjdetailentity");
        List<String> periodNums = new ArrayList<>(billDetails.size());
        Map<String, List<DynamicObject>> billDetailMap = new HashMap<>(billDetails.size());
        for (DynamicObject billDetail : billDetails) {
            StringBuilder rowCustomDims = new StringBuilder(); //行的维度组合
            //按 组织-科目-自定义维度 分组，ordersign = 组合序号:期间序号
            String entityNumber = billDetail.getString("entity.number");
            String accountNumber = billDetail.getString("account.number");
            rowCustomDims.append(entityNumber).append("!!").append(accountNumber);

            for (Map.Entry<String, Dimension> customDimEntry : customDimMap.entrySet()) {
                String customDimKey = customDimEntry.getKey();
                DynamicObject customDimObj = billDetail.getDynamicObject(customDimKey);
                // A missing custom dimension adds nothing to the key; such rows are rejected later
                // by isRowCustomDimEmpty in beforeSaveData.
                if (customDimObj != null) {
                    rowCustomDims.append("!!").append(customDimObj.getString("number"));
                }
            }

            if(billDetailMap.containsKey(rowCustomDims.toString())) {
                List<DynamicObject> detailBillList = billDetailMap.get(rowCustomDims.toString());
                detailBillList.add(billDetail);
            } else {
                List<DynamicObject> detailBillList = new ArrayList<>(billDetails.size());
                detailBillList.add(billDetail);
                billDetailMap.put(rowCustomDims.toString(), detailBillList);
            }

            String periodNum = billDetail.getString("period.number");
            if (!periodNums.contains(periodNum)) {
                periodNums.add(periodNum);
            }
        }

        int i = 0;
        for (Map.Entry<String, List<DynamicObject>> billEntry : billDetailMap.entrySet()) {
            List<DynamicObject> billDetailList = billEntry.getValue();
            for (int j = 0; j < billDetailList.size(); j++) {
                DynamicObject billDetail = billDetailList.get(j);
                String periodNumber = billDetail.getString("period.number");
                // Every row's period was added to periodNums above, so index is never -1; adding 1
                // makes positions 1-based.
                int index = periodNums.indexOf(periodNumber);
                billDetail.set("ordersign", i + ":" + (index + 1));
                // The final amount starts as a copy of the imported adjustment amount, read as a
                // string.
                billDetail.set("finaldata", billDetail.getString("adjustdata"));
            }
            i++;
        }
    }

    /**
     * Checks only the version and currency permissions of each bill. Failing sequence numbers are
     * collected and removed after the loop, because billMap cannot be changed while it is
     * iterated.
     */
    private void checkBillHeaderColumn(Map<Integer, DynamicObject> billMap) {
        Set<Integer> errorBillSeqs = new HashSet<>(billMap.size());
        for (Map.Entry<Integer, DynamicObject> billEntry : billMap.entrySet()) {
            Integer billSeq = billEntry.getKey();
            DynamicObject billObj = billEntry.getValue();
            boolean hasPerm = hasPermForDimMember(billObj, billSeq, errorBillSeqs); //校验维度权限
            if (!hasPerm) {
                continue;
            }
        }
        errorBillSeqs.forEach(billMap::remove);
    }

    /**
     * Checks detail rows one at a time and stops at the first row that fails, logging only that
     * error. It also fills the multperiod field with the distinct periods it saw and rejects bills
     * that span 20 or more periods.
     */
    private void checkBillDetailColumn(Map<Integer, DynamicObject> billMap) {
        Set<Integer> errorBillSeqs = new HashSet<>(billMap.size());
        for (Map.Entry<Integer, DynamicObject> billEntry : billMap.entrySet()) {
            Integer billSeq = billEntry.getKey();
            DynamicObject billObj = billEntry.getValue();
            //计算期间
            List<Long> periodIds = new ArrayList<>(16);
            //期间多选字段
            DynamicObjectCollection budgetPeriods = billObj.getDynamicObjectCollection("multperiod");

            DynamicObjectCollection billDetails = billObj.getDynamicObjectCollection("adjdetailentity");
            //校验行自定义维度组合是否有重复的
            Set<String> rowCustomDimSet = new HashSet<>(billDetails.size()); //行的维度组合集合
            for (int i = 0; i < billDetails.size(); i++) {
                DynamicObject billDetail = billDetails.get(i);

                Long periodId = billDetail.getLong("period.id");
                if (!periodIds.contains(periodId)) {
                    periodIds.add(periodId);

                    DynamicObject period = budgetPeriods.addNew();
                    period.set("fbasedataid_id", periodId);
                }

                BigDecimal adjustData = billDetail.getBigDecimal("adjustdata");
                // The scale of the BigDecimal decides this check, so 12.5 (scale 1) passes and
                // 12.345 (scale 3) is rejected.
                if (adjustData.scale() > 2) {
                    errorBillSeqs.add(billSeq);
                    addErrorLog(billDetail, ResManager.loadKDString("调整金额只能保留2位小数","OverallBudgetAdjustImportPlugin_16",
                            "epm-eb-formplugin"));
                    break;
                }
                String groupNum = billDetail.getString("groupnum");
                // An empty group number is allowed; a non-empty one must pass
                // AdjustImpExpUtil.isNumber.
                if (StringUtils.isNotEmpty(groupNum) && !AdjustImpExpUtil.isNumber(groupNum)) {
                    errorBillSeqs.add(billSeq);
                    addErrorLog(billDetail, ResManager.loadKDString("单据分录的调剂组号只能是数字","OverallBudgetAdjustImportPlugin_2",
                            "epm-eb-formplugin"));
                    break;
                }

                // The empty check runs first, so later steps can read every custom dimension of
                // the row; hasPermForDetailDimMember relies on these values not being null.
                boolean isEmpty = isRowCustomDimEmpty(billDetail, billSeq, errorBillSeqs); //校验行自定义维度组合是否有空的
                if (isEmpty) {
                    break;
                }

                // The duplicate key here includes the period, unlike the grouping key in
                // setBillDetailHiddenColumnValue, so the same combination in different periods is
                // allowed. rowCustomDimSet is new for each bill, so duplicates are only detected
                // within one bill.
                boolean isSame =  isRowCustomDimSame(billDetail, rowCustomDimSet); //校验行自定义维度组合是否有相同的
                if (isSame) {
                    errorBillSeqs.add(billSeq);
                    addErrorLog(billDetail, ResManager.loadKDString("单据分录存在相同的维度组合","OverallBudgetAdjustImportPlugin_3", "epm-eb-formplugin"));
                    break;
                }

                // Write permission is checked last and logs its own error; it adds the sequence to
                // errorBillSeqs by itself.
                boolean hasPerm = hasPermForDetailDimMember(billDetail, billSeq, errorBillSeqs); //校验各维度成员写权限
                if (!hasPerm) {
                    break;
                }
            }

            // This runs even after a row-level failure. The set removes duplicate sequence
            // numbers, so 19 distinct periods pass and 20 are rejected.
            if (periodIds.size() >= 20) {
                errorBillSeqs.add(billSeq);
                addErrorLog(billObj, ResManager.loadKDString("期间成员数量请选择20个以内的期间","OverallBudgetAdjustImportPlugin_4",
                        "epm-eb-formplugin"));
            }
        }

        errorBillSeqs.forEach(billMap::remove);
    }

    /**
     * Version is checked before currency, and the method returns at the first failure, so only one
     * error is logged. A dimension with no entry in the permission map rejects every member.
     */
    private boolean hasPermForDimMember(DynamicObject billObj, Integer billSeq, Set<Integer> errorBillSeqSet) {
        Map<String,List<String>> perDimMemberMap = getPermDimMembers();

        //版本
        String versionNumber = billObj.getString("version.number");
        List<String> permVersionMembers = perDimMemberMap.get(SysDimensionEnum.Version.getNumber());
        if (CollectionUtils.isEmpty(permVersionMembers) || !permVersionMembers.contains(versionNumber)) {
            errorBillSeqSet.add(billSeq);
            addErrorLog(billObj, ResManager.loadResFormat("版本的成员编码【%1】没有权限或为非明细节点", "OverallBudgetAdjustImportPlugin_7",
                    "epm-eb-formplugin", versionNumber));

            return false;
        }

        //币种
        String currencyNumber = billObj.getString("currency.number");
        List<String> permCurrencyMembers = perDimMemberMap.get(SysDimensionEnum.Currency.getNumber());
        if (CollectionUtils.isEmpty(permCurrencyMembers) || !permCurrencyMembers.contains(currencyNumber)) {
            errorBillSeqSet.add(billSeq);
            addErrorLog(billObj, ResManager.loadResFormat("币种的成员编码【%1】没有权限或为非明细节点", "OverallBudgetAdjustImportPlugin_8",
                    "epm-eb-formplugin", currencyNumber));

            return false;
        }

        return true;
    }

    /**
     * Checks entity, account and then each custom dimension, returning false at the first member
     * that is not in the permitted list. This assumes isRowCustomDimEmpty has already passed for
     * the row, because customDimObj is used without a null check.
     */
    private boolean hasPermForDetailDimMember(DynamicObject billDetail, Integer billSeq, Set<Integer> errorBillSeqSet) {
        Map<String,List<String>> perDimMemberMap = getPermDimMembers();

        //组织
        String entityNumber = billDetail.getString("entity.number");
        //科目
        String accountNumber = billDetail.getString("account.number");
        List<String> permEntityMembers = perDimMemberMap.get(SysDimensionEnum.Entity.getNumber());
        if (CollectionUtils.isEmpty(permEntityMembers) || !permEntityMembers.contains(entityNumber)) {
            errorBillSeqSet.add(billSeq);
            addErrorLog(billDetail, ResManager.loadResFormat("组织的成员编码【%1】没有权限或为非明细节点", "OverallBudgetAdjustImportPlugin_9",
                    "epm-eb-formplugin", entityNumber));

            return false;
        }
        List<String> permAccountMembers = perDimMemberMap.get(SysDimensionEnum.Account.getNumber());
        if (CollectionUtils.isEmpty(permAccountMembers) || !permAccountMembers.contains(accountNumber)) {
            errorBillSeqSet.add(billSeq);
            addErrorLog(billDetail, ResManager.loadResFormat("科目的成员编码【%1】没有权限或为非明细节点", "OverallBudgetAdjustImportPlugin_10",
                    "epm-eb-formplugin", accountNumber));

            return false;
        }

        //自定义维度
        for (Map.Entry<String, Dimension> customDimEntry : customDimMap.entrySet()) {
            String customDimKey = customDimEntry.getKey();
            Dimension customDimension = customDimEntry.getValue();
            DynamicObject customDimObj = billDetail.getDynamicObject(customDimKey);
            String customDimNumber = customDimObj.getString("number");
            List<String> permCustomDimMembers = perDimMemberMap.get(customDimension.getNumber());
            if (CollectionUtils.isEmpty(permCustomDimMembers) || !permCustomDimMembers.contains(customDimNumber)) {
                errorBillSeqSet.add(billSeq);
                addErrorLog(billDetail, ResManager.loadResFormat("%1的成员编码【%2】没有权限或为非明细节点",
                        "OverallBudgetAdjustImportPlugin_12", "epm-eb-formplugin", customDimension.getName(),
                        customDimNumber));

                return false;
            }
        }

        return true;
    }


    /**
     * Returns, per dimension number, the member numbers the user may write. The map is cached in
     * the page cache under eb_dim_ plus the model id, so later calls on the same page deserialize
     * it instead of querying again.
     */
    private Map<String, List<String>> getPermDimMembers() {
        String bgmDims = iFormView.getPageCache().get("eb_dim_" + modelId);
        if (bgmDims != null) {
            return (Map<String,List<String>>)SerializationUtils.deSerializeFromBase64(bgmDims);
        }



        Map<String, List<String>> permDimMemberMap = new HashMap<>(16);
        List<String> dimNumbers = Arrays.asList("Entity", "Account", "Year", "Period", "Version", "Currency");

        //获取模型下的维度
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        // Loads the named system dimensions plus every non-system (custom) dimension of the model,
        // ordered by dseq.
        qfBuilder.add(new QFilter("number", "in", dimNumbers)
                .or(new QFilter("issysdimension", "=", Boolean.FALSE)));
        DynamicObjectCollection dimensionList = QueryServiceHelper.query("epm_dimension",
                "id,number,name,membermodel", qfBuilder.toArray(), "dseq");

        for (DynamicObject dimensionObj : dimensionList) {
            String dimensionNumber = dimensionObj.getString("number");
            //取得一个维度在一个方案下的所有权限成员信息
            Set<Long> writePermMembIds = DimMembPermHelper.getPermMembIds(dimensionNumber, modelId, 0L,
                    DataPermTypeEnum.WRITE, true);
            List<String> memberList = new ArrayList<>(16);
            //取得当前用户对该维度的权限树
            DimMembPermTreeNode memberTreeNodeList = DimMembPermUtil.getMembTreeNodeWithDataPerm(modelId, 0L,
                    UserUtils.getUserId(), dimensionNumber);
            if (memberTreeNodeList != null) {
                List<DimMembPermTreeNode> memberTreeNodes = memberTreeNodeList.getChildren();
                // A dimension whose permission tree has no children gets no map entry, so every
                // member check on it fails.
                if(CollectionUtils.isEmpty(memberTreeNodes)){
                    continue;
                }
                for (DimMembPermTreeNode memberTreeNode : memberTreeNodes) {
                    parsePermTree(memberList, memberTreeNode, writePermMembIds);
                }
                permDimMemberMap.put(dimensionNumber, memberList);
            }
        }

        // The whole map is serialized to Base64 so it can be kept in the string-valued page cache.
        iFormView.getPageCache().put("eb_dim_" + modelId, SerializationUtils.serializeToBase64(permDimMemberMap));
        return permDimMemberMap;
    }
    
    /**
     * Walks the tree depth first and adds only leaf member numbers, so parent nodes never appear
     * in the list. Example: root → A → {A1, A2} adds A1 and A2, each only if its id is in
     * writePermMembIds when that set is not null.
     */
    private void parsePermTree(List<String> memberList, DimMembPermTreeNode child, Set<Long> writePermMembIds){
        List<DimMembPermTreeNode> children = child.getChildren();
        if(children.size()>0){
            for(DimMembPermTreeNode treeNode : children ){
                parsePermTree(memberList, treeNode, writePermMembIds);
            }
        }else{
            //writePermMembIds为空时不按写权限过滤
            if(writePermMembIds != null && !writePermMembIds.contains(child.getMembId())){
                return;
            }
            memberList.add(child.getMembNumber());
        }
    }


    /**
     * Returns true at the first custom dimension with no value and logs an error that names that
     * dimension; it also adds the bill sequence to errorBillSeqSet itself.
     */
    private boolean isRowCustomDimEmpty(DynamicObject billDetail, Integer billSeq, Set<Integer> errorBillSeqSet) {
        boolean isEmpty = false;
        for (Map.Entry<String, Dimension> customDimEntry : customDimMap.entrySet()) { //遍历自定义维度
            String customDimKey = customDimEntry.getKey();
            Dimension customDim = customDimEntry.getValue();
            DynamicObject customDimObj = billDetail.getDynamicObject(customDimKey);
            if (customDimObj == null) { //自定义维度的字段，校验是否为空
                errorBillSeqSet.add(billSeq);
                addErrorLog(billDetail, ResManager.loadResFormat("%1.编码为空", "OverallBudgetAdjustImportPlugin_13",
                        "epm-eb-formplugin", customDim.getName()));
                isEmpty = true;
                break;
            }
        }
        return isEmpty;
    }

    /**
     * Builds period!!entity!!account!!custom numbers and reports true when the same key was
     * already seen for this bill; otherwise it records the key for later rows.
     */
    private boolean isRowCustomDimSame(DynamicObject billDetail, Set<String> rowCustomDimSet) {
        boolean isSame = false;
        StringBuilder rowCustomDims = new StringBuilder(); //行的维度组合
        String periodNumber = billDetail.getString("period.number");
        String entityNumber = billDetail.getString("entity.number");
        String accountNumber = billDetail.getString("account.number");
        rowCustomDims.append(periodNumber).append("!!").append(entityNumber).append("!!").append(accountNumber);

        for (Map.Entry<String, Dimension> customDimEntry : customDimMap.entrySet()) { //遍历自定义维度
            String customDimKey = customDimEntry.getKey();
            DynamicObject customDimObj = billDetail.getDynamicObject(customDimKey);
            if (customDimObj != null) {
                rowCustomDims.append("!!").append(customDimObj.getString("number"));
            }
        }

        //判断维度组合是否重复
        if (StringUtils.isNotEmpty(rowCustomDims.toString())) {
            if (rowCustomDimSet.contains(rowCustomDims.toString())) { //同一个
                isSame = true;
            } else {
                rowCustomDimSet.add(rowCustomDims.toString());
            }
        }
        return isSame;
    }

    /**
     * Returns the id of the model's "Budget" data type member as a string; it is stored in the
     * datatype header field.
     */
    public String getDataType(Long modelId){
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and(new QFilter("number", "=", "Budget"));
        DynamicObject memberObj = QueryServiceHelper.queryOne("epm_datatypemembertree", "id", qFilter.toArray());
        return memberObj.getString("id");
    }

    /**
     * Returns the id of the model's "CurrentPeriod" change type member, which is stored in the
     * changetype header field.
     */
    public String getChangeType(Long modelId){
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and(new QFilter("number", "=", "CurrentPeriod"));
        DynamicObject memberObj = QueryServiceHelper.queryOne("epm_changetypemembertree", "id", qFilter.toArray());
        return memberObj.getString("id");
    }
}
