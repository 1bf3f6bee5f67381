/*
 * Drives a multi-select member picker: dimension members are loaded into a left tree, and chosen
 * members are copied into a right entry grid, each with a range scope. Members are read either
 * from a dimension view or from the dimension itself, then turned into id/parentid maps and linked
 * into a tree that may hide members. The page cache carries state between requests. initTree
 * writes MEMBERLIST and TREEROOT, which adding, searching and PRE/NEXT stepping read back; ROWLIST
 * and FOCUS hold the search hits and the highlighted hit. afterCreateNewData must run first,
 * because it caches modelid, dimension and membermodel, which later lookups read. OK returns the
 * grid rows to the parent view, and close returns the snapshot taken when the dialog opened.
 */
package kd.epm.eb.formplugin.memberf7;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.DataPermTypeEnum;
import kd.epm.eb.common.enums.F7RangeTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.EpmTreeUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.dimension.MemberTreeF7CustomParam;
import kd.epm.eb.formplugin.memberf7.entity.DimensionInfo;
import kd.epm.eb.formplugin.utils.DimensionUtil;
import kd.epm.eb.common.var.TemplateVarUtil;

/**
 * Handles three kinds of events: button clicks routed through click, changes to the view or
 * show-type fields routed through propertyChanged, and opening the view picker, which gets model
 * and dimension filters.
 */
public class MultiMemberF7RangePlugin extends BaseF7Plugin implements MemberTreeF7CustomParam, BeforeF7SelectListener{
	
	public static final String DIM_NAME="dimname";
	
	public static final String ROOTID="rootid";
	
	public static final String MEMBERF7VIEW_TREEID="membertreeap";
	
	public static final String MEMBERLIST="memberlist";
	
	public static final String MEMRANGDECOMBO="memrangdecombo";
	
	private static final String ROWLIST="rowlist";
	
	private static final String FOCUS="focus";
	
	protected static final String TREEROOT="treeroot";
	
	private static final String COLOR="#fc8055";
	
	/**
	 * Depth limit passed to TreeNode.getTreeNode when a node is found again by id in the cached
	 * root.
	 */
	private static final int MAXTREELEVEL=20;
	
	private static final String ADD_SELECT="addoneb";
	
	private static final String ADD_ALL="addallb";
	
	private static final String DEL_SELECT="deloneb";
	
	private static final String DEL_ALL="delallb";
	
	private static final String BTN_OK="btnok";
	
	private static final String BTN_CLOSE="btnclose";
	
	private static final String PRE="imageup";
	
	private static final String NEXT="imagedown";

	/**
	 * Keys of the right-hand entry grid and of its columns; rightSetValue and the up/down row move
	 * write these same columns.
	 */
	protected static final String entryentity = "entryentity1";
	protected static final String mnum = "number";
	protected static final String mname = "name";
	protected static final String mid = "mid";
	protected static final String scope = "scope";
	protected static final String pid = "pid";
    protected static final String mlongnum = "longnumber";
    protected static final String memberid = "memberid";
	
	private static final String BTN_UP = "btnup";//上移
	private static final String BTN_DOWN = "btndown";//下移
	private static final String SHOWTYPE = "showtype";
    /**
     * Page-cache key for the Base64-serialized grid rows that are returned to the parent when the
     * dialog is closed without OK.
     */
    private static final String CACHE_ENTRYROW = "cache_entryrow";
	
	/**
	 * Wires the tree, the view picker, the buttons and the search box. Checking any tree node
	 * first removes the current search highlight through clearColor.
	 */
	@Override
	public void registerListener(EventObject e) {
		TreeView tree = this.getControl(MEMBERF7VIEW_TREEID);
		BasedataEdit basedataEdit = this.getControl("dimview");
		basedataEdit.addBeforeF7SelectListener(this);

		tree.addTreeNodeCheckListener(new TreeNodeCheckListener() {
			@Override
			public void treeNodeCheck(TreeNodeCheckEvent evt) {
				clearColor();
			}
		});
		
		addClickListeners(ADD_SELECT, ADD_ALL, DEL_SELECT, DEL_ALL,BTN_OK,BTN_CLOSE,PRE,NEXT,BTN_UP,BTN_DOWN);
		Search se=this.getControl("searchap");
		se.addEnterListener(new SearchEnterListener() {
			@Override
			public void search(SearchEnterEvent event) {
				// The search text is trimmed and lower-cased before matching; an empty or null
				// text shows a hint and leaves the tree untouched.
				if(event.getText()!=null && !"".equals(event.getText())) {
					searchMember(event.getText().toLowerCase().trim());
				} else {
					getView().showTipNotification(ResManager.loadKDString("请输入编码或名称后按回车键。","MultiMemberF7RangePlugin_0", "epm-eb-formplugin", new Object[0]));
				}
			}
		});
	}
	
	/**
	 * Clears the previous highlight, then collects every node whose text contains the text, in
	 * pre-order from the cached root; the root itself can match too. Only the path to the first
	 * hit is expanded. The hits go to ROWLIST, and focus index 0 goes to FOCUS so PRE/NEXT can
	 * step through them. The first hit is colored, and the root, with its opened flags, is written
	 * back to TREEROOT.
	 */
	private void searchMember(String text) {
		TreeNode root = clearColor();
		TreeView mTree=this.getControl(MEMBERF7VIEW_TREEID);
		
		List<TreeNode> treeNodes = new ArrayList<>(16);
		getTreeNodeListByText(root, treeNodes, text);
		
		if(treeNodes.size()>0) {
			Set<TreeNode> alltreeNodes=new HashSet<>(16);
			// getChildPathNodes gives the nodes on the way to the first hit; only those with
			// children are opened and expanded.
			alltreeNodes.addAll(root.getChildPathNodes(treeNodes.get(0).getId()));
			
			for (TreeNode treeNode : alltreeNodes) {
				List<TreeNode> children = treeNode.getChildren();
				if(children != null && children.size()>0) {
					treeNode.setIsOpened(true);
					mTree.expand(treeNode.getId());
				}
			}
			getPageCache().put(ROWLIST,SerializationUtils.toJsonString(treeNodes.toArray()));
			TreeNode firstNode = treeNodes.get(0);
			getPageCache().put(FOCUS, ObjectSerialUtil.toByteSerialized(0));
			firstNode.setColor(COLOR);
			mTree.updateNodes(Lists.newArrayList(firstNode));
			mTree.focusNode(firstNode);
			getPageCache().put(TREEROOT, SerializationUtils.toJsonString(root));

		}else {
			getView().showTipNotification(ResManager.loadKDString("暂无相关数据。","MultiMemberF7RangePlugin_1", "epm-eb-formplugin", new Object[0]));
		}
		
		// Updating nodes is followed by re-checking the nodes that are currently checked, looked
		// up by id in the rebuilt root; this lookup uses depth 10 rather than MAXTREELEVEL.
		List<String> ids = mTree.getTreeState().getCheckedNodeIds();
		if(ids != null && ids.size() > 0){
			List<TreeNode> nodes = new ArrayList<>(ids.size());
			for (String l : ids) {
				TreeNode node = root.getTreeNode(l, 10);
				nodes.add(node);
			}
			mTree.checkNodesWithoutChild(nodes);
		}
	}
	
