/*
 * Imports centralized approval schemes for the current model from an uploaded Excel workbook.
 * Upload and removal events keep a JSON list of file URLs in the page cache. On OK, importData
 * reads the rows of every stored file and checks the header row. validExcel then checks each row
 * against the model's business models, members and users. If any row fails, an error workbook is
 * offered for download; otherwise toObj groups the rows into CentralScheme objects and saveData
 * writes them in one transaction, replacing any scheme in the model that has the same number. The
 * download button builds a blank template from a classpath workbook.
 */
package kd.epm.eb.formplugin.centerscheme;

import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.centralapproval.CentralApprovePlanService;
import kd.epm.eb.business.utils.CheckStringsUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.centralapproval.CentralScheme;
import kd.epm.eb.common.centralapproval.SimpleMemberDto;
import kd.epm.eb.common.centralapproval.entity.ApprovePlanDto;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.enums.ImportEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UploadUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.excel.BgExcelReader;
import kd.epm.eb.common.utils.excel.BgExcelWriter;
import kd.epm.eb.ebSpread.common.util.StringUtil;
import kd.epm.eb.formplugin.AbstractBasePlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * Registers itself with the attachment panel as its upload listener, so upload and afterRemove
 * keep the cached file list in step with the panel.
 */
public class CentralSchemeImportPlugin extends AbstractBasePlugin implements UploadListener {

    protected static Log log = LogFactory.getLog(CentralSchemeImportPlugin.class);
    
