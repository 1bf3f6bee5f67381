/*
 * Backs a member-picking dialog for one dimension of a model. It resolves the dimension from the
 * field, the page cache or the show parameters, limits the view dropdown to views related to the
 * requested view, and loads that dimension's members into a tree from either the base member model
 * or the view member table. afterCreateNewData runs the setup in a fixed order, and subclasses
 * fill in initMemberTree and search using getTreeEntryRoot, matchNode and findHasLoadParent. The
 * page cache carries the serialized DimensionInfo, a metric flag that getViewMember writes and
 * getTreeNode reads, and the search state. The parent view's cache keeps the last chosen view for
 * each sign.
 */
package kd.epm.eb.formplugin.memberf7;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.enums.RangeF7ShowTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ViewUsageEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.memberf7.entity.DimensionInfo;
import kd.epm.eb.common.var.TemplateVarUtil;

import org.jetbrains.annotations.NotNull;

public class BaseF7Plugin extends AbstractFormPlugin implements SearchEnterListener {
    /**
     * Dimensions listed here never use views: getViewId returns 0 for them and setViewVisible
     * hides the view dropdown.
     */
    protected static List<String> noViewDimNums = Arrays.asList(
            new String[]{"DataType", "Version", "Currency", "Metric", "AuditTrail", "BudgetPeriod", "Account"});
    /**
     * Dimensions whose view dropdown stays visible and enabled even when the caller passed the
     * base view "0".
     */
    protected static List<String> canSwitchViewDim = Collections.singletonList("ChangeType");
    protected static final String CONTROL_DIMVIEW = "dimview";
    protected static final String CONTROL_DIMNAME = "dimname";
    /**
     * Passed as the depth argument to TreeNode.getTreeNode when walking up from a focused node.
     */
    protected static final int MAX_LEVEL = 20;
    protected static final String BTN_OK = "btn_sure";
    protected static final String BTN_CANCEL = "btn_cancel";
    protected static final String BUTTON_OPEN = "isButtonOpen";
    protected static final String CACHE_ISBASE = "isBaseView";
    protected static final String CONYTOL_SEARCH = "search";
    protected static final String BTN_PREVIOUS = "previous";
    protected static final String BTN_NEXT = "next";
    protected static final String SHOWTYPE = "showtype";
    protected static final String CACHE_CURRENTFOCUS = "currentFocusId";
    protected static final String CACHE_SEARCHRESULT = "searchResult";
    protected static final String CACHE_SEARCHTARGET = "searchTarget";


    /**
     * System dimensions whose members are filtered by read permission when the caller asks for it;
     * custom dimensions always qualify as well, see isNeedPerm.
     */
    protected String[] needPermDim = {
            SysDimensionEnum.Entity.getNumber(),
            SysDimensionEnum.Account.getNumber(),
            SysDimensionEnum.Version.getNumber(),
            SysDimensionEnum.AuditTrail.getNumber(),
            SysDimensionEnum.ChangeType.getNumber(),
            SysDimensionEnum.DataType.getNumber(),
            SysDimensionEnum.Metric.getNumber()
    };
    /**
     * Several methods reassign this from getDimInfo before using it, so it is filled even if
     * afterCreateNewData has not run in the current request.
     */
    protected DimensionInfo dimInfo;

