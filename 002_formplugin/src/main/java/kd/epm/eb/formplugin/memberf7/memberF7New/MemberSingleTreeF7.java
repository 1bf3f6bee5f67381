/*
 * Drives a single-selection member picker shown as a tree grid. The whole member tree sits
 * Base64-serialized in the page cache under "wholeTreeCache", and updateTree copies it into the
 * entry entity: either every row at once, or, when lazy loading, one level at a time, with
 * children inserted on expand by queryTreeNodeChildren. Search walks the cached tree and stores
 * the matching ids and the current one in the page cache; the previous and next buttons step
 * through that list. Double-click or returnDataToParent ends in returnData, which checks the node
 * against the F7 parameter, returns it as one selected row and closes the view.
 */
package kd.epm.eb.formplugin.memberf7.memberF7New;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.entity.memberF7.BaseF7Parameter;
import kd.epm.eb.common.entity.memberF7.LeftTreeF7Parameter;
import kd.epm.eb.common.entity.memberF7.SingleTreeF7Parameter;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 单选树形成员F7界面
 */
public class MemberSingleTreeF7 extends BaseMemberF7{

    /**
     * Key of both the tree entry entity and its grid control; each row holds id, pid, number, name
     * and other values copied from a TreeNode's data map.
     */
    private static final String CONTROL_TREE_ENTRYENTITY ="treeentryentity";
    public static final String DRCRDIRECT="drcrdirect";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // This plugin is registered for cell clicks, and an extra anonymous listener turns a
        // double-click directly into returnData for the clicked row.
        TreeEntryGrid treeEntryGrid = (TreeEntryGrid) getControl(CONTROL_TREE_ENTRYENTITY);
        treeEntryGrid.addCellClickListener(this);
        treeEntryGrid.addCellClickListener(new CellClickListener() {
            public void cellClick(CellClickEvent evt) {

            }
            @Override
            public void cellDoubleClick(CellClickEvent evt) {
                returnData(evt.getRow());
            }
        });
        // Enter in the search box is handled by search(SearchEnterEvent).
        Search search = (Search) this.getControl("search");
        search.addEnterListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Only the first preselected row is used; with none, nothing is focused.
        ListSelectedRowCollection listSelectedRows = ((ListShowParameter)getView().getFormShowParameter()).getListSelectedRowCollection();
        if(listSelectedRows.size() == 0) return;
        String id = listSelectedRows.get(0).getPrimaryKeyValue().toString();
        // In lazy mode the row may not exist yet, so focusSearchMember expands its ancestors
        // first; an id missing from the cached tree leaves the selection untouched.
        if(isLazyLoad()){//缓存中寻找当前树节点
            TreeNode root = (TreeNode)SerializationUtils.deSerializeFromBase64(getPageCache().get("wholeTreeCache"));
            TreeNode treeNode = root.getTreeNode(id, MAX_LEVEL);
            if(treeNode == null) return;
            focusSearchMember(id);
        } else {
            TreeEntryGrid entryGrid = (TreeEntryGrid) getControl(CONTROL_TREE_ENTRYENTITY);
            // All rows already exist here; getEntryEntityRow gives -1 when the id has no row.
            entryGrid.selectRows(getEntryEntityRow(id));
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        if("previous".equals(key) || "next".equals(key))
            searchNext(key);
    }


    /**
     * 设置默认值
     */
    @Override
    protected void setDefaultValue() {
        super.setDefaultValue();
        BaseF7Parameter f7Parameter = getF7Parameter();
        List<Long> dataSetIds = f7Parameter.getDataSetIds();
        // The first passed data set becomes the default; with none, the field keeps whatever the
        // base class set.
        if(dataSetIds!=null && dataSetIds.size()>0){
            getModel().setValue("dataset",dataSetIds.get(0));
        }
    }

