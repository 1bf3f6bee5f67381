/*
 * Base plugin for tree-shaped member pickers. It reads model, dimension and business model from
 * the open parameters into a BaseInfo. It then queries the dimension's members, from the member
 * entity for the base view or from eb_viewmember for another view, and links them into a TreeNode
 * tree. BaseInfo is serialized into the page cache on new data and restored in registerListener on
 * later requests. Each rebuild, on open or when the view or dataset field changes, stores the
 * whole tree in the page cache and passes it to updateTree; subclasses show the tree and return
 * the chosen members.
 */
package kd.epm.eb.formplugin.memberf7.memberF7New;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.entity.memberF7.BaseF7Parameter;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.var.TemplateVarUtil;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.utils.DimensionUtil;

/**
 * 树形成员F7基类：按参数（model、dimensionNumber、viewId、bizModel、isNeedVar、f7Parameter）取维度成员建树，
 * 整棵树缓存在 wholeTreeCache；多个顶层节点挂在虚拟根 ID-9527 下，顶层节点的上级为 -1。
 */
public abstract class BaseMemberF7 extends AbstractFormPlugin implements SearchEnterListener, TreeNodeQueryListener {

    protected static final int MAX_LEVEL = 20;
    /**
     * findParentPath leaves this id out of the paths it returns.
     */
    private static final String ROOT_ID = "ID-9527";
    private static final String TOP_PARENT = "-1";
    private static final String CACHE_TREE = "wholeTreeCache";
    private static final String CACHE_BASEINFO = "baseInfo";
    private static final String DIMVIEW = "dimview";

    /**
     * Set in afterCreateNewData on first load and restored from the page cache in registerListener
     * on later requests.
     */
    protected BaseInfo baseInfo;
    /**
     * Copy of baseInfo.showSimpleName. It controls both whether the simplename column is shown and
     * whether buildTree queries simplename.
     */
    protected boolean isShowSimpleNameFiled;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok", "btncancel", "previous", "next");
        // On the first request the cache is still empty, so baseInfo stays null until
        // afterCreateNewData sets it.
        String info = getPageCache().get(CACHE_BASEINFO);
        if (info != null) {
            baseInfo = SerializationUtils.deSerializeFromBase64(info);
            isShowSimpleNameFiled = baseInfo.showSimpleName;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Building BaseInfo queries the dimension and throws KDBizException when the number is not
        // found in the model, so the form fails to open.
        baseInfo = new BaseInfo(IDUtils.toLong(getView().getFormShowParameter().getCustomParam("model")),
                (String) getView().getFormShowParameter().getCustomParam("dimensionNumber"),
                IDUtils.toLong(getView().getFormShowParameter().getCustomParam("bizModel")));
        isShowSimpleNameFiled = baseInfo.showSimpleName;
        // Cached before anything else reads it, so that later requests restore the same info.
        getPageCache().put(CACHE_BASEINFO, SerializationUtils.serializeToBase64(baseInfo));
        // setDefaultValue runs between beginInit and endInit, and the tree is then built once
        // explicitly after the field visibility is set.
        getModel().beginInit();
        setDefaultValue();
        getModel().endInit();
        setDimViewOrDataSetStyle();
        updateTree(buildTree());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            // OK does not close the form here; whether it closes is up to returnDataToParent.
            returnDataToParent();
        } else if ("btncancel".equals(key)) {
            getView().close();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Only the view and dataset fields rebuild the tree, each time from a fresh query; other
        // fields are ignored.
        if (DIMVIEW.equals(key) || "dataset".equals(key)) {
            updateTree(buildTree());
        }
    }

    /**
     * 默认值：维度名称，视图为参数 viewId，没有时为维度的基准视图
     */
    protected void setDefaultValue() {
        getModel().setValue("dimname", baseInfo.dimName);
        Long viewId = IDUtils.toLong(getView().getFormShowParameter().getCustomParam("viewId"));
        // A viewId parameter that IDUtils.isNull treats as empty falls back to the dimension's
        // base view, looked up by model and dimension number.
        if (IDUtils.isNull(viewId)) {
            viewId = DimensionViewServiceHelper.getInstance().queryBaseViewIdByNumber(baseInfo.modelId, baseInfo.dimNumber);
        }
        getModel().setValue(DIMVIEW, viewId);
    }

