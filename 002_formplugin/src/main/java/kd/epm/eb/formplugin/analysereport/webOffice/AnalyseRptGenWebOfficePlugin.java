/*
 * Drives a form where an analysis report is generated, edited, saved and published inside a
 * WebOffice document control. The report entity is built once from the show parameters, then kept
 * in the page cache as Base64 and reread by nearly every method. Dimension values come from a JSON
 * map, cached as "json" after each save. Actions that need the document's bookmarks only send a
 * request to the control. The answer arrives in onGetAllBookmarks: "replaceVar" fills the template
 * variables and then saves, and "saveRpt" is passed to the base class. Publishing opens the
 * share-user F7, whose close callback "btn_push" records the users and marks the report published.
 */
package kd.epm.eb.formplugin.analysereport.webOffice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.WebOffice;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.analyzeReport.service.AnalyseDimShowForDimBaseCtrl;
import kd.epm.eb.business.analyzeReport.service.AnalyseRptGenUtil;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.analysereport.constants.AnalyseReportTemplate;
import kd.epm.eb.common.analysereport.pojo.AnalyseRptEntity;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.formplugin.analysereport.service.AnalyseRptCommonService;
import kd.epm.eb.formplugin.analysereport.service.AnalyseRptTemplateService;
import kd.epm.eb.spread.utils.AttachmentHelper;

import org.jetbrains.annotations.NotNull;

/**
 * desc: 分析报告生成插件(WebOffice控件版)
 */
public class AnalyseRptGenWebOfficePlugin extends AnalyseTmpWebOfficeBase implements BeforeF7SelectListener {

	/**
	 * Page-cache key whose value, when present, is a Base64-serialized list of attachment maps
	 * that SaveRptAttachFile writes onto the report.
	 */
	private static final String CACHE_ATTACH_POPUP = "attachPopupCache";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Every dimension control key gets this plugin as its F7 listener, so beforeF7Select can
		// swap the default lookup for the member selector.
		addF7SelectListener(this, AnalyseDimShowForDimBaseCtrl.ALL_DIM_KEYS.toArray(new String[0]));
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Only a warning at this point; the buttons are disabled later by setTempUnenable, after
		// binding.
		if (!getTemplateData().getRptTemp().isEnable()) {
			this.getView().showTipNotification(
					ResManager.loadKDString("当前报告的模板已被禁用，您将不能对该报告进行修改。", "AnalyseRptGenWebOfficePlugin_6", "epm-eb-formplugin"));
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// Order matters: setDimCtrlVisible puts modelid and showdim into the page cache before
		// loadDimValues fills the dimension controls.
		setDimCtrlVisible();
		loadDimValues();
		this.loadShareUsers();
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Runs after binding so the read-only and disabled-template rules override whatever the
		// base class enabled.
		openWebOfficeFile();
        setReadOnly();
        setTempUnenable();
	}

	/**
	 * 获取打开的文件id，子类重写
	 * 
	 * @return 文件id
	 */
	@Override
	protected Long getOpenFileId() {
		AnalyseRptEntity rptTemp = getTemplateData();
		if (rptTemp == null) {
			return null;
		}
		final Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// The caller must pass isnew as a Boolean; a new report opens the template document, and
		// an existing one opens the stored report whose id is fileId.
		if ((boolean) customParams.get("isnew")) {
			// 新建，打开模板
			return rptTemp.getRptTemp().getId();
		} else {
			// 修改，打开报告
			return rptTemp.getFileId();
		}
	}

	@Override
	protected String getCaption() {
		AnalyseRptEntity rptTemp = getTemplateData();
		if (rptTemp == null) {
			return null;
		}
		return rptTemp.getRptName();
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();

		switch (key) {
		case "btn_gen":
			// Marks the page as being in a generate operation; a plain save removes the marker so
			// a value left by an earlier generate does not linger.
			this.getPageCache().put("oprationtype", "genrpt");
			replaceVar();
			break;
		case "btn_save":
			this.getPageCache().remove("oprationtype");
			prepareSave();
			break;
		case "btn_note":
			showMsgForm();
			break;
		case "btn_refresh":
			loadDimValues();
			break;
		case "btn_push":
			publish();
			break;
		case "btn_attache":
			attachePopup(key);
			break;
		case "btn_baseinfo": // 基本信息
			setBaseInfo(key);
			break;
		default:
			break;
		}

	}