    @Override
    protected void setDimViewOrDataSetStyle() {
        super.setDimViewOrDataSetStyle();
        IFormView formView = this.getView();
        // The data set field is only shown for the account dimension and is limited to the data
        // sets passed in.
        if(super.isAccount(super.baseInfo.getDimNumber())){
            BaseF7Parameter f7Parameter = getF7Parameter();
            List<Long> dataSetIds = f7Parameter.getDataSetIds();
            if(dataSetIds==null || dataSetIds.size()==0){
                //未传入数据集时不显示数据集
                if (f7Parameter instanceof LeftTreeF7Parameter){
                    // For a LeftTreeF7Parameter the whole panel is hidden instead of just the
                    // field.
                    formView.setVisible(false, "flexpanelap31");
                }else {
                    formView.setVisible(false, "dataset");
                }
                return;
            }

            BasedataEdit dataSet = (BasedataEdit) getControl("dataset");
            dataSet.setQFilter(new QFilter("id", "in", dataSetIds));

            // With exactly one data set there is nothing to choose, so the field is locked.
            if (dataSetIds.size()==1){
                formView.setEnable(false, "dataset");
            }
        }else {
            //非账户维度不需要显示该字段
            formView.setVisible(false, "dataset");
        }

        // The early return above for an account dimension without data sets skips this check, so
        // the field's visibility is then left as it was.
        if(!getF7Parameter().isShowDrcrdirect()){
            this.getView().setVisible(false, DRCRDIRECT);
        }

    }

    @Override
    protected void updateTree(TreeNode root) {
        // Old rows are cleared before the tree is rebuilt.
        getModel().deleteEntryData(CONTROL_TREE_ENTRYENTITY);
        TreeEntryGrid treeEntryGrid = (TreeEntryGrid) this.getControl(CONTROL_TREE_ENTRYENTITY);
        int startRowIndex = -1;
        // A root with the fixed id "ID-9527" gets no row; its children become top-level rows, and
        // startRowIndex stays -1, so createTreeEntryEntityRows appends instead of inserting.
        boolean hasReallyRoot = !"ID-9527".equals(root.getId());
        if(hasReallyRoot){
            startRowIndex = getModel().createNewEntryRow(CONTROL_TREE_ENTRYENTITY);
            updateTreeEntryEntityData(startRowIndex, root);
        }
        // Lazy mode loads only the root's children and collapses the grid, expanding row 0 when
        // the root has its own row; otherwise every row is built and shown expanded.
        if(isLazyLoad()){
            createTreeEntryEntityRows(root, startRowIndex);
            treeEntryGrid.setCollapse(true);
            if(hasReallyRoot) treeEntryGrid.expandOne(0);
        } else{
            createTreeEntryEntityAllRows(root);
            treeEntryGrid.setCollapse(false);
        }
        getView().updateView(CONTROL_TREE_ENTRYENTITY);
        getView().updateView(CONTROL_TREE_ENTRYENTITY);
        treeEntryGrid.selectRows(0);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Changing dimension view or data set drops the stored search, so previous and next do
        // nothing until a new search is run.
        if("dimview".equals(key) || "dataset".equals(key)){
            getPageCache().put("currentFocusId", null);
            getPageCache().put("searchResult", null);
            TreeEntryGrid treeEntryGrid = (TreeEntryGrid) this.getControl(CONTROL_TREE_ENTRYENTITY);
            treeEntryGrid.selectRows(0);
        }
    }

    @Override
    protected void returnDataToParent() {
        TreeEntryGrid treeEntryGrid = (TreeEntryGrid) this.getControl(CONTROL_TREE_ENTRYENTITY);
        // The focus row is negative when nothing is focused.
        int focusRow = treeEntryGrid.getEntryState().getFocusRow();
        if(focusRow < 0){
            getView().showTipNotification(ResManager.loadKDString("请先选中数据", "MemberSingleTreeF7_0", "epm-eb-formplugin", new Object[0]));
            return;
        }
        returnData(focusRow);
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        int rowIndex = evt.getRowKey();
        int entryRowCount = getModel().getEntryRowCount(CONTROL_TREE_ENTRYENTITY);
        DynamicObject currentRow = getModel().getEntryRowEntity(CONTROL_TREE_ENTRYENTITY, rowIndex);
        String id = currentRow.getString("id");
        // Children are already loaded when the next row's pid equals this row's id. rowIndex + 2 >
        // count means this is the last row; for example, count 5 and rowIndex 4 gives 6 > 5, so
        // there is no next row.
        DynamicObject nextRow = rowIndex + 2 > entryRowCount?null:getModel().getEntryRowEntity(CONTROL_TREE_ENTRYENTITY, rowIndex+1);
        if(nextRow!=null){
            if(id.equals(nextRow.getString("pid"))){
                return;  //有子节点，则不查询
            }
        }
        //查询展开子节点
        TreeNode root = (TreeNode)SerializationUtils.deSerializeFromBase64(getPageCache().get("wholeTreeCache"));
        TreeNode treeNode = root.getTreeNode(id, MAX_LEVEL);
        createTreeEntryEntityRows(treeNode, rowIndex);
        TreeEntryGrid treeEntryGrid = (TreeEntryGrid) this.getControl(CONTROL_TREE_ENTRYENTITY);
        getView().updateView(CONTROL_TREE_ENTRYENTITY);
        treeEntryGrid.selectRows(rowIndex);
    }


