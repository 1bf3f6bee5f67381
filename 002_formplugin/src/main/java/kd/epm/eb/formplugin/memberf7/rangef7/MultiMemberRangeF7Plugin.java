/*
 * Runs a multi-select member picker dialog: it reads the model, dimension number and a
 * Base64-serialized RangeF7Param from the show parameters, caches them in the page cache, then
 * fills the range combos, the view field, a custom-property tree and the member tree, and preloads
 * the right-hand selected entry. Users move tree nodes into that entry, reorder or delete rows,
 * and search either tree with previous/next stepping. Page-cache keys hold each tree's root JSON,
 * its flattened node list, the search hits and the focus index, so later events can read them
 * back. On OK the entry goes back to the parent, either as the raw collection or as a
 * RowColDimMember, and changing the float flag, view or show type rebuilds the trees and the
 * entry.
 */
package kd.epm.eb.formplugin.memberf7.rangef7;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.memberF7.F7PatternEnum;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.enums.F7RangeTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.DimMembActionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.EpmTreeUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.action.ActionFactory;
import kd.epm.eb.formplugin.dimension.action.IAction;
import kd.epm.eb.formplugin.memberf7.BaseF7Plugin;
import kd.epm.eb.formplugin.memberf7.entity.DimensionInfo;
import kd.epm.eb.formplugin.utils.DimensionUtil;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.RowColDimMember;
import kd.epm.eb.common.var.TemplateVarCommonUtil;
import kd.epm.eb.common.var.TemplateVarUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 描述: 多选F7的自定义控件插件。
 */

public class MultiMemberRangeF7Plugin extends BaseF7Plugin implements BeforeF7SelectListener, EbMembPerm, TreeNodeCheckListener {

    //控件
    public static final String DIM_NAME = "dimname";
    /**
     * Form keys and page-cache keys shared by the event handlers below; a constant may name a
     * control, an entry column and a cache entry all at once.
     */
    public static final String ROOTID = "rootid";
    public static final String MEMBERF7VIEW_TREEID = "membertreeap";
    /**
     * Key of the custom-property tree; registerListener only attaches to it when the form has that
     * control.
     */
    private static final String TREE_PROPERTY = "definetree";
    public static final String MEMBERLIST = "memberlist";
    /**
     * Page-cache key for the flattened property and property-value maps; bulidDefinePeopertiesTree
     * writes it only on init, and getStringCache, getCachePropList and the float toggle read it.
     */
    private static final String PROPERTYlIST = "propertylist";
    public static final String MEMRANGDECOMBO = "memrangdecombo";
    /**
     * Page-cache keys for the member tab's search state: ROWLIST holds the hit nodes as a JSON
     * array and FOCUS holds the current hit index as byte-serialized Integer.
     */
    private static final String ROWLIST = "rowlist";
    private static final String FOCUS = "focus";
    /**
     * Same search state as ROWLIST and FOCUS but for the property tab, so each tab keeps its own
     * hits and position.
     */
    private static final String P_ROWLIST = "propertyRowlist";
    private static final String P_FOCUS = "propertyfocus";
    /**
     * Page-cache keys for each tree's root as JSON; search and previous/next rewrite them after
     * expanding nodes so the opened flags persist.
     */
    protected static final String TREEROOT = "treeroot";
    private static final String PROPERTY_ROOT = "propertyRoot";
    private static final int MAXTREELEVEL = 20;
    private static final String ADD_SELECT = "addoneb";
    private static final String ADD_ALL = "addallb";
    private static final String DEL_SELECT = "deloneb";
    private static final String DEL_ALL = "delallb";
    private static final String BTN_OK = "btnok";
    private static final String BTN_CLOSE = "btnclose";
    /**
     * The click handler tells the direction from the key suffix: "imageup" and "def_imageup" end
     * with "up" and step back, "imagedown" and "def_imagedown" step forward.
     */
    private static final String PRE = "imageup";
    private static final String NEXT = "imagedown";
    private static final String P_PRE = "def_imageup";
    private static final String P_NEXT = "def_imagedown";

    //实体
    protected static final String entryentity = "entryentity1";
    /**
     * Column keys of the right-hand selected entry (entryentity1); initRightTree writes map keys
     * straight into columns, so the maps built below must use these names.
     */
    protected static final String mnum = "number";
    protected static final String mname = "name";
    protected static final String mid = "mid";
    protected static final String scope = "scope";
    protected static final String pid = "pid";
    protected static final String mlongnum = "longnumber";
    protected static final String memberid = "memberid";
    protected static final String type = "type";
    protected static final String typename = "typename";

    private static final String BTN_UP = "btnup";
    private static final String BTN_DOWN = "btndown";
    /**
     * Page-cache key holding the entry collection as Base64, snapshotted when the dialog opens;
     * Close returns it when returnDataByCancel is set and no memberInfo was passed.
     */
    private static final String CACHE_ENTRYROW = "cache_entryrow";
    private static final String ADD_FAST = "check_quickaddnew";
    private static final String DEFAULT_PARENT = "defaultparent";
    private static final String IS_FLOAT = "check_isfloat";
    private static final String TAB_CONTROL = "tabap1";
    private static final String TAB_MEMBER = "tabpageap3";
    private static final String TAB_PROPERTY = "tabpageap";

    /**
     * Member tables whose dimensions can show the custom-property tab; bulidDefinePeopertiesTree
     * checks the dimension's member key against this set.
     */
    private static final Set<String> hasPropertyDimTable = new HashSet<>(Arrays.asList("epm_entitymembertree", "epm_userdefinedmembertree"));
    /**
     * Restored lazily by getParams from the "params" page-cache entry when the field is null.
     */
    private RangeF7Param params; // 弹出参数

    /**
     * Wires F7 filtering for the view and default-parent fields, node-check events on both trees,
     * hyperlink clicks in the entry, the twelve button keys and the two search boxes; the property
     * tree and its search box are optional and only wired when present.
     */
    @Override
    public void registerListener(EventObject e) {
        BasedataEdit basedataEdit = this.getControl("dimview");
        basedataEdit.addBeforeF7SelectListener(this);
        BasedataEdit basedataEdit1 = this.getControl("defaultparent");
        basedataEdit1.addBeforeF7SelectListener(this);

        TreeView tree = this.getControl(MEMBERF7VIEW_TREEID);
        tree.addTreeNodeCheckListener(this);

        EntryGrid control = this.getControl(entryentity);
        control.addHyperClickListener(this);

        TreeView deftree = this.getControl(TREE_PROPERTY);
        if (deftree != null) {
            deftree.addTreeNodeCheckListener(this);
        }

        this.addClickListeners(ADD_SELECT, ADD_ALL, DEL_SELECT, DEL_ALL, BTN_OK, BTN_CLOSE, PRE, NEXT, P_PRE, P_NEXT, BTN_UP, BTN_DOWN);
        Search se = (Search) this.getControl("searchap");
        se.addEnterListener(this);

        Search sep = (Search) this.getControl("def_searchap");
        if (sep != null) {
            sep.addEnterListener(this);
        }
    }