    /**
     * This is a page-cache key, not a flag. getViewMember stores "1" under it when the metric
     * member model is queried, and getTreeNode then copies the use field into each node.
     */
    protected String isMetric = "ismetric";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the listeners are registered here; the search handler is empty in this class and is
        // left to subclasses.
        Search search = this.getControl(CONYTOL_SEARCH);
        search.addEnterListener(this);
        addClickListeners(new String[]{BTN_PREVIOUS, BTN_NEXT});

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The order matters. dimInfo must exist before it is cached and before filters are built,
        // the view filter must be on the dropdown before the requested view is written into it,
        // and initMemberTree runs last because getViewId reads the dropdown value that
        // setSelectView sets.
        dimInfo = getDimInfo();// 维度信息
        cacheDimInfo();
        setViewQfilter();
        setSelectView();
        setViewVisible();
        initMemberTree();
    }

    /**
     * Hook for subclasses; it does nothing here.
     */
    protected void initMemberTree() {
    }

    /**
     * Builds a tree under a synthetic root with id "0" and the dimension name as text. Example:
     * members A (parent "0"), B (parent A) and C (parent X, not loaded) give root→A→{B, C}, with
     * C's parentid rewritten to A. If no member has parent "0", unresolved nodes go directly under
     * the synthetic root. Returns null when no members remain.
     */
    protected TreeNode getTreeEntryRoot() {
        // The variable call runs on this list before the empty check, so the check sees the list
        // as that call leaves it.
        List<DynamicObject> viewMember = this.getViewMember();
        // 添加变量
        TemplateVarUtil.addVar2TreeEntryRoot(
                (String) this.getView().getFormShowParameter().getCustomParam("isNeedVar"),
                dimInfo.getModelId(), dimInfo.getDimensionNumber(), viewMember,
                (String) this.getView().getFormShowParameter().getCustomParam("onlySingle"));

        if (viewMember.isEmpty()) {
            return null;
        }
        //保存真实的根节点
        List<String> rootIds = new ArrayList<>(16);

        // Insertion order follows the query order (level, then dseq), so children are attached to
        // each parent in dseq order.
        Map<String, TreeNode> nodeMap = new LinkedHashMap<>(viewMember.size());
        for (DynamicObject object : viewMember) {
            String id = object.getString("id");

            //是真实的根节点,直接放入根节点集合
            if ("0".equals(object.getString("parent"))) {
                rootIds.add(id);
            }

            nodeMap.put(id, getTreeNode(object));
        }


        //无根节点时按照Root填充
        TreeNode root = new TreeNode("", "0", dimInfo.getDimensionName());

        //是否存在真实根节点
        boolean isHasRallyRoot = rootIds.size() == 0 ? Boolean.FALSE : Boolean.TRUE;

        //将真实的根节点添加到root节点下
        if (isHasRallyRoot) {
            for (String rootId : rootIds) {
                root.addChild(nodeMap.get(rootId));
            }
        }


        //无根节点情况下,parentid为0的虚拟节点无法获取parent,添加到Root节点下
        //存在根节点情况下,真实根节点下添加对应parent节点
        for (Map.Entry<String, TreeNode> entry : nodeMap.entrySet()) {
            TreeNode node = entry.getValue();
            // 新增虚拟根节点时,parentid为0
            String parentid = node.getParentid();
            // Members with parent "0" were already attached to the synthetic root above, so they
            // are skipped here to avoid adding them twice.
            if ("0".equals(parentid)) {
                continue;
            }
            TreeNode paernt = nodeMap.get(parentid);
            if (paernt != null) {
                paernt.addChild(node);
            } else {
                // A node whose parent is not in the loaded set, for example because the view or
                // permission filter removed it, is hung under the real root rather than dropped.
                if (isHasRallyRoot) {
                    for (String rootId : rootIds) {
                        TreeNode reallyRoot = nodeMap.get(rootId);
                        node.setParentid(reallyRoot.getId());
                        reallyRoot.addChild(node);
                    }
                } else {
                    root.addChild(node);
                }
            }
        }

        return root;
    }


    /**
     * Node text is the number and name joined by "!", e.g. "1001!Cash", and matchNode searches
     * this text. The data map keeps the raw fields that getNodeProperty reads.
     */
    protected TreeNode getTreeNode(DynamicObject object) {
        TreeNode node = new TreeNode();
        node.setId(object.getString("id"));
        node.setParentid(object.getString("parent"));

        node.setText(object.getString("number") + "!" + object.getString("name"));

        Map<String, Object> data = new HashMap<>(16);
        data.put("id", object.getString("id"));
        data.put("number", object.getString("number"));
        data.put("name", object.getString("name"));
        data.put("aggoprt", object.getString("aggoprt"));
        data.put("level", object.getInt("level"));
        data.put("parent", object.getString("parent"));
        data.put("isleaf", object.getBoolean("isleaf"));
        data.put("dseq", object.getInt("dseq"));
        data.put("memberid", object.getString("memberid"));
        data.put("longnumber", object.getString("longnumber"));
        // This depends on getViewMember having run first, since that is where this cache entry is
        // written.
        if ("1".equals(this.getPageCache().get(this.isMetric))){
            data.put("use", object.getString("use"));
        }
        if (isNeedShowSimpleName()) {
            data.put("simplename", object.getString("simplename"));
        }
        node.setData(data);
        return node;
    }

    /**
     * Returns the current dimension's members in the chosen view, ordered by level and dseq. The
     * base view (id 0) reads the dimension's own member model and aliases id as memberid. Any
     * other view switches to eb_viewmember filtered by view, where memberid points at the base
     * member. Returns an empty list and shows a tip when no view is selected.
     */
    protected List<DynamicObject> getViewMember() {

        List<QFilter> queryQfilter = getQfilters();
        String memberKey = dimInfo.getMemberKey();
        String selectFields = "id,number,name,aggoprt,level,parent,isleaf,dseq,longnumber";
        Long viewId = this.getViewId();

        if (viewId == null) {
            this.getView().showTipNotification(ResManager.loadKDString("该维度不存在选择的视图", "BaseF7Plugin_0", "epm-eb-formplugin"));
            return new ArrayList<>(0);
        }
        // For the change type dimension the view filter is "view = selected or view = 0", so base
        // members and view members come back together from the dimension's own member model.
        if (isChangeType()) {
            QFilter qf = new QFilter("view", QCP.equals, 0L);
            queryQfilter.add(new QFilter("view", QCP.equals, viewId).or(qf));
            selectFields += ", id as memberid";
        } else {
            if (0L != viewId) {
                memberKey = "eb_viewmember";
                selectFields += ",memberid";
                queryQfilter.add(new QFilter("view", "=", viewId));
            } else {
                selectFields += ", id as memberid";
            }
        }

        // Offset entries are never offered for the entity dimension.
        if(SysDimensionEnum.Entity.getNumber().equals(dimInfo.getDimensionNumber())){
            queryQfilter.add(new QFilter("isoffsetentry","=",false));
        }

        if (isNeedShowSimpleName())
            selectFields += ",simplename";

        if(SysDimensionEnum.Metric.getMemberTreemodel().equals(memberKey)) {
            selectFields += ",use";// 指标维成员模型--使用字段
            this.getPageCache().put(this.isMetric,"1");
        }else{
            this.getPageCache().put(this.isMetric,"0");
        }
        // A null permission set means no id filter is added. In the base view the set is matched
        // against id; in any other view it is matched against memberid, because there id is the
        // view-member row id.
        if (isNeedPerm()) {
            Set<Long> hasPermIds = DimMembPermHelper.getPermMembIds(dimInfo.getDimensionNumber(),
                    dimInfo.getModelId(), 0L, DimMembPermType.READ, true);
            if (hasPermIds != null) {
                if (0L == viewId || isBaseView()) {//如果当前选择的是基础视图，则根据成员表权限过滤数据
                    queryQfilter.add(new QFilter("id", QCP.in, hasPermIds));
                }else { //若选中其他视图，则根据视图成员表的权限过滤；
                    queryQfilter.add(new QFilter("memberid", QCP.in, hasPermIds));
                }
            }
        }
        // Sorting by level then dseq is what lets getTreeEntryRoot attach children in display
        // order.
        DynamicObjectCollection query = QueryServiceHelper.query(memberKey, selectFields, queryQfilter.toArray(new QFilter[0]), "level ,dseq");
        List<DynamicObject> viewMembers = new ArrayList<>(query.size());
        for (DynamicObject object : query) {
            viewMembers.add(object);
        }
        return viewMembers;
    }

    /**
     * Combines the list's own QFilters with a dimension filter and excludes members whose source
     * is the analyze-view member source. The result is a new ArrayList, so the filters
     * getViewMember adds later do not reach the show parameter's list.
     */
    protected List<QFilter> getQfilters() {
        dimInfo = getDimInfo();
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
        qFilters.add(new QFilter("dimension", "=", dimInfo.getDimensionId()));
        qFilters.add(new QFilter("membersource", "!=", MemberSourceEnum.ANALYZE_VIEW.getIndex()));

        Boolean isQueryDecompose = Optional.ofNullable((Boolean)listShowParameter.getCustomParam("isQueryDecompose")).orElse(false);

        // 如果选择的审计追踪维  且   对查询报告对应进行过滤
        if ("AuditTrail".equals(dimInfo.getDimensionNumber()) && !isQueryDecompose) {
            qFilters.add(new QFilter("use", "!=", "40"));
        }

        return new ArrayList<>(qFilters);
    }

    /**
     * Restricts the view dropdown to views of this model and dimension, narrowed further by
     * filterViewByViewId to views related to the requested one.
     */
    private void setViewQfilter() {
        List<QFilter> qFilters = new ArrayList<>(4);
        qFilters.add(new QFilter("model", "=", dimInfo.getModelId()));
        this.setFiltersByViewId(qFilters,dimInfo.getModelId());
        qFilters.add(new QFilter("dimension", "=", dimInfo.getDimensionId()));
        BasedataEdit dimview = this.getControl(CONTROL_DIMVIEW);
        dimview.setQFilters(qFilters);
    }

    /**
     * 按传入的视图过滤可选视图（变动类型维除外）
     * @param filters 要修改的qFilters参数
     * @param model 模型ID
     *
     */
    protected void setFiltersByViewId(List<QFilter> filters,Long model){
        // The change type dimension is exempt, so all of its views remain selectable.
        Long viewId =  Convert.toLong(this.getView().getFormShowParameter().getCustomParam("viewId"));
        String dimensionNumber = (String)this.getView().getFormShowParameter().getCustomParam("dimensionNumber");
        if(!dimensionNumber.equals(SysDimensionEnum.ChangeType.getNumber())){
            filterViewByViewId(filters,model,viewId);
        }

    }

    /**
     * Returns the row, if any, for the given view in the given model, with its usage and parent
     * view.
     */
    protected DynamicObjectCollection getDimensionViewId(Long viewId,Long modelId){
        QFilter qfModel = new QFilter("model", QCP.equals,modelId );
        QFilter qfViewId = new QFilter("id", QCP.equals,viewId );

        return QueryServiceHelper.query("eb_dimensionview", "id,usage,parent", new QFilter[]{qfModel,qfViewId});
    }
    /**
     * Writes the requested viewId into the dropdown; getViewId and isBaseView later read the
     * selected view back from it.
     */
    private void setSelectView() {
        String viewId = (String) this.getView().getFormShowParameter().getCustomParam("viewId");
        this.getModel().setValue(CONTROL_DIMVIEW, viewId);

    }

    /**
     * Narrows the views the same way as setFiltersByViewId, but the view comes from the business
     * model's edit views keyed by dimension number. A dimension absent from that map falls back to
     * 0.
     */
    protected void setFilterViewByBizModel(List<QFilter> filters,Long model,Long bizModelId){

        String dimensionNumber = (String)this.getView().getFormShowParameter().getCustomParam("dimensionNumber");
        if(dimensionNumber.equals(SysDimensionEnum.ChangeType.getNumber())){
            return;
        }
        Map<String, Long> viewIds = BusinessModelServiceHelper.getEditViewIds(bizModelId);
        Long viewId = viewIds.get(dimensionNumber);
        if(viewId == null) viewId = 0L ;
        filterViewByViewId(filters,model,viewId);


    }
    /**
     * @methodName filterViewByViewId
     * @description 根据视图过滤成员数据
     * @param filters QFilter集合
     * @param ModelId
     * @param viewId
     * @return void
     */
    protected void filterViewByViewId(@NotNull List<QFilter> filters,@NotNull Long ModelId,@NotNull Long viewId){
        // Example: for view 7 with a usage other than analysis, the filter becomes "parent = 7 or
        // id = 7", so view 7 and its child views are offered. For an analysis view whose parent is
        // 3, it becomes "parent = 3 or id = 3", which gives the parent view and the views under
        // it. If no row matches, no filter is added.
        DynamicObjectCollection query = getDimensionViewId(viewId, ModelId);
        if(query!=null &&query.size()>0){
            DynamicObject dynamicObject = query.get(0);
            // 分析用途的视图按其上级视图过滤
            if(ViewUsageEnum.ANALYSIS.getIndex().equals(dynamicObject.getString("usage"))){
                filters.add(
                        new QFilter("parent", QCP.equals, dynamicObject.getLong("parent")).or(
                        new QFilter("id", QCP.equals, dynamicObject.getLong("parent")))
                );
            }else{
                filters.add(
                        new QFilter("parent", QCP.equals, dynamicObject.getLong("id")).or(
                        new QFilter("id", QCP.equals, dynamicObject.getLong("id")))
                );
            }
        }

    }
    /**
     * Shows the dimension name and decides whether the view dropdown is visible and editable.
     */
    private void setViewVisible() {
        Label dimName = this.getControl(CONTROL_DIMNAME);
        dimName.setText(dimInfo.getDimensionName());

        boolean visible = Boolean.TRUE;
        String dimensionNumber = dimInfo.getDimensionNumber();
        // Example: Version is always hidden; a custom dimension opened with viewId "0" is hidden;
        // ChangeType opened with viewId "0" stays visible.
        if (noViewDimNums.contains(dimensionNumber) ) {
            visible = Boolean.FALSE;
        }else if("0".equals(this.getView().getFormShowParameter().getCustomParam("viewId"))){
            if(canSwitchViewDim.contains(dimensionNumber)){
                // 基础视图时变动类型仍显示视图下拉
                visible =Boolean.TRUE;
            }else{
                visible = Boolean.FALSE;
            }

        }

        this.getView().setVisible(visible, CONTROL_DIMVIEW);

        // Change type is always switchable. For other dimensions the dropdown is enabled only when
        // canSwitchView is present and not "false" and the member model is the user-defined or
        // entity member tree; every other case disables it.
        if(canSwitchViewDim.contains(dimensionNumber)){
            this.getView().setEnable(Boolean.TRUE, CONTROL_DIMVIEW);
        }else {
            String canSwitchView = (String) this.getView().getFormShowParameter().getCustomParam("canSwitchView");
            if (StringUtils.isNotEmpty(canSwitchView)) {
                if ("epm_userdefinedmembertree".equals(dimInfo.getMemberKey())
                    || "epm_entitymembertree".equals(dimInfo.getMemberKey())) {
                    if ("false".equals(this.getView().getFormShowParameter().getCustomParam("canSwitchView"))) {
                        this.getView().setEnable(Boolean.FALSE, CONTROL_DIMVIEW);
                    } else {
                        this.getView().setEnable(Boolean.TRUE, CONTROL_DIMVIEW);
                    }
                } else {
                    this.getView().setEnable(Boolean.FALSE, CONTROL_DIMVIEW);
                }
            } else {
                this.getView().setEnable(Boolean.FALSE, CONTROL_DIMVIEW);
            }
        }

    }

    /**
     * True when the caller passed viewId "0" or the selected view row has source "1".
     * getViewMember uses this to choose between id and memberid for the permission filter.
     */
    protected boolean isBaseView() {
        String viewId = (String) this.getView().getFormShowParameter().getCustomParam("viewId");
        // 这里0==viewId表示基础视图
        if ("0".equals(viewId)) {
            return Boolean.TRUE;
        }
        DynamicObject value = (DynamicObject) this.getModel().getValue(CONTROL_DIMVIEW);
        if ("1".equals(value.getString("source"))) {
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    }

    /**
     * Returns true for Entity, Account and every custom dimension, and false for the other system
     * dimensions.
     */
    protected boolean isVirtual(){
        String dimNum = dimInfo.getDimensionNumber();
        // 实体维和科目是例外
        if ("Entity".equals(dimNum) || "Account".equals(dimNum)) {
            return Boolean.TRUE;
        }
        return  dimInfo.isSysDimension()?Boolean.FALSE:Boolean.TRUE;
    }

    /**
     * Looks first at the field, then at the serialized copy in the page cache, then builds a new
     * DimensionInfo from the model and dimensionNumber parameters. The last two results are not
     * stored in the field here; callers assign them.
     */
    protected DimensionInfo getDimInfo() {
        if (dimInfo != null) {
            return dimInfo;
        }
        String info = this.getPageCache().get("dimInfo");
        if (info != null) {
            return (DimensionInfo) SerializationUtils.deSerializeFromBase64(info);
        }
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        Long modelId = (Long) listShowParameter.getCustomParam("model");
        String dimensionNumber = (String) listShowParameter.getCustomParam("dimensionNumber");
        return new DimensionInfo(modelId, dimensionNumber);
    }

    protected void cacheDimInfo() {
        // Stores Base64 text so that later requests on the same page, where the field may be
        // empty, rebuild the same DimensionInfo in getDimInfo.
        this.getPageCache().put("dimInfo", SerializationUtils.serializeToBase64(dimInfo));
    }

    @Override
    public Long getModelId() {
        dimInfo = getDimInfo();
        return dimInfo.getModelId();
    }

    /**
     * Returns 0 for the base view and null when nothing is selected in the dropdown. Example:
     * Account gives 0 whatever the dropdown holds. A selected view with source "1" gives 0, except
     * for ChangeType, which keeps the view's own id.
     */
    protected Long getViewId() {
        dimInfo = getDimInfo();
        if (noViewDimNums.contains(dimInfo.getDimensionNumber())) {
            return 0L;
        }
        String viewId = (String) this.getView().getFormShowParameter().getCustomParam("viewId");
        // 这里0==viewId表示基础视图
        if ("0".equals(viewId)) {
            return 0L;
        }
        Object value = this.getModel().getValue(CONTROL_DIMVIEW);
        if (value == null) {
            return null;
        }
        DynamicObject view = (DynamicObject) value;
        if (isChangeType()) {
            return view.getLong("id");
        }
        if ("1".equals(view.getString("source"))) {
            return 0L;
        } else {
            return view.getLong("id");
        }
    }

    @Override
    public void search(SearchEnterEvent evt) {
    }



    /**
     * Walks the tree depth-first and collects, in tree order, the ids of nodes whose text contains
     * the search text, case-sensitive. The synthetic root "0" is never matched, but its children
     * are still visited.
     */
    protected void matchNode(TreeNode node, String text, List<String> searchResult) {
        if (!"0".equals(node.getId())) {
            if (node.getText().contains(text)) {
                searchResult.add(node.getId());
            }
        }

        List<TreeNode> children = node.getChildren();
        if (children != null) {
            for (TreeNode child : children) {
                matchNode(child, text, searchResult);
            }
        }
    }


    /**
     * Collects the focused id and then each ancestor id, nearest first. It stops at "0" or when an
     * id is not found under root; an id that is not found has already been added to the list.
     */
    protected void findHasLoadParent(TreeNode root, String focusid, List<String> parentLsit) {
        if ("0".equals(focusid)) {
            return;
        }
        parentLsit.add(focusid);
        TreeNode treeNode = root.getTreeNode(focusid, MAX_LEVEL);
        if (treeNode != null) {
            String parentid = treeNode.getParentid();
            this.findHasLoadParent(root, parentid, parentLsit);
        }
    }

    protected void clearSearchCache() {
        // Resets all three search entries, so the next search starts over instead of stepping
        // through old results.
        this.getPageCache().put(CACHE_CURRENTFOCUS, null);
        this.getPageCache().put(CACHE_SEARCHRESULT, null);
        this.getPageCache().put(CACHE_SEARCHTARGET, null);
    }

    /**
     * Reads a key from the node's data map and falls back to its upper-case form, e.g. "number"
     * and then "NUMBER". The cast is unchecked, so the caller's expected type decides.
     */
    protected <T> T getNodeProperty(String key, TreeNode node) {
        Object data = node.getData();
        Map<String, Object> nodeData = (Map) data;
        return (T) (nodeData.get(key) != null ? nodeData.get(key) : nodeData.get(key.toUpperCase()));
    }


    /**
     * Only a missing parameter or the exact text "0" means false; any other value, including
     * "false", means true.
     */
    protected boolean isOnlyLeaf() {
        Object object = this.getView().getFormShowParameter().getCustomParam("isOnlyLeaf");
        if (object == null) {
            return Boolean.FALSE;
        }
        String s = object.toString();

        if ("0".equals(s)) {
            return Boolean.FALSE;
        } else {
            return Boolean.TRUE;
        }

    }

    protected boolean isChangeType() {
        dimInfo = getDimInfo();
        return "ChangeType".equals(dimInfo.getDimensionNumber()) ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * 缓存当前视图
     */
    protected void cacheViewId() {
        // Nothing is cached when no view is selected in the dropdown.
        DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(BaseF7Plugin.CONTROL_DIMVIEW);
        if (dynamicObject != null) {
            // The key is the sign plus "viewId", e.g. "EntityviewId" when no sign is passed. It
            // lives in the parent view's page cache, so getCacheViewId can read it back in a later
            // dialog opened from the same parent.
            String sign = (String) this.getView().getFormShowParameter().getCustomParam("sign");
            if (sign == null) {
                sign = getDimInfo().getDimensionNumber();
            }
            Long viewId = getViewId();

            this.getParentCache().put(sign + "viewId", viewId == null ? null : String.valueOf(viewId));
        }
    }


    /**
     * 获取缓存的视图
     */
    protected Long getCacheViewId() {
        Long cacheViewId = null;
        String sign = (String) this.getView().getFormShowParameter().getCustomParam("sign");
        if (sign == null) {
            sign = getDimInfo().getDimensionNumber();
        }
        // Builds the same key as cacheViewId and returns null when nothing is stored under it.
        String str = this.getParentCache().get(sign + "viewId");
        if (str != null) {
            cacheViewId = Long.valueOf(str);
        }
        return cacheViewId;
    }

    protected IPageCache getParentCache() {
        // Requires the dialog to have a parent view.
        return this.getView().getParentView().getService(IPageCache.class);
    }


    /**
     * 判断该维度是否需要根据权限过滤成员
     */
    protected boolean isNeedPerm() {
        // Permission filtering applies only when the dimension qualifies and the caller passed
        // isNeedPermCheck as "1"; any other value, or none, turns it off.
        dimInfo = this.getDimInfo();
        // 系统维度仅needPermDim中的需要校验，自定义维度均需校验
        List<String> needPermList = Arrays.asList(needPermDim);
        if (needPermList.contains(dimInfo.getDimensionNumber())
                || !dimInfo.isSysDimension()) {
            Object isNeedPermCheck = this.getView().getFormShowParameter().getCustomParam("isNeedPermCheck");

            if (isNeedPermCheck == null || !"1".equals(isNeedPermCheck.toString())) {
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * 是否需要显示成员简称
     */
    protected boolean isNeedShowSimpleName() {
        // Simple names apply to Entity, Account and all custom dimensions. This drives both the
        // simplename column in queries and the extra display modes.
        DimensionInfo dimInfo = this.getDimInfo();
        String dimensionNumber = dimInfo.getDimensionNumber();
        return SysDimensionEnum.Entity.getNumber().equals(dimensionNumber)
                || SysDimensionEnum.Account.getNumber().equals(dimensionNumber)
                || !dimInfo.isSysDimension();

    }

    /**
     * Fills the show-type combo with five display modes; for dimensions without simple names the
     * combo is left untouched.
     */
    protected void setShowTypeComoItem() {
        if (!isNeedShowSimpleName()) {
            return;
        }

        List<ComboItem> comboItems = new ArrayList<>();
        comboItems.add(new ComboItem(new LocaleString(RangeF7ShowTypeEnum.NUMNAME.getName()),
                RangeF7ShowTypeEnum.NUMNAME.getValue()));
        comboItems.add(new ComboItem(new LocaleString(RangeF7ShowTypeEnum.NUMSIMNAME.getName()),
                RangeF7ShowTypeEnum.NUMSIMNAME.getValue()));
        comboItems.add(new ComboItem(new LocaleString(RangeF7ShowTypeEnum.NUMBER.getName()),
                RangeF7ShowTypeEnum.NUMBER.getValue()));
        comboItems.add(new ComboItem(new LocaleString(RangeF7ShowTypeEnum.NAME.getName()),
                RangeF7ShowTypeEnum.NAME.getValue()));
        comboItems.add(new ComboItem(new LocaleString(RangeF7ShowTypeEnum.SIMNAME.getName()),
                RangeF7ShowTypeEnum.SIMNAME.getValue()));

        ComboEdit comboEdit = (ComboEdit) this.getControl(SHOWTYPE);
        comboEdit.setComboItems(comboItems);
    }


    /**
     * 设置不同的展示方式
     *
     * @param entry    要设置的树节点
     * @param node     成员Map
     * @param showType 展示方式
     */
    protected void setNodeTextByShowType(TreeNode entry, Map<String, String> node, String showType) {
        // 简称为空时用名称代替
        String simpleName = node.get("simplename");
        // A blank simple name is replaced by the name in the caller's map, so modes "3" and "4"
        // never show an empty label.
        if(kd.bos.dataentity.utils.StringUtils.isBlank(simpleName))
            node.put("simplename",node.get("name"));
        // Code "0" gives number and name, "1" number, "2" name, "3" number and simple name, "4"
        // simple name. Parts are joined by a space, unlike the "!" used in getTreeNode, and any
        // other code leaves the text unchanged.
        switch (showType) {
            case "0":
                entry.setText(node.get("number") + " " + node.get("name"));
                break;
            case "1":
                entry.setText(node.get("number"));
                break;
            case "2":
                entry.setText(node.get("name"));
                break;
            case "3":
                entry.setText(node.get("number") + " " + node.get("simplename"));
                break;
            case "4":
                entry.setText(node.get("simplename"));
                break;
            default:
        }

    }

    @Override
    public void afterSetBgDefaultField() {
        super.afterSetBgDefaultField();
        String dimensionNumber = this.getDimInfo().getDimensionNumber();
        if(!SysDimensionEnum.Entity.getNumber().equals(dimensionNumber)){
            this.getView().setVisible(false,CONTROL_DIMVIEW);
        }
    }

}
