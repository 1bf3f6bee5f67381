/*
 * Builds the Excel sheets used to import and export central schemes, and loads the model data used
 * to check imported rows. A single instance is created when the class loads, and its constructor
 * fills the static lists of column titles, range names and status labels. createDimRangeSheet
 * writes a lookup sheet of member codes and names from getDimInfo, and createDimExplain writes an
 * instructions sheet. modifyTitleRow rewrites the first three rows of sheet 0, and
 * checkTemplateFormat compares an uploaded header row against the same titles.
 * getBizModelToDimMemberInfoMap and getCentralSchemeDataOfModel query existing members and schemes
 * so imported values can be checked against them.
 */
package kd.epm.eb.formplugin.centerscheme;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.centralapproval.SimpleMemberDto;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.utils.excel.BgExcelWriter;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public class CentralSchemeImportExportUtils {
    /**
     * Fifteen localized template column titles, in column order; a leading asterisk marks a
     * required column. modifyTitleRow writes them and checkTemplateFormat compares against them,
     * so both depend on this order.
     */
    private static List<String> commonTitle;
    private static List<String> rangeApproveEntityList;

    private static List<String> rangeApproveAccountList;

    private static List<String> status;

    /**
     * Private so the static lists are filled only through the single instance created below.
     */
    private CentralSchemeImportExportUtils() {
        initParams();

    }

    /**
     * Created during class initialization, after the static fields above are declared. Those
     * fields have no initializers, so the values the constructor assigns are not reset, and the
     * lists are filled before getInstance can return.
     */
    private static final CentralSchemeImportExportUtils instance = new CentralSchemeImportExportUtils();

    public static CentralSchemeImportExportUtils getInstance() {
        return instance;
    }

    /**
     * Arrays.asList gives fixed-size lists, so callers of the getters below cannot add or remove
     * entries. Every caller shares these same list objects.
     */
    private final void initParams() {
        // 初始化参数，只需要执行一次即可
        commonTitle = Arrays.asList(
                ResManager.loadKDString("*归口方案编码", "CentralSchemeImportExportUtils_0", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("*归口方案名称", "CentralSchemeImportExportUtils_1", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("*业务模型编码", "CentralSchemeImportExportUtils_2", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("业务模型名称", "CentralSchemeImportExportUtils_3", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("*归口组织编码", "CentralSchemeImportExportUtils_4", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("归口组织名称", "CentralSchemeImportExportUtils_5", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("*审批编制组织编码（Entity)", "CentralSchemeImportExportUtils_6", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("审批编制组织名称", "CentralSchemeImportExportUtils_7", "epm-eb-formplugin",new Object[0]),
                ResManager.loadKDString("*审批编制组织范围", "CentralSchemeImportExportUtils_8", "epm-eb-formplugin",new Object[0]),
                ResManager.loadKDString("*审批科目编码", "CentralSchemeImportExportUtils_9", "epm-eb-formplugin",new Object[0]),
                ResManager.loadKDString("审批科目名称", "CentralSchemeImportExportUtils_10", "epm-eb-formplugin",new Object[0]),
                ResManager.loadKDString("*审批科目范围", "CentralSchemeImportExportUtils_11", "epm-eb-formplugin",new Object[0]),
                ResManager.loadKDString("*审批人编码", "CentralSchemeImportExportUtils_12", "epm-eb-formplugin",new Object[0]),
                ResManager.loadKDString("审批人名称", "CentralSchemeImportExportUtils_13", "epm-eb-formplugin",new Object[0]),
                ResManager.loadKDString("*状态", "CentralSchemeImportExportUtils_14", "epm-eb-formplugin",new Object[0])
        );

        // Entity range offers four range names, while the account list below offers seven. An
        // imported range can be checked by membership in the matching list.
        rangeApproveEntityList = Arrays.asList(RangeEnum.ONLY.getName(), RangeEnum.DIRECTSUB_EXCLUDE.getName(),
                RangeEnum.DIRECTSUB.getName(), RangeEnum.ALL_DETAIL.getName()
        );
        rangeApproveAccountList = Arrays.asList(RangeEnum.ONLY.getName(), RangeEnum.DIRECTSUB_EXCLUDE.getName(),
                RangeEnum.DIRECTSUB.getName(), RangeEnum.ALL_EXCLUDE.getName(), RangeEnum.ALL.getName(),
                RangeEnum.ALL_DETAIL.getName(), RangeEnum.ALL_NOTDETAIL.getName()
        );
        status = Arrays.asList(
                ResManager.loadKDString("启用", "CentralSchemeImportExportUtils_15", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("关闭", "CentralSchemeImportExportUtils_16", "epm-eb-formplugin", new Object[0])
        );
    }


    /**
     * Returns the shared static list itself, not a copy.
     */
    public List<String> getRangeApproveEntityList() {
        return rangeApproveEntityList;
    }

    public List<String> getRangeApproveAccountList() {
        return rangeApproveAccountList;
    }

    public List<String> getStatus() {
        return status;
    }

    /**
     * @param modelId 模型id
     * @apiNote 创建维度范围对照表
     */
    public void createDimRangeSheet(BgExcelWriter excelWriter, Long modelId) {
        // The two header rows and all data rows written below go into this lookup sheet.
        excelWriter.createSheet(ResManager.loadKDString("维度范围对照表", "CentralSchemeImportExportUtils_17", "epm-eb-formplugin", new Object[0]));
        //插入表头
        excelWriter.createRow(getHeader0());
        excelWriter.createRow(getHeader1());

        //插入维度数据
        Map<String, Set<SimpleMemberDto>> allDimInfo = getDimInfo(modelId);
        // getOrDefault covers the empty map that getDimInfo returns when the model has no business
        // models. In that case size is 0 and only the two header rows are written.
        Set<SimpleMemberDto> bizRanges = allDimInfo.getOrDefault("bizRange", new HashSet<>());
        Set<SimpleMemberDto> entities = allDimInfo.getOrDefault("Entity", new HashSet<>());
        Set<SimpleMemberDto> accounts = allDimInfo.getOrDefault("Account", new HashSet<>());
        Set<SimpleMemberDto> approvers = allDimInfo.getOrDefault("approvers", new HashSet<>());


        // One row per entry of the longest set, so that no member is dropped. For example, with 3
        // business models, 120 entities, 40 accounts and 500 users, 500 rows are written. After
        // row 3 the business model cells are empty strings, and after row 40 the account cells are
        // too.
        int size = Math.max(bizRanges.size(), Math.max(entities.size(), Math.max(accounts.size(), approvers.size())));

        // Each iterator walks its own set independently, so a row does not link its business
        // model, entity, account and approver to each other. The sets are HashSets, so the order
        // follows hashing, not codes.
        final Iterator<SimpleMemberDto> bizRangesIterator = bizRanges.iterator();
        final Iterator<SimpleMemberDto> entitiesIterator = entities.iterator();
        final Iterator<SimpleMemberDto> accountsIterator = accounts.iterator();
        final Iterator<SimpleMemberDto> approversIterator = approvers.iterator();

        for (int i = 0; i < size; i++) {
            String bizRangeNumber = "";
            String bizRangeName = "";
            String entityNumber = "";
            String entityName = "";
            String accountNumber = "";
            String accountName = "";
            String approverNumber = "";
            String approverName = "";
            if (bizRangesIterator.hasNext()) {
                SimpleMemberDto next = bizRangesIterator.next();
                bizRangeNumber = next.getNumber();
                bizRangeName = next.getName();
            }
            if (entitiesIterator.hasNext()) {
                SimpleMemberDto next = entitiesIterator.next();
                entityNumber = next.getNumber();
                entityName = next.getName();
            }
            if (accountsIterator.hasNext()) {
                SimpleMemberDto next = accountsIterator.next();
                accountNumber = next.getNumber();
                accountName = next.getName();
            }
            if (approversIterator.hasNext()) {
                SimpleMemberDto next = approversIterator.next();
                approverNumber = next.getNumber();
                approverName = next.getName();
            }
            // Columns 0, 3, 6 and 9 stay blank as separators, matching the blank cells in both
            // header rows. Codes and names go in columns 1-2, 4-5, 7-8 and 10-11.
            excelWriter.createRow(new Object[]{"", bizRangeNumber, bizRangeName, "", entityNumber,
                    entityName, "", accountNumber, accountName, "", approverNumber, approverName});

        }


    }

    /**
     * Column 0 holds the block label, and each block is a number and name pair after a blank
     * separator.
     */
    private List<String> getHeader0() {
        final String dimRange = ResManager.loadKDString("维度范围", "CentralSchemeImportExportUtils_18", "epm-eb-formplugin", new Object[0]);
        final String number = ResManager.loadKDString("编码", "CentralSchemeImportExportUtils_19", "epm-eb-formplugin", new Object[0]);
        final String name = ResManager.loadKDString("名称", "CentralSchemeImportExportUtils_20", "epm-eb-formplugin", new Object[0]);
        return Arrays.asList(dimRange, number, name
                , "", number, name
                , "", number, name
                , "", number, name);
    }

    /**
     * The first cell of each pair holds a dimension key. bizRange, Entity and Account match the
     * map keys from getDimInfo, but the approver block is labelled Person while its map key is
     * approvers.
     */
    private List<String> getHeader1() {
        final String bizRange = ResManager.loadKDString("业务模型", "CentralSchemeImportExportUtils_21", "epm-eb-formplugin", new Object[0]);
        final String entity = ResManager.loadKDString("组织", "CentralSchemeImportExportUtils_22", "epm-eb-formplugin", new Object[0]);
        final String account = ResManager.loadKDString("科目", "CentralSchemeImportExportUtils_23", "epm-eb-formplugin", new Object[0]);
        final String approver = ResManager.loadKDString("审批人", "CentralSchemeImportExportUtils_24", "epm-eb-formplugin", new Object[0]);
        return Arrays.asList("", "bizRange", bizRange, ""
                , "Entity", entity, ""
                , "Account", account, ""
                , "Person", approver);

    }

    /**
     * @param modelId 模型id
     * @return 返回多个维度
     * @apiNote 获取模型中的所有成员信息
     */
    public Map<String, Set<SimpleMemberDto>> getDimInfo(Long modelId) {
        // The result is keyed by "bizRange", "Entity", "Account" and "approvers".
        Map<String, Set<SimpleMemberDto>> dimInfo = new HashMap<>(16);
        DynamicObjectCollection bizModels = QueryServiceHelper.query(
                "eb_businessmodel",
                "id,name,number",
                new QFilter[]{new QFilter("model", "=", modelId)}
        );
        // With no business models the method returns an empty map, so even the approver key is
        // absent.
        if (bizModels == null || bizModels.isEmpty()) {
            return dimInfo;
        }
        // All member lookups for this model go through one cache helper.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Set<SimpleMemberDto> bizMembers = new HashSet<>();
        Set<SimpleMemberDto> accountMembers = new HashSet<>();
        Set<SimpleMemberDto> entityMembers = new HashSet<>();

        for (DynamicObject bizModel : bizModels) {
            SimpleMemberDto member = new SimpleMemberDto(bizModel.getLong("id"), bizModel.getString("name"), bizModel.getString("number"));
            bizMembers.add(member);
            // The full Account member list is fetched again for each business model and passed to
            // DimMembPermUtil with that model's id. Accounts from every business model end up
            // merged into one set.
            List<Member> accounts = modelCache.getMembers("Account");
            DimMembPermUtil.delAccountMembByBusModel(accounts, "Account", bizModel.getLong("id"));
            if (accounts != null) {
                accounts.forEach(k ->
                        accountMembers.add(new SimpleMemberDto(k.getId(), k.getName(), k.getNumber()))
                );
            }
            // The business model's Entity view id decides which Entity members are returned.
            // Members from all business models are merged into one set, as with accounts.
            Map<String, Long> viewsByBusModel = modelCache.getViewsByBusModel(bizModel.getLong("id"));
            List<Member> entities = modelCache.getMembers(viewsByBusModel.get("Entity"), "Entity");
            if (entities != null) {
                entities.forEach(k ->
                        entityMembers.add(new SimpleMemberDto(k.getId(), k.getName(), k.getNumber()))

                );
            }

        }
        // The user list does not depend on the model. It is added only when the model has at least
        // one business model.
        Set<SimpleMemberDto> persons = this.getBosUserInfo(false);
        dimInfo.put("approvers", persons);
        dimInfo.put("bizRange", bizMembers);
        dimInfo.put("Entity", entityMembers);
        dimInfo.put("Account", accountMembers);
        return dimInfo;
    }

    /**
     * Queries every user whose number and name both differ from the empty string. With isCheck
     * true it returns a set of user number strings; otherwise it returns SimpleMemberDto objects
     * holding id, name and number. The raw Set type leaves callers to cast. isCheck is unboxed, so
     * it must not be null.
     */
    public Set getBosUserInfo(Boolean isCheck) {
        Set<SimpleMemberDto> persons = new HashSet<>(16);
        Set<String> personNumbers = new HashSet<>(16);
        QFilter qf1 = new QFilter("number", "!=", "");
        qf1.and(new QFilter("name", "!=", ""));
        DynamicObjectCollection dynamicObjects = QueryServiceHelper
                .query("bos_user", "id,number,name", new QFilter[]{qf1});
        for (DynamicObject person : dynamicObjects) {
            persons.add(new SimpleMemberDto(
                    person.getLong("id"), person.getString("name"), person.getString("number")
            ));
            personNumbers.add(person.getString("number"));

        }
        // Both sets are filled on every call, whichever one is returned.
        if (isCheck) {
            return personNumbers;
        }
        return persons;
    }

    /**
     * 模板使用说明
     */
    public void createDimExplain(BgExcelWriter excelWriter) {
        // Writes a heading followed by two rules, one text cell per row. The first rule says that
        // rows after a scheme's first row belong to that scheme until the next scheme starts. The
        // second says that rows sharing a scheme code are imported as one scheme.
        excelWriter.createSheet(ResManager.loadKDString("模板使用说明", "CentralSchemeImportExportUtils_25", "epm-eb-formplugin", new Object[0]));
        List<String> explainInfo = Arrays.asList(
                ResManager.loadKDString("模板使用说明信息", "CentralSchemeImportExportUtils_26", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("1. 第一行归口方案（组织）到第二行归口方案（组织）之间的审批范围数据都属于第一个归口方案的审批范围；", "CentralSchemeImportExportUtils_27", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("2. 归口方案编码相同，视为同一条数据导入；归口方案编码不同视为不同数据导入", "CentralSchemeImportExportUtils_28", "epm-eb-formplugin", new Object[0])
        );
        for (String info : explainInfo) {
            excelWriter.createRow(new Object[]{info});
        }

    }


    /**
     * Returns true when the header does not match and false when it does. Each uploaded cell is
     * compared with the title at the same position, so a list of 15 matching titles returns false.
     * A single changed title, say at index 2, returns true. A shorter list checks only its own
     * length, so an empty list returns false. A list longer than 15 entries makes commonTitle.get
     * throw.
     */
    public Boolean checkTemplateFormat(List<String> strings) {
        for (int i = 0; i < strings.size(); i++) {
            if (!commonTitle.get(i).equals(strings.get(i))) {
                return true;
            }
        }
        return false;
    }


    /**
     * 校验元素:获取业务对象当前模型下的所有数据
     */
    public Map<String, Map<String, Set<String>>> getBizModelToDimMemberInfoMap(Long modelId) {
        // Builds a map from business model number to a map from "Account" and "Entity" to member
        // number sets. Imported codes can then be checked for a given business model.
        DynamicObjectCollection bizModels = QueryServiceHelper.query(
                "eb_businessmodel",
                "id,name,number",
                new QFilter[]{new QFilter("model", "=", modelId)}
        );
        Map<String, Map<String, Set<String>>> bizDimMemberMap = new HashMap<>(16);
        if (bizModels == null || bizModels.size() == 0) {
            return bizDimMemberMap;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // 业务对象：维度：成员number集合
        for (DynamicObject bizModel : bizModels) {
            Map<String, Set<String>> dimMemberMap = new HashMap<>(16);
            Set<String> accountMembers = new HashSet<>(16);
            List<Member> accounts = modelCache.getMembers("Account");
            // Unlike getDimInfo, this method uses the list returned by the DimMembPermUtil call as
            // that business model's account members.
            final List<Member> newMembers = DimMembPermUtil.delAccountMembByBusModel(accounts, "Account", bizModel.getLong("id"));
            if (newMembers != null) {
                newMembers.forEach(k ->
                        accountMembers.add(k.getNumber())
                );
            }
            Set<String> entityMembers = new HashSet<>(16);
            // Entity members come from the business model's own Entity view, as in getDimInfo.
            Map<String, Long> viewsByBusModel = modelCache.getViewsByBusModel(bizModel.getLong("id"));
            List<Member> entities = modelCache.getMembers(viewsByBusModel.get("Entity"), "Entity");
            if (entities != null) {
                entities.forEach(k ->
                        entityMembers.add(k.getNumber())
                );
            }
            dimMemberMap.put("Account", accountMembers);
            dimMemberMap.put("Entity", entityMembers);
            // Keyed by business model number, so two business models with the same number would
            // leave only the last one's sets.
            bizDimMemberMap.put(bizModel.getString("number"), dimMemberMap);
        }
        return bizDimMemberMap;
    }


    /**
     * @param modelId 模型id
     * @apiNote 获取当前模型下的数据: 归口方案名字集合，归口方案number集合，归口方案number到归口方案的映射
     */
    public CentralSchemeDataOfModel getCentralSchemeDataOfModel(Long modelId) {
        //所有名字集合
        Set<String> nameSet = new HashSet<>(16);
        //所有编码集合
        Set<String> numberSet = new HashSet<>(16);
        //number到记录的映射
        Map<String, SimpleCentralScheme> centralSchemeDtoMap = new HashMap<>(16);
        // Loads every scheme of the model with its name, number and the number of its business
        // model range. The name and number sets support duplicate checks, and the map supports
        // lookup by code.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_centralscheme",
                "name,number,bizrange.number",
                new QFilter("model", "=", modelId).toArray()
        );
        // A null result still gives empty sets and an empty map, never null, so callers need not
        // check for null.
        if (dynamicObjects == null) {
            return new CentralSchemeDataOfModel(nameSet, numberSet, centralSchemeDtoMap);
        }
        for (DynamicObject object : dynamicObjects) {
            nameSet.add(object.getString("name"));
            numberSet.add(object.getString("number"));
            SimpleCentralScheme centralSchemeDto = new SimpleCentralScheme();
            centralSchemeDto.setBizRangeNumber(object.getString("bizrange.number"));
            centralSchemeDto.setNumber(object.getString("number"));
            centralSchemeDto.setName(object.getString("name"));
            // Keyed by scheme number, so a repeated number keeps only the last record read.
            centralSchemeDtoMap.put(object.getString("number"), centralSchemeDto);
        }
        return new CentralSchemeDataOfModel(nameSet, numberSet, centralSchemeDtoMap);

    }


    /**
     * @param excelWriter  导入Excel
     * @param isErrorExcel 是否是错误Excel
     */
    public void modifyTitleRow(BgExcelWriter excelWriter, Boolean isErrorExcel) {
        // In an error file, column 0 is reserved for error details, so the title, required-field
        // note and column titles all move one column to the right.
        int startColIndex = isErrorExcel ? 1 : 0;
        // Renames the first sheet and relabels its first three rows: the template title, the
        // required-field note and the column titles.
        excelWriter.getWorkbook().setSheetName(0, ResManager.loadKDString("归口方案", "BgCenterSchemeListPlugin_3", "epm-eb-formplugin", new Object[0]));
        Sheet sheetAt = excelWriter.getWorkbook().getSheetAt(0);
        // POI returns null for rows and cells that were never created. Rows 0-2 of sheet 0, and
        // cells up to column 14 or 15, must already exist before this method runs.
        Row row0 = sheetAt.getRow(0);
        row0.getCell(startColIndex).setCellValue(ResManager.loadKDString("归口方案引入模板", "CentralSchemeImportExportUtils_29", "epm-eb-formplugin", new Object[0]));


        Row row1 = sheetAt.getRow(1);
        row1.getCell(startColIndex).setCellValue(ResManager.loadKDString("红色*必填", "CentralSchemeImportExportUtils_30", "epm-eb-formplugin", new Object[0]));


        Row row2 = sheetAt.getRow(2);

        if (isErrorExcel) {
            row2.getCell(0).setCellValue(ResManager.loadKDString("错误详情如下", "CentralSchemeImportExportUtils_31", "epm-eb-formplugin", new Object[0]));
        }
        // Titles fill columns 0-14 in a normal file and 1-15 in an error file. For example, the
        // required status title lands in column 15 when isErrorExcel is true.
        int i = startColIndex;
        for (String column : commonTitle) {
            row2.getCell(i).setCellValue(column);
            i++;
        }
    }


    /**
     * 返回当前模型下的归口方案数据
     */
    static class CentralSchemeDataOfModel {
        /**
         * The constructor assigns all three collections, replacing the empty defaults created by
         * the field initializers. getCentralSchemeDataOfModel always passes non-null collections.
         */
        public CentralSchemeDataOfModel(Set<String> allNames, Set<String> allNumbers, Map<String, SimpleCentralScheme> allNumberToSchemeMap) {
            this.allNames = allNames;
            this.allNumbers = allNumbers;
            this.allNumberToSchemeMap = allNumberToSchemeMap;
        }

        //所有名字集合
        private Set<String> allNames = new HashSet<>(16);
        //所有编码集合
        private Set<String> allNumbers = new HashSet<>(16);
        //number到记录的映射
        Map<String, SimpleCentralScheme> allNumberToSchemeMap = new HashMap<>(16);

        public Set<String> getAllNames() {
            return allNames;
        }

        public void setAllNames(Set<String> allNames) {
            this.allNames = allNames;
        }

        public Set<String> getAllNumbers() {
            return allNumbers;
        }

        public void setAllNumbers(Set<String> allNumbers) {
            this.allNumbers = allNumbers;
        }

        public Map<String, SimpleCentralScheme> getAllNumberToSchemeMap() {
            return allNumberToSchemeMap;
        }

        public void setAllNumberToSchemeMap(Map<String, SimpleCentralScheme> allNumberToSchemeMap) {
            this.allNumberToSchemeMap = allNumberToSchemeMap;
        }
    }

    /**
     * 返回当前模型下的归口方案，只要归口方案最基础的信息
     */
    static class SimpleCentralScheme {
        /**
         * Holds only the name, the number and the business model range number. The number also
         * serves as the key in CentralSchemeDataOfModel's map.
         */
        private String name;
        private String number;
        private String bizRangeNumber;

        public SimpleCentralScheme() {
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public String getBizRangeNumber() {
            return bizRangeNumber;
        }

        public void setBizRangeNumber(String bizRangeNumber) {
            this.bizRangeNumber = bizRangeNumber;
        }
    }


}
