/*
 * Shows, read-only, how a report cell's value is produced by a business rule. It also lets the
 * user drill into the rules behind each member of the formula. On creation it matches the cell's
 * dimension-to-member map against the cached rules of the dataset's business model. It formats the
 * member values and draws the rule number and name, a breadcrumb path, the formula split into
 * panels, and a dimension grid for one member. Drilling in links each new rule object to the
 * current one through its before-rule fields, so the objects form a chain back to the cell's rule.
 * Two page-cache JSON entries carry state between events: "ReportShowBizRuleBo" holds the stored
 * chain head used for the path, and "CurrentReportShowBizRuleBo" holds the rule on screen.
 */
package kd.epm.eb.formplugin.rulemanage.reportshowbizrule;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.olap.LeafFeature;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.rule.edit.OpenRulePojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleBo;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleMemberBo;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.rulemanage.relationgraph.RelationGraphService;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.impl.utils.rule.FunctionServiceHelper;
import kd.epm.eb.spread.template.spread.style.MetricCellStyleInfo;

import org.apache.commons.collections4.CollectionUtils;

public class ReportShowBizRulePlugin2 extends AbstractFormPlugin {

	private static final Log log = LogFactory.getLog(ReportShowBizRulePlugin2.class);

	/**
	 * Keys of the labels that show the current rule's number and name; clicking the number label
	 * opens the rule read-only.
	 */
	private static final String rulenumbertap = "rulenumbertap";
	private static final String rulenametap = "rulenametap";

	private static final String btn_closeruleshow = "btn_closeruleshow";
	/**
	 * Prefix of breadcrumb label keys, built as prefix + "_" + rule number; the prefix has no
	 * underscore, so click takes everything after the first "_" as the number.
	 */
	private static final String showpath_pre = "showpath-name";

	/**
	 * Entry entity whose row 0 shows one member's dimensions, in columns named entity_col_pre plus
	 * a 1-based index, up to 20.
	 */
	private static final String bizrulemembshowentity = "bizrulemembshowentity";
	private static final String entity_col_pre = "bizruledim";

	private static final String bizshowpathpanel = "bizshowpathpanel";
	private static final String formulashowpanel = "formulashowpanel";

	/**
	 * Keys starting with this prefix are routed to the member handlers in click and get a Label in
	 * onGetControl; the text before the first "-" is the member key, so a member key must not
	 * itself contain "-".
	 */
	private static final String fromultMemb_pre = "formult`";


	/**
	 * Parsed once per plugin instance on first use by getMetricCellStyleInfoList; null until then.
	 */
	private List<MetricCellStyleInfo> metricCellStyleInfoList;