    /**
     * 只有组织维和自定义维可切换视图；简称列按维度显示
     */
    protected void setDimViewOrDataSetStyle() {
        // The view field shows only for dimensions that load level by level, and never for the
        // account dimension even then.
        getView().setVisible(DimensionUtil.isExpand2SecondLevel4MultiMemberF7(baseInfo.memberKey) && !isAccount(baseInfo.dimNumber), DIMVIEW);
        getView().setVisible(isShowSimpleNameFiled, "simplename");
    }

    /**
     * 把成员树显示到界面
     */
    protected abstract void updateTree(TreeNode root);

    /**
     * 确定：把当前选中成员返回父界面
     */
    protected abstract void returnDataToParent();

    /**
     * 成员查询条件：基准视图按体系和维度，其它视图按视图
     */
    protected List<QFilter> getQfilters() {
        List<QFilter> filters = new ArrayList<>(4);
        Long viewId = getViewId();
        // getViewId returns 0 for the base view, so members are filtered by model and dimension;
        // any other view filters eb_viewmember rows by the view id alone.
        if (IDUtils.isNull(viewId)) {
            filters.add(new QFilter("model", "=", baseInfo.modelId));
            filters.add(new QFilter("dimension", "=", baseInfo.dimId));
        } else {
            filters.add(new QFilter("view", "=", viewId));
        }
        return filters;
    }

    protected BaseF7Parameter getF7Parameter() {
        String parameter = (String) getView().getFormShowParameter().getCustomParam("f7Parameter");
        // An absent parameter gives a default BaseF7Parameter; a present one must be Base64 text
        // produced by SerializationUtils.
        return parameter == null ? new BaseF7Parameter() : SerializationUtils.deSerializeFromBase64(parameter);
    }

    protected boolean isAccount(String dimNumber) {
        return SysDimensionEnum.Account.getNumber().equals(dimNumber);
    }

    /**
     * 成员多的维度逐级加载
     */
    protected boolean isLazyLoad() {
        return DimensionUtil.isExpand2SecondLevel4MultiMemberF7(baseInfo.memberKey);
    }

    /**
     * 基础资料字段的 id，为空时为 0
     */
    protected Long getBaseDataEditId(String key) {
        Object value = getModel().getValue(key);
        // Any value that is not a DynamicObject, including null, yields 0.
        return value instanceof DynamicObject ? ((DynamicObject) value).getLong("id") : 0L;
    }

    /**
     * 在父界面缓存本次所用视图
     */
    protected void cacheViewId() {
        String sign = (String) getView().getFormShowParameter().getCustomParam("sign");
        // The key is sign plus "viewId" when a sign parameter is given, otherwise the dimension
        // number plus "viewId"; for example, sign "s1" gives key "s1viewId". The value is "0" when
        // no view is selected.
        getView().getParentView().getPageCache().put((sign == null ? baseInfo.dimNumber : sign) + "viewId",
                String.valueOf(getBaseDataEditId(DIMVIEW)));
    }

    /**
     * 从该成员向上到顶层成员的 id（不含虚拟根）
     */
    protected List<String> findParentPath(TreeNode root, String id, List<String> path) {
        // Each node is inserted at index 0, so the result is in the reverse order of
        // getChildPathNodes, and any entries already in path move behind them. Only the virtual
        // root is skipped; a single top node that is itself the root stays in.
        for (TreeNode node : root.getChildPathNodes(id)) {
            if (!ROOT_ID.equals(node.getId())) {
                path.add(0, node.getId());
            }
        }
        return path;
    }

    /**
     * 查询用的视图：未选或来源为基准（1）的视图为 0
     */
    private Long getViewId() {
        DynamicObject view = (DynamicObject) getModel().getValue(DIMVIEW);
        // A view whose source is "1" is treated like no view at all, so it is read from the member
        // entity rather than from eb_viewmember.
        return view == null || "1".equals(view.getString("source")) ? 0L : view.getLong("id");
    }

