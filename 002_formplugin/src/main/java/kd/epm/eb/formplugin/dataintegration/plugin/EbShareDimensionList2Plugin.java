/*
 * Drives a list page whose rows are scoped by a model chosen in the filter panel, with the chosen
 * model id stored as a string in the page cache under KEY_MODEL_ID. Filter setup fills the model
 * combo with enabled, formal models the user has permission for, and preselects the user's last
 * choice if that model still resolves. Searching updates the cache and saves the choice back to
 * the user selection store. When no model filter is present, setFilter restricts rows to the
 * models allowed by the base model filters. The "new" operation reads the cached id through
 * getModelId and is cancelled without one.
 */
package kd.epm.eb.formplugin.dataintegration.plugin;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.ModelUtil;

public class EbShareDimensionList2Plugin extends AbstractListPlugin {
	private static final String BTN_NEW = "bar_add";

	@Override
	public void initialize() {
		super.initialize();
	}

	/**
	 * 初始化查询过滤器
	 */
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);

		// Starts each filter setup with an empty cached model so an id from an earlier render is
		// not carried over.
		this.getPageCache().put("KEY_MODEL_ID", null);

		// 处理体系下拉框：
		List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
		// get() throws if no common filter column is named "model.name", so the page layout must
		// include one.
		CommonFilterColumn filterColumn = (CommonFilterColumn) commonFilterColumns.stream()
				.filter(c -> c.getFieldName().equals("model.name")).findFirst().get();

		List<QFilter> modelQFilters = new ArrayList<>(16);
		// TRUE adds the user-permission, enabled and formal-status conditions on top of the base
		// model filters.
		modelQFilters.addAll(this.getModelFilter(Boolean.TRUE));
		DynamicObjectCollection col = QueryServiceHelper.query("model", "epm_model", "id,name",
				modelQFilters.toArray(new QFilter[] {}), null);

		// 清空原有下拉数据
		filterColumn.getComboItems().clear();

		List<ComboItem> comboItems = new ArrayList<>(16);
		// Each model row becomes a combo item that shows the name and uses the id string as its
		// value.
		col.forEach(e -> {
			comboItems.add(new ComboItem(new LocaleString(e.getString("name")), e.getString("id")));
		});
		filterColumn.setComboItems(comboItems);

		Long modelid = IDUtils.toLong(getPageCache().get("KEY_MODEL_ID"));
		// Falls back to the model the user last selected.
		if (IDUtils.isNull(modelid)) {
			modelid = UserSelectUtils.getUserSelectModelId(this.getView());
		}

		// The default is set only when the model still resolves from the model cache; otherwise
		// the cache stays empty and "new" is blocked until a search picks a model.
		if (isExistModel(modelid)) {
			// 默认值是存在的：
			filterColumn.setDefaultValue(modelid.toString());
			getPageCache().put("KEY_MODEL_ID", modelid.toString());
		}

	}

	/**
	 * 得到模型范围的过滤条件
	 * 
	 * @param isModelList 是否是模型列表
	 * @return 模型过滤条件
	 */
	private List<QFilter> getModelFilter(Boolean isModelList) {
		List<QFilter> modelQFilters = ModelUtil.getModelFilter(this.getView());

		if (isModelList) {
			long userId = UserUtils.getUserId();
			this.getView().getEntityId();
			// 获取有权限的模型
			ApplicationTypeEnum application = ModelUtil.queryApp(this.getView());

			// 获取有权限的模型（两个权限来源：1，想看哪些维度模型，受到成员权限控制；2.哪些列表来访问这些模型，受到列表权限控制）
			Set<Long> ids = Sets.newLinkedHashSet();
			// Two sources are merged: models visible through member permission and models where
			// the user holds a role for epm_model; the linked set drops duplicates and keeps
			// insertion order.
			Set<Long> limitedIds = MemberPermHelper.getLimitedModelListByUser(application);
			Set<Long> manageModelIds = FunPermissionHelper.getRoleModel(userId, "epm_model",
					application);
			ids.addAll(limitedIds);
			ids.addAll(manageModelIds);

			// 是否有查看和分配模型的权限
			String billEntity = ((ListView) this.getView()).getBillFormId();
			PermissionService permissionService = ServiceFactory.getService(PermissionService.class);

			HasPermDimObjResult hasPermDimObjResult = permissionService.getHasPermDimObjs(userId,
					application.getAppnum(), billEntity, "47150e89000000ac");
			// Without permission over all dimension objects the merged set is narrowed to the
			// permitted ones, e.g. {1,2,3} with permitted {2,3,4} leaves {2,3}.
			if (!hasPermDimObjResult.hasAllDimObjPerm()) {
				// 当前用户没有赋权 则只取拥有权限的模型
				ids.retainAll(hasPermDimObjResult.getHasPermDimObjs());
			}
			modelQFilters.add(new QFilter("id", "in", ids));
			modelQFilters.add(new QFilter("enable", "=", "1")); // 启用的
			modelQFilters.add(new QFilter("status", "=", "C")); // 正式的

		}

		return modelQFilters;
	}

	/**
	 * 判断是否存在体系：数据中的模型Id存在，但是在系统里已经被删除了
	 */
	private boolean isExistModel(Long modelId) {
		// A missing id, or one IDUtils treats as null, counts as no model.
		if (IDUtils.isNull(modelId)) {
			return Boolean.FALSE;
		}
		// A model counts as existing only if both the cache helper and its model object are
		// present.
		IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(modelId);
		if (orCreate == null) {
			return Boolean.FALSE;
		}
		Model model = orCreate.getModelobj();
		if (model == null) {
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}

	/**
	 * F7过滤 查询字段中的F7控件过滤
	 */
	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		if ("model.id".equals(args.getFieldName())) {
			// 清除体系缓存
			this.getPageCache().put("KEY_MODEL_ID", null);
			// The model F7 gets only the base ModelUtil filters, without the permission, enabled
			// and status conditions used for the combo.
			args.setCustomQFilters(this.getModelFilter(Boolean.FALSE));
		}
	}

	/**
	 * 查询时，切换模型id
	 */
	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		super.filterContainerSearchClick(args);
		// 如果是体系的查询需要刷新一下查询参数，将其他参数带入到缓存中。
		List<QFilter> qFilters = args.getFilterParameter().getQFilters();
		this.getPageCache().put("KEY_MODEL_ID", null);
		if (qFilters != null) {
			Boolean isModelFilter = Boolean.FALSE;
			// Every "model.id" filter writes to the cache and saves the selection, so the last one
			// in the list wins.
			for (QFilter qfilter : qFilters) {
				if (qfilter.getProperty().equals("model.id")
						&& !qfilter.getValue().equals(this.getPageCache().get("KEY_MODEL_ID"))) {
					this.getPageCache().put("KEY_MODEL_ID", qfilter.getValue().toString());
					UserSelectUtils.saveUserSelectModelId(this.getView(), IDUtils.toLong(qfilter.getValue()));
					isModelFilter = Boolean.TRUE;
				}
			}
			if (!isModelFilter) {// 体系查询携带标准组织查询的时候过滤
				SearchClickEvent searchClickEvent = args.getSearchClickEvent();
				// With no model filter, the first selected main-org id is cast to Long and used as
				// the model id.
				if (searchClickEvent.getSelectMainOrgIds() != null && searchClickEvent.getSelectMainOrgIds().size() > 0) {
					Long modelId = (Long) searchClickEvent.getSelectMainOrgIds().get(0);
					this.getPageCache().put("KEY_MODEL_ID", modelId.toString());
					UserSelectUtils.saveUserSelectModelId(this.getView(), modelId);
				}
			}
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Listens to toolbar item clicks and to hyperlink clicks on the bill list.
		this.addItemClickListeners("toolbarap");
		BillList billList = this.getControl("billlistap");
		billList.addHyperClickListener(this);
	}

	/**
	 * 新增之后调用方法:从用户选择中获取体系并写入缓存
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Stays 0 when the lookup throws, so the same tip is used for that case and for an empty
		// result.
		Long modelId = 0L;

		try {
			modelId = UserSelectUtils.getUserSelectModelId(this.getView());
		} catch (Exception ex) {
			// The exception is shown as a tip and not rethrown, so page creation continues.
			this.getView().showTipNotification(ResManager.loadKDString("不存在任何体系，请先新增体系。", "EbDataUploadSchemeListPlugin_0", "epm-eb-formplugin", new Object[0]));
		}

		if (IDUtils.isNull(modelId)) {
			this.getView().showTipNotification(ResManager.loadKDString("不存在任何体系，请先新增体系。", "EbDataUploadSchemeListPlugin_0", "epm-eb-formplugin", new Object[0]));
		} else {
			this.getPageCache().put("KEY_MODEL_ID", modelId.toString());
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		boolean hasModel = false;
		List<QFilter> filters = e.getMergeQFilters();
		for (QFilter filter : filters) {
			// Any merged filter on the "model" property counts; null entries are skipped.
			if (filter != null && filter.getProperty().equals("model")) {
				hasModel = true;
			}
		}
		if (!hasModel) {
			List<QFilter> _filters = this.getModelFilter(false);
			// Loads at most 1000 primary keys of the models matching the base filters and limits
			// the list rows to them.
			List<Object> modelIds = QueryServiceHelper.queryPrimaryKeys("epm_model",
					_filters.toArray(new QFilter[] {}), null, 1000);
			e.getQFilters().add(new QFilter("model", "in", modelIds));
		}
		// Lists rows by id descending, regardless of the filter branch taken.
		e.setOrderBy("id desc");
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		String opType = formOperate.getType();

		// 新增处理
		if ("new".equals(opType)) {
			this.toNew(args);
		}
	}

	/**
	 * 新增之前需要控制权限体系。
	 */
	private void toNew(BeforeDoOperationEventArgs args) {
		// getModelId throws KDBizException when the cache is empty or not numeric, so in those
		// cases the exception propagates instead of this tip.
		Long modelId = getModelId();
		// Any non-null, non-zero id lets the operation continue.
		if (modelId != null && modelId != 0) {
			return;
		}
		this.getView().showTipNotification(ResManager.loadKDString("请先选择体系！", "EbShareDimensionList2Plugin_0", "epm-eb-formplugin", new Object[0]));
		// Cancelling stops the new-record form from opening.
		args.setCancel(true);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);

	}

	@Override
	public Long getModelId() {
		// The cached string comes from filterContainerInit, filterContainerSearchClick or
		// afterCreateNewData.
		String strModelId = this.getPageCache().get("KEY_MODEL_ID");
		if (StringUtils.isNotEmpty(strModelId)) {
			try {
				// For example "123" gives 123L, while "abc" fails to parse and is rethrown as the
				// same "select a model" business error.
				return Long.valueOf(strModelId);
			} catch (Exception e) {
				throw new KDBizException(ResManager.loadKDString("请先选择体系", "EbShareDimensionList2Plugin_1", "epm-eb-formplugin", new Object[0]));
			}
		}
		// An empty or missing cache value is reported the same way as an unparsable one.
		throw new KDBizException(ResManager.loadKDString("请先选择体系", "EbShareDimensionList2Plugin_1", "epm-eb-formplugin", new Object[0]));
	}
}
