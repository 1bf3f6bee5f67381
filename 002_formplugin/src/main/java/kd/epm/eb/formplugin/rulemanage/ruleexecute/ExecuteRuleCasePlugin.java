/*
 * Runs the page for rule execution cases. A case list on the left is filtered to the current model
 * and business model. A rule grid shows the rules of the selected case. A dimension grid shows the
 * member range and member count that the focused rule gets in each of its non-main dimensions. All
 * edits change one ExecutePageDomain, held in the pageDomain field and stored as JSON under the
 * page-cache key "pageDomain"; the "pagechange" cache flag marks unsaved edits and blocks
 * switching, adding or executing cases. Selecting or refreshing a case runs buildPageDomain, then
 * refreshBizRuleEntryEntity, then refreshDimensionEntryEntity. Executing reloads the saved case,
 * resolves budget-period variables, validates, asks for confirmation and then runs the case on a
 * worker thread while a progress page is shown.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.F7RangeTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.pojo.ExecuteRuleCasePojo;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.domain.ExecuteCase;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.domain.ExecutePageDomain;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.domain.ExecuteStatusEnum;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.domain.ExecuteVo;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.service.ExecuteRuleServiceImpl;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.util.ExecuteRuleUtils;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.execute.dao.RuleManageJsonUtil;
import kd.epm.eb.common.var.ReportVarUtil;
import kd.epm.eb.common.var.TemplateVarCommonUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The plugin also acts as the filter listener and list-row-click listener of the case list, as the
 * row-click listener of the rule grid and as the F7 listener of the rule field.
 */