	/**
	 * Builds the member query for the current dimension and view, and returns its rows ordered by
	 * level and then dseq. Enabled members only are kept unless the isIgnoreEnable parameter is
	 * present. A null view id shows a hint and returns an empty list.
	 */
	@Override
	protected List<DynamicObject> getViewMember(){
		List<QFilter> queryQfilter = getQfilters();
		if(getView().getFormShowParameter().getCustomParam("isIgnoreEnable") == null){
			queryQfilter.add(new QFilter("enable","=","1"));
		}
		String memberKey = dimInfo.getMemberKey();
		
		if(SysDimensionEnum.Account.getNumber().equals(dimInfo.getDimensionNumber())){
			for (QFilter qFilter : queryQfilter) {
				// For the account dimension, each existing dataset filter in the list is widened
				// in place so that dataset 0 also matches.
				if("dataset".equals(qFilter.getProperty())){
					qFilter.or(new QFilter("dataset", "=", 0L));
				}
			}
		}
		
		String selectFields="id,number,name,aggoprt,level,parent,isleaf,dseq,longnumber";
		Long viewId = this.getViewId();
		
		if(viewId == null) {
			this.getView().showTipNotification(ResManager.loadKDString("该维度不存在选择的视图","MultiMemberF7RangePlugin_2", "epm-eb-formplugin", new Object[0]));
			return new ArrayList<>(0);
		}
		
		if(isNeedShowSimpleName()) {
			selectFields += ",simplename";
		}
		// For the metric member entity the "use" column is added and isMetric is cached as "1".
		// initTree, getRightMemb and rightSetValue read that flag to carry the column along.
		if(memberKey.equals(SysDimensionEnum.Metric.getMemberTreemodel())){
			selectFields+=",use";
			this.getPageCache().put(isMetric, "1");//指标要显示是否启用
		}else{
			this.getPageCache().put(isMetric, "0");
		}
		
		// The change-type dimension reads the view straight from the dimview field. With no view
		// chosen the result is empty. With a view, the rows kept are those of that view, those
		// with view 0, and those whose parent is 0, limited to the cached model.
		if(SysDimensionEnum.ChangeType.getNumber().equals(dimInfo.getDimensionNumber())){
			DynamicObject view = (DynamicObject)this.getModel().getValue("dimview");
			if(view == null){
				return new ArrayList<>(16);
			}
			viewId = view.getLong("id");
			if(0L != viewId){
				selectFields += ",id as memberid"; 
	        	QFilter qf = new QFilter("view","=",viewId);
	        	QFilter qf1 = new QFilter("view","=",0L);
	        	QFilter qFilter = new QFilter("parent","=", 0L);
	        	queryQfilter.add(new QFilter("model", "=", Long.valueOf(this.getPageCache().get("modelid"))));
	        	queryQfilter.add(qf.or(qf1).or(qFilter));
			}
		}else{
			if(SysDimensionEnum.Entity.getNumber().equals(dimInfo.getDimensionNumber())){
				queryQfilter.add(new QFilter("isoffsetentry","=",false));
			}
			// For other dimensions, a non-zero view switches the query to eb_viewmember, filtered
			// by view, and reads its memberid. View 0 queries the dimension's own member entity
			// and aliases id as memberid, so every row has a memberid.
			if(0L != viewId){
				memberKey="eb_viewmember";
				selectFields += ",memberid";
				queryQfilter.add(new QFilter("view", "=", viewId));  
			}else{
				selectFields += ",id as memberid";
				queryQfilter.add(new QFilter("dimension", "=", dimInfo.getDimensionId())); 
			}
		}
		
		// Ordering by level puts shallower members first; setEntryNodeNew keeps this order for
		// siblings.
		DynamicObjectCollection query = QueryServiceHelper.query(memberKey,selectFields, queryQfilter.toArray(new QFilter [0]), "level ,dseq");
		List<DynamicObject> viewMembers = new ArrayList<>(query.size());
		for (DynamicObject object : query) {
			viewMembers.add(object);
		}
		return viewMembers;
	}

	/**
	 * Depth-first, pre-order walk: a node is added before its children. The match is a
	 * case-insensitive substring test on the node text. Results are appended into the list passed
	 * in, which is also returned.
	 */
	private List<TreeNode> getTreeNodeListByText(TreeNode node,List<TreeNode> treeNodes,String text) {
		if(node.getText().toLowerCase().contains(text.toLowerCase())) {
			treeNodes.add(node);
		}
		if(node.getChildren() != null) {
			for (TreeNode child : node.getChildren()) {
				getTreeNodeListByText(child,treeNodes,text);
			}
		}
		return treeNodes;
	}
	
	/**
	 * Rebuilds the root from TREEROOT and removes the color from the node at the FOCUS index of
	 * the ROWLIST hits. It pushes that node to the tree and re-checks the currently checked nodes.
	 * With no FOCUS cached, for example after clearData stored null, it returns the root without
	 * touching the tree. The cached TREEROOT is not rewritten here.
	 */
	private TreeNode clearColor() {
		String serial = getPageCache().get(FOCUS);
		TreeNode root = SerializationUtils.fromJsonString(getPageCache().get(TREEROOT), TreeNode.class);
		
		if(StringUtils.isEmpty(serial)){
			return root;
		}
	
		int oldfocus=(int)ObjectSerialUtil.deSerializedBytes(serial);
		
		TreeNode[] list = SerializationUtils.fromJsonString(getPageCache().get(ROWLIST), TreeNode[].class);
		TreeNode oldnode=root.getTreeNode(list[oldfocus].getId(),MAXTREELEVEL);
		TreeView mTree=this.getControl(MEMBERF7VIEW_TREEID);
		oldnode.setColor("");
		List<String> ids = mTree.getTreeState().getCheckedNodeIds();
		mTree.updateNodes(Lists.newArrayList(oldnode));
		
		List<TreeNode> nodes = new ArrayList<>(ids.size());
		for (String l : ids) {
			TreeNode node = root.getTreeNode(l, MAXTREELEVEL);
			nodes.add(node);
		}
		mTree.checkNodesWithoutChild(nodes);
		return root;
	}
	
	/**
	 * Setup order matters. The dimension info and the model/dimension keys are cached first; then
	 * the range combo is filled, then the view field; the right grid is filled before the tree is
	 * built. The grid snapshot is taken last. A missing or zero model parameter, or an empty
	 * dimensionNumber, stops setup before any tree is built.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		dimInfo = getDimInfo();
		cacheDimInfo();
		Long modelid=(Long)this.getView().getFormShowParameter().getCustomParam("model");
		if(modelid == null || modelid == 0L){
			return;
		}
		String isSingle=(String)this.getView().getFormShowParameter().getCustomParam("singleSelect");
		if(StringUtils.isNotEmpty(isSingle)) {
			// The isSingle flag makes the OK button refuse more than one selected row.
			this.getPageCache().put("isSingle", "1");
		}
		
		String dimNumber = (String)this.getView().getFormShowParameter().getCustomParam("dimensionNumber");
		if(StringUtils.isEmpty(dimNumber)){
			this.getView().showTipNotification(ResManager.loadKDString("指定查询的维度不存在，请检查","MultiMemberF7RangePlugin_3", "epm-eb-formplugin", new Object[0]));
			return ;
		}
		
		String selectFields="id,number,name";
		String memberkey = DimensionServiceHelper.getMemberKeyByDimNum(dimNumber);
		DynamicObject dim = DimensionServiceHelper.queryDimensionByNumber(modelid,selectFields, dimNumber); 
		this.getModel().setValue(DIM_NAME,dim.getString("name"));
		// modelid, dimension and membermodel are read later by getViewMember, by the view picker
		// filter and by initTree.
		this.getPageCache().put("modelid",modelid.toString());
		this.getPageCache().put("mnumber",dim.getString("number"));
		this.getPageCache().put("dimension",dim.getString("id"));
		this.getPageCache().put("membermodel",memberkey);

		String rangeType=(String)this.getView().getFormShowParameter().getCustomParam("rangeType");
		// The range choices depend on the call: rangeType MINI gives five ranges, permission
		// checking gives seven, and otherwise nine are offered. The combo always starts on ONLY.
		if(rangeType != null && F7RangeTypeEnum.MINI.getNumber().equals(rangeType)) {
			this.bindRangeMini();
		} else if(isNeedPerm()){ //增加权限校验
			this.bindRangeCheckPerm();
		} else {
			this.bindRange();
		}
		setViewEnable();
		// Runs before setViewVisible assigns dimview. If con_List is passed and dimview is still
		// empty, getViewId falls back to the cached view id when it looks up members.
		this.initRightEntity(true);
		setViewVisible();
		this.setMenberTree();
		setDefaultState();
		setShowTypeComoItem();
		// A memrangdecombo parameter, when given, overrides the ONLY default set by the bind
		// method.
		if(this.getView().getFormShowParameter().getCustomParam("memrangdecombo") != null){
			this.getModel().setValue("memrangdecombo", this.getView().getFormShowParameter().getCustomParam("memrangdecombo"));
		}
		cacheMember();
	}
	
	/**
	 * Looks up the view of the change-type members already in the grid; the first non-zero view
	 * that the query returns wins. That view is cached as defaultViewId, which propertyChanged
	 * compares against to decide whether to restore the grid rows. The grid rows are also
	 * snapshotted for close. An empty grid gives 0 and stores nothing.
	 */
	private Long getSelectMemberView(){
		Long viewId = 0L;
		DynamicObjectCollection doc = this.getModel().getEntryEntity(entryentity);
		if(doc != null && doc.size()>0) {
			Set<Long> ids = new HashSet<>(16);
			for (DynamicObject dynamicObject : doc) {
				ids.add(dynamicObject.getLong(memberid));
			}
			DynamicObjectCollection query = QueryServiceHelper.query(
					"epm_changetypemembertree", "view", new QFilter[] { new QFilter("id", "in", ids)});
			for (DynamicObject dynamicObject : query) {
				Long memberView = dynamicObject.getLong("view");
				if(memberView != null && memberView != 0L) {
					viewId = memberView;
					getPageCache().put("defaultViewId", viewId.toString());
					break;
				}
			}
			// 用于点击关闭时的行数据
			getPageCache().put(CACHE_ENTRYROW, SerializationUtils.serializeToBase64(doc));
			return viewId;
		}else {
			return viewId;
		}
	}
	
