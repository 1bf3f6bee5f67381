/*
 * Backs a list page of central (归口) schemes for a chosen model: it fills an entry grid from cached
 * eb_centralscheme records and drives add, edit, enable, close, delete, import and Excel export
 * from the toolbar. The selected model is the shared state. It lives in the MODEL field and, once
 * modelChanged runs, in the page cache, and refreshEntry, openSchemeEditPage, importExcel and the
 * export all depend on it. buildCentralSchemeEntity flattens each scheme record into a map that
 * both the grid refresh and the Excel sheet read. Edit pages and the import dialog report back
 * through close callbacks, which reload the grid.
 */
package kd.epm.eb.formplugin.centerscheme;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.centralapproval.ApprovePlanUtil;
import kd.epm.eb.business.centralapproval.CentralApprovePlanService;
import kd.epm.eb.common.centralapproval.SimpleMemberDto;
import kd.epm.eb.common.centralapproval.entity.ApprovePlanDto;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.excel.BgExcelWriter;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * Also registers itself as the F7 listener for the model field, so that beforeF7Select can narrow
 * the model picker.
 */
public class BgCentralSchemeListPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * The same key names the model field, the page-cache entry holding the selected model id, and
     * the custom parameter passed to child forms.
     */
    private static final String MODEL = "model";

    private static final String TOOLBARAP = "toolbarap";

    private static final String BTN_ADD = "btn_add";

    private static final String BTN_DEL = "btn_del";

    private static final String BTN_UNABLE = "btn_unable";

    private static final String BTN_ENABLE = "btn_enable";

    private static final String BTN_REFRESH = "btn_refresh";

    private static final String BTN_EXPORT = "btn_export";

    private static final String BTN_IMPORT = "btn_import";

    private static final String ENTRYENTITY = "entryentity";

    /**
     * Grid column that refreshEntry fills with "1" for an enabled scheme and "0" otherwise;
     * getSelectScheme compares against "1".
     */
    private static final String STATUS = "status";

    private static final String SCHEME_NUMBER = "schemenumber";

    private static final String SCHEME_NAME = "schemename";

    private static final String ORG_NUMBER = "orgnumber";

    private static final String ORG_NAME = "orgname";

    private static final String MODIFIER = "modifier";

    private static final String MODIFIDATE = "modifydate";

    private static final String APPROVE_ACCOUNT = "approveaccount";

    private static final String APPROVE_ORG = "approveorg";

    /**
     * Close-callback action id shared by the add and the edit page, so closing either one reloads
     * the grid.
     */
    private static final String ADD_CLOSECALLBACK = "addcloseback";

    /**
     * Close-callback action id of the import dialog; closedCallBack reloads the grid when it
     * closes.
     */
    private static final String EXCEL_IMPORT = "export_import";

    private static final String BIZRANGE = "bizrange";

    private static final String APPROVERS = "approvers";

    private static final String COLLECTENTITY_NUMBER = "collectentitynumber";

    private static final String COLLECTENTITY_NAME = "collectentityname";

    private static final String CREATER = "creater";

    private static final String CREATEDATE = "createdate";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // initModel must run before setModelFilter, because setModelFilter reads getModelId and so
        // needs the model value already set.
        initModel();
        // 模型过滤
        setModelFilter();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = beforeF7SelectEvent.getProperty().getName();
        if (key.equals(MODEL)) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Starts from the filters that setModelFilter put on the control and adds the filters
            // from ModelUtil, so the picker lists only the models those filters allow.
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl(MODEL)).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>();
            }
            qFilterList.addAll(ModelUtil.getModelFilter(this.getView()));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(TOOLBARAP);
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        // Clicks on the scheme-name hyperlink in the grid arrive at hyperLinkClick and open the
        // edit page.
        entryGrid.addHyperClickListener(this);
        this.addF7SelectListener(this, MODEL);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case BTN_ADD:
                // A null id makes openSchemeEditPage open the form in add-new mode.
                openSchemeEditPage(null);
                break;
            case BTN_UNABLE:
            case BTN_ENABLE: {
                enableAndUnable(key);
                break;
            }
            case BTN_DEL:
                // A null result means nothing was selected and a tip is already showing. An empty
                // list means every selected row had status "1", which delete skips.
                List<Long> list = getSelectScheme(key);
                if (list == null) {
                    return;
                }
                if (list.size() == 0) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("不能删除启用的审批组织。", "BgCenterSchemeListPlugin_0", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                // The count shown is taken now. deleteScheme re-reads the grid selection when the
                // user answers Yes.
                this.getView().showConfirm(ResManager.loadResFormat("是否删除这%1个关闭的方案?",
                        "BgCenterSchemeListPlugin_1", "epm-eb-formplugin", new Object[] { list.size() }), MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener("confirmDel", this));
                break;
            case BTN_REFRESH:
                refreshEntry();
                break;
            case BTN_EXPORT:
                exportExcel();
                break;
            case BTN_IMPORT:
                importExcel();
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        // Either an edit/add page or the import dialog has closed, so the saved data may have
        // changed and the grid is reloaded.
        if (ADD_CLOSECALLBACK.equals(key) || EXCEL_IMPORT.equals(key)) {
            refreshEntry();
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();
        if ("confirmDel".equals(key)) {
            if (MessageBoxResult.Yes.equals(evt.getResult())) {
                // deleteScheme repeats the selection filtering, so enabled rows are still left out
                // of the delete.
                deleteScheme();
                refreshEntry();
            }
        }
    }

    private void exportExcel() {
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        // Export works only on the grid rows the user has selected. The workbook has the scheme
        // sheet plus dimension-range and explanation sheets built from the current model.
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条数据。",
                    "BgCenterSchemeListPlugin_2", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // 导出
        BgExcelWriter excelWriter = BgExcelWriter.getInstance().readTemplateByClasspath(
                "dataintegration/centralScheme.xlsx");
        createBillSheet(excelWriter, selectRows);
        CentralSchemeImportExportUtils.getInstance().createDimRangeSheet(excelWriter, getModelId());
        CentralSchemeImportExportUtils.getInstance().createDimExplain(excelWriter);
        // 获取文件路径
        String fileName = ResManager.loadResFormat("归口方案%1.xlsx",
                "BgCenterSchemeListPlugin_17", "epm-eb-formplugin",
                new Object[] { DateFormatUtils.format(new Date(), "yyyyMMdd") });

        // The file name carries today's date as yyyyMMdd. The client gets a "download" action with
        // the generated URL, so nothing is written on this page.
        String url = excelWriter.getDownloadUrl(fileName);
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.addAction("download", url);
    }

    private void createBillSheet(BgExcelWriter excelWriter, int[] selectRows) {
        String enableMsg = ResManager.loadKDString("启用", "BgCenterSchemeListPlugin_4",
                "epm-eb-formplugin", new Object[0]);
        String unableMag = ResManager.loadKDString("关闭", "BgCenterSchemeListPlugin_5",
                "epm-eb-formplugin", new Object[0]);
        // Maps grid row indexes to scheme ids, then reloads those schemes from the cache, limited
        // to the current model.
        Set<Long> selectRowIds = new HashSet<>(16);
        for (int selectRow : selectRows) {
            selectRowIds.add(IDUtils.toLong(this.getModel().getValue("id", selectRow)));
        }
        Map<Object, DynamicObject> dynamicObjects = BusinessDataServiceHelper.loadFromCache(
                "eb_centralscheme", new QFilter[] { new QFilter(MODEL, "=", getModelId()),
                        new QFilter("id", "in", selectRowIds) });
        if (dynamicObjects == null) {
            return;
        }
        List<Map<String, Object>> schemes = buildCentralSchemeEntity(dynamicObjects);
        // Writing starts at position (3, 0), below the template's header area, and the title row
        // is adjusted before any data rows.
        excelWriter.setStarPosition(3, 0);
        CentralSchemeImportExportUtils.getInstance().modifyTitleRow(excelWriter, false);

        for (Map<String, Object> scheme : schemes) {
            ArrayList<SimpleMemberDto> accountMembers1 = (ArrayList<SimpleMemberDto>) scheme.get("accountMembers");
            ArrayList<SimpleMemberDto> entityMembers1 = (ArrayList<SimpleMemberDto>) scheme.get("entityMembers");
            Set<SimpleMemberDto> approverMembers1 = (Set<SimpleMemberDto>) scheme.get("approverMembers");
            Iterator<SimpleMemberDto> accountMembers = accountMembers1.iterator();
            Iterator<SimpleMemberDto> entityMembers = entityMembers1.iterator();
            Iterator<SimpleMemberDto> approverMembers = approverMembers1.iterator();
            // The first row of each scheme carries the scheme columns, the first member of each
            // list and the status text.
            SimpleMemberDto account0 = accountMembers.next();
            SimpleMemberDto entity0 = entityMembers.next();
            SimpleMemberDto approver0 = approverMembers.next();
            excelWriter.createRow(new Object[] { scheme.get("number"), scheme.get("name"),
                    scheme.get("bizrangenumber"), scheme.get("bizrange"), scheme.get("entitynumber"),
                    scheme.get("entityname"), entity0.getNumber(), entity0.getName(),
                    entity0.getRange().getName(), account0.getNumber(), account0.getName(),
                    account0.getRange().getName(), approver0.getNumber(), approver0.getName(),
                    (boolean) scheme.get("status") ? enableMsg : unableMag });
            // The scheme spans as many rows as its longest list. Example: 3 accounts, 1 entity and
            // 2 approvers give size 3. Row 2 holds account 2 and approver 2 with blank entity
            // cells. Row 3 holds only account 3.
            int size0 = Math.max(accountMembers1.size(), entityMembers1.size());
            int size = Math.max(size0, approverMembers1.size());
            // Continuation rows leave the six scheme columns blank and have no status cell. Each
            // list that has run out contributes empty strings.
            for (int i = 1; i < size; i++) {
                String entityNumber = "";
                String entityName = "";
                String eneityScope = "";
                String accountNumber = "";
                String accountName = "";
                String accountScope = "";
                String approverNumber = "";
                String approveName = "";
                if (entityMembers.hasNext()) {
                    SimpleMemberDto next = entityMembers.next();
                    entityNumber = next.getNumber();
                    entityName = next.getName();
                    eneityScope = next.getRange().getName();
                }
                if (accountMembers.hasNext()) {
                    SimpleMemberDto next = accountMembers.next();
                    accountNumber = next.getNumber();
                    accountName = next.getName();
                    accountScope = next.getRange().getName();
                }
                // Approvers come from a HashSet, so their row order is not fixed, unlike the
                // account and entity lists.
                if (approverMembers.hasNext()) {
                    SimpleMemberDto next = approverMembers.next();
                    approverNumber = next.getNumber();
                    approveName = next.getName();
                }
                excelWriter.createRow(new Object[] { "", "", "", "", "", "", entityNumber,
                        entityName, eneityScope, accountNumber, accountName, accountScope,
                        approverNumber, approveName });
            }
        }
    }

    private void importExcel() {
        // getModelId returns 0 when no model is chosen, so the import dialog cannot open without
        // one.
        if (getModelId() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。",
                    "BgCenterSchemeListPlugin_6", "epm-eb-formplugin", new Object[0]));
            return;
        }
        openImportPage();
    }

    private void openImportPage() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epm_import");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam(MODEL, getModelId());
        showParameter.setCaption(ResManager.loadKDString("归口方案引入",
                "BgCenterSchemeListPlugin_7", "epm-eb-formplugin", new Object[0]));
        // Uses the generic epm_import form with its configured plugins removed, and attaches
        // CentralSchemeImportPlugin as the only custom plugin. The model id goes along as a custom
        // parameter.
        FormConfig formConfig = FormMetadataCache.getFormConfig("epm_import");
        formConfig.getPlugins().clear();
        showParameter.setFormConfig(formConfig);
        showParameter.addCustPlugin("kd.epm.eb.formplugin.centerscheme.CentralSchemeImportPlugin");
        CloseCallBack callBack = new CloseCallBack(this, EXCEL_IMPORT);
        showParameter.setCloseCallBack(callBack);
        this.getView().showForm(showParameter);
    }

    private void deleteScheme() {
        // Re-reads the current selection with the delete rule, so enabled rows are skipped. A null
        // result means nothing is selected and nothing is deleted.
        List<Long> ids = getSelectScheme(BTN_DEL);
        if (ids == null) {
            return;
        }
        ApprovePlanUtil.getInstance().deleteSchemes(ids);
        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。",
                "BgCenterSchemeListPlugin_8", "epm-eb-formplugin", new Object[0]));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if (MODEL.equals(name)) {
            // A non-null value is the model base-data object, and its id becomes the new cached
            // model.
            Object obj = this.getModel().getValue(MODEL);
            if (obj != null) {
                Long modelId = ((DynamicObject) obj).getLong("id");
                modelChanged(modelId);
            } else {

                // 删除缓存中的模型ID
                this.getPageCache().remove(MODEL);

                // 删除已录入的数据
                this.getModel().deleteEntryData(ENTRYENTITY);

                // The cached model id was removed above and the field is empty, so getModelId
                // gives 0 and refreshEntry leaves the grid empty.
                refreshEntry();
            }
        }
    }

    private void enableAndUnable(String key) {
        // For the close button, schemes still referenced by an approval plan are dropped here,
        // with a tip for each. An empty result then ends the action without any status change.
        List<Long> ids = getSelectScheme(key);
        if (ids == null || ids.size() == 0) {
            return;
        }
        boolean enable = true;
        String msg = ResManager.loadKDString("启用成功。", "BgCenterSchemeListPlugin_9",
                "epm-eb-formplugin", new Object[0]);
        // Both buttons share this path. Only the close button flips the flag to false and switches
        // the success message.
        if (BTN_UNABLE.equals(key)) {
            enable = false;
            msg = ResManager.loadKDString("关闭成功。", "BgCenterSchemeListPlugin_10",
                    "epm-eb-formplugin", new Object[0]);
        }
        // Statuses are updated in one call for all remaining ids, and then the grid is reloaded so
        // the status column shows the new values.
        ApprovePlanUtil.getInstance().updateStatus(enable, ids);
        refreshEntry();
        this.getView().showSuccessNotification(msg);
    }

    private Boolean checkIsUsed(Long centralSchemeId, String centralName) {
        // Looks up approval plans that reference this scheme within the current model. When any
        // exist, the tip names the first one, and true tells getSelectScheme to skip the row.
        List<ApprovePlanDto> approvePlan = CentralApprovePlanService.getInstance()
                .getApprovePlanByCentralPlanIds(centralSchemeId, getModelId());
        if (approvePlan.size() > 0) {
            this.getView().showTipNotification(
                    ResManager.loadResFormat("归口方案[%1]被审批方案[%2]引用，不能禁用。",
                            "BgCenterSchemeListPlugin_11", "epm-eb-formplugin",
                            new Object[] { centralName, approvePlan.get(0).getName() }));
            return true;
        }
        return false;

    }

    /**
     * Returns null after a tip when no row is selected. Otherwise it returns the ids of selected
     * rows that pass the rule for the button key: close drops referenced schemes, delete drops
     * enabled ones, and any other key keeps all rows.
     */
    private List<Long> getSelectScheme(String key) {
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        int[] rows = entryGrid.getSelectRows();
        if (rows == null || rows.length == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请至少选择一个方案。", "BgCenterSchemeListPlugin_12",
                            "epm-eb-formplugin", new Object[0]));
            return null;
        }
        // The list may end up shorter than the selection, or empty, and callers treat empty as
        // nothing to do.
        List<Long> ids = new ArrayList<>(rows.length);
        for (int row : rows) {
            Long schemeId = IDUtils.toLong(this.getModel().getValue("id", row));
            String schemeName = (String) this.getModel().getValue(SCHEME_NAME, row);
            if (BTN_UNABLE.equals(key)) {
                if (checkIsUsed(schemeId, schemeName)) {
                    continue;
                }
            } else if (BTN_DEL.equals(key)) {
                String value = (String) this.getModel().getValue(STATUS, row);
                if ("1".equals(value)) {
                    continue;
                }
            }
            ids.add(schemeId);
        }
        return ids;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        super.hyperLinkClick(hyperLinkClickEvent);
        String key = hyperLinkClickEvent.getFieldName();
        if (SCHEME_NAME.equals(key)) {
            int rowIndex = hyperLinkClickEvent.getRowIndex();
            // Rows without an id are ignored, and clicks on any other hyperlink field do nothing.
            Object id = getModel().getValue("id", rowIndex);
            if (id != null) {
                openSchemeEditPage(id.toString());
            }
        }
    }

    private void openSchemeEditPage(String id) {
        // Reads the model from the page cache, which only modelChanged fills, rather than from the
        // field value.
        String model = this.getPageCache().get(MODEL);
        if (StringUtils.isEmpty(model)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。",
                    "BgCenterSchemeListPlugin_13", "epm-eb-formplugin", new Object[0]));
            return;
        }
        BaseShowParameter showParameter = new BaseShowParameter();
        // The page id combines this list page's id with the scheme id, or the text "null" for a
        // new scheme. Opening the same scheme again from this list therefore reuses the same page
        // id.
        showParameter.setPageId("centralScheme_" + this.getView().getPageId() + "_" + id);
        showParameter.setFormId("eb_centralscheme");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setShowTitle(true);
        CloseCallBack closeCallBack = new CloseCallBack(this, ADD_CLOSECALLBACK);
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.setCustomParam(MODEL, getModelId());
        // With an id the form opens that record in edit mode. Without one it opens in add-new
        // mode, and only the model id is passed.
        if (StringUtils.isNotEmpty(id)) {
            showParameter.setPkId(id);
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.setCustomParam("id", id);
            showParameter.setCaption(ResManager.loadKDString("归口方案修改",
                    "BgCenterSchemeListPlugin_14", "epm-eb-formplugin", new Object[0]));
        } else {
            showParameter.setStatus(OperationStatus.ADDNEW);
            showParameter.setCaption(ResManager.loadKDString("归口方案新增",
                    "BgCenterSchemeListPlugin_15", "epm-eb-formplugin", new Object[0]));
        }
        this.getView().showForm(showParameter);
    }

    /**
     * 初始化模型
     */
    private void initModel() {
        // When no model id is found, the page only shows a tip and leaves the model field and grid
        // empty.
        Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), MODEL, false);
        if (IDUtils.isNull(modelId)) {
            this.getView().showTipNotification(ResManager.loadKDString("不存在任何体系，请先新增体系。",
                    "BgCenterSchemeListPlugin_16", "epm-eb-formplugin", new Object[0]));
        } else {
            // Sets the field and then caches the id through modelChanged, so both forms of the
            // shared state agree.
            this.getModel().setValue(MODEL, modelId);
            modelChanged(modelId);
        }
    }

    private void refreshEntry() {
        // With no model there is nothing to load, and the existing rows are left as they are.
        long modelId = getModelId();
        if (modelId == 0) {
            return;
        }
        IDataModel dataModel = this.getModel();
        // Existing rows are cleared first so rows of deleted schemes or of a previous model do not
        // remain.
        dataModel.deleteEntryData(ENTRYENTITY);
        Map<Object, DynamicObject> dynamicObjects = BusinessDataServiceHelper.loadFromCache(
                "eb_centralscheme",
                new QFilter[] { new QFilter(MODEL, "=", Long.valueOf(modelId)) });
        if (dynamicObjects == null) {
            return;
        }
        List<Map<String, Object>> centralSchemes = buildCentralSchemeEntity(dynamicObjects);
        if (centralSchemes.size() > 0) {
            // Rows are created in one batch and then filled by index, in the order that
            // buildCentralSchemeEntity returned.
            dataModel.batchCreateNewEntryRow(ENTRYENTITY, centralSchemes.size());
            for (int i = 0; i < centralSchemes.size(); i++) {
                dataModel.setValue("id", centralSchemes.get(i).get("id"), i);
                dataModel.setValue(SCHEME_NUMBER, centralSchemes.get(i).get("number"), i);
                dataModel.setValue(SCHEME_NAME, centralSchemes.get(i).get("name"), i);
                dataModel.setValue(ORG_NUMBER, centralSchemes.get(i).get("entitynumber"), i);
                dataModel.setValue(ORG_NAME, centralSchemes.get(i).get("entityname"), i);
                dataModel.setValue(BIZRANGE, centralSchemes.get(i).get(BIZRANGE), i);
                boolean status = (boolean) centralSchemes.get(i).get("status");
                // The boolean status becomes "1" or "0", which is the form getSelectScheme tests
                // when deciding what may be deleted.
                dataModel.setValue(STATUS, status ? "1" : "0", i);
                // The account, organisation and approver label lists are each shown as one
                // ";"-joined string.
                dataModel.setValue(APPROVE_ACCOUNT,
                        String.join(";", (List<String>) centralSchemes.get(i).get("accounts")), i);
                dataModel.setValue(APPROVE_ORG,
                        String.join(";", (List<String>) centralSchemes.get(i).get("entities")), i);
                dataModel.setValue(APPROVERS,
                        String.join(";", (List<String>) centralSchemes.get(i).get("approvers")), i);
                dataModel.setValue(COLLECTENTITY_NUMBER, centralSchemes.get(i).get("collectEntityNumber"), i);
                dataModel.setValue(COLLECTENTITY_NAME, centralSchemes.get(i).get("collectEntityName"), i);

                dataModel.setValue(MODIFIER, centralSchemes.get(i).get(MODIFIER), i);
                dataModel.setValue(MODIFIDATE, centralSchemes.get(i).get("modifydate"), i);
                dataModel.setValue(CREATER, centralSchemes.get(i).get("creater"), i);
                dataModel.setValue(CREATEDATE, centralSchemes.get(i).get("createdate"), i);

            }
        }
    }

    /**
     * 构建归口方案实体信息，集合
     */
    private List<Map<String, Object>> buildCentralSchemeEntity(
            Map<Object, DynamicObject> dynamicObjects) {
        // Each map holds the scheme's flat fields, display-label lists for the grid, member lists
        // for the Excel export, and the collect organisation.
        List<Map<String, Object>> centralSchemes = new ArrayList<>(10);
        for (DynamicObject object : dynamicObjects.values()) {
            Map<String, Object> centralScheme = new HashMap<>(16);
            // 值放到map中
            centralScheme.put("id", object.getLong("id"));
            centralScheme.put("number", object.getString("number"));
            centralScheme.put("name", object.getString("name"));
            centralScheme.put("entitynumber", object.getString("entitynumber.number"));
            centralScheme.put("entityname", object.getString("entitynumber.name"));
            centralScheme.put(CREATER, object.getString("creater.name"));
            centralScheme.put(CREATEDATE, object.getDate(CREATEDATE));
            centralScheme.put("modifydate", object.getDate("modifydate"));
            centralScheme.put(MODIFIER, object.getString("modifier.name"));
            centralScheme.put("status", object.getBoolean(STATUS));
            centralScheme.put("bizrangenumber", object.getString("bizrange.number"));
            centralScheme.put("bizrange", object.getString("bizrange.name"));
            Long model = object.getLong("model.id");
            centralScheme.put("model", model);
            // 审批科目记录信息
            DynamicObjectCollection entryEntity1 = object.getDynamicObjectCollection("entryentity1");
            List<String> accountSet = new ArrayList<>(16);
            List<SimpleMemberDto> accountMember = new ArrayList<>(16);
            // For each account row it keeps a member record (id, number, name, range) and a label
            // of the form name + "_" + range name.
            if (entryEntity1 != null && entryEntity1.size() > 0) {
                SimpleMemberDto member;
                for (DynamicObject k : entryEntity1) {
                    member = new SimpleMemberDto();
                    member.setId(k.getLong("accountnumber.id"));
                    member.setNumber(k.getString("accountnumber.number"));
                    member.setName(k.getString("accountnumber.name"));
                    member.setRange(RangeEnum.getRangeByVal(k.getInt("accountscope")));
                    accountMember.add(member);
                    accountSet.add(k.getString("accountnumber.name") + "_"
                            + RangeEnum.getRangeByVal(k.getInt("accountscope")).getName());
                }
            }

            // 审批组织
            List<String> approver = new ArrayList<>(16);
            Set<SimpleMemberDto> approverMembers = new HashSet<>(16);
            String collectEntityNumber = null;
            String collectEntityName = null;
            DynamicObjectCollection entryentity2 = object.getDynamicObjectCollection("entryentity2");
            List<String> orgSet = new ArrayList<>(16);
            List<SimpleMemberDto> orgMember = new ArrayList<>(16);
            if (entryentity2 != null && entryentity2.size() > 0) {
                SimpleMemberDto member;
                for (DynamicObject k : entryentity2) {
                    member = new SimpleMemberDto();
                    member.setId(k.getLong("entitynumber1.id"));
                    member.setNumber(k.getString("entitynumber1.number"));
                    member.setName(k.getString("entitynumber1.name"));
                    member.setRange(RangeEnum.getRangeByVal(k.getInt("orgscope")));
                    orgMember.add(member);
                    // Organisation labels join name and range name with no separator, unlike the
                    // account labels.
                    orgSet.add(k.getString("entitynumber1.name")
                            + RangeEnum.getRangeByVal(k.getInt("orgscope")).getName());
                    // Approvers are taken only from the first organisation row whose checker list
                    // is non-empty. Checkers on later rows are not read once approver holds any
                    // name.
                    if (approver.size() == 0) {
                        DynamicObjectCollection dynamicObjectCollection = k.getDynamicObjectCollection("checker");
                        if (dynamicObjectCollection != null && dynamicObjectCollection.size() != 0) {
                            for (DynamicObject checkerObject : dynamicObjectCollection) {
                                SimpleMemberDto userDto = new SimpleMemberDto();
                                // The approver id is the checker row's primary key, while number
                                // and name come from the FBasedataId reference.
                                userDto.setId((Long) checkerObject.getPkValue());
                                userDto.setNumber(checkerObject.getString("FBasedataId.number"));
                                userDto.setName(checkerObject.getString("FBasedataId.name"));
                                approverMembers.add(userDto);
                                approver.add(checkerObject.getString("FBasedataId.name"));
                            }
                        }
                    }
                    // The collect organisation is read from the first organisation row only, and
                    // later rows keep that first value.
                    if (collectEntityNumber == null) {
                        DynamicObject collectOrgObject = k.getDynamicObject("collectorg");
                        collectEntityNumber = collectOrgObject.getString("number");
                        collectEntityName = collectOrgObject.getString("name");
                    }
                }
            }
            centralScheme.put("accounts", accountSet);
            centralScheme.put("accountMembers", accountMember);
            centralScheme.put("entities", orgSet);
            centralScheme.put("entityMembers", orgMember);
            centralScheme.put("approvers", approver);
            centralScheme.put("approverMembers", approverMembers);

            centralScheme.put("collectEntityNumber", collectEntityNumber);
            centralScheme.put("collectEntityName", collectEntityName);
            centralSchemes.add(centralScheme);
        }
        return centralSchemes;
    }

    private void modelChanged(Long modelId) {
        // The page cache copy is what openSchemeEditPage checks. The selection is also saved for
        // the user before the grid is reloaded.
        this.getPageCache().put(MODEL, modelId.toString());
        UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
        refreshEntry();

    }

    /**
     * 设置模型过滤
     */
    private void setModelFilter() {
        // Each filter from ModelUtil is widened with an OR on the current model id, so the model
        // already selected stays selectable in the picker.
        QFilter filter1 = new QFilter("id", "=", getModelId());
        BasedataEdit basedataEdit = (BasedataEdit) this.getView().getControl(MODEL);
        // The app id is set to "bgm" before ModelUtil builds the filters from this view.
        this.getView().getFormShowParameter().setAppId("bgm");
        List<QFilter> modelFilters = ModelUtil.getModelFilter(this.getView());
        List<QFilter> filters = new ArrayList<>(modelFilters.size());
        for (QFilter filter : modelFilters) {
            filter.or(filter1);
            filters.add(filter);
        }
        basedataEdit.setQFilters(filters);
    }

    @Override
    public Long getModelId() {
        // Any missing or zero id comes back as 0, which callers use as the no-model marker.
        Long modelId = (Long) getValue(MODEL, "id");
        if (modelId != null && modelId != 0L) {
            return modelId;
        }
        return 0L;
    }
}