public class ExecuteRuleCasePlugin extends AbstractListPlugin
        implements SetFilterListener, RowClickEventListener, BeforeF7SelectListener {

    /**
     * 规则案例编辑页 日志对象
     *
     */
    private static final Log log = LogFactory.getLog(ExecuteRuleCasePlugin.class);

    // 控件

    private static final String bizRuleEntity = "bizruleentity";

    private static final String dimensionEntity = "dimensionentity";

    private static final String bizRule = "bizrule";

    private static final String members = "members";

    private static final String memberCount = "membercount";

    private static final String businessModelSelect = "businessmodelselect";

    private static final String businessModel = "businessmodel";

    /**
     * 界面参数
     */
    // 页面改变标识
    private static final String pageChange = "pagechange";

    // 添加规则, 删除规则,上移，下移，执行范围收藏，导入
    private static final String clickAddRow = "addrow";

    private static final String clickDelRow = "delrow";

    private static final String clickMoveUp = "moveup";

    private static final String clickMoveDown = "movedown";

    private static final String clickCollectExecuteRange = "collectexecuterange";

    private static final String clickImportExecuteRange = "importexecuterange";

    private static final String itemAddCase = "addcase";

    private static final String itemSaveCase = "savecase";

    private static final String itemExecute = "execute";
    /**
     * Second execute button; beforeItemClick and itemClick send it down exactly the same path as
     * itemExecute.
     */
    private static final String itemExecuteType2 = "execute_containsdisable";

    private static final String itemExecuteRecord = "executerecord";

    private static final String itemRefresh = "refresh";

    private static final String itemDeleteCase = "deletecase";

    /**
     * 回调参数
     */
    // members 维度成员返回
    private static final String closeBackMembers = "members";

    // 案例新增
    private static final String closeBackAddCase = "addcase";

    /**
     * 案例编号，名称修改
     */
    private static final String closeBackModifyCase = "modifycase";

    /**
     * 执行返回
     */
    private static final String closeBackExecute = "execute";

    /**
     * 执行后进度条界面返回
     */
    private static final String closeBackProgress = "closeBackProgress";

    /**
     * 导入范围界面返回
     */
    private static final String closeBackImportRange = "importexecuterange";


    /**
     * 设置公共组织范围
     */
    private static final String clickSetPublicScope = "bar_setpublicscope";

    /**
     * Same key as clickSetPublicScope, so the toolbar item and its dialog's close callback share
     * one string.
     */
    private static final String closeBackSetPublicScope = "bar_setpublicscope";

    /**
     * Used both as a close-callback id and as the page-cache key under which the returned member
     * rows are stored as JSON.
     */
    private static final String SELECT_MEMBER = "selectMember";

    /**
     * Close-callback id of the variable-assignment dialog and page-cache key for the variable
     * values chosen there; itemExecute reads this key to decide whether it must ask for a value
     * again.
     */
    private static final String SHOW_VARIABLE_SET = "showvariableset";


    /**
     * Hooks the case list so that setFilter limits its rows, listRowClick switches cases and
     * hyperLinkClick handles the name column.
     */
    @Override
    public void initialize() {
        super.initialize();
        BillList billList = this.getControl("billlistap");
        billList.addSetFilterListener(this);
        billList.addListRowClickListener(this);
        billList.addHyperClickListener(this);
    }

    /**
     * The caller passes an ExecuteRuleCasePojo as JSON under the class name as custom parameter.
     * When it is present it is stored in the page cache, where getModelId and the fallback of
     * getBusinessModelId read it later. The model and business model fields are then set from it.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String executeRuleCasePojoJsonString =
                ObjUtils.getString(this.getView().getFormShowParameter().getCustomParam(ExecuteRuleCasePojo.class.getName()));
        if (StringUtils.isBlank(executeRuleCasePojoJsonString)) {
            return;
        }
        ExecuteRuleCasePojo executeRuleCasePojo =
                JsonUtils.readValue(executeRuleCasePojoJsonString, ExecuteRuleCasePojo.class);
        // 设置缓存基础信息
        CacheUtils.put(this.getPageCache(), executeRuleCasePojo);

        this.getModel().setValue("model", executeRuleCasePojo.getModelIdLong());
        this.getModel().setValue(businessModel, executeRuleCasePojo.getBusinessModelIdLong());
        this.updateBizModelLables();
    }

    /**
     * The pojo is read and written back to the page cache so that it stays there. When the pojo
     * names a preselected case, that case's row is searched among all list rows, selected and
     * clicked, which loads the case through the normal row-click path.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 设置缓存基础信息
        ExecuteRuleCasePojo executeRuleCasePojo = CacheUtils.get(this.getPageCache(), ExecuteRuleCasePojo.class);
        CacheUtils.put(this.getPageCache(), executeRuleCasePojo);
        if (executeRuleCasePojo == null) {
            return;
        }
        Long selectedExecuteRuleCaseIdLong = executeRuleCasePojo.getSelectedExecuteRuleCaseIdLong();
        BillList billList = this.getControl("billlistap");
        if (billList == null || ObjUtils.nullOrZero(selectedExecuteRuleCaseIdLong)) {
            return;
        }
        ListSelectedRowCollection listSelectedRowCollection = billList.getCurrentListAllRowCollection();
        if (CollectionUtils.isEmpty(listSelectedRowCollection)) {
            return;
        }
        // Returns the position of the first row whose primary key equals the preselected case id,
        // or null when no row matches; null ends the method without selecting anything.
        Integer targetIndexInteger = LambdaUtils.getTargetIndexInteger(listSelectedRowCollection,
                item -> selectedExecuteRuleCaseIdLong.equals(ObjUtils.getLong(item.getPrimaryKeyValue())));
        if (targetIndexInteger == null) {
            return;
        }
        billList.selectRows(new int[] {targetIndexInteger});
        billList.entryRowClick(targetIndexInteger);



    }

    /**
     * Besides the toolbars, the members field and the business-model button get click listeners;
     * the rule grid gets a row listener so that moving focus rebuilds the dimension grid; the rule
     * field gets an F7 listener so that its choices can be filtered.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap", "operationtoor", "operationtoor2");
        addClickListeners(members);
        addClickListeners(businessModelSelect);

        EntryGrid eg = this.getControl(bizRuleEntity);
        eg.addRowClickListener(this);

        BasedataEdit bizrules = this.getControl(bizRule);
        bizrules.addBeforeF7SelectListener(this);
    }

    /**
     * Clicking a case name opens the same dialog used for new cases, in rename mode. It is refused
     * while unsaved edits exist, because the rename saves the whole cached domain.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        String fieldName = event.getFieldName();
        if ("name".equalsIgnoreCase(fieldName)) {
            // 编辑名称
            if (this.checkPageChange()) {
                return;
            }
            this.itemAddCase(closeBackModifyCase);
        }
    }

    /**
     * A different rule row may now have focus, so the dimension grid is rebuilt for it.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        this.refreshDimensionEntryEntity();
    }

    /**
     * Switching business model reloads the page, so the click is cancelled while unsaved edits
     * exist.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        final String clickKey = ((Control)evt.getSource()).getKey();
        if (businessModelSelect.equals(clickKey)) {
            if (this.checkPageChange()) {
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        final String clickKey = ((Control)evt.getSource()).getKey();
        switch (clickKey) {
            case members:
                this.clickMembers();
                break;
            case businessModelSelect:
                this.clickBusinessModelSelect();
                break;
            default:
                break;
        }
    }

    /**
     * Guards run before the item handlers, and cancelling the event stops itemClick. For execute,
     * both checks run, so both tips can appear together. Delete-row and public-scope set the
     * "pagechange" flag here, before their action runs.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        final String key = evt.getItemKey();
        switch (key) {
            case itemAddCase:
                if (this.checkPageChange()) {
                    evt.setCancel(true);
                }
                break;
            case itemExecute:
            case itemExecuteType2:
                if (this.checkCaseExist()) {
                    evt.setCancel(true);
                }
                if (this.checkPageChange()) {
                    evt.setCancel(true);
                }
                break;
            case itemSaveCase:
            case itemDeleteCase:
                if (this.checkCaseExist()) {
                    evt.setCancel(true);
                }
                break;
            case clickAddRow:
                if (this.checkCaseExist()) {
                    evt.setCancel(true);
                }
                break;
            case clickDelRow:
                // Deleting a row needs a focused row that holds a rule with an entry in the page
                // domain.
                ExecuteVo currentExecuteVo = this.getEntryCurrentRow();
                if (currentExecuteVo == null) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请先选择一条规则再执行操作。", "ExecuteRuleCasePlugin_7",
                                    "epm-eb-formplugin", new Object[] {}));
                    evt.setCancel(true);
                    return;
                }
                this.getPageCache().put(pageChange, Boolean.TRUE.toString());
                break;
            case clickCollectExecuteRange:
            case clickImportExecuteRange:
                currentExecuteVo = this.getEntryCurrentRow();
                if (currentExecuteVo == null) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请先选择一条规则再执行操作。", "ExecuteRuleCasePlugin_7",
                                    "epm-eb-formplugin", new Object[] {}));
                    evt.setCancel(true);
                    return;
                }
                // Collecting needs a non-empty range on the rule; importing may start from an
                // empty one.
                if (clickCollectExecuteRange.equals(key) && CollectionUtils.isEmpty(currentExecuteVo.getConditionList())) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("执行范围为空，不允许收藏。", "ExecuteRuleCasePlugin_6",
                                    "epm-eb-formplugin", new Object[] {}));
                    evt.setCancel(true);
                }
                break;
            case clickSetPublicScope:
                this.getPageCache().put(pageChange, Boolean.TRUE.toString());
                break;
            default:
                break;
        }
    }

    /**
     * Dispatches toolbar items after beforeItemClick has passed them. Deleting a case and
     * refreshing over unsaved edits go through a Yes/No confirm first, and confirmCallBack
     * finishes them.
     */
    @Override
    public void itemClick(final ItemClickEvent evt) {
        super.itemClick(evt);
        final String key = evt.getItemKey();
        switch (key) {
            case itemAddCase:
                this.itemAddCase(closeBackAddCase);
                break;
            case itemSaveCase:
                this.itemSaveCase();
                break;
            case itemExecute:
            case itemExecuteType2:
                this.itemExecute();
                break;
            case itemExecuteRecord:
                this.itemExecuteRecord();
                break;
            // 删除方案
            case itemDeleteCase:
                this.getView().showConfirm(
                        ResManager.loadKDString("删除该方案的同时会删除其执行记录，是否继续删除？", "ExecuteRuleCasePlugin_1",
                                "epm-eb-formplugin", new Object[] {}),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener(itemDeleteCase));
                break;
            case itemRefresh:
                // Any non-blank flag counts as unsaved; itemRefresh clears it by putting null.
                String pageChangeStatus = this.getPageCache().get(pageChange);
                if (StringUtils.isNotBlank(pageChangeStatus)) {
                    this.getView().showConfirm(
                            ResManager.loadKDString("检测到当前页面已改变，刷新将会舍弃当前修改，请确认是否继续？",
                                    "ExecuteRuleCasePlugin_8", "epm-eb-formplugin", new Object[] {}),
                            MessageBoxOptions.YesNo, new ConfirmCallBackListener(itemRefresh));
                } else {
                    this.itemRefresh();
                }
                break;
            // 规则条目
            case clickAddRow:
                this.clickAddRow();
                break;
            case clickDelRow:
                this.clickDelRow();
                break;
            case clickMoveUp:
                this.clickMoveUp();
                break;
            case clickMoveDown:
                this.clickMoveDown();
                break;
            case clickCollectExecuteRange:
                this.clickCollectExecuteRange();
                break;
            case clickImportExecuteRange:
                this.clickImportExecuteRange();
                break;
            case clickSetPublicScope:
                this.clickSetPublicScope();
                break;
            case "close":
                this.getView().close();
                break;
            default:
                break;
        }

    }

    /**
     * Opens the saved-range picker for the current model and business model. The chosen range is
     * applied to every rule of the case by closeBackSetPublicScope.
     */
    private void clickSetPublicScope() {

        pageDomain = this.getPageDomain();

        FormShowParameter param = new FormShowParameter();
        param.setFormId("eb_executecaserangeselect");
        param.getOpenStyle().setShowType(ShowType.Modal);

        param.setCustomParam("model", pageDomain.getModelId());
        param.setCustomParam("businessmodel", pageDomain.getBizModelId());

        CloseCallBack closeCallBack = new CloseCallBack(this, clickSetPublicScope);
        param.setCloseCallBack(closeCallBack);
        this.getView().showForm(param);
    }

    /**
     * Only a Yes answer does anything; other answers leave the page as it is.
     */
    @Override
    public void confirmCallBack(final MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        final String key = evt.getCallBackId();
        if (MessageBoxResult.Yes != evt.getResult()) {
            return;
        }
        // 只关心点击确认的回调
        // 删除方案,确认回调
        switch (key) {
            case itemDeleteCase:
                itemDeleteCase();
                break;
            case itemRefresh:
                this.itemRefresh();
                break;
            default:
                break;
        }
    }

    /**
     * Routes the results of every modal opened by this page by its callback id.
     */
    @Override
    public void closedCallBack(final ClosedCallBackEvent e) {
        super.closedCallBack(e);
        final String actionId = e.getActionId();
        switch (actionId) {
            case businessModelSelect:
                // The business-model picker returns the selected rows; only the first row is read.
                if ((e.getReturnData()instanceof ListSelectedRowCollection)) {
                    ListSelectedRowCollection returnData = (ListSelectedRowCollection)e.getReturnData();
                    if (returnData.size() > 0) {
                        Long bizModelId = (Long)returnData.get(0).getPrimaryKeyValue();
                        this.getModel().setValue("businessmodel", bizModelId);
                        this.updateBizModelLables();
                        // 清除当前选中方案缓存
                        this.getPageCache().remove("currentCaseId");
                        this.itemRefresh();
                    }
                }
                break;
            case closeBackAddCase:
                this.closeBackAddCase(e.getReturnData());
                break;
            case closeBackModifyCase:
                this.closeBackModifyCase(e.getReturnData());
                break;
            case closeBackImportRange:
                this.closeBackImportRange(e.getReturnData());
                break;
            case closeBackMembers:
                this.closeBackMembers(e.getReturnData());
                break;
            case closeBackExecute:
                this.closeBackExecute(e.getReturnData());
                break;
            case closeBackSetPublicScope:
                this.closeBackSetPublicScope(e.getReturnData());
                break;
            case SELECT_MEMBER:
                // Only the returned rows are stored in the page cache here; nothing else is
                // refreshed.
                ListSelectedRowCollection memberInfo = (ListSelectedRowCollection)e.getReturnData();
                if (memberInfo == null) {
                    return;
                }
                this.getPageCache().put(SELECT_MEMBER, JsonUtils.getJsonString(memberInfo));
                break;
            case SHOW_VARIABLE_SET:
                // When values were chosen, they are stored and execution restarts. This time
                // itemExecute finds the choice in the cache and replaces the variable values with
                // it instead of opening the dialog again.
                Set<String> returnData = (Set<String>)e.getReturnData();
                if (returnData != null && returnData.size() > 0) {
                    this.getPageCache().put(SHOW_VARIABLE_SET, JsonUtils.getJsonString(returnData));
                    this.itemExecute();
                }
                break;
        }
    }

    /**
     * Changing a rule or a member range marks the page as having unsaved edits, before the value
     * is applied.
     */
    @Override
    public void beforePropertyChanged(final PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        switch (key) {
            case bizRule:
            case members:
                this.getPageCache().put(pageChange, Boolean.TRUE.toString());
                break;
        }
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case bizRule:
                this.proChangeBizRule(e);
                break;
            case members:
                this.proChangeMembers(e);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(final BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = beforeF7SelectEvent.getProperty().getName();
        if (bizRule.equals(key)) {
            this.beforeF7BizRule(beforeF7SelectEvent);
        }
    }

    /**
     * Shows only the cases of the current model and business model, newest first.
     */
    @Override
    public void setFilter(SetFilterEvent event) {
        QFilter qFilter = new QFilter("model", "=", this.getModelId());
        qFilter.and("businessmodel", "=", this.getBusinessModelId());
        event.getQFilters().add(qFilter);
        event.setOrderBy("createtime desc");
    }

    /**
     * While true, listRowClick ignores its events. It is set after this plugin itself changes the
     * list selection in listRowClick and buildPageDomain.
     */
    private boolean listRowClickReset = false;

    /**
     * Working copy of the page state. getPageDomain fills it from the page cache when it is null,
     * so every change must be written back with cachePageDomain to reach later requests.
     */
    private ExecutePageDomain pageDomain;

    /**
     * Handles a selection in the case list in two modes. Without a clicked row, the selection is
     * put back when edits are pending; otherwise the page is reset to an empty domain. With a
     * clicked row, the page switches to that case unless it is already loaded, and here too the
     * old row is reselected while edits are pending.
     */
    @Override
    public void listRowClick(final ListRowClickEvent evt) {
        if (listRowClickReset) {
            return;
        }
        int row = evt.getRow();

        ListSelectedRow currentListSelectedRow = evt.getCurrentListSelectedRow();

        // 非点击选中模式
        if (currentListSelectedRow == null) {
            if (this.checkPageChange()) {
                BillList billList = this.getControl("billlistap");
                billList.clearSelection();
                // The list position of the case loaded last; with none stored, the first row is
                // selected.
                String currentRow = this.getPageCache().get("currentRow");
                if (StringUtils.isBlank(currentRow)) {
                    billList.selectRows(0, true);
                } else {
                    billList.selectRows(Integer.parseInt(currentRow), true);
                }
                listRowClickReset = true;
            } else {
                // Clears the loaded case so that later lookups start from an empty domain of the
                // current model and business model.
                this.getPageCache().remove("pageDomain");
                this.getPageCache().remove("currentRow");
                this.getPageCache().remove("currentCaseId");
                pageDomain=new ExecutePageDomain();
                pageDomain.setModelId(this.getModelId());
                pageDomain.setBizModelId(this.getBusinessModelId());
                this.cachePageDomain();
                this.refreshBizRuleEntryEntity();
                this.refreshDimensionEntryEntity();
            }
            return;
        }
        // 点击行选中模式
        Long primaryKeyValue = (Long)currentListSelectedRow.getPrimaryKeyValue();
        pageDomain = this.getPageDomain();
        ExecuteCase executeCase = pageDomain.getExecuteCase();
        // Clicking the case that is already loaded does nothing.
        if (executeCase != null && (primaryKeyValue == null || executeCase.getId() == primaryKeyValue)) {
            return;
        }
        if (!this.checkPageChange()) {
            // The row is stored for putting the selection back later, and the case id drives
            // buildPageDomain inside itemRefresh.
            this.getPageCache().put("currentRow", String.valueOf(row));
            this.getPageCache().put("currentCaseId", primaryKeyValue.toString());
            itemRefresh();
        } else {
            // 切换方案前检测是否修改
            BillList billList = this.getControl("billlistap");
            billList.clearSelection();
            String currentRow = this.getPageCache().get("currentRow");
            if (StringUtils.isBlank(currentRow)) {
                billList.selectRows(0, true);
            } else {
                billList.selectRows(Integer.parseInt(currentRow), true);
            }
            listRowClickReset = true;
        }
    }

    /**
     * 添加行
     */
    private void clickAddRow() {
        // The new row's index is zero-based while executeseq is one-based, so the third row, index
        // 2, gets sequence 3.
        final int newEntryRow = this.getModel().createNewEntryRow(bizRuleEntity);
        this.getModel().setValue("executeseq", newEntryRow + 1, newEntryRow);
    }

    /**
     * 删除行
     */
    private void clickDelRow() {
        // Deletes the focused rule row, drops its ExecuteVo from the domain and moves focus to the
        // row above.
        EntryGrid entry = this.getControl(bizRuleEntity);
        if (entry != null) {
            int rowIndex = entry.getEntryState().getFocusRow();
            if (rowIndex >= 0) {
                // 删除规则行维度成员范围信息
                DynamicObjectCollection objs = this.getModel().getEntryEntity(bizRuleEntity);
                if (objs != null) {
                    // Every row from the deleted one onward gets executeseq equal to its seq value
                    // minus one, so the numbers close up once the row is gone.
                    for (int i = rowIndex; i < objs.size(); i++) {
                        DynamicObject dynamicObject = objs.get(i);
                        dynamicObject.set("executeseq", dynamicObject.getInt("seq") - 1);
                    }
                    DynamicObject obj = objs.get(rowIndex);
                    long bizRuleId = obj.getLong("bizrule.id");
                    // A rule id of 0 means the row has no rule yet, so there is no ExecuteVo to
                    // remove.
                    if (bizRuleId != 0) {
                        pageDomain = this.getPageDomain();
                        List<ExecuteVo> executeVoList = pageDomain.getExecuteVoList();
                        executeVoList.removeIf(k -> k.getRuleDto().getId().equals(bizRuleId));
                        this.cachePageDomain();
                    }
                }
                this.getModel().deleteEntryRow(bizRuleEntity, rowIndex);
                this.getView().updateView(bizRuleEntity);
                // After deleting the first row, no focus is set, so the dimension grid rebuild can
                // find no current rule.
                if (rowIndex > 0) {
                    entry.entryRowClick(rowIndex - 1);
                    entry.selectRows(rowIndex - 1);
                }
                this.refreshDimensionEntryEntity();
            } else {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择行", "MetricSettingPlugin_1", "epm-eb-formplugin", new Object[] {}));
            }
        }
    }

    /**
     * 上移
     */
    private void clickMoveUp() {
        // Swaps the focused row with the one above and renumbers both. For focus on index 2, the
        // moved row gets executeseq 2 at index 1 and the displaced row gets 3 at index 2. The
        // order of the domain list is left alone; reorderRule brings it in line with the grid when
        // the case is saved.
        EntryGrid entry = this.getControl(bizRuleEntity);
        if (entry != null) {
            AbstractGrid.GridState entryState = entry.getEntryState();
            int rowIndex = entryState.getFocusRow();
            if (rowIndex > 0) {
                this.getModel().moveEntryRowUp(bizRuleEntity, rowIndex);
                this.getModel().setValue("executeseq", rowIndex, rowIndex - 1);
                this.getModel().setValue("executeseq", rowIndex + 1, rowIndex);
                this.getView().updateView(bizRuleEntity);
                entry.selectRows(rowIndex - 1);
            }
        }
    }

    /**
     * 下移
     */
    private void clickMoveDown() {
        // Works like clickMoveUp in the other direction and does nothing on the last row. For
        // focus on index 1, the moved row gets executeseq 3 at index 2 and the displaced row gets
        // 2 at index 1.
        EntryGrid entry = this.getControl(bizRuleEntity);
        if (entry != null) {
            int rowIndex = entry.getEntryState().getFocusRow();
            if (rowIndex >= 0) {
                DynamicObjectCollection objs = this.getModel().getEntryEntity(bizRuleEntity);
                if (objs != null && rowIndex < objs.size() - 1) {
                    this.getModel().moveEntryRowDown(bizRuleEntity, rowIndex);
                    this.getModel().setValue("executeseq", rowIndex + 1, rowIndex);
                    this.getModel().setValue("executeseq", rowIndex + 2, rowIndex + 1);
                    this.getView().updateView(bizRuleEntity);
                    entry.selectRows(rowIndex + 1);
                }
            }
        }
    }

    /**
     * 维度成员选择
     */
    private void clickMembers() {
        // Opens the member-range picker for the focused dimension row, filled in with the range
        // the current rule already has for that dimension. The picker's result returns through
        // closeBackMembers under the "members" callback.
        EntryGrid entry = this.getControl(dimensionEntity);
        // 维度文本框
        DynamicObject entryData = this.getModel().getEntryRowEntity(dimensionEntity, entry.getEntryState().getFocusRow());
        if (entryData == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择一个维度", "BgExecuteRulePlugin2_0", "epm-eb-formplugin", new Object[] {}));
            return;
        }
        String dimNumber = entryData.getString("dimnumber");

        List<MemberCondition> con_list = null;
        ExecuteVo currentExecuteVo = this.getEntryCurrentRow();
        if (currentExecuteVo != null && currentExecuteVo.getConditionList() != null) {
            FormulaCondition formulaCondition =
                    currentExecuteVo.getConditionList().stream().filter(condition -> condition.getDimensionNumber().equals(dimNumber))
                            .findFirst().orElse(null);
            if (formulaCondition != null && formulaCondition.getMemberList() != null) {
                List<kd.epm.eb.common.f7.MemberCondition> memberList = formulaCondition.getMemberList();
                // Converts the stored condition members into the form the range picker takes as
                // its preset.
                con_list = ExecuteRuleUtils.rebuildConditonList(memberList, dimNumber);
            }
        }
        pageDomain = getPageDomain();
        // 所属模型的视图
        long bizModelId = pageDomain.getBizModelId();
        // The dimension's view is taken from the business model's view mapping; a dimension
        // without a view there gets view id 0.
        Map<String, Long> views = this.getIModelCacheHelper().getViewsByBusModel(bizModelId);
        Long viewId = views.get(dimNumber) == null ? 0L : views.get(dimNumber);
        RangeF7Param rangeF7Param = new RangeF7Param();
        rangeF7Param.setBizModelId(bizModelId);
        rangeF7Param.setCon_list(con_list);// 成员设置
        rangeF7Param.setRangeType(F7RangeTypeEnum.MINI);
        rangeF7Param.setCloseCallBack(new CloseCallBack(this, members));
        rangeF7Param.setOpenProperty(true);
        rangeF7Param.setMultiVariable(true);
        // Only the budget period dimension offers variables in the picker.
        if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
            rangeF7Param.setIsNeedVar("isNeedVar");
        }
        CustomF7utils.openCustomF7Range(this.getModelId(), dimNumber, viewId, this.getView(), rangeF7Param);
    }

    /**
     * 切换业务对象
     */
    private void clickBusinessModelSelect() {
        // Opens a single-select list of business models limited to the current model. The choice
        // returns to closedCallBack under the businessmodelselect id.
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.setBillFormId("eb_businessmodel");
        listShowParameter.setShowApproved(true);
        listShowParameter.setShowUsed(true);
        listShowParameter.setLookUp(true);
        listShowParameter.setMultiSelect(false);
        listShowParameter.setShowTitle(false);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        listShowParameter.getOpenStyle().setInlineStyleCss(css);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, businessModelSelect));
        List<QFilter> qFilterList = ((BasedataEdit)this.getControl("businessmodel")).getQFilters();
        if (qFilterList == null) {
            qFilterList = new ArrayList<>(16);
        }
        qFilterList.add(new QFilter("model", "=", this.getModelId()));
        if (listShowParameter.getCustomParams() != null) {
            listShowParameter.getCustomParams().put("noNeedDefaultQFilter", "true");
        }
        listShowParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        this.getView().showForm(listShowParameter);
    }

    /**
     * 收藏范围
     */
    private void clickCollectExecuteRange() {
        // Opens a new saved-range form prefilled with the current rule's conditions as JSON. No
        // close callback is set, so nothing on this page changes when that form closes.
        pageDomain = getPageDomain();
        ExecuteVo currentExecuteVo = this.getEntryCurrentRow();
        if (currentExecuteVo == null) {
            return;
        }
        FormShowParameter param = new FormShowParameter();
        param.setFormId("eb_executecaserange");
        param.setStatus(OperationStatus.ADDNEW);
        param.getOpenStyle().setShowType(ShowType.Modal);

        param.setCustomParam("model", pageDomain.getModelId());
        param.setCustomParam("businessmodel", pageDomain.getBizModelId());
        List<FormulaCondition> conditionList = currentExecuteVo.getConditionList();
        param.setCustomParam("scope", RuleManageJsonUtil.writeValueAsString(conditionList));
        this.getView().showForm(param);
    }

    /**
     * 导入范围
     */
    private void clickImportExecuteRange() {
        // Opens the saved-range picker; the chosen range's id comes back to closeBackImportRange.
        pageDomain = getPageDomain();
        this.getEntryCurrentRow();
        FormShowParameter param = new FormShowParameter();
        param.setFormId("eb_executecaserangeselect");
        param.getOpenStyle().setShowType(ShowType.Modal);

        param.setCustomParam("model", pageDomain.getModelId());
        param.setCustomParam("businessmodel", pageDomain.getBizModelId());

        CloseCallBack closeCallBack = new CloseCallBack(this, closeBackImportRange);
        param.setCloseCallBack(closeCallBack);
        this.getView().showForm(param);
    }

    /**
     * 检测方案是否存在
     */
    private boolean checkCaseExist() {
        // Returns true, after showing a tip, when no list row is selected or the domain has no
        // case, or its case has id 0. Callers treat true as a reason to cancel.
        ExecutePageDomain pageDomain = this.getPageDomain();
        ExecuteCase executeCase = pageDomain.getExecuteCase();
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows == null || selectedRows.isEmpty() || executeCase == null || executeCase.getId() == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择方案再执行操作。", "ExecuteRuleCasePlugin_5", "epm-eb-formplugin", new Object[] {}));
            return true;
        }
        return false;
    }

    /**
     * 检测页面是否发生了改变
     */
    private boolean checkPageChange() {
        // Returns true, after showing a tip, when the "pagechange" flag is non-blank. Callers
        // cancel the action on true, so unsaved edits block it until a save or refresh clears the
        // flag.
        String s = this.getPageCache().get(pageChange);
        if (StringUtils.isNotBlank(s)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("页面已修改，请保存后再执行操作。", "ExecuteRuleCasePlugin_0", "epm-eb-formplugin", new Object[] {}));
            return true;
        }
        return false;
    }

    /**
     * 方案新增
     */
    private void itemAddCase(String closeKey) {
        // One dialog serves both new cases and renames. closeKey picks the callback that handles
        // the result, and only in rename mode are the current name and number passed in.
        FormShowParameter param = new FormShowParameter();
        pageDomain = this.getPageDomain();
        if (closeBackModifyCase.equals(closeKey)) {
            ExecuteCase executeCase = pageDomain.getExecuteCase();
            if (executeCase != null) {
                param.setCustomParam("casename", executeCase.getName());
                param.setCustomParam("casenumber", executeCase.getNumber());
            }
        }
        param.setCustomParam("model", pageDomain.getModelId());
        param.setFormId("eb_bizruledimfilter");
        param.setStatus(OperationStatus.ADDNEW);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCaption(ResManager.loadKDString("规则执行方案", "BgExecuteRulePlugin2_2", "epm-eb-formplugin", new Object[] {}));
        CloseCallBack closeCallBack = new CloseCallBack(this, closeKey);
        param.setCloseCallBack(closeCallBack);
        this.getView().showForm(param);
    }

    private void itemSaveCase() {
        // The grid order is copied into the domain before saving. itemRefresh then reloads the
        // case and clears the unsaved flag.
        pageDomain = this.getPageDomain();
        this.reorderRule();
        this.getService().saveCase(pageDomain);
        this.getView().showSuccessNotification(
                ResManager.loadKDString("保存成功。", "ExecuteRuleCasePlugin_9", "epm-eb-formplugin", new Object[] {}));
        this.itemRefresh();
    }

    /**
     * 规则重新排序
     */
    private void reorderRule() {
        // Rebuilds the domain's rule list in grid order. Grid rows without a matching ExecuteVo
        // and ExecuteVos without a grid row both drop out. For grid rows B, A and a domain list
        // [A, B], the result is [B, A]. Two ExecuteVos with one rule id would make
        // Collectors.toMap throw IllegalStateException; beforeF7BizRule keeps a rule from being
        // chosen twice.
        pageDomain = this.getPageDomain();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(bizRuleEntity);
        List<ExecuteVo> executeVoList = pageDomain.getExecuteVoList();
        List<ExecuteVo> newsortVoList = new ArrayList<>(16);
        if (executeVoList == null) {
            pageDomain.setExecuteVoList(newsortVoList);
            return;
        }
        Map<Long, ExecuteVo> collect =
                executeVoList.stream().collect(Collectors.toMap(vo -> vo.getRuleDto().getId(), v -> v));
        for (DynamicObject doj : entryEntity) {
            Long bizruleId = doj.getLong("bizrule.id");
            ExecuteVo executeVo = collect.get(bizruleId);
            if (executeVo != null) {
                newsortVoList.add(executeVo);
            }
        }
        pageDomain.setExecuteVoList(newsortVoList);
    }

    /**
     * 执行，先校验，后执行
     */
    private void itemExecute() {

        // The domain is reloaded from the saved case by id, so execution works on the stored case,
        // not on grid edits. Only the budget period conditions are changed before validation.
        pageDomain = this.getPageDomain();
        pageDomain = ExecuteRuleServiceImpl.getInstance().queryPageDomain(pageDomain.getExecuteCase().getId());
        Dimension dimension = getIModelCacheHelper().getDimension(SysDimensionEnum.BudgetPeriod.getNumber());
        List<ExecuteVo> executeVoList = pageDomain.getExecuteVoList();
        for (ExecuteVo executeVo : executeVoList) {
            List<FormulaCondition> conditionList = executeVo.getConditionList();
            if (conditionList == null || conditionList.isEmpty()) {
                continue;
            }
            // Rules without a budget period condition need no variable resolution and are skipped.
            Optional<FormulaCondition> first = conditionList.stream()
                .filter(x -> x.getDimensionNumber().equals(SysDimensionEnum.BudgetPeriod.getNumber())).findFirst();
            if (!first.isPresent()) {
                continue;
            }
            FormulaCondition formulaCondition = first.get();
            // Replacement members are collected here and added after the iteration, so the member
            // list is not changed while the iterator removes entries from it.
            List<kd.epm.eb.common.f7.MemberCondition> memberConditionList = new ArrayList<>(16);
            Iterator<kd.epm.eb.common.f7.MemberCondition> iterator = formulaCondition.getMemberList().iterator();

            // Variable values are read once per rule that has a budget period condition.
            Map<String, Map<String, Set<String>>> varValues = ReportVarUtil.getVarValuesByRule(String.valueOf(ProcessTypeEnum.RULE.getIndex()),pageDomain.getModelId());

            while (iterator.hasNext()) {
                kd.epm.eb.common.f7.MemberCondition memberCondition = iterator.next();
                // Only members that are budget period variables are replaced; plain members stay
                // as they are.
                if (!TemplateVarCommonUtil.checkIsVar(memberCondition.getNumber(), SysDimensionEnum.BudgetPeriod.getNumber())) {
                    continue;
                }
                if (varValues == null) {
                    String msg = ResManager.loadResFormat("规则中存在未被赋值的变量，请在规则列表中进行赋值", "RuleJsUtils_0", "epm-eb-formplugin", new Object[0]);
                    throw new KDBizException(msg);
                }
                String memberString = this.getPageCache().get(SHOW_VARIABLE_SET);
                Map<String, Set<String>> map = varValues.get(SysDimensionEnum.BudgetPeriod.getNumber());
                if (map == null) {
                    String msg = ResManager.loadResFormat("规则中存在未被赋值的变量，请在规则列表中进行赋值", "RuleJsUtils_0", "epm-eb-formplugin", new Object[0]);
                    throw new KDBizException(msg);
                }
                // A variable with more than one value needs a choice. With no choice cached, the
                // dialog opens and execution stops here; its callback calls this method again.
                // With a choice cached, entries whose key contains "@BaseY!" take the chosen set
                // instead.
                for (Map.Entry<String, Set<String>> entry : map.entrySet()) {
                    if (StringUtils.isEmpty(memberString) && entry.getValue().size() > 1) {
                        showVariableSetFrom();
                        return;
                    } else if (!StringUtils.isEmpty(memberString) && entry.getValue().size() > 1) {
                        Set<String> variableSet = (Set)JsonUtils.readValue(memberString, new TypeReference<Set<String>>() {
                        });
                        if (entry.getKey().contains("@BaseY!")) {
                            entry.getValue().clear();
                            entry.getValue().addAll(variableSet);
                        }
                    }
                }

                String msg = ResManager.loadResFormat("规则%s中存在未被赋值的变量，请在规则列表中进行赋值", "RuleJsUtils_0",
                    "epm-eb-formplugin", new Object[] {memberCondition.getNumber() == null ? "" : memberCondition.getNumber()});
                Set<String> memberNumbers =
                    ReportVarUtil.getRealDimByVar(pageDomain.getModelId(), memberCondition.getNumber(), SysDimensionEnum.BudgetPeriod.getNumber(), varValues, msg);
                // When the variable resolves to no members, the assignment dialog is shown instead
                // of running the case.
                if (memberNumbers.isEmpty()) {
                    showVariableSetFrom();
                    return;
                }

                // Each real member becomes its own condition that keeps the variable condition's
                // range, exclusion, property flag, view and parent. A variable resolving to three
                // periods becomes three conditions in place of one.
                for (String memberNumber : memberNumbers) {
                    Member member = dimension.getMember(memberNumber);
                    kd.epm.eb.common.f7.MemberCondition memberCondition1 = new kd.epm.eb.common.f7.MemberCondition();
                    memberCondition1.setExcludeMember(memberCondition.getExcludeMember());
                    memberCondition1.setRange(memberCondition.getRange());
                    memberCondition1.setProp(memberCondition.isProp());
                    memberCondition1.setViewIdLong(memberCondition.getViewIdLong());
                    memberCondition1.setParentNum(memberCondition.getParentNum());
                    memberCondition1.setLongnumber(member.getLongNumber());
                    memberCondition1.setNumber(member.getNumber());
                    memberCondition1.setName(member.getName());
                    memberCondition1.setId(member.getId());
                    memberConditionList.add(memberCondition1);
                }
                iterator.remove();
            }

            formulaCondition.getMemberList().addAll(memberConditionList);

        }
        // Validation runs on the resolved domain. The execution is logged whether or not
        // validation passes, and a pass may still carry a message, which is stored on the case for
        // the confirmation page.
        ExecuteRuleUtils.Status status = ExecuteRuleUtils.checkDomain(pageDomain);
        this.cachePageDomain();
        OperationLogUtil.log(getBizAppId(), getBizEntityNumber(),
            ResManager.loadKDString("执行规则", "ExecuteRuleCasePlugin_10", "epm-eb-formplugin", new Object[0]),
            pageDomain.getExecuteCase().getNumber() + '-' + pageDomain.getExecuteCase().getName());
        if (!status.isPass()) {
            this.getView().showTipNotification(status.getMessage());
        } else {
            if (StringUtils.isNotEmpty(status.getMessage())) {
                pageDomain.getExecuteCase().setMessage(status.getMessage());
            }
            this.openExecutePage();
        }
    }

    /**
     * Opens the variable-assignment form of the current model in view mode for type "1", showing
     * the model's existing record when one exists. The close result comes back under
     * SHOW_VARIABLE_SET.
     */
    private void showVariableSetFrom() {
        Map<String, Object> params = new HashMap<>(16);
        long modelId = this.getModelId();
        QFilter qFilter = new QFilter("model", "=", modelId).and("type", "=", "1");
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_rule_varible", "id", qFilter.toArray());
        Long id = null;
        params.put("model", modelId);
        params.put("type", "1");
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("eb_rule_varible");
        parameter.setCustomParams(params);
        params.put("fromtype", "1");
        if (dynamicObject != null) {
            id = dynamicObject.getLong("id");
            parameter.setPkId(id.toString());
        }
        parameter.setCaption(
            ResManager.loadKDString("变量赋值", "BizRuleGroupListPlugin2_37", "epm-eb-formplugin", new Object[0]));
        parameter.setStatus(OperationStatus.VIEW);
        parameter.setBillStatus(BillOperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, SHOW_VARIABLE_SET);
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
    }

    /**
     * Shows the confirmation page with the resolved case as JSON. Its "ok" result reaches
     * executeRule through closeBackExecute.
     */
    private void openExecutePage() {
        ExecuteCase executeCase = pageDomain.getExecuteCase();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_showbizrulecase");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        showParameter.setCaption(
                ResManager.loadKDString("规则执行", "BgExecuteRulePlugin2_3", "epm-eb-formplugin", new Object[] {}));
        showParameter.setCustomParam("case", RuleManageJsonUtil.writeValueAsString(executeCase));

        CloseCallBack closeCallBack = new CloseCallBack(this, closeBackExecute);
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.setShowTitle(true);
        this.getView().showForm(showParameter);

    }

    /**
     * 执行记录
     */
    private void itemExecuteRecord() {
        // The record tab's page id joins this page's id with the user id, for example page "p1"
        // and user 42 give "p142". When a page with that id is open in the main view it is brought
        // to the front; otherwise a new tab is opened.
        Long userId = UserUtils.getUserId();
        IFormView mainPageView = this.getView().getMainView();
        String pageId = this.getView().getPageId() + userId;
        IFormView toshowform = mainPageView == null ? null : mainPageView.getView(pageId);
        if (toshowform == null) {
            ListShowParameter showParameter =
                    (ListShowParameter)ShowFormHelper.createShowListForm("eb_executecaserecord", Boolean.TRUE, 0, false);
            showParameter.setPageId(pageId);
            long modelId = this.getModelId();
            if (modelId != 0) {
                showParameter.setCustomParam("MODELID", modelId);
            }
            IFormView parentview = this.getView().getParentView();
            if (parentview != null) {
                showParameter.setParentPageId(parentview.getPageId());
            }
            showParameter.setCloseCallBack(new CloseCallBack(this, "callback"));
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        } else {
            toshowform.activate();
            this.getView().sendFormAction(toshowform);
        }
    }

    /**
     * 删除方案，先确认，后删除
     */
    private void itemDeleteCase() {
        // The service refuses to delete a case that is still executing. On success, the current
        // case id is dropped, so the refresh falls back to the no-case branch.
        ExecuteCase executeCase = this.getPageDomain().getExecuteCase();
        if (executeCase == null) {
            return;
        }
        boolean deleteStatus = this.getService().deleteCase(executeCase.getId());
        if (!deleteStatus) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("存在执行中的方案，删除失败。", "ExecuteRuleCasePlugin_4", "epm-eb-formplugin", new Object[] {}));
        } else {
            this.getPageCache().remove("currentCaseId");
            this.itemRefresh();
        }
    }

    /**
     * 刷新,加载相应的数据
     */
    private void itemRefresh() {
        // The order matters. The domain must be rebuilt before the rule grid is filled from it,
        // and the rule grid selects its first row before the dimension grid looks for a current
        // rule. The unsaved flag is cleared last, after all reloading is done.
        BillList billList = this.getControl("billlistap");
        billList.refresh();
        this.buildPageDomain();
        this.refreshBizRuleEntryEntity();
        this.refreshDimensionEntryEntity();
        this.getPageCache().put(pageChange, null);
    }

    /**
     * 刷新规则表
     */
    private void refreshBizRuleEntryEntity() {
        // Refills the rule grid from the domain, one row per ExecuteVo in list order, numbered
        // from 1. A rule that cannot be loaded leaves a row with no rule, which getEntryCurrentRow
        // treats as no current rule.
        pageDomain = this.getPageDomain();
        this.getModel().deleteEntryData(bizRuleEntity);
        List<ExecuteVo> executeVoList = pageDomain.getExecuteVoList();
        if (CollectionUtils.isNotEmpty(executeVoList)) {
            this.getModel().batchCreateNewEntryRow(bizRuleEntity, executeVoList.size());
            for (int i = 0; i < executeVoList.size(); i++) {
                DynamicObject bizruleentity = this.getModel().getEntryRowEntity(bizRuleEntity, i);
                bizruleentity.set("executeseq", i + 1);
                ExecuteVo vo = executeVoList.get(i);
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(vo.getRuleId(), "eb_bizruleset");
                if (dynamicObject != null) {
                    bizruleentity.set(bizRule, dynamicObject);
                    bizruleentity.set("bizrulenumber", dynamicObject.getString("number"));
                    bizruleentity.set("bizrulestatus", dynamicObject.getBoolean("status"));
                }
            }
            this.getView().updateView(bizRuleEntity);
            EntryGrid entry = this.getControl(bizRuleEntity);
            entry.selectRows(0);
        }
    }

    /**
     * 刷新维度成员表
     */
    private void refreshDimensionEntryEntity() {
        // Rebuilds the dimension grid for the focused rule. Each dimension of the rule's dataset
        // except its main dimension gets a row with its range text and member count. The counts
        // are kept in the rule's descarte map, and the product label is recomputed from them.
        ExecuteVo executeVo = this.getEntryCurrentRow();
        IModelCacheHelper modelCache = this.getIModelCacheHelper();
        this.getModel().deleteEntryData(dimensionEntity);
        // 当前行为空时情况，重置界面参数
        if (executeVo == null) {
            // No focused rule means an empty grid and a product of zero.
            putLabelDescartes(BigInteger.ZERO);
            return;
        }
        List<Dimension> dimensionList = modelCache.getDimensionList(executeVo.ruleDataSetId());
        // One row fewer than the dataset has dimensions, since the main dimension is skipped
        // below. Eight dimensions give seven rows.
        this.getModel().batchCreateNewEntryRow(dimensionEntity, dimensionList.size() - 1);
        // Maps each dimension number to its member conditions; two conditions for one dimension
        // would make toMap throw IllegalStateException.
        Map<String, List<kd.epm.eb.common.f7.MemberCondition>> dim2ConditionMapping =
                executeVo.getConditionList().stream().collect(Collectors.toMap(
                        FormulaCondition::getDimensionNumber, FormulaCondition::getMemberList));
        int index = 0;
        Map<String, Integer> descarteMap = new HashMap<>(16);
        RuleDto ruleDto = executeVo.getRuleDto();
        if (CollectionUtils.isNotEmpty(dimensionList) && ruleDto != null) {
            MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelCache.getModelobj().getId());
            Map<String, Map<String, Set<String>>> varValues = ReportVarUtil.getVarValuesByRule(String.valueOf(ProcessTypeEnum.RULE.getIndex()),getModelId());
            for (Dimension dimension : dimensionList) {
                // 忽略主维度
                if (ruleDto.getMainDimensionId().equals(dimension.getId())) {
                    continue;
                }
                // The index only advances for rows that are filled, so the skipped main dimension
                // leaves no gap.
                DynamicObject row = this.getModel().getEntryRowEntity(dimensionEntity, index++);
                row.set("dimname", dimension.getName());
                row.set("dimnumber", dimension.getNumber());
                List<kd.epm.eb.common.f7.MemberCondition> memberConditions =
                        dim2ConditionMapping.get(dimension.getNumber());
                int range;
                // A dimension with a stored range is counted within that range. Without one, every
                // detail member of the dimension is counted. In both cases the rule's own members
                // for that dimension are passed along.
                if (memberConditions != null) {
                    row.set("members", ExecuteRuleUtils.buildMemberConditionString(memberConditions));
                    // 返回条目维度成员条件范围
                    range = ExecuteRuleUtils.calcConditionRange(modelCache, memberPropCache,varValues, pageDomain.getBizModelId(),
                        dimension, memberConditions, ruleDto.getLeftMembers().get(dimension.getNumber()));
                } else {
                    // 返回整个维度range范围
                    range = ExecuteRuleUtils.calcAllDetailMembers(modelCache, pageDomain.getBizModelId(),
                        dimension, ruleDto.getLeftMembers().get(dimension.getNumber()));
                }
                row.set("membercount", range);
                descarteMap.put(dimension.getNumber(), range);
            }
        }
        executeVo.setDescarteMap(descarteMap);
        this.cachePageDomain();
        // 刷新标签
        this.putLabelDescartes(executeVo.calcDesCartes());
        this.getView().updateView(dimensionEntity);
    }


    /**
     * 案例新增成功回调
     */
    private void closeBackAddCase(Object returnData) {
        // The dialog returns a map with "name" and "number". A case with an empty rule list is
        // saved at once, and its new id becomes the current case, so the refresh loads it.
        if ( !(returnData instanceof Map)) {
            return;
        }
        Map<String, String> returnData1 = (Map<String, String>)returnData;
        String name = returnData1.get("name");
        String number = returnData1.get("number");
        // 保存
        ExecuteCase executeCase = new ExecuteCase();
        executeCase.setName(name);
        executeCase.setNumber(number);
        pageDomain = new ExecutePageDomain();
        pageDomain.setModelId(this.getModelId());
        pageDomain.setBizModelId(this.getBusinessModelId());
        pageDomain.setExecuteCase(executeCase);
        pageDomain.setExecuteVoList(new ArrayList<>(16));

        ExecuteCase returnExecuteCase = this.getService().saveCase(pageDomain);
        this.getPageCache().put("currentCaseId", String.valueOf(returnExecuteCase.getId()));
        this.itemRefresh();
    }

    /**
     * 案例名称修改回调
     */
    private void closeBackModifyCase(Object returnData) {
        // Only the name is taken from the dialog. The saved case replaces the one in the domain,
        // and only the case list is refreshed, since the grids do not show the name.
        if ( !(returnData instanceof Map)) {
            return;
        }
        Map<String, String> returnData1 = (Map<String, String>)returnData;
        String name = returnData1.get("name");
        pageDomain = getPageDomain();
        pageDomain.getExecuteCase().setName(name);
        ExecuteCase returnExecuteCase = this.getService().saveCase(pageDomain);
        pageDomain.setExecuteCase(returnExecuteCase);
        this.cachePageDomain();
        BillList billList = this.getControl("billlistap");
        billList.refresh();
    }

    private void closeBackImportRange(Object returnData) {
        // The picker returns the id of a saved range. Anything else, or an id with no record, is
        // ignored.
        if ( !(returnData instanceof Long) || !QueryServiceHelper.exists("eb_executecaserange", returnData)) {
            return;
        }
        DynamicObject executeCaseDoj =
                BusinessDataServiceHelper.loadSingle(returnData, "eb_executecaserange", "scope");
        String scope = executeCaseDoj.getString("scope");
        List<FormulaCondition> conditions = RuleManageJsonUtil.getConditions2(scope);
        ExecuteVo executeVo = this.getEntryCurrentRow();
        if (executeVo == null) {
            return;
        }
        IModelCacheHelper modelCache = this.getIModelCacheHelper();
        Map<String, Dimension> dimensionMap = modelCache.getDimensionMap(executeVo.ruleDataSetId());
        Long mainDimensionId = executeVo.getRuleDto().getMainDimensionId();
        Dimension dimension = modelCache.getDimension(mainDimensionId);
        List<FormulaCondition> conditionList = executeVo.getConditionList();
        Set<String> collect = conditionList.stream().map(FormulaCondition::getDimensionNumber).collect(Collectors.toSet());
        // Imported conditions only fill gaps. They are added for dimensions the rule's dataset
        // has, that the rule has no condition for yet and that are not the main dimension. A rule
        // with an Entity range importing Entity and Account gains only the Account condition.
        for (FormulaCondition condition : conditions) {
            String dimensionNumber = condition.getDimensionNumber();
            if (dimensionMap.containsKey(dimensionNumber) && !collect.contains(dimensionNumber)
                    && !dimension.getNumber().equals(dimensionNumber)) {
                conditionList.add(condition);
            }
        }
        // 刷新维度表范围
        this.cachePageDomain();
        this.refreshDimensionEntryEntity();
    }

    /**
     * 设置组织范围.
     */
    private void closeBackSetPublicScope(Object returnData) {
        // Unlike importing, applies the saved range to every rule in the case and replaces
        // existing conditions.
        if ( !(returnData instanceof Long) || !QueryServiceHelper.exists("eb_executecaserange", returnData)) {
            return;
        }
        DynamicObject executeCaseDoj =
                BusinessDataServiceHelper.loadSingle(returnData, "eb_executecaserange", "scope");
        String scope = executeCaseDoj.getString("scope");
        List<FormulaCondition> conditions = RuleManageJsonUtil.getConditions2(scope);
        // When the saved range has two conditions for one dimension, the first is kept.
        Map<String, FormulaCondition> conditionMap = conditions.stream().collect(
                Collectors.toMap(FormulaCondition::getDimensionNumber, v -> v, (v1, v2) -> v1));
        ExecutePageDomain pageDomain = this.getPageDomain();
        if (pageDomain == null || CollectionUtils.isEmpty(pageDomain.getExecuteVoList())) {
            return;
        }
        List<ExecuteVo> executeVoList = pageDomain.getExecuteVoList();
        IModelCacheHelper modelCache = this.getIModelCacheHelper();
        for (ExecuteVo executeVo : executeVoList) {
            List<Dimension> dimensionList = modelCache.getDimensionList(executeVo.ruleDataSetId());
            Long mainDimensionId = executeVo.getRuleDto().getMainDimensionId();
            modelCache.getDimension(mainDimensionId);
            List<FormulaCondition> newConditionList = new ArrayList<>(16);
            List<FormulaCondition> conditionList = executeVo.getConditionList();
            Map<String, FormulaCondition> rowConditionMap = conditionList.stream().collect(
                    Collectors.toMap(FormulaCondition::getDimensionNumber, v -> v, (v1, v2) -> v1));
            // For each non-main dimension, the saved range's condition wins, then the rule's own
            // condition. A dimension with neither loses its condition, and conditions for
            // dimensions outside the rule's dataset are dropped.
            for (Dimension dimension : dimensionList) {
                if (dimension.getId().equals(mainDimensionId)) {
                    continue;
                }
                // 优先读取最新收藏的默认值
                FormulaCondition formulaCondition = conditionMap.get(dimension.getNumber());
                if (formulaCondition == null) {
                    // 如果没有收藏的默认值，使用之前规则中定义的默认值
                    formulaCondition = rowConditionMap.get(dimension.getNumber());
                }
                if (formulaCondition != null) {
                    newConditionList.add(formulaCondition);
                }
            }
            executeVo.setConditionList(newConditionList);
        }
        // 刷新维度表范围
        this.cachePageDomain();
        this.refreshDimensionEntryEntity();
    }

    /**
     * 关闭维度选择框
     */
    private void closeBackMembers(Object returnData) {
        // The picker returns the chosen member rows; an empty choice leaves the range unchanged.
        if (returnData == null) {
            return;
        }
        DynamicObjectCollection dyObjs = (DynamicObjectCollection)returnData;
        if (dyObjs.isEmpty()) {
            return;
        }
        List<kd.epm.eb.common.f7.MemberCondition> memberList = new ArrayList<>(dyObjs.size());
        EntryGrid entry = this.getControl(dimensionEntity);
        int rowIndex = entry.getEntryState().getFocusRow();
        // The dimension is read from the focused row of the dimension grid.
        String dimNumber = (String)this.getModel().getValue("dimnumber", rowIndex);

        ExecuteVo currentExecuteVo = this.getEntryCurrentRow();
        if (currentExecuteVo == null) {
            return;
        }
        List<FormulaCondition> conditionList = currentExecuteVo.getConditionList();
        Optional<FormulaCondition> first = conditionList.stream()
                .filter(con -> con.getDimensionNumber().equals(dimNumber)).findFirst();
        // The empty list is attached to the condition first and filled below. The condition
        // therefore sees the members because it holds the same list object.
        if (first.isPresent()) {
            first.get().setMemberList(memberList);
        } else {
            FormulaCondition formulaCondition = new FormulaCondition();
            formulaCondition.setDimensionNumber(dimNumber);
            formulaCondition.setMemberList(memberList);
            conditionList.add(formulaCondition);
        }

        StringBuilder sb = new StringBuilder();

        IModelCacheHelper modelCache = this.getIModelCacheHelper();
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelCache.getModelobj().getId());
        // 查询变量
        Map<String, Map<String, Set<String>>> varValues = ReportVarUtil.getVarValuesByRule(String.valueOf(ProcessTypeEnum.RULE.getIndex()),this.getModelId());


        for (DynamicObject dyObj : dyObjs) {
            String name = dyObj.getString("name");
            String number = dyObj.getString("number");
            String range = dyObj.getString("scope");
            kd.epm.eb.common.f7.MemberCondition memberCondition =
                    new kd.epm.eb.common.f7.MemberCondition(number, name, range, "");

            String typeString = dyObj.getString("type");
            // Property-type rows become property conditions; their long number is the property
            // number and the value number joined by "!".
            if (RangeF7PropertyCataEnum.Property.getIndex().equals(typeString)) {
                memberCondition.setProp(true);
                CustomPropertyValue customPropertyValue =
                        memberPropCache.getPropertyValue(dyObj.getLong("mid"));
                memberCondition.setLongnumber(
                        customPropertyValue.getProp().getNumber() + "!" + customPropertyValue.getNumber());
            }
            memberList.add(memberCondition);
            sb.append(memberCondition).append(",");
        }
        // Removes the trailing comma; the list is known not to be empty, so the builder holds at
        // least one entry.
        sb.setLength(sb.length() - 1);
        String memberShow = sb.toString();
        this.getModel().setValue(members, memberShow, rowIndex);

        // 刷新成员计数器
        Map<String, Integer> descarteMap = currentExecuteVo.getDescarteMap();
        long bizModelId = getPageDomain().getBizModelId();
        Dimension dimension = modelCache.getDimension(dimNumber);
        // Only this dimension's count is recomputed; the product label multiplies it with the
        // counts stored earlier for the other dimensions.
        int size = ExecuteRuleUtils.calcConditionRange(modelCache, memberPropCache,varValues, bizModelId, dimension,
            memberList, currentExecuteVo.getRuleDto().getLeftMembers().get(dimension.getNumber()));
        descarteMap.put(dimNumber, size);
        this.getModel().setValue(memberCount, size, rowIndex);
        // 刷新笛卡尔积
        this.putLabelDescartes(currentExecuteVo.calcDesCartes());
        this.cachePageDomain();
    }

    /**
     * 执行确认框返回
     */
    private void closeBackExecute(Object returnData) {
        // The confirmation page returns the string "ok" to go ahead; any other result does
        // nothing.
        if ( !(returnData instanceof String)) {
            return;
        }
        String value = (String)returnData;
        if (value.equals("ok")) {
            executeRule();
        }
    }

    /**
     * 规则执行: 1.检测是否还有在执行中的方案 2.另起线程执行方案 3.打开进度条界面
     */
    private void executeRule() {
        pageDomain = getPageDomain();
        // The service checks for a running execution and creates the log record. A null record, or
        // one in WAITING status, means the case is already queued, so only a tip is shown.
        DynamicObject logDoj = this.getService().checkHasRunningAndSetLog(pageDomain);
        if (logDoj != null && !ExecuteStatusEnum.WAITING.getIndex().equals(logDoj.getString("executestatus"))) {
            // The login IP and trace id are read on the request thread and copied into the
            // worker's request context, which does not inherit them.
            String loginIP = RequestContext.getOrCreate().getLoginIP();
            String traceId = RequestContext.getOrCreate().getTraceId();
            EpmThreadPools.RULE_EXECUTION_POOL.execute(() -> {
                try {
                    RequestContext.getOrCreate().setLoginIP(loginIP);
                    RequestContext.getOrCreate().setTraceId(traceId);
                    // The worker waits three seconds before executing. Failures are only written
                    // to the log, so the page learns of them only through the progress page.
                    TimeUnit.SECONDS.sleep(3);
                    ExecuteRuleServiceImpl.getInstance().executeForForm(pageDomain, logDoj);
                    // Removes the cached variable choice under the same key as SHOW_VARIABLE_SET,
                    // so the next execution asks for the values again.
                    this.getPageCache().remove("showvariableset");
                } catch (Exception e) {
                    log.error("---beginExecutefail--" + e.toString());
                }
            });
            this.openExecuteProgressPage(logDoj.getLong("id"));
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("该方案已在后台等待执行", "BgExecuteRulePlugin2_1",
                    "epm-eb-formplugin", new Object[] {}));
        }
    }

    /**
     * 打开等待进度条界面
     */
    private void openExecuteProgressPage(long logId) {
        // The progress page gets the number of rules in the case and the id of the execution log
        // record to follow.
        pageDomain = getPageDomain();
        ExecuteCase executeCase = pageDomain.getExecuteCase();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_executeprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(
                ResManager.loadKDString("执行规则中", "BgExecuteRulePlugin2_4", "epm-eb-formplugin", new Object[] {}));

        // 规则总数custom
        showParameter.setCustomParam("ruleAmount", String.valueOf(executeCase.getRuleAmount()));
        // 日志id custom
        showParameter.setCustomParam("executelogid", logId);

        CloseCallBack closeCallBack = new CloseCallBack(this, closeBackProgress);
        showParameter.setCloseCallBack(closeCallBack);

        showParameter.setShowTitle(true);
        this.getView().showForm(showParameter);
    }

    /**
     * 改变规则id时,规则列表切换
     */
    private void proChangeBizRule(PropertyChangedArgs event) {
        // Only the first change is handled. Clearing the rule is undone by writing the old value
        // back, so a row cannot lose its rule this way.
        ChangeData[] datas = event.getChangeSet();
        if (datas != null && datas.length > 0) {
            ChangeData data = datas[0];
            Object newValue = data.getNewValue();
            int rowIndex = data.getRowIndex();
            Object oldValue = data.getOldValue();
            if ((newValue == null) || ("".equals(data.getNewValue()))) {
                this.getModel().setValue("bizrule", oldValue, rowIndex);
                return;
            }
            DynamicObject newValue1 = (DynamicObject)newValue;
            // 设置代码
            this.getModel().setValue("bizrulenumber", newValue1.get("number"), rowIndex);
            this.getModel().setValue("bizrulestatus", newValue1.get("status"), rowIndex);
            // 修改执行序号
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(bizRuleEntity);
            // Every row from the changed one onward is renumbered from its index: index 3 gets
            // executeseq 4.
            for (int i = rowIndex; i < entryEntity.size(); i++) {
                this.getModel().setValue("executeseq", i + 1, i);
            }
            // 当前执行规则
            long bizRuleId = newValue1.getLong("id");
            pageDomain = getPageDomain();
            ExecuteVo currentExecuteVo = pageDomain.getExecuteVo(bizRuleId);
            // When the new rule already has an ExecuteVo in the domain, nothing more happens.
            // Otherwise the old rule's ExecuteVo is removed, using a stub that carries only the
            // old rule id, and the new rule's ExecuteVo is loaded from the service and appended.
            if (currentExecuteVo == null) {
                // 删除旧的规则范围信息
                if (oldValue != null) {
                    long oldRuleId = ((DynamicObject)oldValue).getLong("id");
                    ExecuteVo oldExecuteVo = new ExecuteVo();
                    RuleDto ruleDto = new RuleDto();
                    ruleDto.setId(oldRuleId);
                    oldExecuteVo.setRuleDto(ruleDto);
                    pageDomain.removeExecuteVo(oldExecuteVo);
                }
                // 加载新的规则范围信息
                currentExecuteVo =
                        this.getService().queryExecuteVos(Lists.newArrayList(bizRuleId)).get(0);
                pageDomain.getExecuteVoList().add(currentExecuteVo);
                this.cachePageDomain();
                this.refreshDimensionEntryEntity();
            }
        }
    }

    /**
     * 维度成员为空时刷新维度限定范围
     */
    private void proChangeMembers(PropertyChangedArgs event) {
        // Only a cleared range is handled here. Clearing drops the dimension's condition, so the
        // count falls back to all detail members of the dimension and the product label follows.
        ChangeData[] datas = event.getChangeSet();

        if (datas != null) {
            ChangeData data = datas[0];
            if (data != null && (data.getNewValue() == null || "".equals(data.getNewValue()))) {

                EntryGrid entry = this.getControl(dimensionEntity);
                int rowIndex = entry.getEntryState().getFocusRow();

                String dimnumber = (String)this.getModel().getValue("dimnumber", rowIndex);
                // 移除该范围信息
                ExecuteVo currentExecuteVo = this.getEntryCurrentRow();
                if (currentExecuteVo != null) {
                    List<FormulaCondition> conditionList = currentExecuteVo.getConditionList();
                    conditionList.removeIf(condition -> condition.getDimensionNumber().equals(dimnumber));
                    Map<String, Integer> descarteMap = currentExecuteVo.getDescarteMap();
                    long bizModelId = getPageDomain().getBizModelId();
                    IModelCacheHelper iModelCacheHelper = getIModelCacheHelper();
                    Dimension dimension = iModelCacheHelper.getDimension(dimnumber);
                    Integer range = ExecuteRuleUtils.calcAllDetailMembers(iModelCacheHelper, bizModelId,
                        dimension,
                        currentExecuteVo.getRuleDto().getLeftMembers().get(dimension.getNumber()));
                    descarteMap.put(dimension.getNumber(), range);
                    this.getModel().setValue(memberCount, range, rowIndex);
                    // 刷新笛卡尔积
                    this.putLabelDescartes(currentExecuteVo.calcDesCartes());
                    this.cachePageDomain();
                }
            }
        }
    }

    /**
     * Limits the rule picker to enabled rules of the current model whose control range is the
     * case's business model. Rules already in the case are left out, so each rule appears once and
     * reorderRule's map stays valid.
     */
    private void beforeF7BizRule(BeforeF7SelectEvent event) {
        pageDomain = this.getPageDomain();
        long bizModelIdLong = pageDomain.getBizModelId();
        ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
        List<QFilter> filters = ((BasedataEdit)event.getSource()).getQFilters();
        if (filters == null) {
            filters = new ArrayList<>();
        }
        List<ExecuteVo> executeVoList = pageDomain.getExecuteVoList();
        if (!(executeVoList == null || executeVoList.isEmpty())) {
            Set<Long> collect =
                    executeVoList.stream().map(vo -> vo.getRuleDto().getId()).collect(Collectors.toSet());
            filters.add(new QFilter("id", "not in", collect));
        }

        filters.add(new QFilter("bizctrlrange", "=", bizModelIdLong));
        filters.add(new QFilter("model", "=", this.getModelId()));
        filters.add(new QFilter("status", "=", true));
        showParameter.setListFilterParameter(new ListFilterParameter(filters, null));
    }

    /**
     * Reads the business model field and falls back to the id in the cached pojo when the field is
     * empty.
     */
    private long getBusinessModelId() {
        DynamicObject businessModel = (DynamicObject)this.getModel().getValue("businessmodel");
        if (businessModel == null) {
             return CacheUtils.get(this.getPageCache(), ExecuteRuleCasePojo.class).getBusinessModelIdLong();
        }
        return businessModel.getLong("id");
    }

    /**
     * Copies the selected business model's name into the label at the top of the page.
     */
    private void updateBizModelLables() {
        DynamicObject bizmodel = (DynamicObject)this.getModel().getValue(businessModel);
        String modelname = bizmodel.getString("name");
        ((Label)this.getControl("bizmodellabel")).setText(modelname);
    }

    /**
     * Returns the ExecuteVo of the focused rule row. The result is null when no row has focus,
     * when the row has no rule, or when the domain has no entry for that rule.
     */
    private ExecuteVo getEntryCurrentRow() {
        pageDomain = this.getPageDomain();
        EntryGrid entryGrid = this.getView().getControl(bizRuleEntity);
        int row = entryGrid.getEntryState().getFocusRow();
        if (row < 0) {
            return null;
        }
        DynamicObject rowDoj = this.getModel().getEntryRowEntity(bizRuleEntity, row);
        long bizruleId = rowDoj.getLong("bizrule.id");
        if (bizruleId == 0) {
            return null;
        }
        return pageDomain.getExecuteVo(bizruleId);
    }


    private void putLabelDescartes(BigInteger descartes) {
        Label label = this.getView().getControl("descarteslabel");
        // The pattern groups digits in fours, so 123456789 is shown as "1,2345,6789".
        DecimalFormat decimalFormat = new DecimalFormat("#,####");
        String format = decimalFormat.format(descartes);
        label.setText(
                ResManager.loadResFormat("笛卡尔积大小： %1", "ExecuteRuleUtils_7", "epm-eb-formplugin", new Object[] {format}));
    }

    /**
     * 根据方案构建页面domain: 1.存在方案，按方案生成规则范围信息 2.不存在方案，不生成规则范围
     */
    private void buildPageDomain() {
        // With a current case id, that case is loaded. Otherwise the service builds the domain
        // from the model and business model, the first list row is selected, and the reset flag
        // keeps that programmatic selection from being handled as a click.
        String currentCaseId = this.getPageCache().get("currentCaseId");
        if (StringUtils.isNotBlank(currentCaseId)) {
            pageDomain = this.getService().queryPageDomain(Long.valueOf(currentCaseId));
        } else {
            long bizModelId = this.getBusinessModelId();
            pageDomain = this.getService().queryPageDomain(this.getModelId(), bizModelId);
            BillList billList = this.getControl("billlistap");
            billList.clearSelection();
            billList.selectRows(0, true);
            listRowClickReset = true;
        }
        this.cachePageDomain();
    }

    /**
     * 获取页面domain：单次请求有效，对应刷新方法
     */
    private ExecutePageDomain getPageDomain() {
        // Loads the domain lazily: the field first, then the cached JSON. When neither exists, a
        // new empty domain is created for the current model and business model.
        if (pageDomain == null) {
            String pagedomain = this.getPageCache().get("pageDomain");
            if (StringUtils.isBlank(pagedomain)) {
                pageDomain = new ExecutePageDomain();
                pageDomain.setModelId(this.getModelId());
                pageDomain.setBizModelId(this.getBusinessModelId());
            } else {
                pageDomain = JsonUtils.readValue(pagedomain, new TypeReference<ExecutePageDomain>() {});
            }
        }
        return pageDomain;
    }

    /**
     * 缓存页面domain：对于修改的对象及时缓存
     */
    private void cachePageDomain() {
        // Writes the whole domain back as JSON. A serialization failure is only shown as a tip,
        // and the previous cached copy stays in place.
        if (pageDomain == null) {
            return;
        }
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            this.getPageCache().put("pageDomain", objectMapper.writeValueAsString(pageDomain));
        } catch (IOException e) {
            this.getView().showTipNotification(e.getMessage());
        }
    }

    private ExecuteRuleServiceImpl getService() {
        return ExecuteRuleServiceImpl.getInstance();
    }

    @Override
    public Long getModelId() {
        // The model id comes from the pojo that afterCreateNewData cached, not from the model
        // field.
        return  CacheUtils.get(this.getPageCache(), ExecuteRuleCasePojo.class).getModelIdLong();
    }

    /**
     * Returns the key of the business model field.
     */
    public String getBizCtrlRangeKey() {
        return businessModel;
    }

    @Override
    public void afterSetBgDefaultField() {
        super.afterSetBgDefaultField();
        // The default-field setup of the base class is followed by hiding this panel.
        this.getView().setVisible(false, "flexpanelap31");
    }

}