    /**
     * 注册事件
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("toolbarap");

		// Labels built at runtime in the path and formula panels are not listed here; onGetControl
		// attaches this plugin to them instead.
		addClickListeners(rulenumbertap, btn_closeruleshow, "relation_graph", "relation_data_tracking");

    }

	/**
	 * 初始化数据
	 */
	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// The cell's dimension-number-to-member-number map; isFromReport true makes the matched
		// rule the root and head of the stored chain, and closes this form when nothing matches.
		Map<String, String> allDimNum = (Map<String, String>)this.getView().getFormShowParameter().getCustomParam("allDimNum");
		this.viewComputeProcess4BizRuleMem("", allDimNum, this.getModelId(),true);
	}

	@Override
	public Long getModelId() {
		// The custom parameter must be a Long or the cast throws; the same holds for the id
		// getters below.
		return (Long)this.getView().getFormShowParameter().getCustomParam("modelId");
	}

	private Long getDataSetId() {
		return (Long)this.getView().getFormShowParameter().getCustomParam("dataSetId");
	}

	private Long getTemplateId() {
		return (Long)this.getView().getFormShowParameter().getCustomParam("templateId");
	}

	private Long getAnalysisCanvasId() {
		return (Long)this.getView().getFormShowParameter().getCustomParam("analysisCanvasId");
	}

	private Long getAnalysisBoxId() {
		return (Long)this.getView().getFormShowParameter().getCustomParam("analysisBoxId");
	}

	private AnalysisContext getAnalysisContext(){
		Long canvasId = this.getAnalysisCanvasId();
		Long boxId = this.getAnalysisBoxId();
		// Both ids are needed; with either missing, null is passed on to rule building and to the
		// page cache step in click.
		if(canvasId == null || boxId == null){
			return null;
		}else{
			return new AnalysisContext(canvasId, boxId);
		}
	}

    @Override
    public void click(EventObject evt) {
  		String controlKey = ((Control)evt.getSource()).getKey();
  		// Member panels have two labels, "<memberKey>-names" and "<memberKey>-val": names fills
  		// the grid with that member, any other suffix drills into the member's rule, e.g.
  		// "formult`A-val" gives member key "formult`A".
  		if(controlKey.startsWith(fromultMemb_pre)) {
  			if(controlKey.endsWith("names")) {
  				showBizRuleMembInfo2Entity(controlKey.substring(0, controlKey.indexOf("-")));
  			}else {
  				showBizRuleMembFormultInfo(controlKey.substring(0, controlKey.indexOf("-")));
  			}
  		}else if(controlKey.equals(rulenumbertap)){
  			showBizRuleInfoForm();
  		}else if(btn_closeruleshow.equals(controlKey)) {
  			getView().close();
  		}else if(controlKey.startsWith(showpath_pre)){
  			// Example: "showpath-name_R001" yields "R001".
  			String ruleNum = controlKey.substring(controlKey.indexOf("_") + 1);
  			showBizRuleInfoFromPath(ruleNum);
  		}else if ("relation_graph".equals(controlKey)) {
  			ReportShowBizRuleBo reportShowBizRuleBo = getCurrentReportShowBizRuleBoFromCache();
  			// The relation graph needs a saved rule id, so null or 0 does nothing.
  			if (reportShowBizRuleBo == null || reportShowBizRuleBo.getId() == null
  					|| reportShowBizRuleBo.getId() == 0L) {
				return;
  			}
  			RelationGraphService.openRelationGraphByRuleIdLong(getView(), reportShowBizRuleBo.getId());
  		}else if("relation_data_tracking".equals(controlKey)) {
			AnalysisContext analysisContext = this.getAnalysisContext();
			if(analysisContext != null){
				// Stored in the page cache before opening the tracking graph, which is given the
				// root of the current rule's chain rather than the current rule.
				this.getView().getPageCache().put("AnalysisContext", JSON.toJSONString(analysisContext));
			}
			RelationGraphService.openRelationGraphByReportShowBizRuleBo(getView(),
					getRootReportShowBizRuleBo(getCurrentReportShowBizRuleBoFromCache()), getModelId());
  		}

    }


	/**
	 * Follows before-rule links to the end, i.e. the rule matched for the report cell; for a chain
	 * C → B → A it returns A, and null input returns null.
	 */
	public static ReportShowBizRuleBo getRootReportShowBizRuleBo(ReportShowBizRuleBo reportShowBizRuleBo) {
		if (reportShowBizRuleBo != null && reportShowBizRuleBo.getBeforeReportShowBizRuleBo() != null) {
			return getRootReportShowBizRuleBo(reportShowBizRuleBo.getBeforeReportShowBizRuleBo());
		} else {
			return reportShowBizRuleBo;
		}
	}



	private void showBizRuleMembInfo2Entity(String ruleMembKey) {
		ReportShowBizRuleBo reportShowBizRuleBo = getCurrentReportShowBizRuleBoFromCache();
		if (reportShowBizRuleBo == null) {
			return;
		}
		List<ReportShowBizRuleMemberBo> rightMembers = reportShowBizRuleBo.getRightMembers();

		// Right members are searched first and the first match wins; the left member is checked
		// only when no right member matched.
		for (ReportShowBizRuleMemberBo rightMember : rightMembers) {
			if (ruleMembKey.equals(rightMember.getMemberKey())) {
				showBizRuleMembInfo2Entity(rightMember);
				return;
			}
		}

		ReportShowBizRuleMemberBo leftMember = reportShowBizRuleBo.getLeftMember();
		if (ruleMembKey.equals(leftMember.getMemberKey())) {
			showBizRuleMembInfo2Entity(leftMember);
		}

	}

	
	/**
	 * A breadcrumb click makes an earlier or later rule of the stored chain current without
	 * changing the stored chain, so the deeper labels stay in the path.
	 */
	private void showBizRuleInfoFromPath(String ruleNum) {
		ReportShowBizRuleBo reportShowBizRuleBoFromCache = getReportShowBizRuleBoFromCache();
		ReportShowBizRuleBo reportShowBizRuleBo = getBeforeReportShowBizRuleBo(reportShowBizRuleBoFromCache, ruleNum);
		if (reportShowBizRuleBo == null) {
			getView().showTipNotification(
					ResManager.loadKDString("获取该公式失败", "ReportShowBizRulePlugin_1", "epm-eb-formplugin"));
			return;
		}
		showFlexPanelAp(reportShowBizRuleBo);
		cacheCurrentReportShowBizRuleBo(reportShowBizRuleBo);
	}
	
	/**
	 * Case-insensitive number match, walking from the given node back through before-rule links;
	 * the match nearest the head wins, and null is returned when the chain ends without one.
	 */
	private static ReportShowBizRuleBo getBeforeReportShowBizRuleBo(ReportShowBizRuleBo reportShowBizRuleBoFromCache, String ruleNum) {

		if (reportShowBizRuleBoFromCache == null) {
			return null;
		}
		if (reportShowBizRuleBoFromCache.getNumber().equalsIgnoreCase(ruleNum)) {
			return reportShowBizRuleBoFromCache;
		} else {
			return getBeforeReportShowBizRuleBo(reportShowBizRuleBoFromCache.getBeforeReportShowBizRuleBo(), ruleNum);
		}
	}

	private void showBizRuleInfoForm() {
		
		ReportShowBizRuleBo reportShowBizRuleBo = getCurrentReportShowBizRuleBoFromCache();
		if (reportShowBizRuleBo == null) {
			return;
		}
		// Opens the current rule's editor in read-only mode by its single id.
		OpenRulePojo openRulePojo = new OpenRulePojo();
		openRulePojo.setReadonlyBoolean(true);
		openRulePojo.singleRuleIdLong(reportShowBizRuleBo.getId());
		RuleUtils.openRule(getView(), openRulePojo);
	}

	private void showBizRuleMembFormultInfo(String ruleMembKey) {
		
		ReportShowBizRuleBo reportShowBizRuleBo = getCurrentReportShowBizRuleBoFromCache();
		if (reportShowBizRuleBo == null) {
			return;
		}
		List<ReportShowBizRuleMemberBo> rightMembers = reportShowBizRuleBo.getRightMembers();

		// Only members flagged as traceable are followed; the member's own dimension map is
		// matched as a new cell with isFromReport false, so the result is linked under the current
		// rule.
		for (ReportShowBizRuleMemberBo rightMember : rightMembers) {
			if (ruleMembKey.equals(rightMember.getMemberKey())) {
				if(rightMember.isCanTraceBack()) {
					viewComputeProcess4BizRuleMem(ruleMembKey, rightMember.getDimNumberToMemberNumber(),
							this.getModelId(),false);
				}else {
					getView().showTipNotification(
							ResManager.loadKDString("该成员不可继续追溯", "ReportShowBizRulePlugin_3", "epm-eb-formplugin"));
				}
			}
		}

	}

	
	/**
	 * Central flow for both the report cell and drill-ins. It matches a rule, formats values, then
	 * updates the cache. From the report, the match becomes the new stored chain; when drilling,
	 * it is linked to the current rule and replaces the stored chain unless checkContains finds
	 * that exact step already in it. The match is then drawn and made current.
	 */
	private void viewComputeProcess4BizRuleMem(String ruleMembKey, Map<String, String> cellDimNumberToMemberNumberPair,long modelId,boolean isFromReport) {
		ReportShowBizRuleBo targetBizObj = getBizRuleObjByDimMembs(cellDimNumberToMemberNumberPair, modelId);

		if (targetBizObj == null) {
			IFormView parentView = this.getView().getParentView();
			// The tip goes to the parent view and sendFormAction pushes it there; from the report
			// this form closes, while a failed drill-in leaves the current rule on screen.
			parentView.showTipNotification(
					ResManager.loadKDString("没有匹配上规则", "ReportShowBizRulePlugin_4", "epm-eb-formplugin"));
			getView().sendFormAction(parentView);
			if(isFromReport) {
				this.getView().close();
			}
			return;
		}
		// Formatting happens before caching, so both cache entries hold display strings while the
		// raw value is kept as the origin value.
		handleValueFormat(targetBizObj);
		if(isFromReport) {
			cacheReportShowBizRuleBo(targetBizObj);
		}else {
			ReportShowBizRuleBo reportShowBizRuleBoFromCache = getReportShowBizRuleBoFromCache();
			ReportShowBizRuleBo currentReportShowBizRuleBo = getCurrentReportShowBizRuleBoFromCache();
			if (currentReportShowBizRuleBo != null) {
				// The before-member key and before-rule are what checkContains compares, and what
				// addLabelAp walks to build the path.
				targetBizObj.setBeforeRightMemberKey(ruleMembKey);
				targetBizObj.setBeforeReportShowBizRuleBo(currentReportShowBizRuleBo);
			}
			
			if (!checkContains(reportShowBizRuleBoFromCache,currentReportShowBizRuleBo,targetBizObj)) {
				cacheReportShowBizRuleBo(targetBizObj);
			}
		}

		showFlexPanelAp(targetBizObj);
		cacheCurrentReportShowBizRuleBo(targetBizObj);
	}

	/**
	 * 处理值的格式化问题
	 * @param targetBizObj
	 */
	private void handleValueFormat(ReportShowBizRuleBo targetBizObj) {
		IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
		ReportShowBizRuleMemberBo leftMember = targetBizObj.getLeftMember();
		List<ReportShowBizRuleMemberBo> rightMembers = targetBizObj.getRightMembers();
		// A copy of the right members, so adding the left member leaves the rule object's list
		// unchanged.
		LinkedList<ReportShowBizRuleMemberBo> needHandleValueBo = Lists.newLinkedList(rightMembers);
		needHandleValueBo.add(leftMember);
		for (ReportShowBizRuleMemberBo memberBo : needHandleValueBo) {
			Map<String, Set<String>> dimToMemMap = memberBo.getDimToMemMap();
			Set<String> metricNumbers = dimToMemMap.get(SysDimensionEnum.Metric.getNumber());
			// Members without a metric member are left unformatted; with several metric members
			// only the first from the set is used.
			if (CollectionUtils.isEmpty(metricNumbers)) {
				continue;
			}
			String metricNum = metricNumbers.iterator().next();
			Object olapValue = memberBo.getValue();
			memberBo.setOriginValueObject(olapValue);
			if (olapValue instanceof Number) {

				String dataUnit = getDataUnit();
				Member member = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), metricNum);
				Object dataUnitValue = olapValue;
				// Currency values are divided by 10 to the power of the data unit, e.g. dataunit
				// "4" turns 123456 into 12.3456. A power of ten always gives a terminating
				// quotient, so the unscaled divide is exact. The data unit must parse as an int.
				if(MetricDataTypeEnum.CURRENCY.getIndex().equals(member.getDatatype()) && dataUnit != null){
					BigDecimal changebigdecimal = BigDecimal.TEN.pow(Integer.parseInt(dataUnit));
					dataUnitValue = ConvertUtils.toDecimal(dataUnitValue).divide(changebigdecimal);
				}

				// A style passed in by the caller wins; otherwise a default by data type; with
				// neither, the number is stored unformatted.
				MetricCellStyleInfo metricCellStyleInfo = getMetricCellStyleInfo(metricNum);
				if(metricCellStyleInfo == null){
					metricCellStyleInfo = getDefaultMetricStyle(member);
				}
				if (metricCellStyleInfo != null) {
					String fm = metricCellStyleInfo.getFm();
					DecimalFormat decimalFormat = new DecimalFormat(fm);
					//四舍五入
					decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
					dataUnitValue = decimalFormat.format(dataUnitValue);
				}
				memberBo.setValue(dataUnitValue);
			}
		}
	}

	/**
	 * 返回度量设置的样式  没有就返回空
	 * @param metricNum
	 * @return
	 */

	public MetricCellStyleInfo  getMetricCellStyleInfo(String metricNum){
		// Linear search by exact metric number; null for a null number or no match.
		if(metricNum  == null){
			return null;
		}
		List<MetricCellStyleInfo> metricCellStyleInfoList = this.getMetricCellStyleInfoList();
		if(metricCellStyleInfoList != null){
			for(MetricCellStyleInfo metricCellStyleInfo : metricCellStyleInfoList){
				if(metricCellStyleInfo.getMetricNumber().equals(metricNum)){
					return  metricCellStyleInfo;
				}
			}
		}
		return  null;
	}

	/**
	 * 获取单元格样式的列表
	 * @return
	 */
	private  List<MetricCellStyleInfo> getMetricCellStyleInfoList(){
		if( this.metricCellStyleInfoList == null){
			String metricCellStyleInfo  =  (String)this.getCustomFormParam("metricCellStyleInfo");
			if(metricCellStyleInfo != null){
				 this.metricCellStyleInfoList =
						JsonUtils.readValue(metricCellStyleInfo, new TypeReference<List<MetricCellStyleInfo>>() {});
			}else{
				// An empty list when the parameter is absent keeps the field non-null, so the
				// parameter is not read again.
				this.metricCellStyleInfoList = new ArrayList(1);
			}
		}
		return  this.metricCellStyleInfoList;
	}

	/**
	 * 获得的度量默认的样式
	 * @param member
	 * @return
	 */
	private MetricCellStyleInfo getDefaultMetricStyle(Member member){
		// Currency gets grouping and two decimals, non-monetary gets grouping and no decimals, and
		// rate gets a percent pattern, which multiplies by 100, e.g. 0.1234 becomes "12.34%";
		// other data types get no style.
		String datatype = member.getDatatype();
		if(MetricDataTypeEnum.CURRENCY.getIndex().equals(datatype)){
			return  new MetricCellStyleInfo(member.getNumber(),1,"#,##0.00");
		}else if(MetricDataTypeEnum.NONMONETARY.getIndex().equals(datatype)){
			return  new MetricCellStyleInfo(member.getNumber(),1,"#,##0");
		}else if(MetricDataTypeEnum.RATE.getIndex().equals(datatype)){
			return  new MetricCellStyleInfo(member.getNumber(),1,"#,##0.00%");
		}else{
			return  null;
		}
	}



	/**
	 * Walks the stored chain from its head toward the root, looking for a node with the next
	 * rule's id and before-member key whose before-rule has the current rule's id. Root nodes are
	 * never compared because they have no before-rule. A true result keeps the stored chain, so
	 * re-drilling along a known step does not drop the deeper path labels.
	 */
	private static boolean checkContains(ReportShowBizRuleBo reportShowBizRuleBoFromCache,
			ReportShowBizRuleBo currentReportShowBizRuleBo,ReportShowBizRuleBo nextReportShowBizRuleBo) {
		
		if(reportShowBizRuleBoFromCache == null || currentReportShowBizRuleBo == null || nextReportShowBizRuleBo == null) {
			return false;
		}
		if(reportShowBizRuleBoFromCache.getBeforeReportShowBizRuleBo() == null) {
			return false;
		}
		if (reportShowBizRuleBoFromCache.getId().equals(nextReportShowBizRuleBo.getId())
				&& reportShowBizRuleBoFromCache.getBeforeRightMemberKey()
						.equals(nextReportShowBizRuleBo.getBeforeRightMemberKey())
				&& reportShowBizRuleBoFromCache.getBeforeReportShowBizRuleBo().getId()
						.equals(currentReportShowBizRuleBo.getId())) {
			return true;
		} else {
			return checkContains(reportShowBizRuleBoFromCache.getBeforeReportShowBizRuleBo(), currentReportShowBizRuleBo, nextReportShowBizRuleBo);
		}
	}


	/**
	 * Falls back to the stored chain head when no current rule was cached. Each read deserializes
	 * a new object, so changes to it reach the cache only through another put.
	 */
	private ReportShowBizRuleBo getCurrentReportShowBizRuleBoFromCache() {
		String reportShowBizRuleBo = getPageCache().get("CurrentReportShowBizRuleBo");
		if (StringUtils.isNotEmpty(reportShowBizRuleBo)) {
			return JsonUtils.readValue(reportShowBizRuleBo, ReportShowBizRuleBo.class);
		}
		return getReportShowBizRuleBoFromCache();
	}

	private void cacheCurrentReportShowBizRuleBo(ReportShowBizRuleBo reportShowBizRuleBo) {
		// The whole object is serialized, including its chain of before-rules.
		getPageCache().put("CurrentReportShowBizRuleBo", JsonUtils.getJsonString(reportShowBizRuleBo));
	}

	private ReportShowBizRuleBo getReportShowBizRuleBoFromCache() {
		String reportShowBizRuleBo = getPageCache().get("ReportShowBizRuleBo");
		if (StringUtils.isNotEmpty(reportShowBizRuleBo)) {
			return JsonUtils.readValue(reportShowBizRuleBo, ReportShowBizRuleBo.class);
		}
		return null;
	}

	private void cacheReportShowBizRuleBo(ReportShowBizRuleBo reportShowBizRuleBo) {
		getPageCache().put("ReportShowBizRuleBo", JsonUtils.getJsonString(reportShowBizRuleBo));
	}


	public ReportShowBizRuleBo getBizRuleObjByDimMembs(Map<String, String> cellDimNumberToMemberNumberPair,
			long modelIdLong) {
		// 预算期维度为_占位时，不去匹配规则
		if(cellDimNumberToMemberNumberPair.get(SysDimensionEnum.BudgetPeriod.getNumber()).equals("_")){
			return null;
		}
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        Long busModelByDataSet = modelCacheHelper.getBusModelByDataSet(this.getDataSetId());

		// 所有规则
		List<RuleDto> ruleDtos = RuleService.getInstance().listRuleFromCache2(busModelByDataSet);

		boolean cellIsLeaf = ShowBizRuleUtils.leafBoolean(cellDimNumberToMemberNumberPair, modelCacheHelper, busModelByDataSet);
		boolean containsVirtualMember = ShowBizRuleUtils.containVirtualMemberBoolean(cellDimNumberToMemberNumberPair, modelCacheHelper);

		for (RuleDto ruleDto : ruleDtos) {
			Map<String, Set<String>> leftMembers = ruleDto.getLeftMembers();
			if (ShowBizRuleUtils.hasRelationBoolean(cellDimNumberToMemberNumberPair, leftMembers, cellIsLeaf, ruleDto.getLeafFeature())) {
				// The first rule whose left side relates to the cell decides. If it is leaf-only
				// and the cell has a virtual member, null is returned without trying later rules.
				if (containsVirtualMember && ruleDto.getLeafFeature() == LeafFeature.LEAF) {
					return null;
				}
				return ShowBizRuleUtils.createReportShowBizRuleBo(modelIdLong, getTemplateId(), cellDimNumberToMemberNumberPair, ruleDto,getAnalysisContext());
			}
		}

		return null;
	}

	/**
	 * 在自定义面板显示成员取数信息包括取数来源和值
	 * @param reportShowBizRuleBo
	 */
	private void showFlexPanelAp(ReportShowBizRuleBo reportShowBizRuleBo) {
		Label label = (Label) getControl(rulenumbertap);
		label.setText(reportShowBizRuleBo.getNumber());
		label = (Label) getControl(rulenametap);
		label.setText(reportShowBizRuleBo.getName());

		showBizRowShowPath(reportShowBizRuleBo);

		showMainFlexPanelAp(reportShowBizRuleBo);

		// The grid starts with the left member; clicking a member's name label switches it.
		showBizRuleMembInfo2Entity(reportShowBizRuleBo.getLeftMember());
	}

	/**
	 * Fills row 0 with one column per dimension of the member's dataset, in that dataset's order,
	 * with "number(name)" or "-" when the member is not in the model cache, and sets each caption
	 * to the dimension name.
	 */
	private void showBizRuleMembInfo2Entity(ReportShowBizRuleMemberBo reportShowBizRuleMemberBo) {

		if (reportShowBizRuleMemberBo != null) {
			Long dataSetId = reportShowBizRuleMemberBo.getDataSetId();
			IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
			String[] dimensionNums = modelCacheHelper.getDimensionNums(dataSetId);
			Map<String, String> dimNumberToMemberNumber = reportShowBizRuleMemberBo.getDimNumberToMemberNumber();
			// 模型第一行与bill第0行对应
			DynamicObject row = this.getModel().getEntryRowEntity(bizrulemembshowentity, 0);
			for (int i = 0; i < dimensionNums.length; i++) {
				String dimensionNum = dimensionNums[i];
				String colKey = entity_col_pre + (i + 1);
				String memberNumber = dimNumberToMemberNumber.get(dimensionNum);
				Member member = modelCacheHelper.getMember(dimensionNum, memberNumber);
				if (member != null) {
					row.set(colKey, member.getNumber() + "(" + member.getName() + ")");
				}else {
					// 虚拟成员没有
					row.set(colKey, "-");
				}
				
				TextEdit textEdit = (TextEdit)getControl(colKey);
				textEdit.setCaption(new LocaleString(modelCacheHelper.getDimension(dimensionNum).getName()));
				textEdit.setVisible(null, true);
			}
			// Columns after the dimension count up to 20 are hidden, e.g. 12 dimensions hide
			// bizruledim13 to bizruledim20.
			if(dimensionNums.length<20) {
				List<String> colKeys4hide = new ArrayList<String>(16);
				for (int i = dimensionNums.length + 1; i <= 20; i++) {
					colKeys4hide.add(entity_col_pre + i);
				}
				getView().setVisible(false, colKeys4hide.toArray(new String[0]));
			}
			getView().updateView(bizrulemembshowentity);
		}
	}

	/**
	 * Rebuilds the path panel from the stored chain, not from the current rule, so deeper rules
	 * stay visible after stepping back. Labels are gathered head to root, then reversed, and the
	 * last label loses its trailing ">", e.g. chain R3 → R2 → R1 shows "R1>R2>R3".
	 */
	private void showBizRowShowPath(ReportShowBizRuleBo currentReportShowBizRuleBo) {
		FlexPanelAp pathAp = new FlexPanelAp();

		pathAp.setKey(bizshowpathpanel);

		ReportShowBizRuleBo reportShowBizRuleBo = getReportShowBizRuleBoFromCache();
		List<LabelAp> labelAps = new ArrayList<LabelAp>(10);
		addLabelAp(reportShowBizRuleBo, currentReportShowBizRuleBo, labelAps);
		Collections.reverse(labelAps);// 转换成正常显示顺序
		if (labelAps.size() > 0) {
			LabelAp labelAp = labelAps.get(labelAps.size() - 1);
			LocaleString name = labelAp.getName();
			String localeValue = name.getLocaleValue();// 最后一个点击后没东西，直接干掉>
			name.setLocaleValue(localeValue.substring(0, localeValue.length() - 1));
			labelAp.setName(name);
		}
		pathAp.getItems().addAll(labelAps);

		// Replaces the panel's metadata at runtime; the new labels get their controls through
		// onGetControl.
		getView().updateControlMetadata(pathAp.getKey(), pathAp.createControl());
	}

	/**
	 * Labels whose rule id differs from the current rule are clickable; the current rule's label
	 * is matched by id, not number.
	 */
	private void addLabelAp(ReportShowBizRuleBo reportShowBizRuleBo, ReportShowBizRuleBo currentReportShowBizRuleBo,
			List<LabelAp> labelApList) {
		if (reportShowBizRuleBo != null) {
			LabelAp labelAp1 = createLabelAp(reportShowBizRuleBo,
					!reportShowBizRuleBo.getId().equals(currentReportShowBizRuleBo.getId()));
			labelApList.add(labelAp1);
			addLabelAp(reportShowBizRuleBo.getBeforeReportShowBizRuleBo(), currentReportShowBizRuleBo, labelApList);
		}
	}

	private static LabelAp createLabelAp(ReportShowBizRuleBo reportShowBizRuleBo, boolean canClick) {
		LabelAp labelAp = new LabelAp();
		labelAp.setKey(showpath_pre + "_" + reportShowBizRuleBo.getNumber());
		labelAp.setClickable(canClick);
		if(canClick) {
			labelAp.setForeColor("#007fff");
		}else {
			labelAp.setForeColor("black");
		}

		labelAp.setName(new LocaleString(reportShowBizRuleBo.getNumber() + ">"));
		return labelAp;
	}

	private void showMainFlexPanelAp(ReportShowBizRuleBo reportShowBizRuleBo) {
		// Parses the formula into an expression, then builds a panel environment with the model
		// cache, rule number, members by key and functions by key, so the expression can split
		// itself into display pieces.
		Parse2RPN parse2RPN = new Parse2RPN(reportShowBizRuleBo.getFormulaString());
		parse2RPN.parse();
		IExpress expr = parse2RPN.getExpr();

		PanelEnvironment env = new PanelEnvironment();
		env.setModelCache(getIModelCacheHelper());
		env.setRuleKey(reportShowBizRuleBo.getNumber());
		
		ReportShowBizRuleMemberBo leftMember = reportShowBizRuleBo.getLeftMember();
		List<ReportShowBizRuleMemberBo> rightMembers = reportShowBizRuleBo.getRightMembers();
		// Right member keys must be unique, since toMap throws on duplicates; the left member is
		// put last and replaces a right member with the same key.
		Map<String, ReportShowBizRuleMemberBo> ruleMemberMap = rightMembers.stream()
				.collect(Collectors.toMap(ReportShowBizRuleMemberBo::getMemberKey, v -> v));
		ruleMemberMap.put(leftMember.getMemberKey(), leftMember);
		env.setRuleMemberMap(ruleMemberMap);
		List<RuleFunction> function = reportShowBizRuleBo.getFunction();
		Map<String, RuleFunction> functionMap = function.stream()
				.collect(Collectors.toMap(IRuleFunction::getFunctionKey, v -> v));
		Map<String,RuleFunction> newFunctionMap = Maps.newHashMap(functionMap);
		// Iterates the original map while adding nested functions to the copy, so the map being
		// iterated is never modified.
		for (Map.Entry<String, RuleFunction> entry : functionMap.entrySet()) {
			RuleFunction value = entry.getValue();
			putInChildFun(newFunctionMap,value);
		}
		env.setFunctionMap(newFunctionMap);

		
		// Member pieces become two-label panels carrying their value; every other piece becomes a
		// single text label, in the order returned.
		List<ExprPanel> exprPanels = expr.toPanel(env);
		
		FlexPanelAp ap = new FlexPanelAp();
		ap.setKey(formulashowpanel);
		for (ExprPanel exprPanel : exprPanels) {
			if (exprPanel.getType() == ExprPanelType.Member) {
				ap.getItems().add(createRuleMembPanel(exprPanel.getKey(), exprPanel.getShowString(),
						exprPanel.getValue(), exprPanel.isCanClick()));
			} else {
				ap.getItems().add(createFormulaPartPanel(exprPanel.getKey(), exprPanel.getShowString()));
			}
		}
		getView().updateControlMetadata(ap.getKey(), ap.createControl());
	}

	/**
	 * 把子函数递归放入函数map中
	 * @param newFunctionMap 函数map
	 * @param ruleFunction 父函数
	 */
	private void putInChildFun(Map<String,RuleFunction> newFunctionMap,RuleFunction ruleFunction){
		// Only functions holding a "childIsFun" entry are expanded; the entry's value is not
		// checked. Non-empty "dimmember" and "dimmemberrange" values are parsed as function JSON,
		// added under their own keys (replacing equal keys), and expanded in turn. Both values
		// must be strings or the cast throws.
		Map<String, Object> allValues = ruleFunction.getAllValues();
		if(allValues.containsKey("childIsFun")){
			Object o = allValues.get("dimmember");
			String funStr = (String)o;
			if(org.apache.commons.lang3.StringUtils.isNotEmpty(funStr)){
				RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
				newFunctionMap.put(childFun.getFunctionKey(),childFun);
				putInChildFun(newFunctionMap,childFun);
			}
			o= allValues.get("dimmemberrange");
			funStr = (String)o;
			if(org.apache.commons.lang3.StringUtils.isNotEmpty(funStr)){
				RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
				newFunctionMap.put(childFun.getFunctionKey(),childFun);
				putInChildFun(newFunctionMap,childFun);
			}
		}
	}

	private static FlexPanelAp createRuleMembPanel(String ruleMembKey, String ruleMembShowName, String val,
			boolean canClick) {
		FlexPanelAp membAp = new FlexPanelAp();
		membAp.setKey(ruleMembKey);

		LabelAp labelAp = new LabelAp();
		// The name label is always clickable and routes to the grid; the value label is clickable
		// only when the piece allows drilling.
		labelAp.setClickable(true);
		labelAp.setFontSize(14);
		labelAp.setForeColor("#007fff");
		labelAp.setKey(ruleMembKey + "-names");
		labelAp.setName(new LocaleString(ruleMembShowName));
		
		LabelAp labelAp1 = new LabelAp();
		if(canClick) {
			labelAp1.setClickable(true);
			labelAp1.setForeColor("#007fff");
		}		
		labelAp1.setFontSize(14);
		labelAp1.setKey(ruleMembKey + "-val");
		// A non-function member with no value shows "0"; function keys keep a null value.
		if(!FunctionServiceHelper.isFunctionKey(ruleMembKey)&& val == null){
			val = "0";
		}
		labelAp1.setName(new LocaleString(val));

		membAp.getItems().add(labelAp);
		membAp.getItems().add(labelAp1);
		membAp.setDirection("column");
		membAp.setWrap(false);
		membAp.setShrink(1);
		membAp.setGrow(0);
		membAp.setAlignItems("center");
		membAp.setStyle(getColFlexStyle());
		return membAp;
	}

	/**
	 * The outer panel and its single label share the same key.
	 */
	private static FlexPanelAp createFormulaPartPanel(String key, String name) {
		FlexPanelAp strAp = new FlexPanelAp();
		strAp.setKey(key);

		LabelAp labelAp = new LabelAp();
		labelAp.setKey(key);
		labelAp.setFontSize(14);
		labelAp.setName(new LocaleString(name));

		strAp.getItems().add(labelAp);
		strAp.setDirection("column");
		strAp.setWrap(false);
		strAp.setShrink(1);
		strAp.setGrow(0);
		strAp.setAlignItems("center");
		strAp.setStyle(getColFlexStyle());
		return strAp;
	}

	/**
	 * Gives each formula piece 5px padding on all sides and a default border object.
	 */
	public static Style getColFlexStyle() {
		Style style = new Style();
		Border borDer = new Border();
		Padding padding = new Padding();
		padding.setTop("5px");
		padding.setLeft("5px");
		padding.setRight("5px");
		padding.setBottom("5px");
		style.setBorder(borDer);
		style.setPadding(padding);
		return style;
	}
	/**
	 * 获得单位
	 * 
	 * @return
	 */
	public String getDataUnit() {
		// Power-of-ten exponent used to scale currency values; null means no scaling.
		return (String) getCustomFormParam("dataunit");
	}

	@Override
	public void onGetControl(OnGetControlArgs e) {
		super.onGetControl(e);
		String controlKey = e.getKey();
		// Keys with either prefix belong to labels built at runtime in the path and formula
		// panels. Returning a Label bound to this view, this model and this plugin as its click
		// listener lets their clicks reach click.
		if (controlKey.startsWith(fromultMemb_pre) || controlKey.startsWith(showpath_pre)) {
			Label control = new Label();
			control.addClickListener(this);
			control.setView(this.getView());
			control.setModel(getModel());
			control.setKey(controlKey);
			e.setControl(control);
		}

	}

}