	/**
	 * 添加通知
	 */
	private void showMsgForm() {
		// 报告需先发布
		final DynamicObject rpt = QueryServiceHelper.queryOne("eb_analysereport", "status",
				new QFilter[] { new QFilter("id", "=", getTemplateData().getFileId()) });
		// Notices may be sent only for a report that exists and whose status field reads true,
		// which publishRpt sets.
		if (rpt == null || !rpt.getBoolean("status")) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("请先发布报告。", "AnalyseRptGenWebOfficePlugin_5", "epm-eb-formplugin"));
			return;
		}

		final Object shareusers = this.getModel().getValue("shareusers");
		String executorid = "";
		if (shareusers != null) {
			// Collects the chosen share-user ids; the set drops duplicates, and if it is empty,
			// executorid stays an empty string.
			Set<String> collect = ((DynamicObjectCollection) shareusers)
					.stream()
					.map(m -> m.getString("fbasedataid.id"))
					.collect(Collectors.toSet());
			if (collect.size() > 0) {
				// Serialized to Base64 so the whole id set travels as a single string custom
				// parameter.
				executorid = SerializationUtils.serializeToBase64(collect);
			}
		}

		// 走消息form
		FormShowParameter formShowParameter = new FormShowParameter();
		// 发布后保存的执行人ids，以及是否显示新增分录
		formShowParameter.setCustomParam("executorid", executorid);
		// "1" asks the message form to show its add-new entry row.
		formShowParameter.setCustomParam("showaddnew", "1");
		formShowParameter.setShowTitle(true);
		// 新增的任务消息
		formShowParameter.setFormId("eb_taskmessageremin");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(formShowParameter);
	}

	private void replaceVar() {
		// 检验维度是否都有值
		if (!new AnalyseDimShowForDimBaseCtrl().checkDimHasValue(this.getModel(), this)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("存在没有设置值的维度，不能生成报告。", "AnalyseRptGenWebOfficePlugin_3", "epm-eb-formplugin"));
			return;
		}

		WebOffice wo = getControl("webofficeap");
		// The request is asynchronous; the bookmark list comes back in onGetAllBookmarks tagged
		// with the id "replaceVar".
		wo.getAllBookmarks("replaceVar");
	}

	/**
	 * 描述: 初始化维度值
	 */
	private void loadDimValues() {
		// 维度信息
		String dimJson = getJson();
		// With no JSON in the page cache or the parameters, the dimension controls are left as
		// bound.
		if (StringUtils.isEmpty(dimJson)) {
			return;
		}
		// The JSON is read as a map from dimension key to a string value.
		Map<String, String> dimValues = SerializationUtils.fromJsonString(dimJson, Map.class);
		new AnalyseDimShowForDimBaseCtrl().loadDimValues(this, this.getModel(), dimValues);
	}

	private String getJson() {
		// The page-cache copy, written by getSaveData on each save, wins over the parameter, so a
		// refresh reloads the last saved values, not the ones the form opened with.
		String dimJson = getPageCache().get("json");
		if (dimJson == null) {
			final Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
			if (customParams.get("json") == null) {
				return null;
			}
			dimJson = customParams.get("json").toString();
		}
		return dimJson;
	}

	/**
	 * desc: 保存
	 */
	private void prepareSave() {
		// The same blank-dimension check as generation, so a save started by replaceVar is also
		// refused when a value has since been cleared.
		if (!new AnalyseDimShowForDimBaseCtrl().checkDimHasValue(this.getModel(), this)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("存在没有设置值的维度，不能保存。", "AnalyseRptGenWebOfficePlugin_1", "epm-eb-formplugin"));
			return;
		}

		// 获取全部数据进行保存
		AnalyseRptEntity rptTemp = getTemplateData();
		// Passes the cached entity, which includes any name or number changed through the
		// base-info dialog.
		this.save(rptTemp);
	}

	/**
	 * 对于打开的文件，针对文件名不同的可以重写。
	 * 
	 * @param rptTemp
	 *            模板信息
	 * @return 文件名
	 */
	@Override
	protected String getFileName(final AnalyseRptEntity rptTemp) {
		// Example: number "R001" and name "Sales" give "R001(Sales)_RPT.docx".
		return StringUtils.join(new String[] { rptTemp.getRptNumber(), "(", rptTemp.getRptName(), ")",
				"_RPT", ".docx" });
	}

	@Override
	protected List<Collection<DynamicObject>> getSaveData(WebOfficeBookmarkEvent webOfficeEvent,
			AnalyseRptEntity rptTemp) {
		// Only the "saveRpt" bookmark request produces save data; any other request id returns
		// null.
		if (!Objects.equals("saveRpt", webOfficeEvent.getId())) {
			return null;
		}
		List<Collection<DynamicObject>> needSaveRpts = new ArrayList<>(16);
		// 获取维度值json并缓存
		final String dimJson = getDimJson();
		// Cached so that later calls to getJson, such as the refresh button, return the values
		// just saved.
		getPageCache().put("json", dimJson);
		// The list holds a single collection, built from the template entity and the current
		// dimension JSON.
		needSaveRpts.add(AnalyseRptGenUtil.getInstance().getSaveDataTmpBase(rptTemp, dimJson));
		return needSaveRpts;
	}

	/**
	 * desc: 获取维度值构成json
	 *
	 * @return 维度值json
	 */
	private String getDimJson() {
		return new AnalyseDimShowForDimBaseCtrl().getDimJson(this, this.getModel());
	}

	/**
	 * 描述: 设置维度信息是否可以见
	 */
	private void setDimCtrlVisible() {
		AnalyseRptEntity rptTemp = getTemplateData();
		if (rptTemp == null) {
			// 找不到template，不显示维度
			return;
		}
		// 获取维度
		Set<String> showDims = AnalyseRptGenUtil.getInstance().getVarDims(rptTemp, this);
		SplitContainer sc = getControl("splitcontainerap");
		sc.hidePanel(SplitDirection.left, showDims.isEmpty());

		// Both values are stored before the helper call below, so they are already in the page
		// cache when it runs.
		this.getPageCache().put("modelid", rptTemp.getRptTemp().getModelid().toString());
		this.getPageCache().put("showdim", SerializationUtils.toJsonString(showDims));
		// 设置值
		new AnalyseDimShowForDimBaseCtrl().setDimCtrlVisible(this);
	}

	private Set<String> getShowDimsFromJson(String dimJson) {
		if (StringUtils.isEmpty(dimJson)) {
			return null;
		}
		Map<String, String> dimValues = SerializationUtils.fromJsonString(dimJson, Map.class);
		return dimValues.keySet();
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

		// This F7 is opened by publish(); the "btn_push" callback sends the chosen users to
		// publishRpt through closedCallBack, and the member-selector setup below is skipped.
		if ("shareusers".equals(beforeF7SelectEvent.getProperty().getName())) {
			ListShowParameter parameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			parameter.setCloseCallBack(new CloseCallBack(this, "btn_push"));
			return;
		}

		// A control that maps to no dimension only shows a message naming the control; no selector
		// opens.
		String dimNumber = getCurrentDimNumber(beforeF7SelectEvent.getProperty().getName());
		if (dimNumber == null) {
			getView().showTipNotification(
					String.format("map dimension failed:%s", beforeF7SelectEvent.getProperty().getName()));
			return;
		}

		// 获取维度
		final AnalyseRptEntity rptTemp = getTemplateData();
		// getTemplateData sets this model id from the template, so it is the template's model.
		final Long modelId = rptTemp.getModelId();// 用模型的id
		// A single-select member F7 whose result comes back as ListSelectedRow rows.
		final MemberF7Parameter memberF7Parameter = NewF7Utils.singleF7(
				modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
		// 取报告的业务模型id
		memberF7Parameter.setBusModelId(rptTemp.getRptTemp().getBizModelid());

		// 只有存在视图的维度才启用视图
		if (DimensionViewServiceHelper.hasView(dimNumber)) {
			memberF7Parameter.setShowAnalyseMember(true);
			memberF7Parameter.setEnableView(true);
			Long viewId = getDimViewId(dimNumber);
			memberF7Parameter.setViewId(viewId);
		}

		// 指标、币种、版本、数据类型、变动类型，只能选择最下级
		if ("Metric".equals(dimNumber)
				|| "Currency".equals(dimNumber)
				|| "Version".equals(dimNumber)
				|| "DataType".equals(dimNumber)
				|| "ChangeType".equals(dimNumber)) {
			// For these five system dimensions, only leaf members can be picked.
			memberF7Parameter.setOnlySelLeaf(true);
		}
		if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
			// For the Entity dimension, the root member cannot be picked.
			memberF7Parameter.setCanSelectRoot(false);
		}

		// closedCallBack splits this id on "_" to get the dimension back, e.g.
		// "memberSelect_Entity" gives "Entity".
		final CloseCallBack closeCallBack = new CloseCallBack(this, "memberSelect_" + dimNumber);
		NewF7Utils.openF7(beforeF7SelectEvent, memberF7Parameter, closeCallBack);
	}

	/**
	 * desc: 获参照的视图id
	 * 
	 * @param dimKey
	 *            维度编码
	 * @return 视图id
	 */
	private Long getDimViewId(String dimKey) {
		return new AnalyseDimShowForDimBaseCtrl().getDimViewId(this, dimKey);
	}

	/**
	 * 描述: 将对应维度的自定义视图id 缓存到pagecache 中
	 * 
	 * @param dimKey
	 *            维度编码
	 * @param viewId
	 *            视图id
	 */
	private void cacheDimViewId(String dimKey, Long viewId) {
		new AnalyseDimShowForDimBaseCtrl().cacheDimViewId(this, dimKey, viewId);
	}

	@Override
	public String getCurrentDimNumber(String controlKey) {
		return new AnalyseDimShowForDimBaseCtrl().getCurrentDimNumber(this, controlKey);
	}

	/**
	 * desc: 发布
	 */
	private void publish() {

		// A new report's fileId is generated in getTemplateData but has no row until the first
		// save, so publishing needs a save first.
		if (!QueryServiceHelper.exists("eb_analysereport", getTemplateData().getFileId())) {
			this.getView().showTipNotification(ResManager.loadKDString("请先保存报告。", "AnalyseRptGenWebOfficePlugin_4", "epm-eb-formplugin"));
			return;
		}

		MulBasedataEdit shareusers = this.getControl("shareusers");
		// Registering the listener here too means beforeF7Select sets the "btn_push" callback when
		// the click opens the user F7.
		shareusers.addBeforeF7SelectListener(this);
		shareusers.click();
	}

	private void attachePopup(String key) {
		final AnalyseRptEntity templateData = getTemplateData();
		Map<String, Object> openParameter = new HashMap<>(4);
		openParameter.put("formId", "eb_attachpopup");

		final FormShowParameter formShowParameter = BaseShowParameter.createFormShowParameter(openParameter);
		// The attachment form gets the report id as a string; its close callback uses the button
		// key as its action id.
		formShowParameter.setCustomParam("fileid", String.valueOf(templateData.getFileId()));
		formShowParameter.setCloseCallBack(new CloseCallBack(this, key));
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        // In read-only mode, only the caption changes here.
        if (isReadOnly()) {
            formShowParameter.setCaption(ResManager.loadKDString("附件查看", "AnalyseRptGenWebOfficePlugin_7", "epm-eb-formplugin"));

        }

		this.getView().showForm(formShowParameter);
	}

	/**
	 * desc: 加载分享用户
	 */
	private void loadShareUsers() {

		AnalyseRptEntity templateData = getTemplateData();
		if (templateData == null) {
			return;
		}
		// Share users are looked up by the template id, not by the report's fileId.
		Set<Long> userids = AnalyseRptTemplateService.queryShareUserIdsFromTemp(getTemplateData().getRptTemp().getId());
		this.getModel().setValue("shareusers", userids.toArray());
	}

	@Override
	protected void SaveRptAttachFile(Long reportId) {
		// requiresNew runs the attachment replacement in its own transaction; any failure rolls it
		// back and is rethrown as KDBizException carrying the original message.
		try (final TXHandle tx = TX.requiresNew()) {
			// 删除原有附件
			try {
				// 获取附件
				String cache = getPageCache().get(CACHE_ATTACH_POPUP);
				// Attachments are replaced only when the popup cache exists; otherwise the
				// report's stored attachments stay as they are.
				if (cache != null) {
					QFilter fInterID = new QFilter("fInterID", "=", reportId.toString());
					fInterID.and("fBillType", "=", "eb_analysereport");
					// Every attachment for this report id and bill type is deleted before the
					// cached list is saved, so the cache replaces the set completely.
					AttachmentHelper.deleteAttachmentData(fInterID);
					List<Map<String, Object>> datas = (List<Map<String, Object>>) kd.bos.dataentity.serialization.SerializationUtils.deSerializeFromBase64(cache);
					AttachmentHelper.saveAttachmentData(datas, reportId, "eb_analysereport");
				}
			} catch (Exception e1) {
				tx.markRollback();
				throw new KDBizException(e1.getMessage());
			}
		}
	}

	@Override
	public void closedCallBack(final ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		Object returnData = evt.getReturnData();
		// A dialog closed with no data, such as a cancel, is ignored for every action.
		if (returnData == null) {
			return;
		}
		if ("btn_push".equals(actionId)) {
			// 设置发布用户
			ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
			// 发布
			publishRpt(rows);
		} else if ("btn_baseinfo".equals(actionId)) {
			// 这里就只处理名称和编码
			Map<String, String> data = (Map<String, String>) returnData;
			AnalyseRptEntity templateData = getTemplateData();
			// Only the name and number are taken from the dialog, and the entity is recached so
			// every later getTemplateData call sees them.
			templateData.setRptName(data.get("rptname"));
			templateData.setRptNumber(data.get("rptnumber"));
			this.getPageCache()
					.put("rptWebOfficeCache", SerializationUtils.serializeToBase64(templateData));
		} else if (actionId.startsWith("memberSelect") && returnData instanceof ListSelectedRowCollection) {
			String dimKey = actionId.split("_")[1];
			// The selector is single-select, so only the first row is used.
			ListSelectedRow listSelectedRow = ((ListSelectedRowCollection) returnData).get(0);
			// 处理viewid
			final Map<String, Object> dataMap = listSelectedRow.getDataMap();
			Object viewId = dataMap.get("viewid");
			String dimControlKey = dimKey.toLowerCase();
			// A system dimension's control key is its number in lower case; a user dimension's key
			// comes from the mapping, looked up by dimension number.
			if (SysDimensionEnum.getEnumByNumber(dimKey) == null) {
				dimControlKey = getUserDimNumKeyMapping().get(dimKey);
			}
			getModel().setValue(dimControlKey, listSelectedRow.getPrimaryKeyValue());
			// 缓存id
			cacheDimViewId(dimKey, ConvertUtils.toLong(viewId));
		}
	}

	private Map<String, String> getUserDimNumKeyMapping() {
		return new AnalyseDimShowForDimBaseCtrl().getUserDimNumKeyMapping(this);
	}

	/**
	 * desc 发布报告：更新分享用户与报告的关系，并将报告状态设置为已发布
	 * 
	 * @param rows
	 *            选中的分享用户
	 */
	private void publishRpt(ListSelectedRowCollection rows) {

		// 先设置控件
		Set<Long> collect = rows.stream().map(r -> (Long) r.getPrimaryKeyValue()).collect(Collectors.toSet());
		// The field is updated before the transaction, so it shows the selection even if
		// publishing fails below.
		this.getModel().setValue("shareusers", collect.toArray());

		// 更新用户和报告的发布表关系。
		AnalyseRptEntity templateData = getTemplateData();
		// The relation update and the status change share one transaction; an exception in either
		// rolls both back.
		try (TXHandle tx = TX.required()) {
			try {
				AnalyseRptCommonService.updateUserAndRptRelation(new HashSet<>(collect),
						templateData.getFileId(), templateData.getRptTemp().getModelid());
				// 发布报告
				DynamicObject ob = BusinessDataServiceHelper.loadSingle("eb_analysereport", "status",
                        new QFilter[]{new QFilter("id", "=", templateData.getFileId())});
				if (ob == null) {
					throw new KDBizException(ResManager.loadKDString("发布失败，未找到报告。", "AnalyseRptGenWebOfficePlugin_2", "epm-eb-formplugin"));
				}
				// '1' marks the report published, which showMsgForm reads as true.
				ob.set("status", Character.valueOf('1'));
				SaveServiceHelper.save(new DynamicObject[] { ob });
			} catch (Exception e1) {
				tx.markRollback();
				throw new KDBizException(e1.getMessage());
			}
		}

		this.getView().showSuccessNotification(
				ResManager.loadKDString("发布成功。", "AnalyseRptGenWebOfficePlugin_0", "epm-eb-formplugin"));
	}

	private AnalyseRptEntity getTemplateData() {
		// Lazy initialisation: the first call builds the entity from the show parameters and
		// caches it, and later calls deserialize the cached copy.
		String cache = getPageCache().get("rptWebOfficeCache");
		if (cache == null) {
			final Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
			// Without show parameters the report cannot be built, so the call fails with
			// KDBizException.
			if (customParams == null || customParams.size() == 0) {
				throw new KDBizException("not find report information.");
			}
			AnalyseReportTemplate reportData = AnalyseRptTemplateService.getTempData(
					Long.parseLong(customParams.get("tempid").toString()));
			// 报告信息
			AnalyseRptEntity obj = new AnalyseRptEntity();
			obj.setRptTemp(reportData);
			obj.setRptNumber(customParams.get("rptnumber").toString());
			obj.setRptName(customParams.get("rptname").toString());
			obj.setModelId(reportData.getModelid());
			// 关联的查询分析报告表
			if ((boolean) customParams.get("isnew")) {
				// The new id is generated only once; because the entity is cached right after,
				// every later call reuses that same fileId.
				obj.setFileId(GlobalIdUtil.genGlobalLongId());
			} else {
				obj.setFileId(Long.valueOf(customParams.get("id").toString()));
			}
			getPageCache().put("rptWebOfficeCache",
					SerializationUtils.serializeToBase64(obj));
			return obj;
		} else {
			// 原对象
			return SerializationUtils.deSerializeFromBase64(cache);
		}
	}
	
	private void setReadOnly() {

        // Read-only mode hides every editing button and the dimension panel, leaving the document
        // viewable only.
        if (isReadOnly()) {

            getView().setVisible(Boolean.FALSE, "btn_gen", "btn_save", "btn_push", "btn_note");
            SplitContainer splitcontainerap = this.getControl("splitcontainerap");
            splitcontainerap.hidePanel(SplitDirection.left, true);

        }

	}

	private void doReplaceVar(List<String> bookmarks) {
		// errInfo holds the variables that were given empty values; a null or empty list shows
		// nothing.
		List<String> errInfo = AnalyseRptGenUtil.getInstance()
				.replaceVar(bookmarks, getTemplateData(), this, this.getModel());
		if (errInfo != null && errInfo.size() > 0) {
			// 弹出errInfo信息
			CommonServiceHelper.showErrorInfoFormWithTitle(this.getView(), errInfo,
					ResManager.loadKDString("变量赋值情况", "AnalyseRptGenWebOfficePlugin_8", "epm-eb-formplugin"),
					ResManager.loadKDString("赋值为空的变量：", "AnalyseRptGenWebOfficePlugin_9", "epm-eb-formplugin"));
		}
	}

	@Override
	public void onGetAllBookmarks(WebOfficeBookmarkEvent e) {
		// Two bookmark requests share this callback, and the request id picks the handling.
		if (Objects.equals("replaceVar", e.getId())) {
			// 去掉书签名中的table，只保留模板变量对应的书签
			List<String> collection = removeBookMark(e);
			// Generation always ends with a save, going through prepareSave's dimension check and
			// the base save.
			this.doReplaceVar(collection);
			// replaceVar 执行完一定要存储
			prepareSave();
		}
		// Bookmarks requested for saving go to the base class.
		if (Objects.equals("saveRpt", e.getId())) {
			super.onGetAllBookmarks(e);
		}
	}

	@NotNull
	private List<String> removeBookMark(WebOfficeBookmarkEvent e) {
		// Keeps only bookmarks that match a variable key of the template, after removing "table"
		// from each name; e.g. "tableSales1" becomes "Sales1" and is kept when "Sales1" is a
		// varkey.
		Set<String> removes = new HashSet<>(16);
		List<String> bookmarks = e.getBookmarks();
		AnalyseRptEntity templateData = getTemplateData();
		Long templateid = templateData.getRptTemp().getId();
		DynamicObjectCollection query = QueryServiceHelper.query("eb_analysevarsel", "vartype,rpttemp,varkey",
				new QFilter[] { new QFilter("rpttemp", "=", templateid) });

		query.forEach(obj -> removes.add(obj.getString("varkey")));

		// Bookmark order is preserved, and any repeats after stripping stay in the list.
		final List<String> result = new ArrayList<>(bookmarks.size());
		bookmarks.forEach(mark -> {
			mark = mark.replace("table","");
			if (removes.contains(mark)) {
				result.add(mark);
			}
		});
		return result;
	}

	@Override
	public void getBookMark() {
		// Starts the save path: the "saveRpt" answer reaches onGetAllBookmarks, which hands it to
		// the base class.
		WebOffice wo = this.getControl("webofficeap");
		wo.getAllBookmarks("saveRpt");
	}

	private void setBaseInfo(String key) {
		Map<String, Object> openParameter = new HashMap<>(4);
		// Opens the report's base-info form with the current number and name; the "btn_baseinfo"
		// callback copies the returned values back into the cached entity.
		openParameter.put("formId", "eb_analysereport");

		final FormShowParameter formShowParameter = BaseShowParameter.createFormShowParameter(openParameter);
		AnalyseRptEntity templateData = getTemplateData();
		formShowParameter.setCustomParam("tempid",
				String.valueOf(templateData.getRptTemp().getId()));
		formShowParameter.setCustomParam("rptnumber", templateData.getRptNumber());
		formShowParameter.setCustomParam("rptname", templateData.getRptName());
		// Passes read-only on as "1" or "0", so the dialog can follow the same mode.
		formShowParameter.setCustomParam("isReadOnly", isReadOnly()?"1":"0");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setStatus(OperationStatus.EDIT);
		formShowParameter.setCloseCallBack(new CloseCallBack(this, key));
		formShowParameter.setCaption(
				ResManager.loadKDString("分析报告", "AnalyseReportListPlugin_16", "epm-eb-formplugin"));
		this.getView().showForm(formShowParameter);
	}
	
	private void setTempUnenable() {
        // For a disabled template, generate, publish and save are disabled, matching the warning
        // shown after creation.
        if (!getTemplateData().getRptTemp().isEnable()) {
            this.getView().setEnable(false,"btn_gen" ,"btn_push", "btn_save");
        }
	}
	
	private boolean isReadOnly() {

        // Read-only only when the caller passed the string "1".
        return "1".equals(this.getView().getFormShowParameter().getCustomParam("isReadOnly"));
    }
	
	@Override
	protected void selectQuoteInfo(final List<MemberQuoteDao> quoteDaoList, Long modelId, Long sourceId, Collection<DynamicObject> objects, String objType) {
		 // Only analysis-report objects are examined; each stores a dimsjson map from dimension
		 // number to member info.
		 if ("eb_analysereport".equals(objType)) {
			 IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
			 for (DynamicObject obj : objects) {
				 String dimsjson = obj.getString("dimsjson");
				 if (StringUtils.isNotEmpty(dimsjson)) {
					 Map<String, String> dimsMap = SerializationUtils.fromJsonString(dimsjson, Map.class);
					 dimsMap.forEach((dimNum, membInfo) -> {
						 // Member info starts with the member number, followed by "!", e.g.
						 // "E01!x" gives E01.
						 String membNum = membInfo.split("!")[0];
						 Member member = modelCacheHelper.getMember(dimNum, membNum);
						 // Members not found in the model cache are skipped; each one found adds a
						 // quote record that links the member to this source id.
						 if (member != null) {
							 quoteDaoList.add(new MemberQuoteDao(modelId, 0L,
									 member.getDimension().getId(), member.getId(),  MemberQuoteResourceEnum.ANALYREPORT, sourceId));
						 }
					 });
				 }
			 }
		 }
	}

}