    private TreeNode buildTree() {
        Long viewId = getViewId();
        // In the member entity the row id is the member id, hence "id as memberid"; eb_viewmember
        // rows carry their own memberid column.
        String entity = IDUtils.isNull(viewId) ? baseInfo.memberKey : "eb_viewmember";
        StringBuilder fields = new StringBuilder("id,number,name,aggoprt,level,parent,isleaf,dseq");
        fields.append(IDUtils.isNull(viewId) ? ",id as memberid" : ",memberid");
        if (isAccount(baseInfo.dimNumber)) {
            fields.append(",drcrdirect");
        }
        if (isShowSimpleNameFiled) {
            fields.append(",simplename");
        }
        // Sorted by level, then dseq, and kept in that order by the LinkedHashMap, so siblings are
        // added as children in dseq order. The copy into a new ArrayList gives the variable helper
        // a list it can change.
        List<DynamicObject> rows = new ArrayList<>(QueryServiceHelper.query(entity, fields.toString(),
                getQfilters().toArray(new QFilter[0]), "level,dseq"));
        // The isNeedVar and onlySingle parameters are passed to the helper together with the row
        // list, so any rows it adds go through the same tree building as members.
        TemplateVarUtil.addVar2TreeEntryRoot((String) getView().getFormShowParameter().getCustomParam("isNeedVar"),
                baseInfo.modelId, baseInfo.dimNumber, rows, (String) getView().getFormShowParameter().getCustomParam("onlySingle"));

        Map<String, TreeNode> nodes = new LinkedHashMap<>(rows.size());
        for (DynamicObject row : rows) {
            // The node text is number and name joined by a space; for example, number 1001 and
            // name Cash give "1001 Cash".
            TreeNode node = new TreeNode(row.getString("parent"), row.getString("id"), row.getString("number") + " " + row.getString("name"));
            Map<String, Object> data = new HashMap<>(16);
            data.put("id", row.getString("id"));
            data.put("number", row.getString("number"));
            data.put("name", row.getString("name"));
            data.put("aggoprt", row.getString("aggoprt"));
            // level is stored as an int and isleaf as a boolean; every other value, ids included,
            // is stored as a string.
            data.put("level", row.getInt("level"));
            data.put("isleaf", row.getBoolean("isleaf"));
            data.put("memberid", row.getString("memberid"));
            if (isAccount(baseInfo.dimNumber)) {
                data.put("drcrdirect", row.getString("drcrdirect"));
            }
            if (isShowSimpleNameFiled) {
                data.put("simplename", row.getString("simplename"));
            }
            node.setData(data);
            // Keyed by id; a duplicate id replaces the earlier node but keeps its first position
            // in the map.
            nodes.put(node.getId(), node);
        }
        List<TreeNode> tops = new ArrayList<>(4);
        // Linking starts only after every node is in the map, so a child may come before its
        // parent in the rows and still be attached.
        for (TreeNode node : nodes.values()) {
            TreeNode parent = nodes.get(node.getParentid());
            if (parent == null) {
                // A node whose parent id is not among the queried rows becomes a top node, for
                // example a member whose parent lies outside the view, and its parent id is
                // rewritten to -1.
                node.setParentid(TOP_PARENT);
                tops.add(node);
            } else {
                parent.addChild(node);
            }
        }
        TreeNode root;
        // One top node becomes the root itself. Zero or several go under the virtual root, so an
        // empty result still yields a root with no children.
        if (tops.size() == 1) {
            root = tops.get(0);
        } else {
            root = new TreeNode(TOP_PARENT, ROOT_ID, baseInfo.dimName);
            root.setChildren(tops);
        }
        // The cached tree is the whole tree, overwritten on each rebuild.
        getPageCache().put(CACHE_TREE, SerializationUtils.serializeToBase64(root));
        return root;
    }

    /**
     * 打开参数中的维度信息
     */
    protected static class BaseInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        private final Long modelId;
        private final Long bizModelId;
        private final String dimNumber;
        private final Long dimId;
        private final String dimName;
        private final String memberKey;
        private final boolean showSimpleName;

        BaseInfo(Long modelId, String dimNumber, Long bizModelId) {
            // Only id, name and issysdimension are loaded; the name becomes the virtual root's
            // text.
            DynamicObject dimension = DimensionServiceHelper.queryDimensionByNumber(modelId, "id,name,issysdimension", dimNumber);
            if (dimension == null) {
                throw new KDBizException(ResManager.loadKDString("维度不存在。", "BaseMemberF7_0", "epm-eb-formplugin"));
            }
            this.modelId = modelId;
            this.bizModelId = bizModelId;
            this.dimNumber = dimNumber;
            this.dimId = dimension.getLong("id");
            this.dimName = dimension.getString("name");
            this.memberKey = DimensionServiceHelper.getMemberKeyByDimNum(dimNumber);
            // Simple names apply to the entity and account dimensions and to every non-system
            // dimension.
            this.showSimpleName = SysDimensionEnum.Entity.getNumber().equals(dimNumber)
                    || SysDimensionEnum.Account.getNumber().equals(dimNumber) || !dimension.getBoolean("issysdimension");
        }

        public String getDimNumber() {
            return dimNumber;
        }

        /** 是否按业务模型打开 */
        public boolean isExistBusModel() {
            return IDUtils.isNotNull(bizModelId);
        }
    }
}