    private static final String BTN_CANCEL = "btncancel";
    private static final String BTN_DOWNLOAD = "btndownload";
    private static final String BTN_OK = "btnok";
    
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> dataMap = new HashMap<>(16);
        // Sets the panel's maxatmcount metadata to 1 when the form opens, so the user works with
        // one attachment at a time even though the cache stores a list.
        dataMap.put("maxatmcount", 1);
        this.getView().updateControlMetadata("attachmentpanelap", dataMap);
    }
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] { BTN_CANCEL, BTN_DOWNLOAD, BTN_OK});
        // The panel must exist in the form under this key, because the listener is added without a
        // null check.
        AttachmentPanel attach = this.getControl("attachmentpanelap");
        attach.addUploadListener(this);
    }
    
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only the OK and download buttons are handled here. Any other registered key goes to the
        // base class and then falls through the switch with no action.
        final String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btnok": {
                this.importData();
                break;
            }
            case "btndownload": {
                this.downImportTemplate();
                break;
            }
        }	
    }

    private void importData() {
        // upload writes this value as a JSON list of URLs. A missing or blank value means nothing
        // has been uploaded yet, so the import stops with a message.
        final String fileUrl = this.getPageCache().get("file_url");
        if (StringUtils.isBlank(fileUrl)) {
            throw new KDBizException(ResManager.loadKDString("请先上传附件。", "CentralSchemeImportPlugin_0", "epm-eb-formplugin", new Object[0]));
        }
        // Rows from every stored file are appended in file order. The first row of the combined
        // list is then treated as the header row.
        final List<InputStream> inputStreams = UploadUtil.getFileInputStreams(fileUrl);
        final List<List<String>> dataList = new ArrayList<>(10);
        try {
            for (final InputStream inputStream : inputStreams) {
                final BgExcelReader excelReader = BgExcelReader.getInstance().readByInputstream(inputStream);
                final List<List<String>> datas = excelReader.read(2, 0, 14);
                dataList.addAll(datas);
            }
        }
    	catch (Exception e) {
	        throw new KDBizException(ResManager.loadKDString("请上传Excel文档", "CentralSchemeImportPlugin_1", "epm-eb-formplugin", new Object[0]));
    	}
        // An empty workbook returns quietly, with no notification.
        if (CollectionUtils.isEmpty(dataList)) {
            return;
        }
        final CentralSchemeImportExportUtils instance = CentralSchemeImportExportUtils.getInstance();
        // Rows are validated only when the first row is present and checkTemplateFormat returns
        // false for it. Every other case shows the wrong-template message in the else branch
        // below.
        if (dataList.get(0) != null && !instance.checkTemplateFormat(dataList.get(0))) {
            // validExcel changes dataList in place. It removes the header and puts an
            // error-message column in front of each non-blank row. Both branches below rely on
            // that shifted layout.
            final boolean hasErr = this.validExcel(dataList);
            if (hasErr) {
                // The error workbook repeats the checked rows from position (3,0). The first cell
                // of each row holds its joined messages, or null for a valid row.
                final BgExcelWriter excelWriter = BgExcelWriter.getInstance().readTemplateByClasspath("dataintegration/centralScheme_err.xlsx");
                instance.modifyTitleRow(excelWriter, true);
                excelWriter.setStarPosition(3, 0);
                for (final List<String> list : dataList) {
                    excelWriter.createRow(list);
                }
                instance.createDimRangeSheet(excelWriter, this.getModelId());
                instance.createDimExplain(excelWriter);
                final String fileName = ResManager.loadKDString("导入错误详情.xlsx", "CentralSchemeImportPlugin_3", "epm-eb-formplugin", new Object[0]);
                final String url = excelWriter.getDownloadUrl(fileName);
                this.getView().getService(IClientViewProxy.class).addAction("download", url);
                this.getView().showTipNotification(ResManager.loadKDString("导入出错，请查看导入错误详情。", "CentralSchemeImportPlugin_4", "epm-eb-formplugin", new Object[0]));
            }
            else {
                // Rows that pass validation are grouped into schemes. An empty result means there
                // were no rows with a scheme number.
                final List<CentralScheme> mapObjList = this.toObj(dataList);
                if (mapObjList.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("没有检测到任何有效数据，请填写数据。", "CentralSchemeImportPlugin_5", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                this.saveData(mapObjList);
                this.getView().showSuccessNotification(ResManager.loadKDString("导入成功。", "CentralSchemeImportPlugin_6", "epm-eb-formplugin", new Object[0]));
            }
        }
        else {
            this.getView().showTipNotification(ResManager.loadKDString("模板错误，请下载正确模板。", "CentralSchemeImportPlugin_2", "epm-eb-formplugin", new Object[0]));
        }
    }
    
    /**
     * Writes all schemes under one required transaction. The header goes through the ORM, and the
     * organization, account and checker entries go in as raw batch inserts.
     */
    private void saveData(final List<CentralScheme> mapObjList) {
        final DBRoute epm = DBRoute.of("epm");
        if (mapObjList != null && mapObjList.size() > 0) {
            final TXHandle tx = TX.required();
            Throwable t = null;
            try {
                for (final CentralScheme scheme : mapObjList) {
                    try {
                        // Id layout for one scheme, for example 2 organizations and 3 accounts: 6
                        // ids. ids[0] is the header, ids[1..2] are the organization entries and
                        // ids[3..5] are the account entries.
                        final long[] ids = GlobalIdUtil.genGlobalLongIds(scheme.getAccountMembers().size() + scheme.getEntityMembers().size() + 1);
                        // An existing scheme is matched by number within the current model only.
                        final DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache("eb_centralscheme", "id,creater,createdate", new QFilter[] { new QFilter("number", "=", (Object)scheme.getNumber()).and(new QFilter("model", "=", (Object)this.getModelId())) });
                        // To replace an existing scheme, its header is deleted and its
                        // organization and account rows are removed with plain SQL. Its id is then
                        // reused as ids[0], so the new rows keep the old key.
                        if (object != null) {
                            DeleteServiceHelper.delete("eb_centralscheme", new QFilter[] { new QFilter("id", "=", (Object)object.getLong("id")) });
                            final String deleteCentralSchemeOrgSql = "delete from  t_eb_centralschemeorg where fid = " + object.getLong("id");
                            final String deleteCentralSchemeAccountSql = "delete from t_eb_centralschemeaccount where fid = " + object.getLong("id");
                            this.executeOrBatch(epm, deleteCentralSchemeOrgSql, (List<Object[]>)null, false);
                            this.executeOrBatch(epm, deleteCentralSchemeAccountSql, (List<Object[]>)null, false);
                            ids[0] = object.getLong("id");
                        }
                        final DynamicObject centralSchemeObject = BusinessDataServiceHelper.newDynamicObject("eb_centralscheme");
                        final List<Object[]> entityObjs = new ArrayList<Object[]>(16);
                        final List<Object[]> accountObjs = new ArrayList<Object[]>(16);
                        final List<Object[]> approverObjs = new ArrayList<Object[]>(16);
                        this.packageSchemeObject(ids, scheme, centralSchemeObject, entityObjs, accountObjs, approverObjs);
                        // packageSchemeObject has just set creator and date to the current user
                        // and now. On a replace, this step must come after it to restore the
                        // original creator and creation date.
                        if (object != null) {
                            centralSchemeObject.set("creater", (Object)object.getLong("creater.id"));
                            centralSchemeObject.set("createdate", object.getDate("createdate"));
                        }
                        final String centralSchemeOrgSql = "insert into t_eb_centralschemeorg(FId,forgid,fcollectorgid,forgscope,FSeq,FEntryId) VALUES (?,?,?,?,?,?)";
                        final String centralSchemeAccountSql = "insert into t_eb_centralschemeaccount(FId,faccountid,faccountscope,FSeq,FEntryId) VALUES (?,?,?,?,?)";
                        final String centralSchemeCheckerSql = "insert into t_eb_centralschemechecker(FEntryId,FBasedataId,Fpkid) VALUES (?,?,?)";
                        // The header and all entries are written only when all three lists are
                        // non-empty. A scheme whose organization ranges all fail the RangeEnum
                        // lookup, or that has no approvers, is not saved.
                        if (!CollectionUtils.isEmpty(accountObjs) && !CollectionUtils.isEmpty(entityObjs) && !CollectionUtils.isEmpty(approverObjs)) {
                            SaveServiceHelper.save(new DynamicObject[] { centralSchemeObject });
                            this.executeOrBatch(epm, centralSchemeAccountSql, accountObjs, true);
                            this.executeOrBatch(epm, centralSchemeOrgSql, entityObjs, true);
                            this.executeOrBatch(epm, centralSchemeCheckerSql, approverObjs, true);
                        }
                    }
                    catch (Throwable e) {
                        // Any failure inside the loop marks the shared transaction for rollback.
                        // It is then rethrown as a KDBizException that carries only the original
                        // message.
                        tx.markRollback();
                        throw new KDBizException(e.getMessage());
                    }
                }
            }
            catch (Throwable e) {
                t = e;
                throw e;
            }
            finally {
                // Mirrors try-with-resources. If closing fails after an earlier error, the close
                // error is added as suppressed, so the first error is still the one thrown.
                if (tx != null) {
                    if (t != null) {
                        try {
                            tx.close();
                        }
                        catch (Throwable e) {
                            t.addSuppressed(e);
                        }
                    }
                    else {
                        tx.close();
                    }
                }
            }
        }
    }
    
    /**
     * With isBatch true, the SQL runs once for each parameter array. With false, it runs as-is and
     * paramsList is ignored.
     */
    private void executeOrBatch(final DBRoute route, final String sql, final List<Object[]> paramsList, final boolean isBatch) {
        if (isBatch) {
            DB.executeBatch(route, sql, paramsList);
        }
        else {
            DB.execute(route, sql);
        }
    }
    
    /**
     * Fills the header object and appends raw parameter rows to the three output lists. saveData
     * inserts those rows with fixed column orders, so the positions in each array must match its
     * insert statement.
     */
    private void packageSchemeObject(final long[] ids, final CentralScheme scheme, final DynamicObject centralSchemeObject, final List<Object[]> entityObjs, final List<Object[]> accountObjs, final List<Object[]> approverObjs) {
        centralSchemeObject.set("id", (Object)ids[0]);
        centralSchemeObject.set("number", (Object)scheme.getNumber());
        centralSchemeObject.set("name", (Object)scheme.getName());
        centralSchemeObject.set("bizrange", (Object)scheme.getBizRangeId());
        centralSchemeObject.set("model", (Object)this.getModelId());
        centralSchemeObject.set("entitynumber", (Object)scheme.getCentralEntity());
        centralSchemeObject.set("status", (Object)scheme.getStatus());
        centralSchemeObject.set("creater", (Object)UserUtils.getUserId());
        centralSchemeObject.set("createdate", (Object)TimeServiceHelper.now());
        centralSchemeObject.set("modifier", (Object)UserUtils.getUserId());
        centralSchemeObject.set("modifydate", (Object)TimeServiceHelper.now());
        final List<Member> entities = scheme.getEntityMembers();
        final Set<Long> entityIds = new HashSet<Long>(16);
        // Organization rows skip member ids already seen, so the first valid occurrence wins. A
        // row whose long number names no RangeEnum is dropped without marking its id, so a later
        // row for the same organization with a valid range can still be used.
        for (int i = 0; i < entities.size(); ++i) {
            if (!entityIds.contains(entities.get(i).getId())) {
                final Object[] obj = new Object[6];
                obj[0] = ids[0];
                obj[1] = entities.get(i).getId();
                // The collecting organization is derived from all entity members. It is the same
                // for every row but is recomputed for each one.
                obj[2] = this.getCollectEntity(scheme.getEntityMembers());
                final RangeEnum rangeByName = RangeEnum.getRangeByName(entities.get(i).getLongNumber());
                if (rangeByName != null) {
                    obj[3] = rangeByName.getIndex();
                    // The sequence and entry id follow the member's position in the list, so
                    // dropped rows leave gaps. For example, if members 0 and 2 are kept, they get
                    // FSeq 1 and 3 and ids[1] and ids[3].
                    obj[4] = i + 1;
                    obj[5] = ids[i + 1];
                    entityObjs.add(obj);
                    entityIds.add(entities.get(i).getId());
                }
            }
        }
        final List<Member> accounts = scheme.getAccountMembers();
        final Set<Long> accountIds = new HashSet<Long>(16);
        for (int j = 0; j < accounts.size(); ++j) {
            if (!accountIds.contains(accounts.get(j).getId())) {
                final Object[] accountObj = new Object[5];
                accountObj[0] = ids[0];
                accountObj[1] = accounts.get(j).getId();
                final RangeEnum rangeByName = RangeEnum.getRangeByName(accounts.get(j).getLongNumber());
                if (rangeByName != null) {
                    accountObj[2] = rangeByName.getIndex();
                    accountObj[3] = j + 1;
                    // Account entry ids come after the organization block. With 2 organizations,
                    // account j=0 takes ids[3] and account j=1 takes ids[4].
                    accountObj[4] = ids[j + entities.size() + 1];
                    accountObjs.add(accountObj);
                    accountIds.add(accounts.get(j).getId());
                }
            }
        }
        final Set<Long> approvers = scheme.getApprovers();
        // One checker row is made for every pair of organization entry and approver, linked
        // through the entry id in e[5]. For example, 2 kept organizations and 3 approvers give 6
        // rows, each with a new global id.
        entityObjs.forEach(e -> {
            for (final Long id : approvers) {
                final Object[] approverObj = new Object[3];
                approverObj[0] = e[5];
                approverObj[1] = id;
                approverObj[2] = GlobalIdUtil.genGlobalLongId();
                approverObjs.add(approverObj);
            }
        });
    }
    
    /**
     * For each entity member whose long number names a range, asks the model cache for the Entity
     * members that number and scope cover, and gathers their long numbers. It takes their common
     * leading path, looks up its last segment as an Entity number and returns that member's id.
     * For example, "Entity!A!B" and "Entity!A!C" give [Entity, A] and the id of A. It returns null
     * when nothing is gathered, nothing is shared or the lookup fails.
     */
    private Object getCollectEntity(final List<Member> entityMembers) {
        final List<String> entityMemberNumbers = new ArrayList<String>(10);
        for (int i = 0; i < entityMembers.size(); ++i) {
            final RangeEnum rangeByName = RangeEnum.getRangeByName(entityMembers.get(i).getLongNumber());
            if (rangeByName != null) {
                final int orgScope = rangeByName.getIndex();
                final String orgNumber = entityMembers.get(i).getNumber();
                final IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
                final List<Member> members = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), orgNumber, orgScope);
                if (members != null && members.size() > 0) {
                    members.forEach(h -> entityMemberNumbers.add(h.getLongNumber()));
                }
            }
        }
        final List<String> sameParent = this.getSameParent(entityMemberNumbers);
        final Long modelId = this.getModelId();
        final IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        if (sameParent.size() > 0) {
            final Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), sameParent.get(sameParent.size() - 1));
            if (member != null) {
                return member.getId();
            }
        }
        return null;
    }
    
    /**
     * Returns the common leading segments of long numbers split on "!". Example: "A!B!C" and
     * "A!B!D" give [A, B]. When a later number ends inside the current prefix, the prefix is cut
     * to that number: [A, B, C] with "A!B" gives [A, B]. An empty input gives an empty list.
     */
    private List<String> getSameParent(final List<String> memberList) {
        List<String> longNumberList = new ArrayList<String>(16);
        for (final String longNumber : memberList) {
            final String[] longNUmberStrArray = longNumber.split("!");
            if (longNumberList.size() == 0) {
                longNumberList = Arrays.asList(longNUmberStrArray);
            }
            else {
                int n = longNumberList.size();
                for (int m = 0; m < longNumberList.size(); ++m) {
                    if (!longNumberList.get(m).equals(longNUmberStrArray[m])) {
                        n = m;
                        break;
                    }
                    if (m == longNUmberStrArray.length - 1) {
                        n = longNUmberStrArray.length;
                        break;
                    }
                }
                if (n < longNumberList.size()) {
                    longNumberList = longNumberList.subList(0, n);
                }
            }
        }
        return longNumberList;
    }
    
    /**
     * Returns true when any row has an error. Rows are numbered after the header is removed. A row
     * equal to 15 nulls is skipped and gets no extra column.
     */
    private boolean validExcel(final List<List<String>> dataList) {
        dataList.remove(0);
        boolean hasErr = false;
        String bizNumber = null;
        String schemeNumber = null;
        final Map<String, String> schemeEntityNumberMap = new HashMap<String, String>(16);
        final Map<String, Integer> schemeNumberRowMap = new HashMap<String, Integer>(16);
        // Existing scheme data and user numbers are loaded once and reused for every row.
        final CentralSchemeImportExportUtils.CentralSchemeDataOfModel centralSchemeData = CentralSchemeImportExportUtils.getInstance().getCentralSchemeDataOfModel(this.getModelId());
        final Set allUserNumbers = CentralSchemeImportExportUtils.getInstance().getBosUserInfo(true);
        for (int i = 0; i < dataList.size(); ++i) {
            // Only a row equal to 15 nulls counts as blank. Rows of empty strings, or of another
            // length, are still checked.
            final List<String> emptyCollection = new ArrayList<String>(Collections.nCopies(15, null));
            if (!CollectionUtils.isEqualCollection(dataList.get(i), emptyCollection)) {
                final List<String> row = dataList.get(i);
                final List<String> errMsgList = new ArrayList<String>(4);
                Boolean isSchemeRow = false;
                // A row with a scheme number starts a new scheme. Rows below it with a blank
                // number continue that scheme and reuse its number and business model. The first
                // non-blank data row is always treated as a scheme row, so a continuation row never
                // appears before any scheme.
                if ((row.get(0) != null && !"".equals(row.get(0))) || schemeNumber == null) {
                    schemeNumber = row.get(0);
                    bizNumber = row.get(2);
                    isSchemeRow = true;
                }
                this.checkoutDataValid(row, errMsgList, bizNumber, isSchemeRow, schemeEntityNumberMap, schemeNumberRowMap, centralSchemeData, allUserNumbers);
                if (!errMsgList.isEmpty()) {
                    hasErr = true;
                    // All messages for a row are joined with commas into a new first column. This
                    // shifts the remaining cells right by one.
                    row.add(0, StringUtils.join(errMsgList, ","));
                }
                else {
                    // Only the first valid row for each number is remembered, with its central
                    // organization in column 4 and its sheet row i+4. For example, the first data
                    // row, i=0, is reported as row 4 when a later row with the same number names a
                    // different organization.
                    if (isSchemeRow && schemeEntityNumberMap.get(schemeNumber) == null) {
                        schemeEntityNumberMap.put(schemeNumber, row.get(4));
                        schemeNumberRowMap.put(schemeNumber, i + 4);
                    }
                    // A null placeholder keeps valid rows aligned with error rows, so toObj can
                    // read the scheme number from column 1.
                    row.add(0, null);
                }
            }
        }
        return hasErr;
    }
    
    /**
     * Appends messages to errMsgList and changes nothing else. Scheme rows get the full set of
     * checks. Continuation rows only check the optional organization, account and approver cells
     * they fill in.
     */
    private void checkoutDataValid(final List<String> row, final List<String> errMsgList, final String bizNumber, final Boolean isSchemeRow, final Map<String, String> schemeEntityNumberMap, final Map<String, Integer> schemeNumberRowMap, final CentralSchemeImportExportUtils.CentralSchemeDataOfModel centralSchemeData, final Set allUserNumbers) {
        // Called once per row. After the first call the map comes from the page cache as JSON.
        final Map<String, Map<String, Set<String>>> bizModelToDimMemberInfoMap = this.getBizModelToDimMemberInfo();
        final Map<String, Set<String>> bizNumbers = bizModelToDimMemberInfoMap.get(bizNumber);
        Set<String> accountNumbers = new HashSet<String>(16);
        Set<String> entityNumbers = new HashSet<String>(16);
        // For an unknown business model both sets stay empty, so every organization and account
        // membership check fails.
        if (bizNumbers != null) {
            accountNumbers = bizNumbers.get("Account");
            entityNumbers = bizNumbers.get("Entity");
        }
        final Set<String> allNames = centralSchemeData.getAllNames();
        final Set<String> allNumbers = centralSchemeData.getAllNumbers();
        final Map<String, CentralSchemeImportExportUtils.SimpleCentralScheme> allNumberToObjectMap = centralSchemeData.getAllNumberToSchemeMap();
        if (isSchemeRow) {
            // These columns are required on a scheme row. If any is blank, only this message is
            // added and every other check for the row is skipped.
            if (StringUtils.isAnyBlank(new CharSequence[] { row.get(0), row.get(1), row.get(2), row.get(4), row.get(6), row.get(8), row.get(9), row.get(11), row.get(12), row.get(14) })) {
                errMsgList.add(ResManager.loadKDString("必录项未填", "CentralSchemeImportPlugin_7", "epm-eb-formplugin", new Object[0]));
            }
            else {
                // The number must pass the format check and be at most 75 characters. An existing
                // number is an error only in add-only mode; in add-and-update mode it means the
                // scheme will be updated.
                if (!CheckStringsUtil.checkAllowNumStart(row.get(0))) {
                    errMsgList.add(ResManager.loadKDString("编码只可包含半角数字和半角字母", "CentralSchemeImportPlugin_8", "epm-eb-formplugin", new Object[0]));
                }
                else if (row.get(0).length() > 75) {
                    errMsgList.add(ResManager.loadKDString("编码最多支持75个字符", "CentralSchemeImportPlugin_9", "epm-eb-formplugin", new Object[0]));
                }
                else {
                    final boolean existRepeatNumber = allNumbers.contains(row.get(0));
                    if (!this.isAddAndUpdate() && existRepeatNumber) {
                        errMsgList.add(ResManager.loadKDString("体系中已存在该编码的方案", "CentralSchemeImportPlugin_10", "epm-eb-formplugin", new Object[0]));
                    }
                }
                // The existing scheme with this number, or null when the number is new.
                final CentralSchemeImportExportUtils.SimpleCentralScheme centralSchemeDto = allNumberToObjectMap.get(row.get(0));
                if (!this.checkAllowNameStart(row.get(1))) {
                    errMsgList.add(ResManager.loadKDString("名称格式只可包含中英文,数字或英文括号、横杠、下划线。", "CentralSchemeImportPlugin_11", "epm-eb-formplugin", new Object[0]));
                }
                else if (row.get(1).length() > 75) {
                    errMsgList.add(ResManager.loadKDString("名称最多支持75个字符", "CentralSchemeImportPlugin_12", "epm-eb-formplugin", new Object[0]));
                }
                else {
                    final boolean existRepeatName = allNames.contains(row.get(1));
                    // In update mode a known name fails only when it belongs to another scheme.
                    // For example, if scheme S1 is already named X, importing S1 named X passes
                    // but S2 named X fails. In add-only mode any known name fails.
                    if (this.isAddAndUpdate() && existRepeatName && (centralSchemeDto == null || !row.get(1).equals(centralSchemeDto.getName()))) {
                        errMsgList.add(ResManager.loadKDString("体系中已存在该名称的方案", "CentralSchemeImportPlugin_13", "epm-eb-formplugin", new Object[0]));
                    }
                    else if (!this.isAddAndUpdate() && existRepeatName) {
                        errMsgList.add(ResManager.loadKDString("体系中已存在该名称的方案", "CentralSchemeImportPlugin_13", "epm-eb-formplugin", new Object[0]));
                    }
                }
                // An existing scheme cannot change its business model in update mode. Otherwise
                // the business model must exist in this model. The two messages exclude each
                // other.
                if (this.isAddAndUpdate() && centralSchemeDto != null && centralSchemeDto.getBizRangeNumber() != null && !centralSchemeDto.getBizRangeNumber().equals(row.get(2))) {
                    errMsgList.add(ResManager.loadResFormat("更新数据时不能修改业务模型,原业务模型为(%1)", "CentralSchemeImportPlugin_14", "epm-eb-formplugin", new Object[] { centralSchemeDto.getBizRangeNumber() }));
                }
                else if (bizModelToDimMemberInfoMap.size() < 1 || !bizModelToDimMemberInfoMap.containsKey(row.get(2))) {
                    errMsgList.add(ResManager.loadKDString("该体系下不存在该业务模型", "CentralSchemeImportPlugin_15", "epm-eb-formplugin", new Object[0]));
                }
                // Member checks run only when the row's business model is known. Otherwise only
                // its own error above is reported.
                if (bizModelToDimMemberInfoMap.get(bizNumber) != null) {
                    if (schemeEntityNumberMap.get(row.get(0)) != null && !row.get(4).equals(schemeEntityNumberMap.get(row.get(0)))) {
                        errMsgList.add(ResManager.loadResFormat("与第%1行归口方案编码相同，归口组织不同", "CentralSchemeImportPlugin_16", "epm-eb-formplugin", new Object[] { schemeNumberRowMap.get(row.get(0)) }));
                    }
                    if (entityNumbers == null || !entityNumbers.contains(row.get(4))) {
                        errMsgList.add(ResManager.loadKDString("该业务模型下不存在该归口组织", "CentralSchemeImportPlugin_17", "epm-eb-formplugin", new Object[0]));
                    }
                    if (entityNumbers == null || !entityNumbers.contains(row.get(6))) {
                        errMsgList.add(ResManager.loadKDString("该业务模型下不存在该审批编制组织", "CentralSchemeImportPlugin_18", "epm-eb-formplugin", new Object[0]));
                    }
                    // The literal numbers "Entity" and "Account" are treated as dimension roots
                    // and rejected, even though they may exist in the member sets.
                    if ("Entity".equals(row.get(6))) {
                        errMsgList.add(ResManager.loadKDString("审批编制组织不能选取根节点", "CentralSchemeImportPlugin_19", "epm-eb-formplugin", new Object[0]));
                    }
                    if (!CentralSchemeImportExportUtils.getInstance().getRangeApproveEntityList().contains(row.get(8))) {
                        errMsgList.add(ResManager.loadKDString("审批编制组织范围不合法", "CentralSchemeImportPlugin_20", "epm-eb-formplugin", new Object[0]));
                    }
                    if (accountNumbers == null || !accountNumbers.contains(row.get(9))) {
                        errMsgList.add(ResManager.loadKDString("该业务模型下不存在该审批科目", "CentralSchemeImportPlugin_21", "epm-eb-formplugin", new Object[0]));
                    }
                    if ("Account".equals(row.get(9))) {
                        errMsgList.add(ResManager.loadKDString("审批科目不能选取根节点", "CentralSchemeImportPlugin_22", "epm-eb-formplugin", new Object[0]));
                    }
                    if (!CentralSchemeImportExportUtils.getInstance().getRangeApproveAccountList().contains(row.get(11))) {
                        errMsgList.add(ResManager.loadKDString("审批编制科目范围不合法", "CentralSchemeImportPlugin_23", "epm-eb-formplugin", new Object[0]));
                    }
                }
                if (!allUserNumbers.contains(row.get(12))) {
                    errMsgList.add(ResManager.loadKDString("不存在该审批人", "CentralSchemeImportPlugin_24", "epm-eb-formplugin", new Object[0]));
                }
                // When the status matches the second entry of getStatus(), which the message
                // treats as closing, and the mode is update, an approval plan that references the
                // scheme blocks the import.
                if (this.isAddAndUpdate() && CentralSchemeImportExportUtils.getInstance().getStatus().get(1).equals(row.get(14))) {
                    final String name = this.checkIsUsed(row.get(0));
                    if (name != null) {
                        errMsgList.add(ResManager.loadResFormat("该归口方案被审批方案(%1)引用，不能关闭。", "CentralSchemeImportPlugin_25", "epm-eb-formplugin", new Object[] { name }));
                    }
                }
                if (!CentralSchemeImportExportUtils.getInstance().getStatus().contains(row.get(14))) {
                    errMsgList.add(ResManager.loadKDString("状态只可以为‘启用’或‘关闭’", "CentralSchemeImportPlugin_26", "epm-eb-formplugin", new Object[0]));
                }
            }
        }
        else if (bizModelToDimMemberInfoMap.size() > 0 && bizModelToDimMemberInfoMap.containsKey(bizNumber)) {
            if (row.get(6) != null && !"".equals(row.get(6)) && (entityNumbers == null || !entityNumbers.contains(row.get(6)))) {
                errMsgList.add(ResManager.loadKDString("该业务模型下不存在该审批编制组织", "CentralSchemeImportPlugin_18", "epm-eb-formplugin", new Object[0]));
            }
            if ("Entity".equals(row.get(6))) {
                errMsgList.add(ResManager.loadKDString("审批编制组织不能选取根节点", "CentralSchemeImportPlugin_19", "epm-eb-formplugin", new Object[0]));
            }
            if (row.get(8) != null && !"".equals(row.get(8)) && !CentralSchemeImportExportUtils.getInstance().getRangeApproveEntityList().contains(row.get(8))) {
                errMsgList.add(ResManager.loadKDString("审批编制组织范围不合法", "CentralSchemeImportPlugin_20", "epm-eb-formplugin", new Object[0]));
            }
            if (!StringUtil.isEmptyString(row.get(6)) && StringUtil.isEmptyString(row.get(8))) {
                errMsgList.add(ResManager.loadKDString("请填写审批组织范围", "CentralSchemeImportPlugin_27", "epm-eb-formplugin", new Object[0]));
            }
            if (row.get(9) != null && !"".equals(row.get(9)) && (accountNumbers == null || !accountNumbers.contains(row.get(9)))) {
                errMsgList.add(ResManager.loadKDString("该业务模型下不存在该审批科目", "CentralSchemeImportPlugin_21", "epm-eb-formplugin", new Object[0]));
            }
            if ("Account".equals(row.get(9))) {
                errMsgList.add(ResManager.loadKDString("审批科目不能选取根节点", "CentralSchemeImportPlugin_22", "epm-eb-formplugin", new Object[0]));
            }
            if (row.get(11) != null && !"".equals(row.get(11)) && !CentralSchemeImportExportUtils.getInstance().getRangeApproveAccountList().contains(row.get(11))) {
                errMsgList.add(ResManager.loadKDString("审批编制科目范围不合法", "CentralSchemeImportPlugin_23", "epm-eb-formplugin", new Object[0]));
            }
            if (!StringUtil.isEmptyString(row.get(9)) && StringUtil.isEmptyString(row.get(11))) {
                errMsgList.add(ResManager.loadKDString("请填写审批科目范围", "CentralSchemeImportPlugin_28", "epm-eb-formplugin", new Object[0]));
            }
            if (row.get(12) != null && !"".equals(row.get(12)) && !allUserNumbers.contains(row.get(12))) {
                errMsgList.add(ResManager.loadKDString("不存在该审批人", "CentralSchemeImportPlugin_24", "epm-eb-formplugin", new Object[0]));
            }
        }
    }
    
    /**
     * Maps a business model number to a dimension key ("Account" or "Entity") and then to member
     * numbers. The first call loads the map from the model and stores it as JSON in the page
     * cache; later calls parse it back.
     */
    private Map<String, Map<String, Set<String>>> getBizModelToDimMemberInfo() {
        final String str = this.getPageCache().get("bizModelToDimMemberInfoMap");
        if (str == null) {
            final Map<String, Map<String, Set<String>>> map = CentralSchemeImportExportUtils.getInstance().getBizModelToDimMemberInfoMap(this.getModelId());
            this.getPageCache().put("bizModelToDimMemberInfoMap", SerializationUtils.toJsonString(map));
            return map;
        }
        return (Map<String, Map<String, Set<String>>>)ObjectSerialUtil.parseObject(str, (TypeReference)new TypeReference<Map<String, Map<String, Set<String>>>>() {}, new Feature[0]);
    }
    
    /**
     * Expects the layout shifted by validExcel: column 1 number, 2 name, 3 business model, 5
     * central organization, 7 and 9 approval organization and range, 10 and 12 account and range,
     * 13 approver, 15 status.
     */
    private List<CentralScheme> toObj(final List<List<String>> dataList) {
        List<CentralScheme> centralSchemes = new ArrayList<CentralScheme>();
        final Map<String, CentralScheme> centralSchemeMap = new HashMap<String, CentralScheme>(16);
        final Map<String, Map<String, Long>> dimNumberIdMap = this.getDimNumberIdMap();
        for (final List<String> list : dataList) {
            if (list != null && list.size() > 0) {
                // A non-blank number starts a new scheme, or resumes the one already read under that
                // number. Every row, including that one, then adds its organization, account and
                // approver to the most recent scheme.
                if (!"".equals(list.get(1)) && list.get(1) != null) {
                    final CentralScheme centralScheme = centralSchemeMap.containsKey(list.get(1)) ? centralSchemeMap.get(list.get(1)) : new CentralScheme();
                    centralScheme.setNumber(list.get(1));
                    centralScheme.setName(list.get(2));
                    // Numbers missing from the lookup maps give null ids. Validation has already
                    // rejected unknown values on scheme rows.
                    centralScheme.setBizRangeId(dimNumberIdMap.get("bizRange").get(list.get(3)));
                    centralScheme.setCentralEntity(dimNumberIdMap.get("entities").get(list.get(5)));
                    // The status is true only when the cell equals the localized enable label. Any
                    // other text gives false.
                    centralScheme.setStatus(ResManager.loadKDString("启用", "CentralSchemeImportPlugin_29", "epm-eb-formplugin", new Object[0]).equals(list.get(15)) ? Boolean.TRUE : Boolean.FALSE);
                    centralSchemes.add(centralScheme);
                    centralSchemeMap.put(centralScheme.getNumber(), centralScheme);
                }
                // Rows that come before any scheme row have no scheme to add to and are skipped.
                if (centralSchemes.isEmpty()) {
                    continue;
                }
                final CentralScheme centralScheme = centralSchemes.get(centralSchemes.size() - 1);
                // An organization is added only when both its number and its range are filled in.
                // The range text becomes the member's long number, which packageSchemeObject later
                // resolves through RangeEnum.
                if (!StringUtil.isEmptyString(list.get(7)) && !StringUtil.isEmptyString(list.get(9))) {
                    final Member entityMember = new Member();
                    entityMember.setId(dimNumberIdMap.get("entities").get(list.get(7)));
                    entityMember.setNumber(list.get(7));
                    entityMember.setLongNumber(list.get(9));
                    if (centralScheme.getEntityMembers().size() > 0) {
                        // An existing entry with the same id and range is removed first, so a
                        // repeat moves to the end instead of doubling. The same organization with
                        // a different range stays as a separate entry until packageSchemeObject
                        // drops repeated ids.
                        centralScheme.getEntityMembers().removeIf(k -> k.getId().equals(entityMember.getId()) && k.getLongNumber().equals(entityMember.getLongNumber()));
                    }
                    centralScheme.getEntityMembers().add(entityMember);
                }
                if (!StringUtil.isEmptyString(list.get(10)) && !StringUtil.isEmptyString(list.get(12))) {
                    final Member accountMember = new Member();
                    accountMember.setId(dimNumberIdMap.get("accounts").get(list.get(10)));
                    accountMember.setNumber(list.get(10));
                    accountMember.setLongNumber(list.get(12));
                    if (centralScheme.getAccountMembers().size() > 0) {
                        centralScheme.getAccountMembers().removeIf(k2 -> k2.getId().equals(accountMember.getId()) && k2.getLongNumber().equals(accountMember.getLongNumber()));
                    }
                    centralScheme.getAccountMembers().add(accountMember);
                }
                if (StringUtil.isEmptyString(list.get(13))) {
                    continue;
                }
                // Approvers form a set, so an approver repeated across rows is stored once.
                centralScheme.getApprovers().add(dimNumberIdMap.get("approvers").get(list.get(13)));
            }
        }
        // Schemes repeated under the same number share one object, so each appears once. The
        // result follows HashMap order, not row order.
        if (centralSchemeMap.size() > 0) {
            centralSchemes = new ArrayList<CentralScheme>(centralSchemeMap.values());
        }
        return centralSchemes;
    }
    
    /**
     * Builds the template from the classpath workbook with its title row, dimension range sheet
     * and explanation. The file name carries the current date as yyyyMMdd, and the file is sent to
     * the client as a download action.
     */
    private void downImportTemplate() {
        final CentralSchemeImportExportUtils instance = CentralSchemeImportExportUtils.getInstance();
        final BgExcelWriter excelWriter = BgExcelWriter.getInstance().readTemplateByClasspath("dataintegration/centralScheme.xlsx");
        instance.modifyTitleRow(excelWriter, false);
        instance.createDimRangeSheet(excelWriter, this.getModelId());
        instance.createDimExplain(excelWriter);
        final String fileName = ResManager.loadResFormat("归口方案引入模板%1.xlsx", "CentralSchemeImportPlugin_30", "epm-eb-formplugin", new Object[] { DateFormatUtils.format(new Date(), "yyyyMMdd") });
        final String url = excelWriter.getDownloadUrl(fileName);
        this.getView().getService(IClientViewProxy.class).addAction("download", url);
    }

    /**
     * Turns each member set into a number-to-id map, under the keys "bizRange", "entities",
     * "accounts" and "approvers". A missing set gives an empty map. When two members share a
     * number, the later one in iteration wins.
     */
    private Map<String, Map<String, Long>> getDimNumberIdMap() {
    	
        Map<String, Set<SimpleMemberDto>> relDimInfo = this.getRelDimInfo();
    	
        Map<String, Map<String,Long>> mapInfo = new HashMap<String, Map<String,Long>>(16);
        
        Set<SimpleMemberDto> bizRanges = relDimInfo.get("bizRange");
        Map<String, Long> bizRangeMap = new HashMap<String, Long>(16);
        if (bizRanges != null) {
        	for (SimpleMemberDto bizRange : bizRanges) {
        		bizRangeMap.put(bizRange.getNumber(), bizRange.getId());
        	}
        }
        mapInfo.put("bizRange", bizRangeMap);
        
        Set<SimpleMemberDto> entities = relDimInfo.get("Entity");
        Map<String, Long> entityMap = new HashMap<String, Long>(16);
        if (entities != null) {
        	for (SimpleMemberDto entity : entities) {
        		entityMap.put(entity.getNumber(), entity.getId());
        	}
        }
        mapInfo.put("entities", entityMap);
        
        Set<SimpleMemberDto> accounts = relDimInfo.get("Account");
        Map<String, Long> accountMap = new HashMap<String, Long>(16);
        if (accounts != null) {
        	for (SimpleMemberDto account : accounts) {
        		accountMap.put(account.getNumber(), account.getId());
        	}
        }
        mapInfo.put("accounts", accountMap);
        
        Set<SimpleMemberDto> approvers = relDimInfo.get("approvers");
        Map<String, Long> approverMap = new HashMap<String, Long>(16);
        if (approvers != null) {
        	for (SimpleMemberDto approver : approvers) {
        		approverMap.put(approver.getNumber(), approver.getId());
        	}
        }
        mapInfo.put("approvers", approverMap);
        
        return mapInfo;
    }
    
    /**
     * Reads "allDimInfo" from the page cache when present. When it is absent, the data is fetched
     * from the model on every call and not stored.
     */
    private Map<String, Set<SimpleMemberDto>> getRelDimInfo() {
        final String allDimInfo = this.getPageCache().get("allDimInfo");
        if (allDimInfo != null) {
            return (Map<String, Set<SimpleMemberDto>>)ObjectSerialUtil.parseObject(allDimInfo, (TypeReference)new TypeReference<Map<String, Set<SimpleMemberDto>>>() {}, new Feature[0]);
        }
        return CentralSchemeImportExportUtils.getInstance().getDimInfo(this.getModelId());
    }
    
    @Override
    public Long getModelId() {
        // The first call copies the "model" custom parameter into the page cache, and later calls
        // read it from there.
        String modelId = this.getPageCache().get("model");
        if (modelId == null) {
            modelId = this.getView().getFormShowParameter().getCustomParam("model").toString();
            this.getPageCache().put("model", modelId);
        }
        return IDUtils.toLong(modelId);
    }
    
    @Override
    public void upload(final UploadEvent evt) {
        // Appends the URL of each uploaded file to the cached JSON list, creating the list on the
        // first upload.
        UploadListener.super.upload(evt);
        final String file_url = this.getPageCache().get("file_url");
        List<String> urls = null;
        if (file_url == null) {
            urls = new ArrayList<String>(10);
        }
        else {
            urls = (List<String>)SerializationUtils.fromJsonString(file_url, (Class)List.class);
        }
        for (final Object url : evt.getUrls()) {
            urls.add((String) ((Map)url).get("url"));
        }
        this.getPageCache().put("file_url", SerializationUtils.toJsonString((Object)urls));
    }
    
    @Override
    public void afterRemove(final UploadEvent evt) {
        final String file_url = this.getPageCache().get("file_url");
        if (file_url == null) {
            return;
        }
        final List<String> urls = (List<String>)SerializationUtils.fromJsonString(file_url, (Class)List.class);
        final Object[] objects = evt.getUrls();
        for (final Object object : objects) {
            final String url = (String) ((Map)object).get("url");
            urls.remove(url);
        }
        this.getPageCache().put("file_url", SerializationUtils.toJsonString((Object)urls));
    }
    
    private boolean isAddAndUpdate() {
        // True when the import-type radio group holds the add-and-update index. Validation then
        // allows existing numbers to be updated.
        return ImportEnum.IMPORTTYPE_ADDANDUPADTA.getIndex().equals(this.getModel().getValue("radiogroupfield"));
    }
    
    /**
     * Returns the name of the first approval plan that references the scheme with this number in
     * the current model. It returns null when the scheme does not exist or no plan references it.
     */
    private String checkIsUsed(final String number) {
        final DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache("eb_centralscheme", "id", new QFilter[] { new QFilter("number", "=", (Object)number).and(new QFilter("model", "=", (Object)this.getModelId())) });
        if (object != null) {
            final List<ApprovePlanDto> approvePlan = CentralApprovePlanService.getInstance().getApprovePlanByCentralPlanIds(object.getLong("id"), this.getModelId());
            if (approvePlan.size() > 0) {
                return approvePlan.get(0).getName();
            }
        }
        return null;
    }
    
    private boolean checkAllowNameStart(final String name) {
        // The whole name must consist of CJK unified ideographs, ASCII letters, digits,
        // parentheses, underscores or hyphens. An empty name fails because the pattern needs at
        // least one character.
        final Pattern pattern = Pattern.compile("[\\u4E00-\\u9FA5A-Za-z0-9()_\\-]+$");
        final Matcher matcher = pattern.matcher(name);
        return matcher.matches();
    }
}