    //查找成员，找到第一个找到的节点及展开到该节点时的所有展开节点
    private void searchMember(String text) {
        // Searches the active tab's cached tree, collecting every node whose text contains the
        // text case-insensitively, in depth-first pre-order. When there are hits it expands the
        // path to the first one, focuses it, and caches the hit list, focus index 0 and the
        // updated root so the previous/next buttons can step through them.
        TreeNode root = clearColor();
        TreeView mTree = this.getTreeView();
        List<TreeNode> treeNodes = new ArrayList<>(10);
        boolean isProperty = isProperty();

        // On the property tab only the root's children are searched, so the root node itself can
        // never be a hit.
        if (isProperty) {
            List<TreeNode> children = root.getChildren();
            if (children != null) {
                for (TreeNode child : children) {
                    getTreeNodeListByText(child, treeNodes, text);
                }
            }
        } else {
            getTreeNodeListByText(root, treeNodes, text);
        }

        if (treeNodes.size() > 0) {
            Set<TreeNode> alltreeNodes = new HashSet<>(16);
            // Only the first hit's path nodes are expanded, and among them only those that have
            // children.
            alltreeNodes.addAll(root.getChildPathNodes(treeNodes.get(0).getId()));
            for (TreeNode treeNode : alltreeNodes) {
                List<TreeNode> children = treeNode.getChildren();
                if (children != null && children.size() > 0) {
                    treeNode.setIsOpened(true);
                    mTree.expand(treeNode.getId());
                }
            }

            // Hits are kept in pre-order; for hits [A, B, C] the focus starts at 0 (A), and one
            // NEXT click moves it to index 1 (B).
            getPageCache().put(isProperty ? P_ROWLIST : ROWLIST, SerializationUtils.toJsonString(treeNodes.toArray()));

            TreeNode firstMatch = treeNodes.get(0);
            getPageCache().put(isProperty ? P_FOCUS : FOCUS, ObjectSerialUtil.toByteSerialized(0));
            mTree.focusNode(firstMatch);
            // The root is re-cached because setIsOpened changed flags on its nodes.
            getPageCache().put(isProperty ? PROPERTY_ROOT : TREEROOT, SerializationUtils.toJsonString(root));
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "MultiMemberRangeF7Plugin_1", "epm-eb-formplugin"));
        }
    }

    /**
     * Builds the left-tree rows: filters from getQfilters plus enable = 1, the dimension-specific
     * filters below, and a query sorted by level then dseq. Every branch selects a memberid
     * column, either a real one from eb_viewmember or id aliased as memberid, so later code can
     * read memberid uniformly.
     */
    @Override
    protected List<DynamicObject> getViewMember() {
        List<QFilter> queryQfilter = getQfilters();
        queryQfilter.add(new QFilter("enable", "=", "1"));
        String memberKey = getDimInfo().getMemberKey();

        // 科目：dataset 过滤同时包含 dataset 为 0 的数据
        if (SysDimensionEnum.Account.getNumber().equals(getDimInfo().getDimensionNumber())) {
            // Only filters whose property is dataset are widened, each becoming (original or
            // dataset = 0); other filters stay untouched.
            for (QFilter qFilter : queryQfilter) {
                if ("dataset".equals(qFilter.getProperty())) {
                    qFilter.or(new QFilter("dataset", "=", 0L));
                }
            }
        }

        // Base columns; simplename, use and memberid are appended below depending on dimension and
        // view.
        StringBuilder selectFields = new StringBuilder("id,number,name,aggoprt,level,parent,isleaf,dseq,longnumber");

        Long viewId = this.getViewId();
        // A null view id stops here with a tip and an empty list, before any query runs.
        if (viewId == null) {
            this.getView().showTipNotification(ResManager.loadKDString("该维度不存在选择的视图", "MultiMemberRangeF7Plugin_2", "epm-eb-formplugin"));
            return new ArrayList<>();
        }

        if (isNeedShowSimpleName()) {
            selectFields.append(",simplename");
        }
        // The metric member table adds the use column, and the isMetric cache flag ("1" or "0")
        // tells initTree, getRightMemb and rightSetValue whether to carry that column.
        if (memberKey.equals(SysDimensionEnum.Metric.getMemberTreemodel())) {
            selectFields.append(",use");

            this.getPageCache().put(isMetric, "1");

        } else {
            this.getPageCache().put(isMetric, "0");
        }

        // 变动类型：取所选视图及公共（view 为 0）的成员
        if (SysDimensionEnum.ChangeType.getNumber().equals(getDimInfo().getDimensionNumber())) {
            // ChangeType reads its view straight from the dimview field; with no view the result
            // is empty, and with view id 0 no model or view filter is added at all.
            DynamicObject view = (DynamicObject) this.getModel().getValue("dimview");
            if (view == null) {
                return new ArrayList<>(16);
            }
            viewId = view.getLong("id");

            // Keeps rows of the chosen view, rows with view 0, and rows with parent 0, all within
            // the model.
            if (0 != viewId) {
                selectFields.append(",id as memberid");
                QFilter qf = new QFilter("view", "=", viewId);
                QFilter qf1 = new QFilter("view", "=", 0L);
                QFilter qFilter = new QFilter("parent", "=", 0L);

                queryQfilter.add(new QFilter("model", "=", getDimInfo().getModelId()));
                queryQfilter.add(qf.or(qf1).or(qFilter));
            }
        } else {
            // Entity members flagged as offset entries are excluded.
            if (SysDimensionEnum.Entity.getNumber().equals(getDimInfo().getDimensionNumber())) {
                queryQfilter.add(new QFilter("isoffsetentry", "=", false));
            }

            // 有视图时查视图成员表
            if (0 != viewId) {
                // A nonzero view switches the query to the eb_viewmember table filtered by view,
                // where memberid is a real column pointing at the dimension member.
                memberKey = "eb_viewmember";
                selectFields.append(",memberid");
                queryQfilter.add(new QFilter("view", "=", viewId));
            } else {
                // Without a view the dimension's own table is queried and its id doubles as
                // memberid.
                selectFields.append(",id as memberid");
                queryQfilter.add(new QFilter("dimension", "=", getDimInfo().getDimensionId()));
            }
        }

        // The query runs again when oldHashCode is 0 or differs from the hash of table, columns
        // and filters; otherwise the collection already held in query is reused.
        int hashCode = Objects.hash(memberKey, selectFields, queryQfilter);
        if (0 == this.oldHashCode || this.oldHashCode != hashCode) {
            query = QueryServiceHelper.query(memberKey, selectFields.toString(), queryQfilter.toArray(new QFilter[0]), "level ,dseq");
        }

        List<DynamicObject> viewMembers;
        // The result is a new ArrayList, so callers may add to or remove from it without changing
        // the cached query collection.
        if (query != null) {
            viewMembers = new ArrayList<>(query.size());
            viewMembers.addAll(query);
        } else {
            viewMembers = new ArrayList<>();
        }

        return viewMembers;
    }

    /**
     * Hash of the last query inputs, compared in getViewMember to decide whether to query again.
     */
    private int oldHashCode = 0;
    /**
     * Last member query result, shared between getViewMember calls and released in destory.
     */
    private DynamicObjectCollection query = null;

    /**
     * Releases the cached member rows after the base class teardown.
     */
    @Override
    public void destory() {
        super.destory();

        if (this.query != null) {
            this.query.clear();
            this.query = null;
        }
    }

    //递归查找文本包含关键字的节点
    private List<TreeNode> getTreeNodeListByText(TreeNode node, List<TreeNode> treeNodes, String text) {
        // Pre-order recursion: the node is tested before its children, both sides are lowercased,
        // and matches are appended to the list passed in, which is also returned.
        if (node.getText().toLowerCase().contains(text.toLowerCase())) {
            treeNodes.add(node);
        }

        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                getTreeNodeListByText(child, treeNodes, text);
            }
        }

        return treeNodes;
    }

    /**
     * Parses and returns the active tab's cached tree root (PROPERTY_ROOT or TREEROOT);
     * searchMember and treeNodeCheck call it.
     */
    private TreeNode clearColor() {
        boolean isProperty = isProperty();
        String serial = getPageCache().get(isProperty ? P_FOCUS : FOCUS);
        TreeNode root = SerializationUtils.fromJsonString(getStringCache(true), TreeNode.class);
        if (StringUtils.isEmpty(serial)) {
            return root;
        }
        return root;
    }

    /**
     * Initializes the dialog in a fixed order: dimension info and params first, then range combos,
     * view, float controls, property tree, selected entry and member tree. The property tree runs
     * before initRightEntity because getRightMemb reads the property list it caches, and
     * setMultiViewVisible runs before setMenberTree because the member query reads the dimview
     * value it sets.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        dimInfo = getDimInfo();
        cacheDimInfo();

        //取出初始化参数
        Long modelid = getInitModelId();
        // Without a model id the dialog is left empty with no message.
        if (modelid == null || modelid == 0) {
            return;
        }

        // The dimension number and the parameter string are both required; each missing one stops
        // setup with a tip.
        String dimNumber = (String) this.getView().getFormShowParameter().getCustomParam("dimensionNumber");
        if (StringUtils.isEmpty(dimNumber)) {
            this.getView().showTipNotification(ResManager.loadKDString("指定查询的维度不存在，请检查", "MultiMemberRangeF7Plugin_3", "epm-eb-formplugin"));
            return;
        }

        //取出参数对象
        String parameter = (String) this.getView().getFormShowParameter().getCustomParam("parameter");
        if (StringUtils.isEmpty(parameter)) {
            this.getView().showTipNotification(ResManager.loadKDString("参数为空，请检查", "MultiMemberRangeF7Plugin_4", "epm-eb-formplugin"));
            return;
        }
        // The raw Base64 string is cached before deserializing, so getParams can restore the
        // object in later events.
        cacheParams(parameter);
        this.params = SerializationUtils.deSerializeFromBase64(parameter);

        // The member table key comes from the dimension number, while name, number and id come
        // from the model's dimension row.
        String memberkey = DimensionServiceHelper.getMemberKeyByDimNum(dimNumber);
        DynamicObject dim = DimensionServiceHelper.queryDimensionByNumber(modelid, "id,number,name", dimNumber);
        this.getModel().setValue(DIM_NAME, dim.getString("name"));

        //把值放到缓存中
        this.getDimInfo().setModelId(modelid);
        // These setters change the object held in dimInfo, so later getDimInfo calls in this event
        // see the filled-in values.
        this.getDimInfo().setDimensionNumber(dim.getString("number"));
        this.getDimInfo().setDimensionId(dim.getLong("id"));
        this.getDimInfo().setMemberKey(memberkey);

        //设置范围下拉框
        setRangeComboItem();

        //是否允许修改视图
        setViewEnable();
        //视图可见
        setMultiViewVisible();
        //显示方式
        this.setShowTypeComoItem();

        //浮动
        canSetFloat();

        //填充定义属性数据
        bulidDefinePeopertiesTree(true);
        // true means the entry is filled from conditions, parent cache or memberInfo when any are
        // found.
        initRightEntity(true);

        //填充树
        setMenberTree();

        //缓存成员信息
        cacheMember();

        // Runs last so the row-level scope locks apply to rows that initRightEntity just created.
        setDefaultState();
    }

    //父页面是否为采集配置
    private boolean isCollection() {
        // True when the parent form is eb_collectionconfig; that mode hides the range combo and
        // sets scopes by leaf status in modifyByScope.
        IFormView view = this.getView().getParentView();
        return "eb_collectionconfig".equals(view.getEntityId());
    }

    /**
     * True when the parent form is eb_floatsetting; that mode enables the history-scope handling
     * and range checks in backDataAndClose and initRightTree.
     */
    private boolean isFloatSetting() {
        IFormView view = this.getView().getParentView();
        return "eb_floatsetting".equals(view.getEntityId());
    }

    /**
     * Picks the range list by precedence: a configured user range first, then the MINI range type,
     * then the permission-checked list, then the full list. Only the first three also fill the
     * entry's scope combo; bindRange fills the header combo alone.
     */
    private void setRangeComboItem() {
        F7RangeTypeEnum rangeType = this.getParams().getRangeType();
        List<String> userRange = this.getParams().getUserRange();
        if (userRange != null && userRange.size() > 0) {
            //配置的范围
            this.setUserRange(userRange);
        } else if (rangeType != null && F7RangeTypeEnum.MINI.getNumber().equals(rangeType.getNumber())) {
            //指定的范围： 系统内置
            bindRangeMini();
        } else if (isNeedPerm()) {
            //需要权限校验的范围
            bindRangeCheckPerm();
        } else {
            //其余, 包含系统内置的维度
            bindRange();
        }
    }

    /**
     * Each entry of userRange must parse as an int known to RangeEnum; its label comes from
     * RangeEnum and its value stays the given string. For ["10", "90"] both combos get two items
     * and "10" becomes the header default.
     */
    private void setUserRange(List<String> userRange) {
        ComboEdit rangeEdit = this.getControl("memrangdecombo");
        ComboEdit rangeEditEntry = this.getControl("scope");

        List<ComboItem> items = new ArrayList<>(16);
        for (String index : userRange) {
            items.add(new ComboItem(new LocaleString(RangeEnum.getRangeByVal(Integer.parseInt(index)).getName()), index));
        }
        rangeEdit.setComboItems(items);
        rangeEditEntry.setComboItems(items);
        //默认范围设置
        this.getModel().setValue(MEMRANGDECOMBO, userRange.get(0));
    }

    /**
     * Sets the float-related controls by the pattern index. FLOAT enables the float checkbox,
     * NORANGE hides every range and quick-add control, and NORMAL hides the float and quick-add
     * controls but keeps the range combo enabled.
     */
    public void canSetFloat() {
        String index = this.getParams().getPattern().getIndex();
        if (F7PatternEnum.FLOAT.getIndex().equals(index)) {
            this.getView().setEnable(true, IS_FLOAT);
            if (this.getDimInfo() != null) {
                // Quick-add and default-parent controls show only for the user-defined member
                // table; the parent field starts disabled there.
                boolean isUserDefined = "epm_userdefinedmembertree".equals(this.getDimInfo().getMemberKey());
                this.getView().setVisible(isUserDefined, ADD_FAST, DEFAULT_PARENT);
                this.getView().setEnable(!isUserDefined, DEFAULT_PARENT);
                // A serialized member with a default parent pre-fills that parent, ticks quick add
                // and enables the parent field; this reads the params field directly, so params
                // must already be set.
                if (isUserDefined && this.params.getMemberInfo() != null) {
                    RowColDimMember member = SerializationUtils.deSerializeFromBase64(this.params.getMemberInfo());
                    IDimensionMember defaultParent = member.getDefaultParent();
                    if (defaultParent != null) {
                        this.getModel().setValue(DEFAULT_PARENT, defaultParent.getId());
                        this.getModel().setValue(ADD_FAST, true);
                        this.getView().setVisible(true, ADD_FAST, DEFAULT_PARENT);
                        this.getView().setEnable(true, DEFAULT_PARENT);
                    }
                }
            }

            // Without checkFloat the float box starts unticked and both range combos are hidden.
            if (this.getParams().isCheckFloat()) {
                this.getModel().setValue(IS_FLOAT, true);
            } else {
                this.getView().setVisible(Boolean.FALSE, "memrangdecombo", "scope");
                this.getModel().setValue(IS_FLOAT, false);
            }
        } else if (F7PatternEnum.NORANGE.getIndex().equals(index)) {
            // NORANGE hides both the header range combo and the entry scope column.
            this.getView().setVisible(Boolean.FALSE, ADD_FAST, DEFAULT_PARENT, "scope", IS_FLOAT, "memrangdecombo");
        } else if (F7PatternEnum.NORMAL.getIndex().equals(index)) {
            // NORMAL shows no float or quick-add controls, whatever the member table is.
            this.getView().setVisible(Boolean.FALSE, ADD_FAST, DEFAULT_PARENT, IS_FLOAT);
            this.getView().setEnable(Boolean.TRUE, "memrangdecombo");
        }
    }

    /**
     * Stores the raw Base64 parameter string so getParams can rebuild the object later.
     */
    private void cacheParams(String params) {
        this.getPageCache().put("params", params);
    }

    /**
     * Returns the field when set, otherwise rebuilds it from the "params" page-cache entry;
     * returns null only if neither exists.
     */
    private RangeF7Param getParams() {
        if (this.params != null) {
            return this.params;
        }
        String info = this.getPageCache().get("params");
        if (info != null) {
            this.params = SerializationUtils.<RangeF7Param>deSerializeFromBase64(info);
        }
        return this.params;
    }

    // 根据已选成员查询其所属视图
    private Long getSelectMemberView() {
        // Finds a view for ChangeType from the selected rows: it collects their memberid values,
        // reads their views from the change-type member table, and takes the first nonzero view in
        // result order, also caching it as defaultViewId. With any rows it also snapshots the
        // entry into CACHE_ENTRYROW; with none, or no nonzero view, it returns 0.
        Long viewId = 0L;
        DynamicObjectCollection doc = this.getModel().getEntryEntity(entryentity);
        if (doc != null && doc.size() > 0) {
            Set<Long> ids = new HashSet<>(16);
            for (DynamicObject dynamicObject : doc) {
                ids.add(dynamicObject.getLong("memberid"));
            }

            // An IN filter on every selected memberid; duplicates collapse because the ids are
            // gathered in a set.
            DynamicObjectCollection query = QueryServiceHelper.query("epm_changetypemembertree", "view", new QFilter[]{new QFilter("id", "in", ids)});
            for (DynamicObject dynamicObject : query) {
                Long memberView = dynamicObject.getLong("view");
                // defaultViewId is later compared in propertyChanged to decide whether switching
                // back to this view refills the entry.
                if (memberView != null && memberView != 0) {
                    viewId = memberView;
                    this.getPageCache().put("defaultViewId", viewId.toString());
                    break;
                }
            }
            // The entry snapshot is written here too, so Close can return it even for change
            // types.
            this.getPageCache().put(CACHE_ENTRYROW, SerializationUtils.serializeToBase64(doc));
            return viewId;
        }
        return viewId;
    }

    /**
     * Saves the entry as Base64 under CACHE_ENTRYROW only when it has rows, so Close can hand back
     * the original selection.
     */
    private void cacheMember() {
        DynamicObjectCollection doc = this.getModel().getEntryEntity(entryentity);
        if (doc != null && doc.size() > 0) {
            this.getPageCache().put(CACHE_ENTRYROW, SerializationUtils.serializeToBase64(doc));
        }
    }

    /**
     * The view field is editable only when the params allow view changes.
     */
    private void setViewEnable() {
        boolean enable = Boolean.FALSE;
        if (this.params.isEnableView()) {
            enable = Boolean.TRUE;
        }
        this.getView().setEnable(enable, "dimview");
    }

    /**
     * Chooses the dimview value and whether it shows. Dimensions in noViewDimNums keep the field
     * hidden and unset. Any other dimension with no initial view id gets the base view, and the
     * field shows only when params.isShowView is also true.
     */
    private void setMultiViewVisible() {
        boolean visible = Boolean.TRUE;
        String dimNumber = this.getDimInfo().getDimensionNumber();
        Long viewId = this.getInitViewId();
        Long modelId = this.getInitModelId();

        Long baseViewId = DimensionViewServiceHelper.getInstance().queryBaseViewIdByNumber(modelId, dimNumber);
        if (noViewDimNums.contains(dimNumber)) {
            visible = Boolean.FALSE;
        } else if (SysDimensionEnum.ChangeType.getNumber().equals(dimNumber)) {
            // 依次取缓存视图、已选成员所属视图、基础视图
            Long cacheViewId = getCacheViewId();
            // For ChangeType the precedence is: view cached in the parent page, then the initial
            // view parameter, then the view of already selected members, then the base view.
            if (cacheViewId != null) {
                viewId = cacheViewId;
            }
            // A cached view replaces the initial parameter even when that parameter was nonzero.
            if (viewId == 0L) {
                viewId = getSelectMemberView();
            }
            if (viewId == 0L) {
                // A base view id of 0 shows a tip and returns before the visibility line runs,
                // leaving the field as it was.
                if (0 == baseViewId) {
                    this.getView().showTipNotification(ResManager.loadKDString("维度视图不存在或已被删除", "MultiMemberRangeF7Plugin_5", "epm-eb-formplugin"));
                    return;
                }
                this.getModel().setValue("dimview", baseViewId);
            } else {
                this.getModel().setValue("dimview", viewId);
            }
        } else if (viewId == 0 && !noViewDimNums.contains(dimNumber)) {
            // A zero initial view falls back to the model's base view for this dimension.
            visible = Boolean.TRUE;
            this.getModel().setValue("dimview", baseViewId);
        } else {
            this.getModel().setValue("dimview", viewId);
        }
        // Even a dimension with views stays hidden unless params.isShowView is true.
        this.getView().setVisible(visible && this.params.isShowView(), "dimview");
    }

    /**
     * Writes the current view id to the parent page cache under sign + "viewId", using the
     * dimension number when sign is null; with sign null and dimension "Account" the key is
     * "AccountviewId". Nothing is written when dimview is empty.
     */
    @Override
    protected void cacheViewId() {
        DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("dimview");
        if (dynamicObject != null) {
            String sign = this.getParams().getSign();
            if (sign == null) {
                sign = this.getDimInfo().getDimensionNumber();
            }
            Long viewId = this.getViewId();
            this.getParentCache().put(sign + "viewId", viewId == null ? null : viewId.toString());
        }
    }

    /**
     * Reads the same parent-cache key that cacheViewId writes, returning null when absent and
     * throwing if the stored text is not a valid long.
     */
    @Override
    protected Long getCacheViewId() {
        Long cacheViewId = null;
        String sign = this.getParams().getSign();
        if (sign == null) {
            sign = this.getDimInfo().getDimensionNumber();
        }
        String str = this.getParentCache().get(sign + "viewId");
        if (str != null) {
            cacheViewId = Long.valueOf(str);
        }
        return cacheViewId;
    }

    /**
     * 获取维度信息，优先取缓存
     */
    @Override
    protected DimensionInfo getDimInfo() {
        // The field wins. Otherwise a Base64 copy under "dimInfo" is deserialized on every call
        // without being stored in the field, so changes to that copy are lost. Failing both, a new
        // info is built from the model and dimensionNumber parameters.
        if (this.dimInfo != null) {
            return this.dimInfo;
        }

        String info = this.getPageCache().get("dimInfo");
        if (info != null) {
            return SerializationUtils.deSerializeFromBase64(info);
        }

        Long modelId = this.getInitModelId();
        String dimensionNumber = (String) this.getView().getFormShowParameter().getCustomParam("dimensionNumber");
        return new DimensionInfo(modelId, dimensionNumber);
    }

    /**
     * Applies locks after the entry is filled: it renames the selected tab, then fixes the range
     * from defaultRange, collection config, property rows and the metric dimension. It also shows
     * the type column only when needShowType is "true"; a missing parameter parses to false.
     */
    protected void setDefaultState() {
        TabPage tp = this.getControl("tabpageap1");
        tp.setText(new LocaleString(ResManager.loadKDString("已选", "MultiMemberRangeF7Plugin_6", "epm-eb-formplugin")));

        // A fixed default range sets and disables the header combo and hides the per-row scope
        // column.
        RangeEnum defaultRange = this.params.getDefaultRange();
        if (defaultRange != null) {
            this.getModel().setValue(MEMRANGDECOMBO, defaultRange.getIndex());
            this.getView().setEnable(Boolean.FALSE, MEMRANGDECOMBO);
            this.getView().setVisible(Boolean.FALSE, "scope");
        }

        // 采集配置隐藏范围
        if (isCollection()) {
            // Under collection config, scope is disabled row by row for rows present now; rows
            // added later get their lock from rightSetValue.
            DynamicObjectCollection entity = this.getModel().getEntryEntity(entryentity);

            for (int i = 0; i < entity.size(); i++) {
                this.getView().setEnable(Boolean.FALSE, i, "scope");
            }
            this.getView().setVisible(Boolean.FALSE, "memrangdecombo");
        }

        // Property rows (type equal to the Property index) keep a fixed scope; the containsKey
        // check skips entity types without a type column.
        DynamicObjectCollection entity = this.getModel().getEntryEntity(entryentity);

        for (int i = 0; i < entity.size(); i++) {
            DynamicObject dynamicObject = entity.get(i);
            DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
            if (properties.containsKey("type")) {
                String type = dynamicObject.getString("type");
                if (RangeF7PropertyCataEnum.Property.getIndex().equals(type)) {
                    this.getView().setEnable(Boolean.FALSE, i, "scope");
                }
            }
        }

        if (SysDimensionEnum.Metric.getNumber().equals(this.getDimInfo().getDimensionNumber())) {
            this.getView().setEnable(false, MEMRANGDECOMBO);
            // Row index -1 disables the scope column for every row of the metric dimension.
            this.getView().setEnable(false, -1, "scope");
        }

        String needShowType = (String) this.getView().getFormShowParameter().getCustomParam("needShowType");
        this.getView().setVisible(Boolean.parseBoolean(needShowType), "type");
    }

    /**
     * Routes every registered button by control key. Add and move buttons work on the active tab's
     * tree and cached lists, delete buttons change the entry, OK and Close hand data back to the
     * parent, and the arrow buttons step through cached search hits.
     */
    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();

        final IDataModel model = this.getModel();
        DynamicObjectCollection doc = model.getEntryEntity(entryentity);
        if (ADD_SELECT.equals(key) || ADD_ALL.equals(key)) {
            // Add reads the active tab's flattened node list from cache (MEMBERLIST or
            // PROPERTYlIST); Add Selected also needs at least one checked node, while Add All only
            // needs the list.
            String mlist = getStringCache(false);
            this.getPageCache().put("key", key);

            List<String> ids = getSelectIds();
            if (mlist == null || (ids.size() == 0 && ADD_SELECT.equals(key))) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择需要操作的数据。", "MultiMemberRangeF7Plugin_7", "epm-eb-formplugin"));
                return;
            }

            MoveMember(mlist, key, model, doc);

        } else if (DEL_SELECT.equals(key)) {
            // Deleting rows clears the default parent, since its picker offers only ancestors of
            // the selected members.
            model.setValue(DEFAULT_PARENT, null);
            EntryGrid eg = this.getControl(entryentity);
            @SuppressWarnings("deprecation")
            int row = eg.getEntryState().getFocusRow();
            if (row < 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "MultiMemberRangeF7Plugin_8", "epm-eb-formplugin"));
                return;
            }
            // Only the focused row is removed, even when several rows are selected.
            model.deleteEntryRow(entryentity, row);
        } else if (DEL_ALL.equals(key)) {
            model.setValue(DEFAULT_PARENT, null);
            model.deleteEntryData(entryentity);
        } else if (BTN_OK.equals(key)) {
            backDataAndClose(doc);
        } else if (BTN_CLOSE.equals(key)) {
            // With returnDataByCancel, Close returns the original memberInfo when present, else
            // the entry snapshot; if neither exists nothing is returned. Without the flag it
            // returns null, and the dialog always closes.
            if (this.getParams().isReturnDataByCancel()) {
                if (this.getParams().getMemberInfo() != null) {
                    RowColDimMember member = SerializationUtils.deSerializeFromBase64(this.getParams().getMemberInfo());
                    this.getView().returnDataToParent(member);
                } else if (this.getPageCache().get(CACHE_ENTRYROW) != null) {
                    DynamicObjectCollection returnDoc = SerializationUtils.deSerializeFromBase64(this.getPageCache().get(CACHE_ENTRYROW));
                    this.getView().returnDataToParent(returnDoc);
                }
            } else {
                this.getView().returnDataToParent(null);
            }
            this.getView().close();
        } else if (PRE.equals(key) || NEXT.equals(key) || P_PRE.equals(key) || P_NEXT.equals(key)) {
            //pre和next处理逻辑
            String serial = getPageCache().get(isProperty() ? P_ROWLIST : ROWLIST);
            // Previous/next need a prior search on the same tab; both a missing and an unparsable
            // hit list give the same tip.
            if (StringUtils.isEmpty(serial)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先搜索需要的内容。", "MultiMemberRangeF7Plugin_9", "epm-eb-formplugin"));
                return;
            }
            TreeNode[] list = SerializationUtils.fromJsonString(serial, TreeNode[].class);
            if (list == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先搜索需要的内容。", "MultiMemberRangeF7Plugin_9", "epm-eb-formplugin"));
                return;
            }
            serial = getPageCache().get(isProperty() ? P_FOCUS : FOCUS);
            // The index was stored by searchMember as byte-serialized Integer; it is
            // bounds-checked below against the hit count.
            int oldfocus = (Integer) ObjectSerialUtil.deSerializedBytes(serial);
            int newfocus = 0;
            TreeNode oldnode = list[oldfocus];
            TreeNode newnode = new TreeNode();
            // With 3 hits and focus 1, NEXT moves to 2; a further NEXT hits the last-item tip, and
            // PREVIOUS at 0 hits the first-item tip.
            if (key.endsWith("up")) {
                if (0 == oldfocus) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "MultiMemberRangeF7Plugin_10", "epm-eb-formplugin"));
                    return;
                }
                newfocus = oldfocus - 1;
            } else {
                if ((list.length - 1) == oldfocus) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "MultiMemberRangeF7Plugin_11", "epm-eb-formplugin"));
                    return;
                }
                newfocus = oldfocus + 1;
            }
            newnode = list[newfocus];
            getPageCache().put(isProperty() ? P_FOCUS : FOCUS, ObjectSerialUtil.toByteSerialized(newfocus));

            TreeView mTree = this.getTreeView();
            // The root is parsed fresh from cache and every collapsed node with children on the
            // path to the new hit is expanded, then the root is cached again.
            TreeNode root = SerializationUtils.fromJsonString(getStringCache(true), TreeNode.class);
            List<TreeNode> childPathNodes = root.getChildPathNodes(newnode.getId());

            final TreeView expandTree = mTree;
            childPathNodes.forEach(node -> {
                List<TreeNode> children = node.getChildren();
                if (children != null && children.size() > 0 && !node.isExpend()) {
                    node.setIsOpened(true);
                    expandTree.expand(node.getId());
                }
            });

            mTree.focusNode(newnode);
            getPageCache().put(isProperty() ? PROPERTY_ROOT : TREEROOT, SerializationUtils.toJsonString(root));

        } else if (BTN_UP.equals(key) || BTN_DOWN.equals(key)) {
            // Moves the focused row one place by deleting it and inserting a copy. With rows [A,
            // B, C] and B focused, Down deletes B to get [A, C] and inserts at 2 to give [A, C,
            // B]; Up deletes B and inserts at 0 to give [B, A, C].
            EntryGrid eg = this.getControl(entryentity);
            @SuppressWarnings("deprecation")
            int row = eg.getEntryState().getFocusRow();
            if (row < 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "MultiMemberRangeF7Plugin_8", "epm-eb-formplugin"));
                return;
            }
            DynamicObjectCollection dc = this.getModel().getEntryEntity(entryentity);
            int insertIndex = 0;
            if (BTN_UP.equals(key)) {
                insertIndex = row - 1;
                if (row == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("数据已经处于第一行，无法继续上移", "MultiMemberRangeF7Plugin_12", "epm-eb-formplugin"));
                    return;
                }
            } else if (BTN_DOWN.equals(key)) {
                insertIndex = row + 1;
                if (row == (dc.size() - 1)) {
                    this.getView().showTipNotification(ResManager.loadKDString("数据已经处于最后一行，无法继续下移", "MultiMemberRangeF7Plugin_13", "epm-eb-formplugin"));
                    return;
                }
            }
            // The row is read before deletion because the copy must come from the original values.
            DynamicObject d = dc.get(row);
            model.deleteEntryRow(entryentity, row);
            int i = model.insertEntryRow(entryentity, insertIndex);
            // Only these nine columns are written to the new row.
            model.setValue(typename, d.get(typename), i);
            model.setValue(type, d.get(type), i);
            model.setValue(mid, d.get(mid), i);
            model.setValue(mname, d.get(mname), i);
            model.setValue(mnum, d.get(mnum), i);
            model.setValue(scope, d.get(scope), i);
            model.setValue(pid, d.get(pid), i);
            model.setValue(mlongnum, d.get(mlongnum), i);
            model.setValue(memberid, d.get(memberid), i);
            // A moved property row keeps its scope locked, as when it was first added.
            if (RangeF7PropertyCataEnum.Property.getIndex().equals(d.get(type))) {
                this.getView().setEnable(Boolean.FALSE, i, "scope");
            }

            // Focus and selection follow the moved row, so repeated clicks keep moving the same
            // member.
            eg.getEntryState().setFocusRow(i);
            eg.selectRows(i);
        }
    }

    /**
     * Validates the selection and returns it. Single-select allows at most one row. NORMAL pattern
     * returns the entry collection itself, caches the view, sets the "okbtn" thread-cache flag and
     * closes. Every other pattern builds a RowColDimMember with float, quick-add and
     * default-parent settings and one DefaultDimMember per row before closing.
     */
    private void backDataAndClose(DynamicObjectCollection doc) {
        if (this.getParams().isSingleSelect() && doc.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一个成员", "MultiMemberRangeF7Plugin_14", "epm-eb-formplugin"));
            return;
        }

        F7PatternEnum patternEnum = this.getParams().getPattern();
        if (F7PatternEnum.NORMAL.getIndex().equals(patternEnum.getIndex())) {
            this.getView().returnDataToParent(doc);
            cacheViewId();
            ThreadCache.put("okbtn", true);
            this.getView().close();
            return;
        }

        final IDataModel dataModel = this.getModel();
        // Both checkbox values are read as Boolean and unboxed.
        boolean isFloat = (Boolean) dataModel.getValue(IS_FLOAT);
        boolean isQuickAddnew = (Boolean) dataModel.getValue(ADD_FAST);
        // Under the FLOAT pattern, an unticked float box allows only one fixed member.
        if (!isFloat && doc.size() > 1) {
            F7PatternEnum pattern = this.getParams().getPattern();
            if (F7PatternEnum.FLOAT.getIndex().equals(pattern.getIndex())) {
                this.getView().showTipNotification(ResManager.loadKDString("当前分区已设置浮动成员，不可再选择多个固定成员", "MultiMemberRangeF7Plugin_15", "epm-eb-formplugin"));
                return;
            }
        }

        DynamicObject defaultParent = (DynamicObject) dataModel.getValue(DEFAULT_PARENT);
        // Quick add requires a default parent that has a number.
        if (isQuickAddnew && (defaultParent == null || defaultParent.getString("number") == null)) {
            this.getView().showTipNotification(ResManager.loadKDString("请设置新增成员的默认上级", "MultiMemberRangeF7Plugin_16", "epm-eb-formplugin"));
            return;
        }
        RowColDimMember member = new RowColDimMember();

        // With a default parent, the ADDCHILD action's beforeAction must pass; otherwise the
        // method returns without sending data or closing.
        if (defaultParent != null) {
            member.setDefaultParent(new DefaultDimMember(defaultParent.getLong("id"), defaultParent.getString("name"), defaultParent.getString("number"), defaultParent.getInt("dseq")));

            String dimensionId = getDimensionId();
            // The dimension id is found by model and dimension number; an empty id throws
            // KDBizException before the action is built.
            if (!StringUtils.isNotEmpty(dimensionId)) {
                throw new KDBizException(ResManager.loadKDString("获取维度信息异常:维度id为空", "MultiMemberRangeF7Plugin_19", "epm-eb-formplugin"));
            }

            DimManagerInfo dimInfo = ActionFactory.buildDim(getModelId(), Long.parseLong(dimensionId), defaultParent.getLong("id"));
            IAction action = ActionFactory.getAction(DimMembActionEnum.ADDCHILD, this.getView(), this, this.getModel(), this.getPageCache(), dimInfo);
            action.beforeAction();
            if (!action.isBeforeAction()) {
                return;
            }
        }

        member.setFloat(isFloat);
        member.setQuickAddNew(isQuickAddnew);

        // Members whose stored scope is a range name rather than a number are collected here and
        // skipped by the leaf check below.
        boolean floatSetting = isFloatSetting();
        // 范围以名称存储的历史浮动成员
        List<DefaultDimMember> defaultDimMembers = new ArrayList<>(doc.size());

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        String currentDimension = (String) this.getView().getFormShowParameter().getCustomParam("dimensionNumber");

        doc.forEach(memb -> {
            DefaultDimMember m = new DefaultDimMember();
            // 浮动设置且为组织维度时才需要type字段
            if (floatSetting && SysDimensionEnum.Entity.getNumber().equals(currentDimension)) {
                // Type is copied only for the Entity dimension under float setting.
                m.setType(memb.getString("type"));
            }
            m.setId(memb.getLong(mid));
            m.setName(memb.getString(mname));
            m.setNumber(memb.getString(mnum));
            // 兼容历史浮动成员
            if (floatSetting) {
                // Float setting tolerates scopes saved as range names; every other parent reads
                // the scope as an int.
                handleFloatHistoryMember(memb, m, defaultDimMembers);
            } else {
                m.setScope(memb.getInt(scope));
            }

            member.getMembers().add(m);
        });

        // Float setting with a user range rejects any non-leaf member whose scope is ONLY,
        // throwing KDBizException before anything is returned. History-scope members, property
        // members and numbers not found in the model cache for the current view are skipped.
        if (isFloatSetting() && CollectionUtils.isNotEmpty(member.getMembers())) {
            List<String> userRange = this.getParams().getUserRange();
            // 同时配置了可选范围和浮动属性
            if (CollectionUtils.isNotEmpty(userRange)) {
                List<IDimensionMember> members = member.getMembers();
                for (IDimensionMember iDimensionMember : members) {
                    DefaultDimMember defaultDimMember = (DefaultDimMember) iDimensionMember;
                    if (defaultDimMembers.contains(iDimensionMember)) {
                        continue;
                    }
                    if (RangeF7PropertyCataEnum.Property.getIndex().equals(defaultDimMember.getType())) {
                        continue;
                    }
                    Member memberTemp = modelCacheHelper.getMember(this.getDimInfo().getDimensionNumber(), this.getViewId(), iDimensionMember.getNumber());
                    if (memberTemp != null) {
                        // 非末级成员不允许仅选择自身
                        if (!memberTemp.isLeaf() && RangeEnum.ONLY.getIndex() == iDimensionMember.getScope()) {
                            throw new KDBizException(ResManager.loadKDString("选择了非明细成员，成员范围仅支持选择所有下级_仅明细", "MultiMemberRangeF7Plugin_21", "epm-eb-formplugin"));
                        }
                    }
                }
            }
        }

        // Data goes to the parent first, then the view is cached in the parent page, then the
        // dialog closes.
        this.getView().returnDataToParent(member);

        cacheViewId();
        this.getView().close();
    }

    /**
     * Reads scope as an int. If that throws NumberFormatException, the text is mapped by RangeEnum
     * name to its index, left unset when no name matches, and the member is recorded in
     * defaultDimMembers either way.
     */
    private void handleFloatHistoryMember(DynamicObject memb, DefaultDimMember m, List<DefaultDimMember> defaultDimMembers) {
        try {
            // 范围为数值
            m.setScope(memb.getInt(scope));
        } catch (NumberFormatException e) {
            RangeEnum rangeByName = RangeEnum.getRangeByName(memb.getString("scope"));
            if (rangeByName != null) {
                m.setScope(rangeByName.getIndex());
            }
            defaultDimMembers.add(m);
        }
    }

    /**
     * Looks up the epm_dimension row by model and the dimensionNumber parameter and returns its id
     * as text, or null when no row matches.
     */
    private String getDimensionId() {
        QFilter qf1 = new QFilter("model", "=", getModelId());
        QFilter qf2 = new QFilter("number", "=", this.getView().getFormShowParameter().getCustomParam("dimensionNumber"));
        DynamicObject dimension = QueryServiceHelper.queryOne("epm_dimension", "id,number", new QFilter[]{qf1, qf2});
        if (dimension == null) {
            return null;
        }
        return dimension.getString("id");
    }

    /**
     * Resolves the view used for queries. noViewDimNums dimensions always get 0, an empty field
     * falls back to the parent-cached view or 0, ChangeType uses the view id as is, and any other
     * view whose source is "1" maps to 0.
     */
    @Override
    protected Long getViewId() {
        dimInfo = getDimInfo();
        if (noViewDimNums.contains(dimInfo.getDimensionNumber())) {
            return 0L;
        }

        Object value = this.getModel().getValue("dimview");
        if (value == null) {
            // load cache
            Long cacheViewId = getCacheViewId();
            if (cacheViewId != null) {
                return cacheViewId;
            }
            return 0L;
        }
        DynamicObject view = (DynamicObject) value;

        // 变动类型直接取视图ID
        if (isChangeType()) {
            return view.getLong("id");
        }

        // A result of 0 makes getViewMember query the dimension's own member table instead of
        // eb_viewmember.
        if ("1".equals(view.getString("source"))) {
            return 0L;
        } else {
            return view.getLong("id");
        }
    }

    /**
     * 移动选中成员到右侧面板
     *
     * @param mlist 所有树节点列表
     * @param key   所选类型 单选或全选
     * @param model 数据模型
     * @param doc   右侧已选分录 DynamicObjectCollection
     */
    protected void MoveMember(String mlist, String key, IDataModel model, DynamicObjectCollection doc) {
        // Turns the checked nodes (or all nodes) into rows for the entry, dropping nodes that must
        // not be selected and telling the user why. The header range value becomes the scope for
        // new member rows unless modifyByScope supplies one.
        String filltypenum = (String) this.getModel().getValue(MEMRANGDECOMBO);

        //获取选中成员列表
        List<Map<String, String>> selectmemberlist = null;

        if (ADD_SELECT.equals(key)) {
            selectmemberlist = getSelectMembers(mlist, ADD_SELECT);
        } else {
            selectmemberlist = getSelectMembers(mlist, ADD_ALL);
        }

        // flag records that a node was dropped, and isVariable picks the variable-group message
        // over the root message.
        boolean flag = false;
        boolean isProperty = isProperty();
        boolean isVariable = false;
        //过滤根节点及变量分组节点
        if (selectmemberlist.size() > 0) {
            Iterator<Map<String, String>> iterator = selectmemberlist.iterator();
            while (iterator.hasNext()) {
                Map<String, String> map = iterator.next();
                // On the property tab, rows with propertyid "root" are the properties themselves;
                // only their values may be selected.
                if (isProperty) {
                    if ("root".equals(map.get("propertyid"))) {
                        iterator.remove();
                        flag = true;
                    }
                } else {
                    //指标维过滤
                    if (SysDimensionEnum.Metric.getNumber().equals(map.get(mnum))) {
                        iterator.remove();
                        continue;
                    }

                    // A row is dropped as a root when its number is not a variable of this
                    // dimension, the dimension is a system one and its parentid is "0".
                    if (!TemplateVarCommonUtil.checkIsVar(map.get(mnum), this.getDimInfo().getDimensionNumber()) && this.getDimInfo().isSysDimension()
                            && "0".equals(map.get("parentid"))) {
                        iterator.remove();
                        flag = true;
                    } else if ("11".equals(map.get("id")) || "22".equals(map.get("id")) || "33".equals(map.get("id"))) {
                        // Rows with ids 11, 22 or 33 are the variable group nodes built in
                        // setVarNodeNew and are never added.
                        iterator.remove();
                        flag = true;
                        isVariable = true;
                    }
                }
            }
        }

        // When params carry an id whitelist, member rows outside it are dropped silently; every id
        // must parse as a long here.
        if (!isProperty) {
            List<Long> filter = this.getParams().getIdQfilter();
            if (filter != null) {
                selectmemberlist = selectmemberlist.stream().filter(p -> filter.contains(Long.parseLong(p.get("id")))).collect(Collectors.toList());
            }
        }

        if (flag) {
            if (isProperty) {
                this.getView().showTipNotification(ResManager.loadKDString("自定义属性不会加入已选列表，只可选择自定义属性值。", "MultiMemberRangeF7Plugin_20", "epm-eb-formplugin"), 3000);
            } else {
                if (isVariable) {
                    this.getView().showTipNotification(ResManager.loadKDString("变量伪节点不会加入右侧已选列表", "MultiMemberRangeF7Plugin_17", "epm-eb-formplugin"), 3000);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("根节点不会加入右侧已选列表", "MultiMemberRangeF7Plugin_17", "epm-eb-formplugin"), 3000);
                }
            }
        }
        // Nothing is added when every row was filtered, though the tip above may still show.
        if (selectmemberlist.size() == 0) {
            return;
        } else {
            move2right(selectmemberlist, doc, model, filltypenum);
        }
    }

    /**
     * 获取选中成员列表
     *
     * @param mlist
     * @param key
     * @return 选中节点编码和显示名列表信息
     */
    protected List<Map<String, String>> getSelectMembers(String mlist, String key) {
        // Parses the cached node list. For Add Selected it keeps rows whose id is in the tree's
        // checked set, using the fact that HashSet.add returns false for ids already present; for
        // checked {"5", "9"} and list ids 3, 5, 9, only 5 and 9 are kept. Add All returns the
        // whole parsed list.
        List<Map<String, String>> oldmemberlist = (List<Map<String, String>>) SerializationUtils.fromJsonString(mlist, List.class);//id,number,name,parentid

        List<Map<String, String>> selectmemberlist = new ArrayList<>(16);
        // 获取树控件上选中节点
        TreeView tree = getTreeView();
        List<String> ids = tree.getTreeState().getSelectedNodeId();

        boolean isAddSelect = ADD_SELECT.equals(key);
        if (isAddSelect) {
            Set<String> idset = new HashSet<>(ids);

            for (Map<String, String> map : oldmemberlist) {
                //已在选中节点集合中的才加入
                if (!idset.add(map.get("id"))) {
                    selectmemberlist.add(map);
                }
            }
        } else {
            // Add All keeps the list order, the tree order in which the nodes were flattened.
            selectmemberlist = oldmemberlist;
        }

        //排序同选中顺序，不是树结构顺序
        if (selectmemberlist.size() > 2 && isAddSelect) {
            // With more than two rows, Add Selected reorders them to follow the checked order; one
            // or two rows keep list order.
            selectmemberlist = sortSelectMemberList(ids, selectmemberlist);
        }

        return selectmemberlist;
    }

    /**
     * Rebuilds the list by walking the checked ids in order and appending every row with that id,
     * so rows whose id was not checked are dropped; empty or null input gives an empty list.
     */
    private List<Map<String, String>> sortSelectMemberList(List<String> ids, List<Map<String, String>> selectMemberList) {
        if (ids == null || ids.isEmpty() || selectMemberList == null || selectMemberList.isEmpty()) {
            return new ArrayList<>();
        }
        List<Map<String, String>> newSelectMemberList = new ArrayList<>(16);
        for (String id : ids) {
            selectMemberList.forEach(map -> {
                String rowId = map.get("id");
                if (rowId.equals(id)) {
                    newSelectMemberList.add(map);
                }
            });
        }
        return newSelectMemberList;
    }

    /**
     * Fills only the header range combo and defaults it to ONLY.
     */
    protected void bindRange() {
        ComboEdit rangeEdit = (ComboEdit) this.getControl("memrangdecombo");
        List<ComboItem> items = new ArrayList<>(16);
        items.add(new ComboItem(new LocaleString(RangeEnum.ONLY.getName()), String.valueOf(RangeEnum.ONLY.getIndex())));
        //指标维只提供本身范围
        if(!SysDimensionEnum.Metric.getNumber().equals(this.getDimInfo().getDimensionNumber())) {
            // Metric gets ONLY alone; every other dimension also gets the direct-child,
            // all-descendant, peer and detail ranges, nine items in all.
            items.add(new ComboItem(new LocaleString(RangeEnum.DIRECTSUB_EXCLUDE.getName()), String.valueOf(RangeEnum.DIRECTSUB_EXCLUDE.getIndex())));
            items.add(new ComboItem(new LocaleString(RangeEnum.DIRECTSUB.getName()), String.valueOf(RangeEnum.DIRECTSUB.getIndex())));
            items.add(new ComboItem(new LocaleString(RangeEnum.ALL_EXCLUDE.getName()), String.valueOf(RangeEnum.ALL_EXCLUDE.getIndex())));
            items.add(new ComboItem(new LocaleString(RangeEnum.ALL.getName()), String.valueOf(RangeEnum.ALL.getIndex())));
            items.add(new ComboItem(new LocaleString(RangeEnum.PEERS_EXCLUDE.getName()), String.valueOf(RangeEnum.PEERS_EXCLUDE.getIndex())));
            items.add(new ComboItem(new LocaleString(RangeEnum.PEERS.getName()), String.valueOf(RangeEnum.PEERS.getIndex())));
            items.add(new ComboItem(new LocaleString(RangeEnum.ALL_DETAIL.getName()), String.valueOf(RangeEnum.ALL_DETAIL.getIndex())));
            items.add(new ComboItem(new LocaleString(RangeEnum.ALL_NOTDETAIL.getName()), String.valueOf(RangeEnum.ALL_NOTDETAIL.getIndex())));
        }
        rangeEdit.setComboItems(items);
        //默认范围设置
        this.getModel().setValue(MEMRANGDECOMBO, String.valueOf(RangeEnum.ONLY.getIndex()));
    }

    /**
     * Same as the full list but without the two peer ranges, seven items in all, and it fills both
     * the header combo and the entry scope combo.
     */
    protected void bindRangeCheckPerm() {
        ComboEdit rangeEdit = (ComboEdit) this.getControl("memrangdecombo");
        ComboEdit rangeEditEntry = (ComboEdit) this.getControl("scope");

        List<ComboItem> items = new ArrayList<>(16);
        items.add(new ComboItem(new LocaleString(RangeEnum.ONLY.getName()), String.valueOf(RangeEnum.ONLY.getIndex())));
        items.add(new ComboItem(new LocaleString(RangeEnum.DIRECTSUB_EXCLUDE.getName()), String.valueOf(RangeEnum.DIRECTSUB_EXCLUDE.getIndex())));
        items.add(new ComboItem(new LocaleString(RangeEnum.DIRECTSUB.getName()), String.valueOf(RangeEnum.DIRECTSUB.getIndex())));
        items.add(new ComboItem(new LocaleString(RangeEnum.ALL_EXCLUDE.getName()), String.valueOf(RangeEnum.ALL_EXCLUDE.getIndex())));
        items.add(new ComboItem(new LocaleString(RangeEnum.ALL.getName()), String.valueOf(RangeEnum.ALL.getIndex())));
        items.add(new ComboItem(new LocaleString(RangeEnum.ALL_DETAIL.getName()), String.valueOf(RangeEnum.ALL_DETAIL.getIndex())));
        items.add(new ComboItem(new LocaleString(RangeEnum.ALL_NOTDETAIL.getName()), String.valueOf(RangeEnum.ALL_NOTDETAIL.getIndex())));
        rangeEdit.setComboItems(items);
        rangeEditEntry.setComboItems(items);
        //默认范围设置
        this.getModel().setValue(MEMRANGDECOMBO, String.valueOf(RangeEnum.ONLY.getIndex()));
    }

    /**
     * Five items: ONLY, both all-descendant ranges and the two detail ranges, applied to both
     * combos with ONLY as the default.
     */
    protected void bindRangeMini() {
        ComboEdit rangeEdit = (ComboEdit) this.getControl("memrangdecombo");
        List<ComboItem> items = new ArrayList<>(16);
        items.add(new ComboItem(new LocaleString(RangeEnum.ONLY.getName()), String.valueOf(RangeEnum.ONLY.getIndex())));
        items.add(new ComboItem(new LocaleString(RangeEnum.ALL_EXCLUDE.getName()), String.valueOf(RangeEnum.ALL_EXCLUDE.getIndex())));
        items.add(new ComboItem(new LocaleString(RangeEnum.ALL.getName()), String.valueOf(RangeEnum.ALL.getIndex())));
        items.add(new ComboItem(new LocaleString(RangeEnum.ALL_DETAIL.getName()), String.valueOf(RangeEnum.ALL_DETAIL.getIndex())));
        items.add(new ComboItem(new LocaleString(RangeEnum.ALL_NOTDETAIL.getName()), String.valueOf(RangeEnum.ALL_NOTDETAIL.getIndex())));

        rangeEdit.setComboItems(items);
        ComboEdit entryRange = (ComboEdit) this.getControl("scope");
        entryRange.setComboItems(items);
        this.getModel().setValue(MEMRANGDECOMBO, String.valueOf(RangeEnum.ONLY.getIndex()));
    }

    /**
     * Clears the member tree control before rebuilding, so repeated calls never duplicate nodes.
     */
    protected void setMenberTree() {
        TreeView treeView = (TreeView) this.getControl(MEMBERF7VIEW_TREEID);
        treeView.deleteAllNodes();
        initTree(treeView);
    }

    /**
     * Builds the member tree under a virtual root with id "0". Variable rows from TemplateVarUtil
     * are attached first and dimension members after, then the variable rows are appended to the
     * member list so MEMBERLIST covers every node the add buttons can reach. Ends by caching
     * MEMBERLIST and TREEROOT.
     */
    protected void initTree(TreeView tree) {
        List<Map<String, String>> menberList = null;
        List<Map<String, String>> varList = null;
        List<DynamicObject> dcs = getViewMember();
        // Virtual root; its id "0" matches the parentid of top-level rows.
        TreeNode root = new TreeNode();
        root.setId("0");
        root.setText(ResManager.loadKDString("全部成员", "MultiMemberRangeF7Plugin_18", "epm-eb-formplugin"));

        // Reads the dimInfo field directly, so afterCreateNewData or propertyChanged must have set
        // it first.
        DynamicObjectCollection var2TreeEntryRoot = TemplateVarUtil.getVar2TreeEntryRoot(getParams().getIsNeedVar(), dimInfo.getModelId(), dimInfo.getDimensionNumber(), (String) this.getView().getFormShowParameter().getCustomParam("onlySingle"));
        if (CollectionUtils.isNotEmpty(var2TreeEntryRoot)) {
            // Column lists match those of the member rows, plus grouptype, which setVarNodeNew
            // uses to place variables.
            if (isNeedShowSimpleName()) {
                varList = getMemberListEB(var2TreeEntryRoot, "id", mnum, mname, "parent", mlongnum, memberid, "simplename", "grouptype");
            } else {
                if ("1".equals(this.getPageCache().get(isMetric))) {
                    varList = getMemberListEB(var2TreeEntryRoot, "id", mnum, mname, "parent", mlongnum, memberid, "use", "grouptype");
                } else {
                    varList = getMemberListEB(var2TreeEntryRoot, "id", mnum, mname, "parent", mlongnum, memberid, "grouptype");
                }
            }

            // Variable nodes are attached before members, so they appear first among the root's
            // children.
            setVarNodeNew(root, varList, getShowType(), dimInfo.getDimensionNumber());
        }


        // The isMetric flag was written by getViewMember, which ran at the top of this method.
        if (isNeedShowSimpleName()) {
            menberList = getMemberListEB(dcs, "id", mnum, mname, "parent", mlongnum, memberid, "simplename");
        } else {
            if ("1".equals(this.getPageCache().get(isMetric))) {
                menberList = getMemberListEB(dcs, "id", mnum, mname, "parent", mlongnum, memberid, "use");
            } else {
                menberList = getMemberListEB(dcs, "id", mnum, mname, "parent", mlongnum, memberid);
            }
        }

        // May remove rows the user cannot read from menberList, so the cached list matches the
        // tree.
        setEntryNodeNew(root, menberList, getShowType());

        /* 合并 */
        if (varList != null && !varList.isEmpty()) {
            // The merge happens after both builders have run, because each one filters its own
            // list by permission.
            menberList.addAll(varList);
        }

        tree.addNode(root);
        // 按成员类型决定只展开两层或展开全部（变量分组除外）
        if (DimensionUtil.isExpand2SecondLevel4MultiMemberF7(getDimInfo().getMemberKey())) {
            // For member keys that DimensionUtil selects, only the root and its direct children
            // are expanded.
            tree.expand(root.getId());
            if (root.getChildren() != null) {
                root.getChildren().forEach(c -> tree.expand(c.getId()));
            }
        }else {
            // expandAll
            tree.expand(root.getId());
            // Otherwise every top-level subtree except the one whose id is "11" is fully expanded.
            if (root.getChildren() != null) {
                root.getChildren().forEach(c -> {
                    if(!"11".equals(c.getId())) {
                        EpmTreeUtils.spreadAllNode(c);
                    }
                });
            }
        }


        /*-----成员----*/
        this.getPageCache().put(MEMBERLIST, SerializationUtils.toJsonString(menberList));
        /*-----树根----*/
        this.getPageCache().put(TREEROOT, SerializationUtils.toJsonString(root));
    }

    /**
     * Builds variable nodes in two passes: first it assigns each row a parent id and records the
     * node with id "11" as realRoot, then it links nodes to parents, skipping rows the user cannot
     * read. Finally it removes skipped rows from the input list.
     */
    private TreeNode setVarNodeNew(TreeNode root, List<Map<String, String>> rootNodeList, String showType, String dimensionNumber) {
        Map<String, TreeNode> nodeMap = new LinkedHashMap<>(16);
        TreeNode realRoot = root;
        for (Map<String, String> node : rootNodeList) {
            String id = node.get("id");
            TreeNode entry = new TreeNode();
            String parentid = node.get("parentid");
            String groupType = node.get("grouptype");
            //变量分组节点，保留原父节点
            if ("33".equals(id) || "22".equals(id) || "11".equals(id)) {
                // Group nodes 11, 22 and 33 keep the parent they came with.
                entry.setParentid(parentid);
            } else if ("0".equals(parentid) && "2".equals(groupType)) {
                //顶层且未分组的变量，放到默认的变量分组中
                if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimensionNumber)) {
                    // A top-level row with grouptype "2" goes under group 33 for BudgetPeriod and
                    // group 11 otherwise.
                    entry.setParentid("33");
                } else {
                    entry.setParentid("11");
                }
            } else if (!" ".equals(parentid) && !StringUtils.isEmpty(parentid) && !"0".equals(parentid) || "2".equals(groupType)) {
                entry.setParentid(parentid);
            } else {
                // Remaining rows with a blank, empty or "0" parent go under group 22 for
                // BudgetPeriod and group 11 otherwise.
                if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimensionNumber)) {
                    entry.setParentid("22");
                } else {
                    entry.setParentid("11");
                }
            }
            //变量集合顶层
            if ("11".equals(id)) {
                // realRoot is what the virtual root receives, rather than the row itself, when a
                // row's parent is "0".
                realRoot = entry;
            }

            entry.setId(id);
            entry.setData(node);
            setEntryText(entry, node, showType);
            nodeMap.put(id, entry);
        }

        Set<Long> hasNoPermIds = null;

        // Permission filtering applies only when isNeedPerm is true; ids in the returned set are
        // treated as unreadable and skipped.
        boolean isNeedCheckPerm = isNeedPerm();
        if (isNeedCheckPerm) {
            hasNoPermIds = DimMembPermHelper.getReadPermMembIds(dimInfo.getDimensionNumber(), dimInfo.getModelId(), getBizModelId(), false);
        }

        String entityId = this.getView().getParentView().getEntityId();
        // 采集配置按体系（业务模型为 0）取权限
        if (StringUtils.equals(entityId, "eb_collectionconfig")) {
            // Under collection config the set is fetched with business model 0, and it replaces
            // the earlier set whenever it is not null.
            Set<Long> perm = DimMembPermHelper.getReadPermMembIds(dimInfo.getDimensionNumber(), dimInfo.getModelId(), 0L, false);
            if (perm != null) {
                hasNoPermIds = perm;
            }
        }

        for (Map.Entry<String, TreeNode> entry : nodeMap.entrySet()) {
            String id = entry.getKey();
            TreeNode value = entry.getValue();
            String parentid = value.getParentid();
            // A row whose parent is "0" adds realRoot under the virtual root instead of itself.
            if ("0".equals(parentid)) {
                //把真正的跟放到虚拟节点
                root.addChild(realRoot);
            } else {
                if (isNeedCheckPerm && hasNoPermIds != null) {
                    //无权限节点过滤
                    if (hasNoPermIds.contains(Long.parseLong(id))) {
                        continue;
                    }
                }

                TreeNode parent = nodeMap.get(parentid);

                if (isNeedCheckPerm && hasNoPermIds != null) {
                    // Walks up while the parent is unreadable. With C under B under A and only B
                    // in the set, C is attached to A.
                    while (parent != null && !"0".equals(parentid)) {
                        //逐级往上溯源，找到有权限的父节点
                        if (!hasNoPermIds.contains(Long.parseLong(parentid))) {
                            break;
                        }
                        parentid = parent.getParentid();
                        parent = nodeMap.get(parentid);
                    }

                }

                // A missing parent sends rows whose grouptype is not "2" to group 22 when that
                // node exists; rows with grouptype "2" and no parent are dropped from the tree.
                if (parent == null) {
                    Map data = (Map) value.getData();
                    if (!"2".equals(data.get("grouptype"))) {
                        //归入 id 为 22 的分组
                        value.setParentid("22");
                        parent = nodeMap.get(value.getParentid());
                        if (parent != null) {
                            parent.addChild(value);
                        }
                    }
                } else {
                    parent.addChild(value);
                }
            }
        }
        // Drops the skipped ids from the caller's list, so the cached list and the tree match.
        if (isNeedCheckPerm && hasNoPermIds != null) {
            Set<Long> finalHasNoPermIds = hasNoPermIds;
            rootNodeList.removeIf(e -> {
                return finalHasNoPermIds.contains(Long.parseLong(e.get("id")));
            });
        }
        return root;
    }

    /**
     * getRightMemb always runs, and may query members, but its rows reach the entry only when the
     * flag is true and something was found.
     */
    private void initRightEntity(boolean isShowRightSelected) {
        //初始已选
        List<Map<String, String>> rightNumbers = getRightMemb(null);
        if (isShowRightSelected) {
            if (rightNumbers != null && rightNumbers.size() > 0) {
                initRightTree(rightNumbers);
            }
        }
    }

    /**
     * The page cache wins; the first call copies the model's showtype value into the cache.
     * propertyChanged refreshes that entry when the field changes.
     */
    private String getShowType() {
        String showType = this.getPageCache().get("showtype");
        if (StringUtils.isEmpty(showType)) {
            showType = (String) this.getModel().getValue("showtype");
            this.getPageCache().put("showtype", showType);
        }
        return showType;
    }

    /**
     * 按 parentid 构建成员树，无权限节点挂到最近的有权限上级
     */
    public TreeNode setEntryNodeNew(TreeNode root, List<Map<String, String>> rootNodeList, String showType) {
        // Builds the member tree in two passes: it makes one node per row keyed by id, then
        // attaches each node to its parent. Rows with parent "0" go under the virtual root, and
        // realRoot ends up as the last such row. Nodes whose parent is missing, or whose ancestors
        // are all unreadable, fall back under realRoot.
        Map<String, TreeNode> nodeMap = new LinkedHashMap<>(16);
        TreeNode realRoot = root;
        for (Map<String, String> node : rootNodeList) {
            String id = node.get("id");
            TreeNode entry = new TreeNode();
            String parentid = node.get("parentid");
            entry.setParentid(parentid);
            // Each top-level row overwrites realRoot, so fallbacks attach under the last top-level
            // member in list order; with no top-level row they attach to the virtual root.
            if ("0".equals(parentid)) {
                realRoot = entry;
            }

            entry.setId(id);
            setEntryText(entry, node, showType);
            nodeMap.put(id, entry);
        }

        // Same permission source as setVarNodeNew, including the collection-config override with
        // business model 0.
        Set<Long> hasNoPermIds = null;
        boolean isNeedCheckPerm = isNeedPerm();
        if (isNeedCheckPerm) {
            hasNoPermIds = DimMembPermHelper.getReadPermMembIds(dimInfo.getDimensionNumber(), dimInfo.getModelId(), getBizModelId(), false);
        }

        String entityId = this.getView().getParentView().getEntityId();
        // 采集配置按体系（业务模型为 0）取权限
        if (StringUtils.equals(entityId, "eb_collectionconfig")) {
            Set<Long> perm = DimMembPermHelper.getReadPermMembIds(dimInfo.getDimensionNumber(), dimInfo.getModelId(), 0L, false);
            if (perm != null) {
                hasNoPermIds = perm;
            }
        }
        for (Map.Entry<String, TreeNode> entry : nodeMap.entrySet()) {
            String id = entry.getKey();
            TreeNode value = entry.getValue();
            String parentid = value.getParentid();
            // Top-level rows are never filtered; only rows below them are skipped when their id is
            // in the unreadable set.
            if (!"0".equals(parentid) && isNeedCheckPerm && hasNoPermIds != null) {
                //无权限节点过滤
                if (hasNoPermIds.contains(Long.parseLong(id))) {
                    continue;
                }
            }

            TreeNode parent;
            if ("0".equals(parentid)) {
                parent = root;
            } else {
                parent = nodeMap.get(parentid);

                if (isNeedCheckPerm && hasNoPermIds != null) {
                    // Climbs past unreadable ancestors: with C under B under A and B unreadable, C
                    // is attached to A.
                    while (parent != null && !"0".equals(parentid)) {
                        //逐级往上溯源，找到有权限的父节点
                        if (!hasNoPermIds.contains(Long.parseLong(parentid))) {
                            break;
                        }
                        parentid = parent.getParentid();
                        parent = nodeMap.get(parentid);
                    }
                }

                // Example: a row whose parent id is not in this list is attached under realRoot
                // rather than lost.
                if (parent == null) {
                    parent = realRoot;
                }
            }
            parent.addChild(value);
        }
        // Skipped rows are removed from the caller's list so MEMBERLIST holds only nodes shown in
        // the tree.
        if (isNeedCheckPerm && hasNoPermIds != null) {
            Set<Long> finalHasNoPermIds = hasNoPermIds;
            rootNodeList.removeIf(e -> {
                return finalHasNoPermIds.contains(Long.parseLong(e.get("id")));
            });
        }
        return root;
    }

    /**
     * Node text follows the show type through the base class helper, the same as for variable
     * nodes.
     */
    private void setEntryText(TreeNode entry, Map<String, String> node, String showType) {
        setNodeTextByShowType(entry, node, showType);
    }

    /**
     * System dimensions outside needPermDim never need a check; every other dimension follows the
     * params' needPermCheck flag.
     */
    @Override
    protected boolean isNeedPerm() {
        dimInfo = getDimInfo();
        List<String> needPermList = Arrays.asList(needPermDim);
        if (!needPermList.contains(dimInfo.getDimensionNumber()) && dimInfo.isSysDimension()) {
            return false;
        }
        return getParams().isNeedPermCheck();
    }

    /**
     * Turns each row into a map of strings for the given columns. "parent" is stored under both
     * "parentid" and "parent"; an empty or "0" id becomes "multi:" plus the parent, so id 0 with
     * parent 42 becomes "multi:42"; simplename is skipped when the row lacks it.
     */
    protected List<Map<String, String>> getMemberListEB(List<DynamicObject> dcs, String... propertys) {
        List<Map<String, String>> menberList = new ArrayList<>(16);
        if (dcs != null && dcs.size() > 0) {
            for (DynamicObject task : dcs) {
                Map<String, String> memberMap = new HashMap<>(16);
                for (String property : propertys) {
                    // 没有 simplename 字段时跳过
                    if (!"simplename".equals(property) || task.getDataEntityType().getProperties().containsKey("simplename")) {
                        if ("parent".equals(property)) {
                            memberMap.put("parentid", task.getString(property));
                        }
                        if ("id".equals(property)) {
                            if (!StringUtils.isEmpty(task.getString(property)) && !"0".equals(task.getString(property))) {
                                memberMap.put("id", task.getString(property));
                            } else {
                                memberMap.put("id", "multi:" + task.getString("parent"));
                            }
                        } else {
                            memberMap.put(property, task.getString(property));
                        }
                    }
                }
                menberList.add(memberMap);
            }
        }
        return menberList;
    }


    /**
     * 已选item属性
     */
    private List<Map<String, String>> getRightMemb(List<DynamicObject> memberList) {
        // Builds the initial entry rows from the first source present: the params' condition list,
        // then the parent page-cache entry named by sign, then the serialized memberInfo. Returns
        // an empty list when none applies.
        List<Map<String, String>> returnData = new ArrayList<>(16);

        // Keyed "propertyNum!number", matching the longnumber that property rows carry.
        Map<String, Map<String, String>> cachePropList = getCachePropList();

        // 按条件列表回显
        if (this.getParams().getCon_list() != null) {
            // Conditions are matched against the view's members, queried here when the caller
            // passed none.
            if (memberList == null || memberList.isEmpty()) {
                List<DynamicObject> dcs = getViewMember();
                if (dcs == null) {
                    return returnData;
                }
                memberList = dcs;
            }
            List<MemberCondition> list = this.getParams().getCon_list();
            if (list != null && list.size() > 0) {
                // Members are indexed by number; duplicate numbers make toMap throw
                // IllegalStateException.
                Map<String, DynamicObject> map = memberList.stream().collect(Collectors.toMap(e -> e.getString("number"), e -> e));
                for (MemberCondition condition : list) {
                    //属性条件
                    if (condition.isProp()) {
                        // A property condition is added only when its longnumber is in the cached
                        // property list; its longnumber is also written into that map.
                        Map<String, String> propValInfo = cachePropList.get(condition.getLongnumber());
                        if (propValInfo != null) {
                            propValInfo.put(mlongnum, condition.getLongnumber());
                            addOneProrToSelected(condition, returnData, propValInfo);
                        }
                        continue;
                    }
                    // Variables are added as they are, while plain members need a matching number
                    // in this view.
                    if (condition.isVariable()) {
                        addOneVarToSelected(condition, returnData);
                    } else if (map.containsKey(condition.getNumber())) {
                        addOneToSelected(condition, map.get(condition.getNumber()), returnData);
                    }
                }
            }

        } else if (this.getParams().getSign() != null) {
            String sign = this.getParams().getSign();
            // The sign names an entry in the parent form's page cache that holds a JSON list of
            // member maps.
            IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
            if (!StringUtils.isEmpty(pageCache.get(sign))) {
                List<Map<String, String>> membColl = SerializationUtils.fromJsonString(pageCache.get(sign), List.class);

                //处理成员维的标识
                String typeCata = getDimMemberLanguage();

                for (Map<String, String> map : membColl) {
                    Map<String, String> map1 = new HashMap<>(16);
                    map1.put(mid, map.get("id"));//id
                    map1.put(mnum, map.get(mnum));//number
                    map1.put(mname, map.get(mname));//name
                    map1.put(scope, map.get(scope));
                    map1.put(mlongnum, map.get("longnumber"));
                    map1.put(memberid, map.get("id"));/*memberid*/
                    map1.put(typename, map.get(typename) == null ? typeCata : map.get(typename));
                    //type 只取 1 或 2，其余默认为 1
                    String membType = map.get("type");
                    // Only "1" and "2" pass through as type; any other or missing value becomes
                    // "1".
                    map1.put(type, "1".equals(membType) || "2".equals(membType) ? membType : "1");
                    map1.put(pid, map.get("pid"));
                    if ("1".equals(this.getPageCache().get(isMetric))) {
                        map1.put("use", map.get("use"));
                    }
                    returnData.add(map1);
                }
            } else if (StringUtils.isEmpty(pageCache.get(sign)) && sign.startsWith("row")) {
                // A sign starting with "row" and no cached list falls back to the parent's
                // parentSelectedParam string, resolved against the member table chosen by the sign
                // text.
                if (!StringUtils.isEmpty(pageCache.get("parentSelectedParam"))) {
                    String entity = FromFieldKeyToFormIdentity(sign);
                    String parentSelectedParam = pageCache.get("parentSelectedParam");

                    if (!StringUtils.isEmpty(parentSelectedParam)) {
                        Map<String, Object> temp = getSelected(parentSelectedParam, entity);
                        DynamicObjectCollection membColl = (DynamicObjectCollection) temp.get("dimensions");
                        Map<String, String> scopeMap = (Map<String, String>) temp.get("scope");
                        for (DynamicObject dyo : membColl) {
                            Map<String, String> map1 = new HashMap<>(16);
                            map1.put(mid, dyo.getString("id"));//id
                            map1.put(mnum, dyo.getString("number"));//number
                            map1.put(mname, dyo.getString("name"));//name
                            map1.put(scope, scopeMap.get(dyo.get("id") + ""));
                            map1.put(mlongnum, dyo.getString("longnumber"));
                            map1.put(memberid, dyo.getString("id"));/*memberid*/
                            returnData.add(map1);
                        }
                    }
                }
            }
        } else if (StringUtils.isNotEmpty(params.getMemberInfo())) {
            // 按传入的成员信息回显
            RowColDimMember member = SerializationUtils.deSerializeFromBase64(params.getMemberInfo());
            // Property members look up their property id in the cached property list by
            // longnumber; any other member leaves pid unset.
            if (member != null && !member.getMembers().isEmpty()) {
                List<IDimensionMember> members = member.getMembers();
                for (IDimensionMember mem : members) {
                    Map<String, String> map1 = new HashMap<>(16);
                    if (RangeF7PropertyCataEnum.Property.getIndex().equals(mem.getType())) {
                        Map<String, String> stringStringMap = cachePropList.get(mem.getLongNumber());
                        if (stringStringMap != null) {
                            map1.put("pid", stringStringMap.get("propertyid"));
                        }
                    }

                    map1.put(mid, String.valueOf(mem.getId()));
                    map1.put(mnum, mem.getNumber());
                    map1.put(mname, mem.getName());
                    map1.put(scope, String.valueOf(mem.getScope()));
                    map1.put(memberid, String.valueOf(mem.getId()));
                    map1.put(type, ((DefaultDimMember) mem).getType());
                    returnData.add(map1);
                }
            }
        }
        return returnData;
    }

    /**
     * 添加变量到已选列表
     *
     * @param memberCondition 成员选择条件
     * @param returnData      已选成员列表
     */
    private void addOneVarToSelected(MemberCondition memberCondition, List<Map<String, String>> returnData) {
        // Adds a variable condition as a Member-typed row whose id and memberid both come from the
        // condition and whose scope is the condition's range; null inputs add nothing.
        if (returnData == null || memberCondition == null) {
            return;
        }
        Map<String, String> map1 = new HashMap<>(16);
        map1.put(mid, memberCondition.getId());//id
        map1.put(mnum, memberCondition.getNumber());//number
        map1.put(mname, memberCondition.getName());//name
        map1.put(mlongnum, memberCondition.getLongnumber());
        map1.put(memberid, memberCondition.getId());/*memberid*/
        map1.put(scope, memberCondition.getRange());

        map1.put(type, RangeF7PropertyCataEnum.Member.getIndex());

        returnData.add(map1);
    }

    /**
     * Parses "id_scope" pairs separated by full-width commas (U+FF0C), so "101_10，102_90" gives
     * ids [101, 102] and scopes {"101": "10", "102": "90"}. A pair without "_" throws
     * ArrayIndexOutOfBoundsException.
     */
    private Map<String, Object> getSelected(String parentSelectedParam, String entity) {
        String[] cache_Param = parentSelectedParam.split("\uff0c");
        List<Long> ids = new ArrayList<>(cache_Param.length);
        Map<String, String> scope = new HashMap<>(cache_Param.length);
        for (String id : cache_Param) {
            String[] params = id.split("_");
            scope.put(params[0], params[1]);
            ids.add(Convert.toLong(params[0]));
        }
        // longnumber is selected too, since getRightMemb reads it from these rows.
        DynamicObjectCollection dimensions = QueryServiceHelper.query(entity, "id,number,name,longnumber", new QFilter[]{new QFilter("id", "in", ids)});
        Map<String, Object> result = new HashMap<>(16);
        result.put("scope", scope);
        result.put("dimensions", dimensions);
        return result;
    }

    /**
     * Maps a field key to a member table by substring, checked in order: "accountbefore", then
     * "changetypebefore", then "dim"; "rowaccountbefore" gives the account table. Any other key
     * gives null.
     */
    private String FromFieldKeyToFormIdentity(String fieldKey) {
        if (fieldKey.contains("accountbefore")) {
            return "epm_accountmembertree";
        } else if (fieldKey.contains("changetypebefore")) {
            return "epm_changetypemembertree";
        } else if (fieldKey.contains("dim")) {
            return "epm_userdefinedmembertree";
        }
        return null;
    }

    /**
     * 添加成员到右边界面
     *
     * @param memberCondition 成员选择条件
     * @param next            当前成员
     * @param returnData      已选成员列表
     */
    private void addOneToSelected(MemberCondition memberCondition, DynamicObject next, List<Map<String, String>> returnData) {
        // Copies id, number, name, longnumber and memberid from the member row and the range from
        // the condition; null inputs add nothing.
        if (returnData == null || memberCondition == null || next == null) {
            return;
        }
        Map<String, String> map1 = new HashMap<>(16);
        map1.put(mid, next.getString("id"));//id
        map1.put(mnum, next.getString("number"));//number
        map1.put(mname, next.getString("name"));//name
        map1.put(mlongnum, next.getString("longnumber"));
        // memberid exists on every getViewMember row, either from eb_viewmember or aliased from
        // id.
        map1.put(memberid, next.getString("memberid"));/*memberid*/
        map1.put(scope, memberCondition.getRange());

        returnData.add(map1);
    }

    /**
     * 添加属性到右边界面
     *
     * @param memberCondition
     * @param returnData
     * @param propValInfo
     */
    private void addOneProrToSelected(MemberCondition memberCondition, List<Map<String, String>> returnData, Map<String, String> propValInfo) {
        // Builds a Property-typed row from a cached property-value map; pid is the owning
        // property's id and typename its name. The caller already checked that the map is not
        // null.
        if (returnData == null || memberCondition == null) {
            return;
        }
        Map<String, String> map1 = new HashMap<>(16);
        map1.put(mid, propValInfo.get("id"));//id
        map1.put(mnum, propValInfo.get("number"));//number
        map1.put(pid, propValInfo.get("propertyid"));//propertyid
        map1.put(mname, propValInfo.get("name"));//name
        map1.put(mlongnum, propValInfo.get("longnumber"));
        map1.put(memberid, propValInfo.get("id"));/*memberid*/
        map1.put(scope, memberCondition.getRange());
        map1.put(typename, propValInfo.get("propertyName"));//propertyName

        map1.put(type, RangeF7PropertyCataEnum.Property.getIndex());

        returnData.add(map1);
    }

    /**
     * Adds only rows that are new: the incoming list is de-duplicated by id, then compared with
     * rows already in the entry, and the rest go to rightSetValue.
     */
    protected void move2right(List<Map<String, String>> oldmemberlist, DynamicObjectCollection hasSelectdoc, IDataModel model, String filltypenum) {
        List<Map<String, String>> newmemberlist = new ArrayList<>(16);
        boolean isExist;

        // 去除重复值 oldmemberlist
        oldmemberlist = delRepeatDataForCollection(oldmemberlist);

        for (Map<String, String> member : oldmemberlist) {
            isExist = false;
            for (DynamicObject dt : hasSelectdoc) {
                // On the member tab a row exists if an entry row's mid or memberid equals the
                // incoming memberid; on the property tab the entry mid is compared with the
                // incoming id.
                if (!isProperty() && (dt.getString(mid).equals(member.get(memberid))
                        || kd.epm.eb.common.utils.StringUtils.equals(dt.getString(memberid), member.get(memberid)))
                ) {
                    // 此值已存在
                    isExist = true;
                    break;
                } else if (isProperty() && dt.getString(mid).equals(member.get("id"))) {
                    isExist = true;
                    break;
                }
            }
            if (!isExist) {
                newmemberlist.add(member);
            }
        }

        if (newmemberlist.size() < 1) {
            return;
        }

        rightSetValue(newmemberlist, filltypenum, model);
    }

    /**
     * Creates all rows in one batch and fills them in order. Property rows get scope ONLY, a
     * locked scope, type Property and longnumber "propertyNum!number" (for example "P01!V1").
     * Member rows get type Member and a scope from modifyByScope when present, else from the
     * header combo. Each branch moves index forward with its last write.
     */
    private void rightSetValue(List<Map<String, String>> newmemberlist, String filltypenum, IDataModel model) {
        int index = 0, size = 0;
        int[] rows = model.batchCreateNewEntryRow(entryentity, newmemberlist.size());
        boolean isProperty = this.isProperty();
        // 处理成员维的标识
        String typeCata = getDimMemberLanguage();
        // 采集配置下按是否明细确定范围
        Map<String, String> scopeMap = modifyByScope(newmemberlist, model);
        // rows and newmemberlist have the same length, so rows[index] is the row for the current
        // map.
        for (Map<String, String> mem : newmemberlist) {
            model.setValue(mid, mem.get("id"), rows[index]);
            model.setValue(mnum, mem.get("number"), rows[index]);
            model.setValue(mname, mem.get("name"), rows[index]);
            if (isProperty) {
                model.setValue(typename, mem.get("propertyName"), rows[index]);
                model.setValue(pid, mem.get("propertyid"), rows[index]);
                model.setValue(scope, RangeEnum.ONLY.getIndex(), rows[index]);
                model.setValue(type, RangeF7PropertyCataEnum.Property.getIndex(), rows[index]);
                model.setValue(mlongnum, mem.get("propertyNum") + "!" + mem.get("number"), rows[index]);
                this.getView().setEnable(Boolean.FALSE, rows[index++], "scope");
            } else {
                if ("1".equals(this.getPageCache().get(isMetric))) {
                    model.setValue("use", mem.get("use"), rows[index]);
                }

                // type is written twice for member rows, and the Member index written later is the
                // value that stays.
                model.setValue(type, typeCata, rows[index]);
                model.setValue(mlongnum, mem.get("longnumber"), rows[index]);
                model.setValue(memberid, mem.get("memberid"), rows[index]);
                model.setValue(type, RangeF7PropertyCataEnum.Member.getIndex(), rows[index]);
                // A scope from modifyByScope also locks that row's scope column.
                if (scopeMap.get(mem.get("id")) == null) {//使用下拉框选择的范围
                    model.setValue(scope, filltypenum, rows[index++]);
                } else {
                    model.setValue(scope, scopeMap.get(mem.get("id")), rows[index]);
                    this.getView().setEnable(Boolean.FALSE, rows[index++], "scope");
                }
            }
        }

        for (int i = 1; i <= size; i++) {
            model.deleteEntryRow(entryentity, rows[rows.length - i]);
        }

    }

    /**
     * 采集配置：明细成员范围取 10，非明细取 90
     *
     * @param newmemberlist
     * @param model
     * @return
     */
    private Map<String, String> modifyByScope(List<Map<String, String>> newmemberlist, IDataModel model) {
        // Only under collection config: queries the entity member table for each id's isleaf and
        // returns id to "10" for leaves and "90" otherwise. Ids must parse as long, and ids not
        // found get no entry and so use the header combo. Every other parent gets an empty map.
        if (isCollection()) {
            List<Long> memberIds = new ArrayList<>(16);
            Map<String, String> scopeMap = new HashMap<>(16);
            newmemberlist.forEach(e -> memberIds.add(Long.valueOf(e.get("id"))));
            QFBuilder qfBuilder = new QFBuilder("id", "in", memberIds);
            DynamicObjectCollection query = QueryServiceHelper.query(SysDimensionEnum.Entity.getMemberTreemodel(), "id,isleaf", qfBuilder.toArray());
            String scopeStr = "";
            for (DynamicObject object : query) {
                boolean isleaf = object.getBoolean("isleaf");
                if (isleaf) {
                    scopeStr = "10";
                } else {
                    scopeStr = "90";
                }
                scopeMap.put(object.getString("id"), scopeStr);
            }
            return scopeMap;
        }
        return new HashMap<>(0);

    }

    /**
     * Creates one entry row per map and writes each map entry as column key and value, so every
     * key must be an entry column name.
     */
    protected void initRightTree(List<Map<String, String>> rightNumbers) {
        int index = 0, size = 0;
        IDataModel model = this.getModel();
        int[] rows = model.batchCreateNewEntryRow(entryentity, rightNumbers.size());
        for (Map<String, String> mem : rightNumbers) {
            int finalIndex = index;
            mem.entrySet().forEach(e -> {
                // Under float setting with a user range, a scope value outside that range is
                // written as its RangeEnum name; with user range ["10"], a stored "90" becomes the
                // name of range 90, which handleFloatHistoryMember later maps back.
                if (isFloatSetting() && "scope".equals(e.getKey())) {
                    List<String> userRange = this.getParams().getUserRange();
                    if (CollectionUtils.isNotEmpty(userRange)) {
                        if (!userRange.contains(e.getValue())) {
                            RangeEnum rangeByVal = RangeEnum.getRangeByVal(Integer.parseInt(e.getValue()));
                            if (rangeByVal != null) {
                                model.setValue(e.getKey(), rangeByVal.getName(), rows[finalIndex]);
                            }
                        } else {
                            model.setValue(e.getKey(), e.getValue(), rows[finalIndex]);
                        }
                    } else {
                        model.setValue(e.getKey(), e.getValue(), rows[finalIndex]);
                    }
                } else {
                    model.setValue(e.getKey(), e.getValue(), rows[finalIndex]);
                }
            });
            index++;
        }
        for (int i = 1; i <= size; i++) {
            model.deleteEntryRow(entryentity, rows[rows.length - i]);
        }
    }

    /**
     * 按 id 去除重复数据，并清空原列表
     *
     * @param list
     */
    protected List<Map<String, String>> delRepeatDataForCollection(List<Map<String, String>> list) {
        // Keeps the first row for each id in original order, so ids [5, 7, 5] give [5, 7]; rows
        // with a null id count as one id. The input list is emptied.
        List<Map<String, String>> newlist = new LinkedList<>();
        Set<String> hasMemids = Sets.newHashSetWithExpectedSize(list.size());
        for (Map<String, String> map : list) {
            if (hasMemids.add(map.get("id"))) {
                newlist.add(map);
            }
        }
        list.clear();
        return newlist;
    }

    /**
     * Starts from the params' filters, always excludes analysis-view members, and for AuditTrail
     * also excludes use 40 unless the params ask to query decomposition. Reads the dimInfo field
     * directly.
     */
    @Override
    public List<QFilter> getQfilters() {
        List<QFilter> qFilterList = new ArrayList<>(16);
        //获取参数对象
        if (this.getParams().getqFilters() != null) {
            List<QFilter> qFilters = this.getParams().getqFilters();
            qFilterList.addAll(qFilters);
        }
        qFilterList.add(new QFilter("membersource", "!=", MemberSourceEnum.ANALYZE_VIEW.getIndex()));

        if ("AuditTrail".equals(dimInfo.getDimensionNumber()) && !this.getParams().isQueryDecompose()) {
            qFilterList.add(new QFilter("use", "!=", "40"));
        }

        return qFilterList;
    }

    /**
     * Rebuilds on three fields. Float and show type refresh the trees and call
     * initRightEntity(false), which adds no rows. Quick add clears the default parent when
     * unticked and sets whether the parent field is editable. A view change clears the entry and
     * search state and rebuilds both trees.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propKey = e.getProperty().getName();
        switch (propKey) {
            case IS_FLOAT:
                //是否浮动
                boolean isFloat = (Boolean) e.getChangeSet()[0].getNewValue();
                setViewShowType(isFloat);
                //属性树根节点
                String s = this.getPageCache().get(PROPERTYlIST);
                // The property list is cached only when none exists yet, so a later toggle keeps
                // the first cached list.
                this.bulidDefinePeopertiesTree(StringUtils.isEmpty(s));
                //初始数据
                this.initRightEntity(false);
                break;

            case ADD_FAST:
                boolean isCheck = (Boolean) e.getChangeSet()[0].getNewValue();
                if (!isCheck) {
                    this.getModel().setValue(DEFAULT_PARENT, null);
                }

                this.getView().setEnable(isCheck, DEFAULT_PARENT);
                break;

            case "dimview":
                dimInfo = getDimInfo();
                // Clears the entry and the member tab's search keys before the new view's tree is
                // built.
                this.clearData();
                boolean showRightMem = false;
                DynamicObject view = (DynamicObject) this.getModel().getValue("dimview");
                // Only ChangeType refills the entry, and only when the new view is the
                // defaultViewId found from the originally selected members.
                if (view != null && view.getString("id").equals(this.getPageCache().get("defaultViewId")) && this.isChangeType()) {
                    showRightMem = true;
                }
                this.setMenberTree();
                //属性树根节点
                this.bulidDefinePeopertiesTree(false);
                //是否显示右侧已选的默认结构
                this.initRightEntity(showRightMem);
                break;

            case "showtype":
                String showType = (String) this.getModel().getValue("showtype");
                this.getPageCache().put("showtype", showType);
                dimInfo = this.getDimInfo();
                this.setMenberTree();
                bulidDefinePeopertiesTree(false);
                this.initRightEntity(false);
                break;
            default:
                break;
        }
    }


    /**
     * A view whose usage is 1 hides and resets quick add and the default parent without touching
     * the entry. Otherwise the range and quick-add controls follow the float flag, and the entry
     * is cleared. Turning float on also resets the default parent, unticks quick add and sets the
     * range to "10". A fixed default range then locks both range controls in either case.
     */
    private void setViewShowType(boolean isFloat) {
        DynamicObject dynamicObject = (DynamicObject) getModel().getValue("dimview");
        if (dynamicObject != null && dynamicObject.getInt("usage") == 1) {
            this.getView().setVisible(false, ADD_FAST, DEFAULT_PARENT);
            this.getModel().setValue(DEFAULT_PARENT, null);
            this.getModel().setValue(ADD_FAST, 0);
        } else {
            this.getView().setEnable(isFloat, MEMRANGDECOMBO, ADD_FAST);

            boolean isQuickAddnew = (boolean) this.getModel().getValue(ADD_FAST);
            this.getView().setEnable(isQuickAddnew, DEFAULT_PARENT);
            this.getView().setVisible(isFloat, MEMRANGDECOMBO, "scope");

            //删除右侧已选中列表数据
            final IDataModel dataModel = this.getModel();
            dataModel.deleteEntryData(entryentity);
            if (isFloat) {
                dataModel.setValue(DEFAULT_PARENT, null);
                dataModel.setValue(ADD_FAST, 0);
                dataModel.setValue(MEMRANGDECOMBO, "10");
            }
        }
        //如果有范围锁定,不能选
        if (this.getParams().getDefaultRange() != null) {
            this.getView().setEnable(Boolean.FALSE, MEMRANGDECOMBO, "scope");
        }
    }

    /**
     * Only the member tab's search keys are reset; the property tab's hit list and focus stay
     * cached.
     */
    private void clearData() {
        this.getModel().deleteEntryData(entryentity);
        this.getPageCache().put(FOCUS, null);
        this.getPageCache().put(ROWLIST, null);
    }

    /**
     * Dispatches F7 opening to the view picker or the default-parent picker by field name.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String key = event.getProperty().getName();
        if ("dimview".equals(key)) {
            beforeF7Select_dimView(event);
        } else if (DEFAULT_PARENT.equals(key)) {
            beforeF7Select_parent(event);
        }
    }

    /**
     * Limits the view list to this model and dimension, then narrows by view when a viewId
     * parameter is set, or otherwise by business model when the params carry one.
     */
    protected void beforeF7Select_dimView(BeforeF7SelectEvent event) {
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        List<QFilter> filters = ((BasedataEdit) this.getControl("dimview")).getQFilters();
        if (filters == null) {
            filters = new ArrayList<>(16);
        }
        filters.add(new QFilter("model", "=", this.getDimInfo().getModelId()));
        filters.add(new QFilter("dimension", "=", this.getDimInfo().getDimensionId()));

        Long viewId = Convert.toLong(this.getView().getFormShowParameter().getCustomParam("viewId"));

        if (IDUtils.isNotNull(viewId)) {
            setFiltersByViewId(filters, this.getDimInfo().getModelId());
        } else {
            if (IDUtils.isNotNull(this.getParams().getBizModelId())) {
                setFilterViewByBizModel(filters, this.getDimInfo().getModelId(), this.getParams().getBizModelId());
            }
        }
        showParameter.setListFilterParameter(new ListFilterParameter(filters, null));//设置过滤条件，sql方式
    }

    /**
     * Restricts the default-parent picker to ancestors of the selected members within this model
     * and dimension, excluding the dimension's none member. An empty entry, or one holding only
     * the none member, shows an error and cancels the picker, but the filters are still added.
     */
    protected void beforeF7Select_parent(BeforeF7SelectEvent event) {
        DynamicObjectCollection doc = this.getModel().getEntryEntity(entryentity);
        // 获取当前维度
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        Dimension dimension = modelCacheHelper.getDimension(this.getDimInfo().getDimensionNumber());
        boolean isSystem=false;
        // The single-row check compares the row's number with the dimension's none-member number
        // from the model cache.
        if (doc.size() == 1) {
            DynamicObject dynamicObject = doc.get(0);
            String number = dynamicObject.getString("number");
            if (StringUtils.isNotEmpty(number) && number.equals(dimension.getNoneNumber())) {
                isSystem=true;
            }
        }
        if(doc.isEmpty() || isSystem) {
            this.getView().showErrorNotification(ResManager.loadKDString("已选维度不能为空或者只选系统预置维度", "MultiMemberRangeF7Plugin_20", "epm-eb-formplugin"));
            event.setCancel(true);
        }


        List<QFilter> qfilters = getQfilter(doc,dimension);

        DynamicObject value = (DynamicObject) this.getModel().getValue("dimview");
        qfilters.add(new QFilter("model", "=", getModelId()));
        if(dimension!=null) {
            qfilters.add(new QFilter("dimension", "=", getDimInfo().getDimensionId()));
            qfilters.add( new QFilter("number", "!=", dimension.getNoneNumber()));
        }
        ((ListShowParameter) event.getFormShowParameter()).getListFilterParameter()
                .getQFilters().addAll(qfilters);
    }

    /**
     * Collects the numbers of every selected member's ancestors (RangeEnum.ANCESTOR) from the
     * model cache, using the initial viewId parameter rather than the current dimview value, and
     * returns one "number in" filter over them.
     */
    private List<QFilter> getQfilter(DynamicObjectCollection doc,Dimension dimension) {
        List<QFilter> qFilters = new ArrayList<>(16);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        Set<String> numbers=new HashSet<>(16);
        for(DynamicObject dimensionMember:doc) {
            List<Member> members = modelCacheHelper.getMember(dimension.getNumber(), getInitViewId(),  dimensionMember.getString("number"), RangeEnum.ANCESTOR.getIndex());
            if(members!=null) {
                for(Member member1:members) {
                    numbers.add(member1.getNumber());
                }
            }
        }
        qFilters.add( new QFilter("number", "in", numbers));
        return qFilters;
    }

    /**
     * Business model id from the params, used for permission lookups.
     */
    private Long getBizModelId() {
        return this.getParams().getBizModelId();
    }

    /**
     * Accepts the "model" parameter as String or Long, so "1001" gives 1001L; any other type or a
     * missing value gives 0L, and non-numeric text throws.
     */
    private Long getInitModelId() {
        Object customParam = this.getView().getFormShowParameter().getCustomParam("model");
        if (customParam instanceof String) {
            return Long.valueOf((String) customParam);
        }
        if (customParam instanceof Long) {
            return (Long) customParam;
        }
        return 0L;
    }

    /**
     * Same parsing for the "viewId" parameter, defaulting to 0L.
     */
    private Long getInitViewId() {
        Object customParam = this.getView().getFormShowParameter().getCustomParam("viewId");
        if (customParam instanceof String) {
            return Long.valueOf((String) customParam);
        }
        if (customParam instanceof Long) {
            return (Long) customParam;
        }
        return 0L;
    }

    /**
     * Every control key gets the dialog's dimension number.
     */
    @Override
    public String getCurrentDimNumber(String controlKey) {
        return this.getDimInfo().getDimensionNumber();
    }

    /**
     * 构建自定义属性树
     */
    private void bulidDefinePeopertiesTree(boolean isInit) {
        // Shows the property tab only when params open properties, the member table is in
        // hasPropertyDimTable, and the pattern is not FLOAT or the float box is ticked. The tree
        // has each property as a child of the root and each property's values under it, in dseq
        // order. Otherwise the tab is hidden and, if it was active, the member tab becomes
        // current.
        boolean isOpenProperty = this.params.isOpenProperty() && hasPropertyDimTable.contains(this.getDimInfo().getMemberKey());
        boolean isfloat = (boolean) this.getModel().getValue(IS_FLOAT);
        String index = this.getParams().getPattern().getIndex();
        if (isOpenProperty && (!F7PatternEnum.FLOAT.getIndex().equals(index) || isfloat)) {
            this.getView().setVisible(Boolean.TRUE, TAB_PROPERTY);

            String showType = (String) this.getModel().getValue("showtype");
            // Root node with id "root"; property nodes name it as their parent, which is how
            // MoveMember recognises property rows.
            TreeNode root = new TreeNode("", "root", "defineProperty");
            // 自定义属性
            QFBuilder qf = new QFBuilder("model", "=", this.getDimInfo().getModelId());
            qf.add("dimension", "=", this.getDimInfo().getDimensionId());

            DataSet dataSet = QueryServiceHelper.queryDataSet("bulidDefinePeopertiesTree", "eb_customproperty",
                    "id,number,name", qf.toArray(), "dseq");
            if (dataSet != null && !dataSet.isEmpty()) {
                for (Row row : dataSet) {
                    // Property rows get parent id, name and number "root", and their values record
                    // the property's own id, name and number.
                    TreeNode treeNode = createTreeNode(row, "root", "root", "root", showType);
                    root.addChild(treeNode);
                    treeNode.setChildren(queryPropertyValues(treeNode.getId(), row.getString(mname), row.getString(mnum), showType));
                }
                dataSet.close();
            }

            TreeView definetree = this.getControl(TREE_PROPERTY);
            definetree.deleteAllNodes();
            definetree.addNode(root);
            definetree.expand("root");

            // Only the initial build caches the flattened list and the root; rebuilds from view or
            // show-type changes leave the earlier cache in place.
            if (isInit) {
                List<Map<String, String>> members = new ArrayList<>(10);
                convertToList(members, root);

                //-----------属性-------
                this.getPageCache().put(PROPERTYlIST, SerializationUtils.toJsonString(members));
                this.getPageCache().put(PROPERTY_ROOT, SerializationUtils.toJsonString(root));
            }
        } else {
            // Hiding the tab alone would leave a property tab active, so the member tab is
            // activated.
            this.getView().setVisible(Boolean.FALSE, TAB_PROPERTY);

            if (this.isProperty()) {
                Tab tab = this.getControl(TAB_CONTROL);
                tab.activeTab(TAB_MEMBER);
            }
        }
    }

    /**
     * Creates a tree node whose text follows showType: "0" gives number, a space and name, "1"
     * gives number, anything else gives name. Its data map records id, number, name and the parent
     * property's id, name and number, and feeds the flattened property list.
     */
    private TreeNode createTreeNode(Row row, String parentid, String parentName, String parentNum, String showType) {
        TreeNode node = new TreeNode();
        node.setParentid(parentid);
        node.setId(row.getString("id"));
        if ("0".equals(showType)) {
            node.setText(row.getString("number") + ' ' + row.getString("name"));
        } else if ("1".equals(showType)) {
            node.setText(row.getString("number"));
        } else {
            node.setText(row.getString("name"));
        }

        Map<String, String> data = new HashMap<>(16);
        data.put("id", node.getId());
        data.put(mnum, row.getString("number"));
        data.put(mname, row.getString("name"));
        data.put("propertyid", parentid);
        data.put("propertyName", parentName);
        data.put("propertyNum", parentNum);
        node.setData(data);

        return node;
    }

    /**
     * Loads the values of one property ordered by dseq and turns each into a node under that
     * property; the property id must parse as long, and a property with no values gets null
     * children.
     */
    private List<TreeNode> queryPropertyValues(String propertyid, String propertyName, String propertyNum, String showType) {
        // 属性值
        QFBuilder qfBuilder = new QFBuilder("property", "=", Long.parseLong(propertyid));
        DataSet dataSet = QueryServiceHelper.queryDataSet("queryPropertyValues", "eb_custompropertyvalue",
                "id,number,name", qfBuilder.toArray(), "dseq");

        if (dataSet != null && !dataSet.isEmpty()) {
            List<TreeNode> childen = new ArrayList<>(10);
            for (Row row : dataSet) {
                childen.add(createTreeNode(row, propertyid, propertyName, propertyNum, showType));
            }
            return childen;
        }

        return null;
    }

    /**
     * Flattens the tree in pre-order into copies of each node's data map, skipping the root
     * itself; for property P01 with value V1 the list holds the P01 row and then the V1 row.
     */
    private void convertToList(List<Map<String, String>> members, TreeNode root) {
        List<TreeNode> children = root.getChildren();
        if (children != null && children.size() > 0) {
            for (TreeNode child : children) {
                members.add(new HashMap<>((HashMap) child.getData()));
                convertToList(members, child);
            }
        }
    }

    /**
     * Ids checked in the active tab's tree, in the order the tree state reports them.
     */
    private List<String> getSelectIds() {
        return getTreeView().getTreeState().getSelectedNodeId();
    }

    /**
     * The active tab decides the tree: the property tree when the property tab is current, else
     * the member tree.
     */
    private TreeView getTreeView() {
        TreeView tree;
        if (this.isProperty()) {
            tree = this.getControl(TREE_PROPERTY);
        } else {
            tree = this.getControl(MEMBERF7VIEW_TREEID);
        }
        return tree;
    }

    /**
     * True only when the tab control's current page is the property tab.
     */
    private boolean isProperty() {
        Tab tab = this.getControl(TAB_CONTROL);
        return TAB_PROPERTY.equals(tab.getCurrentTab());
    }

    /**
     * true selects the active tab's cached root JSON and false its flattened node list; null when
     * nothing was cached.
     */
    private String getStringCache(boolean isTreeRootCache) {
        boolean isProperty = this.isProperty();
        String sign = isTreeRootCache ? (isProperty ? PROPERTY_ROOT : TREEROOT) : (isProperty ? PROPERTYlIST : MEMBERLIST);
        return this.getPageCache().get(sign);
    }

    /**
     * Indexes the cached property list by "propertyNum!number", so value V1 of property P01 is
     * keyed "P01!V1"; duplicate keys make toMap throw IllegalStateException, and no cache gives an
     * empty map.
     */
    private Map<String, Map<String, String>> getCachePropList() {
        Map<String, Map<String, String>> result;
        String cacheStr = this.getPageCache().get(PROPERTYlIST);
        if (cacheStr != null) {
            List<Map<String, String>> resultList = SerializationUtils.fromJsonStringToList(cacheStr, Map.class);
            result = resultList.stream().collect(Collectors.toMap(e -> e.get("propertyNum") + "!" + e.get(mnum), e -> e));
        } else {
            result = new HashMap<>(16);
        }
        return result;
    }

    /**
     * Localized label used as the default typename for member rows.
     */
    private String getDimMemberLanguage() {
        return ResManager.loadKDString("维成员","MultiMemberRangeF7Plugin_19", "epm-eb-formplugin");
    }

    /**
     * Blank or whitespace-only input shows a tip; other text is trimmed and lowercased before
     * searching.
     */
    @Override
    public void search(SearchEnterEvent evt) {
        String text = evt.getText();
        if (text != null && !"".equals(text.trim())) {
            this.searchMember(text.trim().toLowerCase());
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请输入编码或名称后按回车键。", "MultiMemberRangeF7Plugin_0", "epm-eb-formplugin"));
        }
    }

    /**
     * Runs clearColor each time a node is checked in either tree.
     */
    @Override
    public void treeNodeCheck(TreeNodeCheckEvent treeNodeCheckEvent) {
        this.clearColor();
    }

    /**
     * For a row with type "2", opens the eb_customproperty_member form modally with model,
     * property value number, property id, dimension, permission flag, business model and view. Any
     * other row type shows a tip asking for a property.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        super.hyperLinkClick(event);

        int rowIndex = event.getRowIndex();
        DynamicObject dynamicObject = this.getModel().getEntryRowEntity(entryentity, rowIndex);
        String typeStr = dynamicObject.getString(type);
        if (StringUtils.equals(typeStr, "2")) {
            FormShowParameter formShowParameter = new FormShowParameter();

            String dimNumber = (String) this.getView().getFormShowParameter().getCustomParam("dimensionNumber");
            formShowParameter.setFormId("eb_customproperty_member");

            Map<String, Object> customMap = new HashMap<>(4);
            customMap.put("model", this.getModelId());
            customMap.put("propertyValueNumber", dynamicObject.getString(mnum));
            // Rows without a stored pid use their own mid as the property id.
            long pid = dynamicObject.getLong("pid");
            if (pid == 0L) {
                pid = dynamicObject.getLong(mid);
            }
            customMap.put("propertyId", pid);
            customMap.put("dimNumber", dimNumber);
            customMap.put("needCheckPerm", this.isNeedPerm());
            customMap.put("bizModel", this.getParams().getBizModelId() + "");
            customMap.put("viewId", getViewId());

            formShowParameter.setCustomParams(customMap);
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(formShowParameter);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择属性。", "MultiMemberRangeF7Plugin_22", "epm-eb-formplugin"));
        }
    }

}