	/**
	 * 用于点击关闭时的行数据
	 */
	private void cacheMember(){
		// Runs at the end of afterCreateNewData, so close hands back the rows as the dialog
		// opened. With an empty grid nothing is stored, and close returns no data.
		DynamicObjectCollection doc = this.getModel().getEntryEntity(entryentity);
		if(doc != null && doc.size()>0) {
			getPageCache().put(CACHE_ENTRYROW, SerializationUtils.serializeToBase64(doc));
		}
	}
	
	/**
	 * The view field can be edited for dimensions in canSwitchViewDim. It can also be edited for
	 * the user-defined or entity member entities when the enableview parameter is non-empty;
	 * otherwise it is disabled.
	 */
	private void setViewEnable(){
		boolean enable = Boolean.FALSE;
		if(canSwitchViewDim.contains(dimInfo.getDimensionNumber())){
			enable = Boolean.TRUE;
		}else if(("epm_userdefinedmembertree".equals(dimInfo.getMemberKey()) || "epm_entitymembertree".equals(dimInfo.getMemberKey())) 
			&& StringUtils.isNotEmpty((CharSequence)this.getView().getFormShowParameter().getCustomParam("enableview"))){
			enable = Boolean.TRUE;
		}
		this.getView().setEnable(enable, new String[]{"dimview"});
	}
	
	/**
	 * Fills dimview and sets its visibility; dimensions in noViewDimNums hide the field and leave
	 * it unset. For change type, the view is picked in this order: cached view id, then the viewId
	 * parameter, then the view of the selected members, then the base view. If all of these are 0,
	 * a hint is shown and the method returns before setVisible. Other dimensions use the viewId
	 * parameter, or the base view when it is 0.
	 */
	private void setViewVisible() {
		boolean visible = Boolean.TRUE;
		String dimNumber = dimInfo.getDimensionNumber();
		Object viewParam = this.getView().getFormShowParameter().getCustomParam("viewId");
		Long viewId = 0L;
		if(viewParam instanceof Long) {
			viewId = (Long)viewParam;
		}
		Long modelId = (Long)this.getView().getFormShowParameter().getCustomParam("model");
		Long baseViewId = DimensionViewServiceHelper.getInstance().queryBaseViewIdByNumber(modelId, dimNumber);
		if(noViewDimNums.contains(dimNumber)){
			visible = Boolean.FALSE;
		}else if(SysDimensionEnum.ChangeType.getNumber().equals(dimNumber)) {
			Long cacheViewId = getCacheViewId();
			if(cacheViewId != null){
				viewId = cacheViewId;
			}
			if(viewId == 0L){
				viewId = getSelectMemberView();
			}
			if(viewId == 0L) {
				if(baseViewId == 0L){
					this.getView().showTipNotification(ResManager.loadKDString("维度视图不存在或已被删除","MultiMemberF7RangePlugin_4", "epm-eb-formplugin", new Object[0]));
					return ;
				}
				this.getModel().setValue("dimview", baseViewId);
			}else{
				this.getModel().setValue("dimview", viewId);
			}
			
		} else if(viewId == 0L && !noViewDimNums.contains(dimNumber)){
			visible = Boolean.TRUE;
			this.getModel().setValue("dimview", baseViewId);
		}else{
			this.getModel().setValue("dimview", viewId);
		}
		this.getView().setVisible(visible, new String[]{"dimview"});
	}
	
	/**
	 * Resolves the dimension info in this order: the field if already set, then the Base64 copy
	 * under "dimInfo" in the page cache, then a new one built from the model and dimensionNumber
	 * parameters.
	 */
	@Override
	protected DimensionInfo getDimInfo() {
		if(dimInfo != null){
			return dimInfo;
		}
		String info = this.getPageCache().get("dimInfo");
		if(info != null) {
			return (DimensionInfo)SerializationUtils.deSerializeFromBase64(info);
		}
		Long modelId = (Long)this.getView().getFormShowParameter().getCustomParam("model");
		String dimensionNumber = (String)this.getView().getFormShowParameter().getCustomParam("dimensionNumber");
		return new DimensionInfo(modelId,dimensionNumber);
	}

	protected void setDefaultState(){
		TabPage tp = (TabPage)this.getControl("tabpageap1");
		tp.setText(new LocaleString(ResManager.loadKDString("已选","MultiMemberF7RangePlugin_5", "epm-eb-formplugin", new Object[0])));
	}
	