    @Override
    public void search(SearchEnterEvent evt) {
        String text = evt.getText();
        // An input of only spaces counts as empty.
        if(StringUtils.isEmpty(text.trim())){
            getView().showTipNotification(ResManager.loadKDString("请先输入要搜索的内容", "MemberSingleTreeF7_1", "epm-eb-formplugin", new Object[0]));
            return;
        }
        TreeNode root = (TreeNode)SerializationUtils.deSerializeFromBase64(getPageCache().get("wholeTreeCache"));
        // The search text is trimmed and lower-cased; numbers and names are both compared
        // case-insensitively.
        List<String> searchResult = searchResult(root, text.trim().toLowerCase(), new ArrayList<>(10));
        if(searchResult.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("未找到匹配项", "MemberSingleTreeF7_2", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // The first match is focused, and the full list plus the current id are cached for
        // searchNext.
        String focusId = searchResult.get(0);
        focusSearchMember(focusId);
        getPageCache().put("currentFocusId", focusId);
        getPageCache().put("searchResult", SerializationUtils.serializeToBase64(searchResult));
    }


    /**
     * 当前选中成员返回给父界面
     */
    protected void returnData(int rowIndex){
        // A null row gives an error tip instead of a return.
        DynamicObject row = getModel().getEntryRowEntity(CONTROL_TREE_ENTRYENTITY, rowIndex);
        if(row == null) {
            getView().showTipNotification(ResManager.loadKDString("数据错误", "MemberSingleTreeF7_3", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // The returned values come from the cached node's data map, not from the grid row, so
        // fields not copied into rows are still returned.
        TreeNode root = (TreeNode)SerializationUtils.deSerializeFromBase64(getPageCache().get("wholeTreeCache"));
        TreeNode node = root.getTreeNode(row.getString("id"), MAX_LEVEL);

        //检查是否选择"变量"根节点
        String isNeedVar= (String) this.getView().getFormShowParameter().getCustomParam("isNeedVar");
        // When the custom parameter "isNeedVar" is non-empty, the node with id "11" is refused.
        if (StringUtils.isNotEmpty(isNeedVar) && "11".equals(node.getId())){
            getView().showTipNotification(ResManager.loadKDString("不能选择\"变量\"根节点。", "MemberLeftTreeF7_0", "epm-eb-formplugin", new Object[0]));
            return;
        }

        // A node whose parent id is "-1" is the top root and cannot be picked.
        if("-1".equals(node.getParentid())) {
            getView().showTipNotification(ResManager.loadKDString("不能选择根节点。", "MemberLeftTreeF7_1", "epm-eb-formplugin", new Object[0]));
            return;
        }

        Map<String, Object>  data = (Map<String, Object>)node.getData();
        // The current dimension view id is added to the returned map as a string.
        data.put("viewid", String.valueOf(getBaseDataEditId("dimview")));

        if(!selectValidator(data)) return;

        ListSelectedRowCollection selectedRow = new ListSelectedRowCollection();
        // The row key is the member id, not the tree id. number must be present or toString
        // throws, while name is optional.
        ListSelectedRow list = new ListSelectedRow(data.get("memberid").toString());
        if(data.get("name") != null)
            list.setName(data.get("name").toString());
        list.setNumber(data.get("number").toString());
        list.setDataMap(data);
        selectedRow.add(list);
        // The view id is cached only when the picker was not opened by a button.
        if (!getF7Parameter().isOpenByButto()){
            cacheViewId();
        }
        this.getView().returnDataToParent(selectedRow);
        this.getView().close();
    }


    /**
     * Rows are created in pre-order, so each node's row is directly followed by the rows of its
     * subtree.
     */
    private void createTreeEntryEntityAllRows(TreeNode root){
        List<TreeNode> children = root.getChildren();
        if(children == null || children.size() == 0) return;
        for(TreeNode child : children){
            int rowIndex = getModel().createNewEntryRow(CONTROL_TREE_ENTRYENTITY);
            updateTreeEntryEntityData(rowIndex, child);
            createTreeEntryEntityAllRows(child);
        }
    }


    /**
     * Builds only one level; grandchildren are added later when the user expands a child row.
     */
    private void createTreeEntryEntityRows(TreeNode node, int startRowIndex){
        List<TreeNode> children = node.getChildren();
        if(children == null || children.size() == 0) return;
        int[] rowIndexs = null;
        // With an existing parent row the children are inserted at startRowIndex; with no root row
        // they are appended.
        if(startRowIndex >= 0) {
            getModel().beginInit();
            rowIndexs = getModel().batchInsertEntryRow(CONTROL_TREE_ENTRYENTITY, startRowIndex, children.size());
            getModel().endInit();
        } else
            rowIndexs = getModel().batchCreateNewEntryRow(CONTROL_TREE_ENTRYENTITY, children.size());
        for(int i = 0; i < rowIndexs.length; i++){
            updateTreeEntryEntityData(rowIndexs[i], children.get(i));
        }
        // Refreshes the model cache after the batch of row changes.
        getModel().updateCache();
    }

    /**
     * Copies one node into a row; level must be an Integer or the cast throws. isgroupnode is only
     * set to true for nodes with children, which gives lazy rows their expand arrow.
     */
    private void updateTreeEntryEntityData(int rowIndex, TreeNode node){
        DynamicObject rowEntity = getModel().getEntryRowEntity(CONTROL_TREE_ENTRYENTITY, rowIndex);
        Map<String, Object> data = (Map<String, Object>)node.getData();
        rowEntity.set("id", data.get("id"));
        rowEntity.set("pid", node.getParentid());
        rowEntity.set("number", data.get("number"));
        rowEntity.set("name", data.get("name"));
        rowEntity.set("aggoprt", data.get("aggoprt"));
        rowEntity.set("level", (Integer) data.get("level"));
        rowEntity.set("memberid", data.get("memberid"));
        rowEntity.set(DRCRDIRECT, data.get(DRCRDIRECT));
        if (isShowSimpleNameFiled) rowEntity.set("simplename", data.get("simplename"));
        if(node.getChildren() != null && node.getChildren().size() > 0)    //是否存在子节点
            rowEntity.set("isgroupnode", Boolean.TRUE);
    }

    /**
     * The leaf and member-list rules apply only when isKeepTree is set. isleaf must be a Boolean
     * in the data map, or unboxing fails. For example, onlyLeaf with isleaf false is refused.
     * optionalMember is checked by number, and null means any member is allowed.
     */
    private boolean selectValidator(Map<String, Object> data){
        SingleTreeF7Parameter f7Parameter = (SingleTreeF7Parameter)getF7Parameter();
        if(f7Parameter.isKeepTree()) {
            boolean onlyLeaf = f7Parameter.isOnlyLeaf(); //只能选择明细节点
            boolean notLeaf = f7Parameter.isNotLeaf();//只能选择非叶子节点
            List<String> optionalMember = f7Parameter.getOptionalNumber(); //指定选择成员(只能选择传入的成员)
            boolean isleaf = (boolean) data.get("isleaf");
            if(onlyLeaf && !isleaf) {
                getView().showTipNotification(ResManager.loadKDString("只能选择明细节点成员", "MemberSingleTreeF7_4", "epm-eb-formplugin", new Object[0]));
                return false;
            }
            if(notLeaf && isleaf){
                getView().showTipNotification(ResManager.loadKDString("只能选择非明细节点成员", "MemberSingleTreeF7_5", "epm-eb-formplugin", new Object[0]));
                return false;
            }
            if(optionalMember != null && !optionalMember.contains(data.get("number").toString())) {
                getView().showTipNotification(ResManager.loadKDString("只能选择传入的特定成员", "MemberSingleTreeF7_6", "epm-eb-formplugin", new Object[0]));
                return false;
            }
        }
        return true;
    }

    /**
     * Depth-first pre-order, so matches come out in the same order as the fully built grid rows.
     * The root with the fixed id is skipped, but its children are still searched. A node matches
     * when its lower-cased number or name contains the text; for example, "10" matches number
     * "A1001".
     */
    private List<String> searchResult(TreeNode root, String text, List<String> searchResult){
        if(!"ID-9527".equals(root.getId())){
            Map<String, Object> data = (Map<String, Object>)root.getData();
            String number = (String)data.get("number");
            String name = (String)data.get("name");
            //按编码或名称匹配
            if((StringUtils.isNotEmpty(number) && number.toLowerCase().contains(text)) || (StringUtils.isNotEmpty(name) && name.toLowerCase().contains(text))) //搜索到结果
                searchResult.add(data.get("id").toString());
        }
        List<TreeNode> children = root.getChildren();
        if(children != null){
            for(TreeNode child : children)
                searchResult(child, text,  searchResult);
        }
        return searchResult;
    }

    /**
     * 获取树形实体界面指定行索引
     */
    private int getEntryEntityRow(String focusId){
        // seq is 1-based, so it is turned into a 0-based row index.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(CONTROL_TREE_ENTRYENTITY);
        for(DynamicObject object : entryEntity){
            if(focusId.equals(object.getString("id")))
                return object.getInt("seq") - 1;
        }
        return -1;
    }

    /**
     * Builds an expand event for the row and passes it to queryTreeNodeChildren, so the row's
     * children are inserted the same way as on a user expand.
     */
    private void expendOneEvevt(int row, TreeEntryGrid treeEntry){
        TreeNodeEvent treeNodeEvent = new TreeNodeEvent(treeEntry);
        treeNodeEvent.setRowKey(row);
        queryTreeNodeChildren(treeNodeEvent);
    }


    private void focusSearchMember(String focusId){
        TreeNode root = (TreeNode)SerializationUtils.deSerializeFromBase64(getPageCache().get("wholeTreeCache"));
        TreeEntryGrid entryGrid = (TreeEntryGrid) this.getControl(CONTROL_TREE_ENTRYENTITY);
        List<Integer> rows = new ArrayList<>(10);
        List<String> parentPath = findParentPath(root, focusId, new ArrayList<>(10));
        // Path entries are handled from the last index down to 1; index 0 is not expanded. Each
        // one is expanded before the next is looked up, so the rows inserted by one step exist
        // when the next row index is read.
        for(int i = parentPath.size() - 1; i > 0; i--){
            String parentId = parentPath.get(i);
            int row = getEntryEntityRow(parentId);
            rows.add(row);
            expendOneEvevt(row, entryGrid);
        }
        int row = getEntryEntityRow(focusId);
        getView().updateView(CONTROL_TREE_ENTRYENTITY);
        // Expands the collected rows in the grid after the view is refreshed.
        if(rows.size() > 0)
            entryGrid.expandOne(rows.stream().mapToInt(Integer::intValue).toArray());
        entryGrid.selectRows(row);
    }


    private void searchNext(String key){
        String result = getPageCache().get("searchResult");
        String previouId = getPageCache().get("currentFocusId");
        // Does nothing until a search has stored both the results and the current id.
        if(result == null || previouId == null) return;
        List<String> serarchResult = (List<String>) SerializationUtils.deSerializeFromBase64(result);
        // Example: results [a, b, c] with b current gives index 1; next moves to c, and next again
        // at index 2 shows the bottom tip.
        int index = serarchResult.indexOf(previouId);
        if("previous".equals(key)){   //向上查找
            if(index == 0){
                getView().showTipNotification(ResManager.loadKDString("已经到达最顶部", "MemberSingleTreeF7_7", "epm-eb-formplugin", new Object[0]));
                return;
            }
            index--;
        } else{
            if(index == serarchResult.size() - 1){
                getView().showTipNotification(ResManager.loadKDString("已经到达最底部", "MemberSingleTreeF7_8", "epm-eb-formplugin", new Object[0]));
                return;
            }
            index++;
        }
        String focusId = serarchResult.get(index);
        focusSearchMember(focusId);
        getPageCache().put("currentFocusId", focusId);
    }


    @Override
    protected List<QFilter> getQfilters () {
        List<QFilter> qfilters = super.getQfilters();
        // With a business model and the account dimension, only members whose data set is 0 or the
        // currently chosen data set are loaded.
        if(super.baseInfo.isExistBusModel() && super.isAccount(super.baseInfo.getDimNumber()) ){
            qfilters.add(new QFilter("dataset", "in", new Long[]{0L, getBaseDataEditId( "dataset")}));
        }
        return qfilters;
    }
}