	/**
	 * Routes every registered button by control key.
	 */
	@Override
	public void click(EventObject evt) {
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		IDataModel model=this.getModel();
		DynamicObjectCollection doc = model.getEntryEntity(entryentity);
		if(ADD_SELECT.equals(key) || ADD_ALL.equals(key)) {	
			// MEMBERLIST exists only after initTree has run. ADD_ALL needs no tree selection, but
			// ADD_SELECT with nothing selected shows a hint.
			String mlist=this.getPageCache().get(MEMBERLIST);
			this.getPageCache().put("key", key);
			TreeView tree =this.getControl(MEMBERF7VIEW_TREEID);
			List<String> ids = tree.getTreeState().getSelectedNodeId();
			
			if(mlist==null || (ids.size()==0 && ADD_SELECT.equals(key))) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择需要操作的成员。","MultiMemberF7RangePlugin_6", "epm-eb-formplugin", new Object[0]));
				return;
			}
			this.MoveMember(mlist,key,model,doc);
		}else if(DEL_SELECT.equals(key)){	
			EntryGrid eg=this.getControl(entryentity);
			// Only the focused row is removed; a negative focus row means no row is focused.
			int row=eg.getEntryState().getFocusRow();
			if(row<0){
				this.getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。","MultiMemberF7RangePlugin_7", "epm-eb-formplugin", new Object[0]));
				return;
			}
			model.deleteEntryRow(entryentity, row);
		} else if(DEL_ALL.equals(key)) {
			model.deleteEntryData(entryentity);
		}else if(BTN_OK.equals(key)){
			// In single-select mode, more than one row blocks OK; zero rows are still returned.
			if(this.getPageCache().get("isSingle") != null && doc.size()>1) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择一个成员","MultiMemberF7RangePlugin_8", "epm-eb-formplugin", new Object[0]));
				return;
			}
			// The rows are returned before the view id is cached and the okbtn thread flag is set;
			// the dialog is closed last.
			this.getView().returnDataToParent(doc);
			cacheViewId();
			ThreadCache.put("okbtn", true);
			this.getView().close();			
		}else if(BTN_CLOSE.equals(key)){
			// Closing without OK returns the snapshot from cacheMember or getSelectMemberView, not
			// the current grid.
			if(getPageCache().get(CACHE_ENTRYROW) != null){
				DynamicObjectCollection returnDoc = (DynamicObjectCollection)SerializationUtils.deSerializeFromBase64(getPageCache().get(CACHE_ENTRYROW));
				this.getView().returnDataToParent(returnDoc);
			}
			this.getView().close();
		}else if(PRE.equals(key) || NEXT.equals(key)) {
			// PRE/NEXT step through the search hits kept in ROWLIST. After clearData the hits are
			// null, so the hint asks for a search first.
			String serial = this.getPageCache().get(ROWLIST);
			if(StringUtils.isEmpty(serial)){
				this.getView().showTipNotification(ResManager.loadKDString("请先搜索需要的内容。","MultiMemberF7RangePlugin_9", "epm-eb-formplugin", new Object[0]));
				return;
			}
			
			TreeNode[] list = SerializationUtils.fromJsonString(serial, TreeNode[].class);
			if(list == null){
				this.getView().showTipNotification(ResManager.loadKDString("请先搜索需要的内容。","MultiMemberF7RangePlugin_9", "epm-eb-formplugin", new Object[0]));
				return;
			}
			serial = this.getPageCache().get(FOCUS);
			int oldfocus=(int)ObjectSerialUtil.deSerializedBytes(serial);
			int newfocus=0;
			TreeNode oldnode=list[oldfocus];
			TreeNode newnode=new TreeNode();
			// Example: with 3 hits and focus 2, NEXT hits the "last item" guard; with focus 0, PRE
			// hits the "first item" guard. Otherwise focus moves by one and is stored before the
			// tree is updated.
			if(PRE.equals(key)) {
				if(0==oldfocus){
					this.getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。","MultiMemberF7RangePlugin_10", "epm-eb-formplugin", new Object[0]));
					return;
				}
				newfocus=oldfocus-1;
			}else if(NEXT.equals(key)){
				if(list.length-1 == oldfocus){
					this.getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。","MultiMemberF7RangePlugin_11", "epm-eb-formplugin", new Object[0]));
					return;
				}
				newfocus=oldfocus + 1;
			}
			
			newnode = list[newfocus];
			getPageCache().put(FOCUS, ObjectSerialUtil.toByteSerialized(newfocus));
			TreeView mTree=this.getControl(MEMBERF7VIEW_TREEID);
			
			newnode.setColor(COLOR);
			oldnode.setColor("");
			
			List<String> ids = mTree.getTreeState().getCheckedNodeIds();
			List<TreeNode> nodes = new ArrayList<>(ids.size());
			
			TreeNode root = SerializationUtils.fromJsonString(getPageCache().get(TREEROOT), TreeNode.class);
			
			// The path to the new hit is opened on the cached root and expanded if not already
			// expanded. The root is saved back to TREEROOT so later lookups see the opened state.
			List<TreeNode> childPathNodes = root.getChildPathNodes(newnode.getId());
			childPathNodes.forEach(node ->{
				List<TreeNode> children = node.getChildren();
				if(children != null && children.size() > 0 && !node.isExpend()) {
					node.setIsOpened(true);
					mTree.expand(node.getId());
				}
			});
			
			for (String id : ids) {
				TreeNode node = root.getTreeNode(id, MAXTREELEVEL);
				nodes.add(node);
			}
			
			mTree.focusNode(newnode);
			// oldnode and newnode come from the ROWLIST copy, so the colors are pushed to the tree
			// directly. Checked nodes are then re-applied from the root.
			mTree.updateNodes(Lists.newArrayList(oldnode,newnode));
			mTree.checkNodesWithoutChild(nodes);
			
			getPageCache().put(TREEROOT, SerializationUtils.toJsonString(root));
		} else if (BTN_UP.equals(key) || BTN_DOWN.equals(key)) {
			// A row is moved by deleting it and inserting a new row at the neighbor index. Example
			// with rows A,B,C,D,E: DOWN on C (row 2) deletes it, giving A,B,D,E, then inserts at
			// 3, giving A,B,D,C,E. UP on C inserts at 1, giving A,C,B,D,E.
			EntryGrid eg = this.getControl(entryentity);
			int row = eg.getEntryState().getFocusRow();
			if (row < 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。","MultiMemberF7RangePlugin_7", "epm-eb-formplugin", new Object[0]));
				return;
			}
			DynamicObjectCollection dc = this.getModel().getEntryEntity(entryentity);
			int insertIndex = 0;// 插入数据的下标
			if(BTN_UP.equals(key)) {
				insertIndex = row - 1;
				if (row == 0) {
					this.getView().showTipNotification(ResManager.loadKDString("数据已经处于第一行，无法继续上移","MultiMemberF7RangePlugin_12", "epm-eb-formplugin", new Object[0]));
					return;
				}
			} else if(BTN_DOWN.equals(key)) {
				insertIndex = row + 1;
				if (row == dc.size() - 1) {
					this.getView().showTipNotification(ResManager.loadKDString("数据已经处于最后一行，无法继续下移","MultiMemberF7RangePlugin_13", "epm-eb-formplugin", new Object[0]));
					return;
				}
			}
			
			// d is read before the delete so its values survive. The new row receives the values
			// of the seven columns below from d.
			DynamicObject d = dc.get(row);// 获取移动的行
			// 先删除行
			model.deleteEntryRow(entryentity, row);
			// 在目标位置插入行
			int i = model.insertEntryRow(entryentity, insertIndex);
			// 将数据放回到行
			model.setValue(mid, d.get(mid), i);
			model.setValue(mname, d.get(mname), i);
			model.setValue(mnum, d.get(mnum), i);
			model.setValue(scope, d.get(scope), i);
			model.setValue(pid, d.get(pid), i);
			model.setValue(mlongnum, d.get(mlongnum), i);
			model.setValue(memberid, d.get(memberid), i);
			// 设置选中行
			eg.getEntryState().setFocusRow(i);
			// Focus and selection follow the moved row so repeated clicks keep moving it.
			eg.selectRows(i);
		}
		
	}

	/**
	 * Gives 0 for dimensions without views. With dimview empty it uses the cached view id, or 0 if
	 * none. For change type it returns the view id as is. For other dimensions a view whose source
	 * is "1" also maps to 0, so getViewMember queries the dimension's member entity instead of
	 * eb_viewmember.
	 */
	@Override
	protected Long getViewId() {
		dimInfo = getDimInfo();
		if(noViewDimNums.contains(dimInfo.getDimensionNumber())){
			return 0L;
		}
		Object value = this.getModel().getValue("dimview");
		if(value == null){
			Long cacheViewId = getCacheViewId();
			if(cacheViewId != null){
				return cacheViewId;
			}
			return 0L;
		}
		DynamicObject view = (DynamicObject)value;
		if(isChangeType()) {
			return view.getLong("id");
		}else if("1".equals(view.getString("source"))) {
			return 0L;
		}
		return view.getLong("id");
	}


	/**
	 * Builds the list to add: the members selected in the tree for ADD_SELECT, or all cached
	 * members for ADD_ALL. It then drops entries and applies the optional "filter" id list before
	 * copying to the grid. Every row added gets the scope chosen in the range combo.
	 */
	protected void MoveMember(String mlist,String key,IDataModel model,DynamicObjectCollection doc) {
		String filltypenum=(String)this.getModel().getValue(MEMRANGDECOMBO);
		List<Map<String, String>> selectmemberlist=null;
		if(ADD_SELECT.equals(key)) {
			
			selectmemberlist = getSelectMembers(mlist, ADD_SELECT);
		} else {
			selectmemberlist = getSelectMembers(mlist, ADD_ALL);
		}
		boolean flag = false;
		if(selectmemberlist.size() > 0){
			for (Iterator<Map<String, String>> iterator = selectmemberlist.iterator(); iterator.hasNext();) {
				Map<String, String> map =iterator.next();
				// Entries whose number equals the metric dimension number are always removed.
				if(SysDimensionEnum.Metric.getNumber().equals(map.get("number"))){
					iterator.remove();
				}else if(!(!this.getDimInfo().isSysDimension() && !"11".equals(map.get("id")))){
					if(!"0".equals(map.get("parentid"))){
						continue;
					}
					iterator.remove();
					flag = true;	
				}
			}
			
		}
		List<String> filter = (List<String>)this.getView().getFormShowParameter().getCustomParam("filter");
		if(filter != null) {
			selectmemberlist=selectmemberlist.stream().filter(p->filter.contains(p.get("id"))).collect(Collectors.toList());
		}
		if(flag) {
			this.getView().showTipNotification(ResManager.loadKDString("根节点不会加入右侧已选列表","MultiMemberF7RangePlugin_14", "epm-eb-formplugin", new Object[0]),3000);
		}
		if(selectmemberlist.size()==0) {
			return;
		}
		this.move2right(selectmemberlist,doc, model, filltypenum);
	}

	/**
	 * For ADD_SELECT, the set starts as the selected ids. An entry is kept when add returns false,
	 * meaning its id was already in the set: either selected, or already met earlier in the list.
	 * Results follow MEMBERLIST order, not the selection order. ADD_ALL returns the deserialized
	 * list itself.
	 */
	protected List<Map<String, String>> getSelectMembers(String mlist, String key) {
		List<Map<String, String>> oldmemberlist=(List<Map<String, String>>)SerializationUtils.fromJsonString(mlist, List.class);
		List<Map<String, String>> selectmemberlist=new ArrayList<>(16);

		if(ADD_SELECT.equals(key)) {
			TreeView tree =this.getControl(MEMBERF7VIEW_TREEID);
			List<String> ids = tree.getTreeState().getSelectedNodeId();
			Set<String> idset=new HashSet<>(ids);
			for (Map<String, String> map : oldmemberlist) {
				if(!idset.add(map.get("id"))){
					selectmemberlist.add(map);
				}
			}
		}else {
			selectmemberlist=oldmemberlist;
		}
		return selectmemberlist;
	}
	
	/**
	 * Offers all nine ranges on the header combo only; the grid's scope column keeps its own
	 * items.
	 */
	protected void bindRange() {
		ComboEdit rangeEdit = this.getControl(MEMRANGDECOMBO);
		List<ComboItem> items=new ArrayList<ComboItem>(16);
		items.add(new ComboItem(new LocaleString(RangeEnum.ONLY.getName()), String.valueOf(RangeEnum.ONLY.getIndex())));
		items.add(new ComboItem(new LocaleString(RangeEnum.DIRECTSUB_EXCLUDE.getName()), String.valueOf(RangeEnum.DIRECTSUB_EXCLUDE.getIndex())));
		items.add(new ComboItem(new LocaleString(RangeEnum.DIRECTSUB.getName()), String.valueOf(RangeEnum.DIRECTSUB.getIndex())));
		items.add(new ComboItem(new LocaleString(RangeEnum.ALL_EXCLUDE.getName()), String.valueOf(RangeEnum.ALL_EXCLUDE.getIndex())));
		items.add(new ComboItem(new LocaleString(RangeEnum.ALL.getName()), String.valueOf(RangeEnum.ALL.getIndex())));
		items.add(new ComboItem(new LocaleString(RangeEnum.PEERS_EXCLUDE.getName()), String.valueOf(RangeEnum.PEERS_EXCLUDE.getIndex())));
		items.add(new ComboItem(new LocaleString(RangeEnum.PEERS.getName()), String.valueOf(RangeEnum.PEERS.getIndex())));
		items.add(new ComboItem(new LocaleString(RangeEnum.ALL_DETAIL.getName()), String.valueOf(RangeEnum.ALL_DETAIL.getIndex())));
		items.add(new ComboItem(new LocaleString(RangeEnum.ALL_NOTDETAIL.getName()), String.valueOf(RangeEnum.ALL_NOTDETAIL.getIndex())));
		rangeEdit.setComboItems(items);
		this.getModel().setValue(MEMRANGDECOMBO,String.valueOf(RangeEnum.ONLY.getIndex()));
	}
	
	/**
	 * Offers seven ranges, without the two PEERS ranges. The same items are set on the header
	 * combo and the grid's scope column, so rows cannot hold a range the combo lacks.
	 */
	protected void bindRangeCheckPerm() {
		ComboEdit rangeEdit = this.getControl(MEMRANGDECOMBO);
		ComboEdit rangeEditEntry = this.getControl("scope");

		List<ComboItem> items=new ArrayList<ComboItem>(16);
		items.add(new ComboItem(new LocaleString(RangeEnum.ONLY.getName()), String.valueOf(RangeEnum.ONLY.getIndex())));
		items.add(new ComboItem(new LocaleString(RangeEnum.DIRECTSUB_EXCLUDE.getName()), String.valueOf(RangeEnum.DIRECTSUB_EXCLUDE.getIndex())));
		items.add(new ComboItem(new LocaleString(RangeEnum.DIRECTSUB.getName()), String.valueOf(RangeEnum.DIRECTSUB.getIndex())));
		items.add(new ComboItem(new LocaleString(RangeEnum.ALL_EXCLUDE.getName()), String.valueOf(RangeEnum.ALL_EXCLUDE.getIndex())));
		items.add(new ComboItem(new LocaleString(RangeEnum.ALL.getName()), String.valueOf(RangeEnum.ALL.getIndex())));
		items.add(new ComboItem(new LocaleString(RangeEnum.ALL_DETAIL.getName()), String.valueOf(RangeEnum.ALL_DETAIL.getIndex())));
		items.add(new ComboItem(new LocaleString(RangeEnum.ALL_NOTDETAIL.getName()), String.valueOf(RangeEnum.ALL_NOTDETAIL.getIndex())));
		rangeEdit.setComboItems(items);
		rangeEditEntry.setComboItems(items);
		this.getModel().setValue(MEMRANGDECOMBO,String.valueOf(RangeEnum.ONLY.getIndex()));
	}

	/**
	 * Offers five ranges, without the direct-sub and peers ranges, on both the header combo and
	 * the grid's scope column.
	 */
	protected void bindRangeMini() {
		ComboEdit rangeEdit = this.getControl(MEMRANGDECOMBO);
		List<ComboItem> items=new ArrayList<ComboItem>(16);
		items.add(new ComboItem(new LocaleString(RangeEnum.ONLY.getName()), String.valueOf(RangeEnum.ONLY.getIndex())));
		items.add(new ComboItem(new LocaleString(RangeEnum.ALL_EXCLUDE.getName()), String.valueOf(RangeEnum.ALL_EXCLUDE.getIndex())));
		items.add(new ComboItem(new LocaleString(RangeEnum.ALL.getName()), String.valueOf(RangeEnum.ALL.getIndex())));
		items.add(new ComboItem(new LocaleString(RangeEnum.ALL_DETAIL.getName()), String.valueOf(RangeEnum.ALL_DETAIL.getIndex())));
		items.add(new ComboItem(new LocaleString(RangeEnum.ALL_NOTDETAIL.getName()), String.valueOf(RangeEnum.ALL_NOTDETAIL.getIndex())));
		rangeEdit.setComboItems(items);

		ComboEdit entryRange = this.getControl("scope");
		entryRange.setComboItems(items);

		this.getModel().setValue(MEMRANGDECOMBO,String.valueOf(RangeEnum.ONLY.getIndex()));
	}

	/**
	 * Removes every node before rebuilding; it is called at open, on a view change and on a
	 * show-type change.
	 */
	protected void setMenberTree() {
		TreeView treeView = this.getControl(MEMBERF7VIEW_TREEID);
		treeView.deleteAllNodes();

		// 重新构建成员树
		this.initTree(treeView);
		
	}
	
	/**
	 * Reads the members and lets TemplateVarUtil.addVar2TreeEntryRoot add to the list according to
	 * the isNeedVar and onlySingle parameters. It then turns each row into a map with one extra
	 * column: simplename, else "use" for metrics, else none. All members hang under a synthetic
	 * root with id "0".
	 */
	protected void initTree(TreeView tree){
		List<Map<String, String>> menberList = null;
		
		List<DynamicObject> dcs = this.getViewMember();
		/*增加模板选择模式*/
		TemplateVarUtil.addVar2TreeEntryRoot((String)this.getView().getFormShowParameter().getCustomParam("isNeedVar"), dimInfo.getModelId(), dimInfo.getDimensionNumber(), dcs,
				(String)this.getView().getFormShowParameter().getCustomParam("onlySingle"));
		if(isNeedShowSimpleName()) {
			menberList = getMemberListEB(dcs,"id","number","name","parent","longnumber","memberid","simplename");
		}else if("1".equals(this.getPageCache().get(isMetric))){
			menberList = getMemberListEB(dcs,"id","number","name","parent","longnumber","memberid","use");
		}else {
			menberList = getMemberListEB(dcs,"id","number","name","parent","longnumber","memberid");
		}
		
		TreeNode root = new TreeNode();
		root.setId("0");
		root.setText(ResManager.loadKDString("全部成员","MultiMemberF7RangePlugin_15", "epm-eb-formplugin", new Object[0]));

		/**父级的id**/
		String headId="0"; 		
		// headId becomes the parent id of the member given by ROOTID, or stays "0" when that
		// member is not found.
		if(this.getView().getFormShowParameter().getCustomParam(ROOTID) != null) {
			long rootId=(Long)this.getView().getFormShowParameter().getCustomParam(ROOTID);
			DynamicObject rootMember=QueryServiceHelper.queryOne(this.getPageCache().get("membermodel"), "parent.id", new QFilter[]{new QFilter("id","=",rootId)});
			if(rootMember != null) {
				headId=rootMember.getString("parent.id");
			}
		}
		
		// 一级一级添加子节点
		setEntryNodeNew(root, menberList, this.getShowType());
		// setEntryNodeNew has already linked the nodes and may have removed hidden members from
		// menberList.
		tree.addNode(root);

		/*按成员模型决定展开到二级或全部展开*/
		if(DimensionUtil.isExpand2SecondLevel4MultiMemberF7(this.getPageCache().get("membermodel"))){
			// Depending on the member entity, only the root and its direct children are expanded,
			// or every node is opened.
			tree.expand(root.getId());
			if (root.getChildren() != null) {
				root.getChildren().forEach(c -> tree.expand(c.getId()));
			}
		} else {
			/*全部展开*/
			EpmTreeUtils.spreadAllNode(root);
		}
		
		/*缓存树的内容*/
		getPageCache().put(MEMBERLIST, SerializationUtils.toJsonString(menberList));
		// Both caches are written after setEntryNodeNew, so MEMBERLIST excludes hidden members,
		// and adding can only use what the tree shows.
		getPageCache().put(TREEROOT, SerializationUtils.toJsonString(root));
	}

	/**
	 * Reorders menberList in place to follow the id order in ids.
	 */
	private void update(List<Map<String, String>> menberList,List<String> ids) {
		sort(menberList, ids);
		int i = 0;
	}

	/**
	 * Sorts by position in orderList; ids not in orderList get -1 and sort first. Example:
	 * orderList [5,7] puts {7},{5},{9} as {9},{5},{7}.
	 */
	private static void sort(List<Map<String, String>> targetList,List<String> orderList){
		targetList.sort((o1,o2)->{
			int io1=orderList.indexOf(o1.get("id"));
			int io2=orderList.indexOf(o2.get("id"));
			return io1 - io2;
		});
	}

	/**
	 * Appends ids in pre-order: each node before its children, with children in list order.
	 */
	private void preOrderTree(TreeNode root,List<String> ids) {
		if(root == null){
			return;
		}
		ids.add(root.getId());
		List<TreeNode> childs = root.getChildren();
		if(childs == null){
			return;
		}
		for (TreeNode child : childs) {
			preOrderTree(child, ids);
		}
	}
	
	/**
	 * Fills the grid only when the flag is true and there are rows. getRightMemb runs either way,
	 * so its lookups still happen when the flag is false.
	 */
	private void initRightEntity(boolean isShowRightSelected) {
        List<Map<String,String>> rightNumbers=this.getRightMemb(null);
        if(isShowRightSelected && rightNumbers!= null&&rightNumbers.size()>0) {
        	this.initRightTree(rightNumbers);
        }
	}

	/**
	 * The page-cache value wins; the model value is read and cached only when the cache is empty.
	 * propertyChanged refreshes the cache when the field changes.
	 */
	private String getShowType() {
		String showType = getPageCache().get(SHOWTYPE);
		if(StringUtils.isEmpty(showType)){
			showType=(String)this.getModel().getValue(SHOWTYPE);
			getPageCache().put(SHOWTYPE,showType);
		}
		return showType;
	}

	/**
	 * In the first pass each map becomes a TreeNode keyed by id, and the map keeps the query
	 * order. realRoot ends as the last node with parentid "0". The second pass links each node to
	 * its parent, skipping ids in the set from getPermMembIds when checking is on. Nodes whose
	 * parent is missing attach to realRoot, or to root if there is no top-level node.
	 */
	public TreeNode setEntryNodeNew(TreeNode root, List<Map<String,String>> rootNodeList, String showType) {
		// 第一步: 将数据包装为TreeNode对象
		Map<String,TreeNode> nodeMap=new LinkedHashMap<>(16);
		TreeNode realRoot = root;
		for (Map<String, String> node : rootNodeList) {
			String id = node.get("id");
			TreeNode entry = new TreeNode();
			String parentid = node.get("parentid");
			entry.setParentid(parentid);
			if("0".equals(parentid)){
				realRoot = entry;
			}
			entry.setId(id);
			setNodeTextByShowType(entry,node,showType);
			nodeMap.put(id,entry);
		}
		
		// 校验权限,获取无权限成员id
		Set<Long> hasNoPermIds = null;
		// Checking is on when isNeedPerm says so. The set is read for the current dimension, model
		// and business model, with READ permission.
		boolean isNeedCheckPerm = isNeedPerm();
		if (isNeedCheckPerm) {
			hasNoPermIds = DimMembPermHelper.getPermMembIds(dimInfo.getDimensionNumber(), dimInfo.getModelId(), getBizModelId(), DataPermTypeEnum.READ, Boolean.FALSE);
		}
		// 第二步: 创建节点关系
		String pid;
		TreeNode parent;
		for(Map.Entry<String,TreeNode> entry:nodeMap.entrySet()){
			String id = entry.getKey();
			TreeNode value = entry.getValue();
			pid =value.getParentid();
			//无权限的过滤掉
			if(!"0".equals(pid)) {
				// Only non-top-level nodes are skipped; nodes with parentid "0" are always
				// attached to root.
				if(isNeedCheckPerm) {
					if(hasNoPermIds != null && hasNoPermIds.contains(Long.parseLong(id))) {
						continue;
					}
				}
			}
			//根节点直接挂载
			if("0".equals(pid)){
				parent=root;
			}else{
				parent=nodeMap.get(pid);
				if(isNeedCheckPerm && hasNoPermIds != null) {
					// Climbs past parents in the set. Example: A (top level), then B in the set,
					// then C. For C, pid B is in the set, so pid becomes A and parent becomes A. A
					// is not in the set, so the loop breaks and C hangs under A. If the climb
					// reaches pid "0", parent is null and C goes to realRoot.
					while (parent != null && !"0".equals(pid)){
						if(isNeedCheckPerm && hasNoPermIds != null && hasNoPermIds.contains(Long.parseLong(pid))) {
							pid = parent.getParentid();
							parent=nodeMap.get(parent.getParentid());
						}else {
							parent=nodeMap.get(pid);
							break;
						}
					}
					
				}
				if(parent == null){
					parent = realRoot;
				}
			}
			parent.addChild(value);
		}
		//清除左侧成员
		if(isNeedCheckPerm && hasNoPermIds != null) {
			// Every id in the set is removed from rootNodeList in place. The caller caches that
			// list as MEMBERLIST, so hidden members cannot be added to the grid.
			Set<Long> finalHasNoPermIds = hasNoPermIds;
			rootNodeList.removeIf(e->{
				return finalHasNoPermIds.contains(Long.parseLong(e.get("id")));
			});
		}
		return root;
	}
	
	/**
	 * Groups the maps by parentid, then builds the tree recursively from headId; only members
	 * reachable from headId appear.
	 */
	public static TreeNode setEntryNode(TreeNode root, List<Map<String,String>> rootNodeList,String headId, String showType) {
		// 第一步: 将数据包装为Map<String, List<Map<String,String>>>
		Map<String, List<Map<String,String>>> nodeMap=new HashMap<>(16);
		for (Map<String, String> node : rootNodeList) {
			String parentId = node.get("parentid");
			List<Map<String, String>> nodeList = nodeMap.get(parentId);
			if (nodeList == null) {
				nodeList = new ArrayList<>(16);
				nodeMap.put(parentId, nodeList);
			}
			nodeList.add(node);
		}

		// 第二步: 创建节点关系
		return createNode(root, nodeMap, headId,showType);
	}
	
	/**
	 * Creates a child list when the node has none. Each child's subtree is built before the child
	 * is appended. Show type "0" gives "number name", "1" gives number and "2" gives name; any
	 * other value leaves the text unset.
	 */
	private static TreeNode createNode(TreeNode root, Map<String, List<Map<String,String>>> nodeMap,String headId, String showType) {
		List<Map<String, String>> list = nodeMap.get(headId);
		if(list != null) {
			List<TreeNode> children = root.getChildren();
			if (children == null) {
				children = new ArrayList<TreeNode>(list.size());
				root.setChildren(children);
			}
			for (Map<String, String> map : list) {
				TreeNode entry = new TreeNode();
				entry.setParentid(headId);
				entry.setId(map.get("id"));
				if("0".equals(showType)) {
					entry.setText(map.get("number") + " " + map.get("name"));
				}else if("1".equals(showType)) {
					entry.setText(map.get("number"));
				}else if("2".equals(showType)) {
					entry.setText(map.get("name"));
				}
				String entryHeadId = map.get("id");
				createNode(entry, nodeMap, entryHeadId,showType);
				children.add(entry);
			}
			
		}
		return root;
	}

	/**
	 * Copies the listed columns as strings into one map per row; "parent" is stored under the key
	 * "parentid". Example: columns id,parent on a row with id 5 and parent 2 give {id=5,
	 * parentid=2}. Null or empty input gives an empty list.
	 */
	protected List<Map<String, String>> getMemberListEB(List<DynamicObject> dcs,String... propertys) {
		List<Map<String, String>> menberList = new ArrayList<>(16);		
		// 添加树节点
		if (dcs != null && dcs.size() > 0) {
			for (DynamicObject task : dcs) {
				Map<String, String> memberMap = new HashMap<>(16);
				for (String property : propertys) {
					if("parent".equals(property)){
						memberMap.put("parentid", task.getString(property));
					}else{
						memberMap.put(property, task.getString(property));
					}
				}
				menberList.add(memberMap);
			}
		}
		return menberList;
	}
	
	/**
	 * Gives the initial grid rows as maps keyed by grid column. Without con_List, the rows come
	 * from the parent view's page cache under the "sign" key. When that key is empty, and sign
	 * starts with "row" and parentSelectedParam is cached, the rows come from a query. With
	 * con_List, the members of the current view whose number matches a MemberCondition are taken,
	 * in member-query order, with that condition's range as scope.
	 */
	private List<Map<String, String>> getRightMemb( List<DynamicObject> memberList) {
		List<Map<String, String>> returnData = new ArrayList<Map<String, String>>(16);
		if(this.getView().getFormShowParameter().getCustomParam("con_List")==null){
			String sign=(String)this.getView().getFormShowParameter().getCustomParam("sign"); 
			IPageCache pageCache= this.getView().getParentView().getService(IPageCache.class);
			if(!StringUtils.isEmpty(pageCache.get(sign))){
				List<Map<String, String>> membColl = (List<Map<String, String>>)SerializationUtils.fromJsonString(pageCache.get(sign), List.class);
				for(Map<String,String> map:membColl){
					Map<String, String> map1 = new HashMap<>(16);
					// Both mid and memberid take the source id; the "use" column is copied only
					// for metrics.
					map1.put("mid", String.valueOf(map.get("id")));
					map1.put("number", map.get("number"));
					map1.put("name", map.get("name"));
					map1.put("scope", String.valueOf(map.get("scope")));
					map1.put("longnumber", map.get("longnumber"));
					map1.put("memberid", String.valueOf(map.get("id")));
					if("1".equals(this.getPageCache().get(isMetric))){
						map1.put("use", map.get("use"));
					}
					returnData.add(map1);
				}
			}else if(sign != null && StringUtils.isEmpty(pageCache.get(sign)) && sign.startsWith("row") && !StringUtils.isEmpty(pageCache.get("parentSelectedParam"))){
				// The member entity is chosen from the sign text; the ids and scopes come from the
				// cached parameter string.
				String entity = FromFieldKeyToFormIdentity(sign);
				String parentSelectedParam = pageCache.get("parentSelectedParam");
				if(!StringUtils.isEmpty(parentSelectedParam)){
					Map<String, Object> temp = getSelected(parentSelectedParam, entity);
					DynamicObjectCollection membColl = (DynamicObjectCollection)temp.get("dimensions");
					Map<String,String> scopeMap = (Map<String,String>) temp.get("scope");
					for(DynamicObject dyo:membColl){
						Map<String, String> map1 = new HashMap<>(16);
						map1.put("mid", dyo.getString("id"));
						map1.put("number", dyo.getString("number"));
						map1.put("name", dyo.getString("name"));
						map1.put("scope", scopeMap.get(dyo.get("id")+""));
						map1.put("longnumber", dyo.getString("longnumber"));
						map1.put("memberid", dyo.getString("id"));
						returnData.add(map1);
					}
				}
			}
		}else{ 
			if(memberList == null || memberList.isEmpty()){
				List<DynamicObject> dcs = this.getViewMember();
				if(dcs == null){
					return returnData;
				}
				memberList =  dcs;
			}
			List<MemberCondition> list = (List<MemberCondition>)SerializationUtils.deSerializeFromBase64((String)this.getView().getFormShowParameter().getCustomParam("con_List"));
			Map<String,MemberCondition> selectedMember = new HashMap<String, MemberCondition>(16);
			/*列表数据处理成Map格式*/
			if(list != null &&list.size()>0 ){
				// Conditions are keyed by number; a later condition with the same number replaces
				// the earlier one.
				for(MemberCondition memberCondition:list){
					selectedMember.put(memberCondition.getNumber(), memberCondition);
				}
			}
			/*将已选条件中的成员加入右侧列表*/
			Iterator<DynamicObject> permIt = memberList.iterator();
			while(permIt.hasNext()){
				DynamicObject next = permIt.next();
				if(!selectedMember.isEmpty() && selectedMember.containsKey(next.getString("number"))){
					addOneToSelected(selectedMember.get(next.getString("number")),next,returnData);
				}
			}
		}
		return returnData;
	}
	
	/**
	 * Splits on the full-width comma "，", then splits each piece on "_" into id and scope.
	 * Example: "101_1，102_3" gives ids [101,102] and scope {101=1, 102=3}. Each piece must contain
	 * "_". The members are then queried by id from the given entity.
	 */
	private Map<String, Object> getSelected(String parentSelectedParam,String entity){
		String[] cache_Param = parentSelectedParam.split("，");
		List<String> ids = new ArrayList<>(cache_Param.length);
		Map<String,String> scope = new HashMap<>(cache_Param.length);
		for(String id:cache_Param){
			String[] params = id.split("_");
			scope.put(params[0], params[1]);
			ids.add(params[0]);
		}
		DynamicObjectCollection dimensions = QueryServiceHelper.query(entity, "id,number,name,longnumber",new QFilter[]{new QFilter("id", "in", IDUtils.toLongs(ids))});
		Map<String, Object> result = new HashMap<>(16);
		result.put("scope", scope);
		result.put("dimensions", dimensions);
		return result;
	}

	/**
	 * Checks substrings in this order, so a key containing both "accountbefore" and "dim" maps to
	 * the account entity. A key matching none of them gives null.
	 */
	private String FromFieldKeyToFormIdentity(String fieldKey){
		if(fieldKey.contains("accountbefore")){
			return "epm_accountmembertree";
		}else if(fieldKey.contains("changetypebefore")){
			return "epm_changetypemembertree";
		}else if(fieldKey.contains("dim")){
			return "epm_userdefinedmembertree";
		}
		return null;
	}
	
	/**
	 * Returns silently when any argument is null. memberid comes from the row's memberid column,
	 * which getViewMember always selects.
	 */
	private void addOneToSelected(MemberCondition memberCondition,DynamicObject next, List<Map<String, String>> returnData) {
		if(returnData == null || memberCondition == null || next == null){
			return;
		}
		Map<String, String> map1 = new HashMap<>(16);
		map1.put("mid", next.getString("id"));
		map1.put("number", next.getString("number"));
		map1.put("name", next.getString("name"));
		map1.put("longnumber", next.getString("longnumber"));
		map1.put("memberid", next.getString("memberid"));
		map1.put("scope", memberCondition.getRange());
		returnData.add(map1);
	}
	
	/**
	 * @param oldmemberlist 待移动的成员列表
	 * @param hasSelectdoc 已选择的成员列表
	 * @param model
	 * @param filltypenum 填充的范围编号
	 */
	protected void move2right(List<Map<String, String>> oldmemberlist,DynamicObjectCollection hasSelectdoc , IDataModel model,String filltypenum) {
		// Removes duplicate ids first. delRepeatDataForCollection clears the list it is given, so
		// only the returned list is used. A member is then skipped when the grid already holds a
		// row with the same number. Only new members reach rightSetValue, and when none remain
		// nothing is written.
		List<Map<String, String>> newmemberlist=new ArrayList<Map<String, String>>(16);
		boolean isExist =false;
		oldmemberlist = delRepeatDataForCollection(oldmemberlist);
		for(Map<String,String> member:oldmemberlist){
			isExist=false;
			for(DynamicObject dt:hasSelectdoc){
				if(member.get(mnum).equals(dt.getString(mnum))){
					isExist= true;
					break;
				}
			}
			if(!isExist)
				newmemberlist.add(member);
		}
		if(newmemberlist.size()<1)
			return;
		this.rightSetValue(newmemberlist, filltypenum, model);
	}

	private void rightSetValue(List<Map<String, String>> newmemberlist, String filltypenum, IDataModel model) {
		int index=0,size=0;
		// Creates all rows in one batch, then fills each row from its member in order. The id goes
		// to mid, and the range chosen in the combo goes to scope. "use" is written only for
		// metrics.
		int[] rows=model.batchCreateNewEntryRow(entryentity, newmemberlist.size());
		for(Map<String,String> mem:newmemberlist) {
			if("1".equals(this.getPageCache().get(isMetric))){
				model.setValue("use", mem.get("use"),rows[index]);
			}
			model.setValue(mid,mem.get("id"),rows[index]);
			model.setValue(mnum,mem.get("number"),rows[index]);
			model.setValue(mname,mem.get("name"),rows[index]);
			model.setValue("longnumber",mem.get("longnumber"),rows[index]);
			model.setValue("memberid",mem.get("memberid"),rows[index]);
			model.setValue(scope,filltypenum,rows[index++]);
		}
		for(int i=1;i<=size;i++) {
			model.deleteEntryRow(entryentity, rows[rows.length-i]);
		}
	}

	/**
	 * Creates one row per map and writes every map entry with its key as the column name. The keys
	 * must therefore be grid columns, as the maps from getRightMemb are.
	 */
	protected void initRightTree(List<Map<String, String>> rightNumbers){
		int index=0,size=0;
		IDataModel model=this.getModel();
		int[] rows=model.batchCreateNewEntryRow(entryentity, rightNumbers.size());
		for(Map<String,String> mem:rightNumbers){
			int finalIndex = index;
			mem.entrySet().forEach(e->{
				model.setValue(e.getKey(), e.getValue(),rows[finalIndex]);
			});
			index++;
		}
		for(int i=1;i<=size;i++) {
			model.deleteEntryRow(entryentity, rows[rows.length-i]);
		}
	}

	/**
	 * Keeps the first map for each id, in order. The list passed in is cleared, so the caller must
	 * use the returned list.
	 */
	protected List<Map<String, String>> delRepeatDataForCollection(List<Map<String, String>> list) {
		List<Map<String, String>> newlist = new LinkedList<>();
		Set<String> hasMemids = Sets.newHashSetWithExpectedSize(list.size());
		for (Map<String, String> map : list) {
			if(hasMemids.add(map.get("id"))){
				newlist.add(map);
			}
		}
		list.clear();
		return newlist;
	}

	@Override
	public List<QFilter> getQfilters() {
		List<QFilter> qFilterList = new ArrayList<>(16);
		if(this.getView().getFormShowParameter().getCustomParam("qfilter") != null){
			List<QFilter> qFilters = (List<QFilter>)SerializationUtils.deSerializeFromBase64((String)this.getView().getFormShowParameter().getCustomParam("qfilter"));
			qFilterList.addAll(qFilters);
		}
		
		qFilterList.add(new QFilter("membersource", "!=", MemberSourceEnum.ANALYZE_VIEW.getIndex()));
		return qFilterList;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		if("dimview".equals(name)){
			dimInfo = getDimInfo();
			clearData();
			boolean showRightMem = false;
			DynamicObject view = (DynamicObject)this.getModel().getValue("dimview");
			/*是前后期 并且是选择默认值 则表示带出左侧表格数据并且带出右侧选中数据*/
			if(view != null && view.getString("id").equals(this.getPageCache().get("defaultViewId")) && isChangeType()){
				showRightMem = true;
			}
			setMenberTree();
			initRightEntity(showRightMem);
		}else if(SHOWTYPE.equals(name)){
			String showType = (String)this.getModel().getValue(SHOWTYPE);
			getPageCache().put(SHOWTYPE, showType);
			dimInfo = getDimInfo();
			setMenberTree();
			initRightEntity(false);
		}
	}
	
	/**
	 * Storing null for FOCUS and ROWLIST makes clearColor return early and makes PRE/NEXT ask for
	 * a new search, so old hit indices are never used on a rebuilt tree.
	 */
	private void clearData(){
		this.getModel().deleteEntryData(entryentity);
		getPageCache().put(FOCUS,null);
		getPageCache().put(ROWLIST,null);
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		String key = event.getProperty().getName();
		if("dimview".equals(key)){
			beforeF7Select_dimView(event);
		}
	}
	
	/**
	 * Limits the view list to the cached model and dimension, then hands the list to
	 * setFiltersByViewId before it is set on the list show parameter.
	 */
	protected void beforeF7Select_dimView(BeforeF7SelectEvent event){
		ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
		List<QFilter> filters = ((BasedataEdit)this.getControl("dimview")).getQFilters();
		if(filters == null){
			filters = new ArrayList<QFilter>(16);
		}
		filters.add(new QFilter("model", "=", IDUtils.toLong(this.getPageCache().get("modelid"))));
		filters.add(new QFilter("dimension", "=", IDUtils.toLong(this.getPageCache().get("dimension"))));
		setFiltersByViewId(filters,IDUtils.toLong(this.getPageCache().get("modelid")));
		showParameter.setListFilterParameter(new ListFilterParameter(filters,null));
	}
	/**
	 * An empty bizmodel parameter gives 0; any other text must parse as a long.
	 */
	private Long getBizModelId() {
		String bizmodel = (String) this.getView().getFormShowParameter().getCustomParam("bizmodel");
		if(StringUtils.isEmpty(bizmodel))
			return 0L;
		return Long.parseLong(bizmodel);
	}
}
