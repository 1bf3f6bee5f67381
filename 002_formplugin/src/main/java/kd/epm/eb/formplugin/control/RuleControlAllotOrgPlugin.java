/*
 * A form plugin that shows two trees of entity dimension members: the left tree holds the model's
 * members, less those in a permission set, and the right tree holds the members chosen so far.
 * Both trees are built once after new data is created, then kept as JSON in the page cache; each
 * button handler reads the cached roots, changes them, redraws the tree control and writes the
 * roots back. initLeftTree must run before initRightTree, because the right root is rebuilt from
 * the "treeRootNode" cache entry and copies nodes from the cached left tree. Members passed in as
 * "orgIds" start on the right and show greyed and checked on the left. Confirm returns the right
 * tree's id-to-text map to the parent form and closes the view.
 */
package kd.epm.eb.formplugin.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.formplugin.utils.TreeUtils;

import org.apache.commons.lang3.StringUtils;

public class RuleControlAllotOrgPlugin extends AbstractFormPlugin implements TreeNodeClickListener, TreeNodeQueryListener {
    /**
     * Control keys of the two tree views; they are also passed as the tree key inside each search
     * parameter.
     */
    private static final String left_tree_key = "treeleft";
    private static final String right_tree_key = "treeright";

    /**
     * Page cache keys under which the JSON of each tree root is stored.
     */
    private static final String leftTreeCacheKey = "lefttree";
    private static final String rightTreeCacheKey = "righttree";

    /**
     * Depth passed to getTreeNode whenever a node is looked up by id in the left tree.
     */
    private static final int MAXLEVEL = 20;

    /**
     * Page cache keys handed to TreeSearchUtil for each tree's search state, L for the left tree
     * and R for the right, kept apart so searching one tree does not disturb the other's matches
     * or focus.
     */
    private static final String LList = "llist";
    private static final String LFocus = "lfocus";
    private static final String LOldNodeCache = "loldnode";
    private static final String RList = "rlist";
    private static final String RFocus = "rfocus";
    private static final String ROldNodeCache = "roldnode";

    /**
     * Nodes that were already allotted; they are shown greyed out and checked on the left tree.
     */
    private List<TreeNode> checkNodes= new ArrayList<>(16);

    /**
     * @Description initialization method
     */
    @Override
    public void initialize(){
        super.initialize();

        TreeView treeleft = (TreeView) getView().getControl(left_tree_key);
        TreeView treeright = (TreeView) getView().getControl(right_tree_key);

        // Both trees get query listeners, but queryTreeNodeChildren is empty because each tree is
        // built in full up front; only the right tree reports clicks to treeNodeClick.
        treeleft.addTreeNodeQueryListener(this);
        treeright.addTreeNodeQueryListener(this);

        treeright.addTreeNodeClickListener(this);

    }

    /**
     * @Description registers click listeners for the buttons and enter listeners for the search boxes
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        // Keys handled in click; "searchbefore"/"searchnext" step through the right tree's search
        // matches and the "1" variants through the left tree's.
        this.addClickListeners(new String[]{"btngo", "btnallgo1", "btnback", "btnallback1"});
        this.addClickListeners(new String[]{"allchoose", "allclear", "allexpand", "allshrink"});
        this.addClickListeners(new String[]{"baritemconfirm", "baritemcancel"});
        this.addClickListeners(new String[]{"searchbefore", "searchnext", "searchbefore1", "searchnext1"});


        Search leftSearch = (Search) this.getControl("searchapleft");
        leftSearch.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                // The left search passes the typed text as it is, while the right search
                // lowercases and trims it first; each uses its own cache keys so match list and
                // focus stay separate per tree.
                TreeSearchUtil.searchMember(event.getText(), getView(), getPageCache(),
                        new TreeSearchUtil.TreeSearchParam(
                                left_tree_key,leftTreeCacheKey,LList,
                                LFocus,LOldNodeCache)
                );
            }
        });

        Search rightSearch = (Search) this.getControl("searchapright");
        rightSearch.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), getView(), getPageCache(),
                        new TreeSearchUtil.TreeSearchParam(
                                right_tree_key,rightTreeCacheKey,RList,
                                RFocus,ROldNodeCache)
                );
            }
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Left first: initRightTree reads the cached left root and the "treeRootNode" entry that
        // getLeftRoot writes.
        initLeftTree();
        initRightTree();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // Keys without a case below fall through the switch and do nothing.
        final String key = ((Control) evt.getSource()).getKey();

        switch (key){
            case "allclear" :
                // Returns early when getCacheLeftRoot finds no cached left tree.
                TreeNode leftRoot = getCacheLeftRoot();
                if(leftRoot == null){
                    return;
                }
                TreeView treeleft = (TreeView) this.getView().getControl("treeleft");
                allClear(leftRoot,treeleft);
                break;
            case "allchoose" :
                TreeNode leftRoot1 = getCacheLeftRoot();
                if(leftRoot1 == null){
                    return;
                }
                TreeView treeleft1 = (TreeView) this.getView().getControl("treeleft");
                // getChildren lists the root first and then its descendants, so "allchoose" checks
                // the whole left tree, root included.
                treeleft1.checkNodes(getChildren(leftRoot1,new ArrayList<>(16)));
                break;
            case "allexpand" :
                spreadAll();
                break;
            case "allshrink" :
                collapseAll();
                break;
            case "btngo" :
                singleMoveRight();
                break;
            case "btnallgo1" :
                allMoveRight();
                break;
            case "btnback" :
                singleMoveLeft();
                break;
            case "btnallback1" :
                allMoveLeft();
                break;
            case "baritemconfirm" :
                returnData();
                break;
            case "searchbefore1" :
                // The four search buttons only differ in the tree's cache keys and the
                // SearchBtnStatus passed, LEFT for the "before" buttons and RIGHT for the "next"
                // ones.
                TreeSearchUtil.getLeftOrRight(getPageCache(), getView(),
                        new TreeSearchUtil.TreeSearchParam(
                                left_tree_key,leftTreeCacheKey,LList,LFocus,
                                LOldNodeCache, TreeSearchUtil.SearchBtnStatus.LEFT)
                );
                break;

            case "searchnext1" :
                TreeSearchUtil.getLeftOrRight(getPageCache(), getView(),
                        new TreeSearchUtil.TreeSearchParam(
                                left_tree_key,leftTreeCacheKey,LList,LFocus,
                                LOldNodeCache, TreeSearchUtil.SearchBtnStatus.RIGHT)
                );
                break;
            case "searchbefore" :
                TreeSearchUtil.getLeftOrRight(getPageCache(), getView(),
                        new TreeSearchUtil.TreeSearchParam(
                                right_tree_key,rightTreeCacheKey,RList,RFocus,
                                ROldNodeCache,TreeSearchUtil.SearchBtnStatus.LEFT)
                );
                break;
            case "searchnext" :
                TreeSearchUtil.getLeftOrRight(getPageCache(), getView(),
                        new TreeSearchUtil.TreeSearchParam(
                                right_tree_key,rightTreeCacheKey,RList,RFocus,
                                ROldNodeCache,TreeSearchUtil.SearchBtnStatus.RIGHT)
                );
                break;
        }
    }

    /**
     * Click OK
     */
    private void returnData(){
        // The map comes from the "rigthTreeNodeIds" entry that cacheRightRoot rebuilds after every
        // change, keyed by node id with the node text as value.
        Map<String,String> choosedOrgIds = getRightTreeNodeIds();
        this.getView().returnDataToParent(choosedOrgIds);
        this.getView().close();
    }

    /**
     * Return the checked members of the right tree to the left tree
     */
    private void singleMoveLeft() {

        TreeView rightTree = (TreeView) this.getView().getControl("treeright");
        // Uses checked nodes of the right tree, whereas moving right uses the selected nodes of
        // the left tree.
        List<String> checkOrgIds = rightTree.getTreeState().getCheckedNodeIds() ;
        // With nothing checked, a tip is shown and both trees stay as they are.
        if(checkOrgIds.size()==0){
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u81f3\u5c11\u9009\u62e9\u53f3\u4fa7\u6811\u7684\u4e00\u4e2a\u8282\u70b9","RuleControlAllotOrgPlugin_0",
                    "epm-eb-formplugin",new Object[0]));
            return;
        }
        TreeNode  rightTreeNode = getCacheRightRoot();
        (checkOrgIds).forEach((orgId)->{
            // Each checked id is removed from the deserialized right root, not from the control.
            rightTreeNode.deleteChildNode(orgId);
        });
        // Clear the original tree
        rightTree.deleteAllNodes();
        // The control is cleared and redrawn from the changed root, since the removals so far
        // exist only in the cached copy.
        rightTree.addNode(rightTreeNode);
        rightTree.expand(rightTreeNode.getId());
        //Cache tree data again
        cacheRightRoot(rightTreeNode);

        // Restore selected state
        TreeView leftTree = (TreeView) this.getControl("treeleft");
        TreeNode leftRoot = getCacheLeftRoot();
        // The moved ids are handed to TreeUtils for the left tree's check state; the left root is
        // then cached again and its search cache reset so stale matches are not reused.
        TreeUtils.changeLeafTreeCheckNodes(leftTree, leftRoot, checkOrgIds);
        //Cache tree again
        cacheLeftRoot(leftRoot);
        TreeSearchUtil.clearSearchPageCache(getPageCache(),new TreeSearchUtil.TreeSearchParam(
                left_tree_key,leftTreeCacheKey,LList,LFocus,
                LOldNodeCache)
        );
    }
    /**
     * Move all left
     */
    private void allMoveLeft() {
        TreeView rightTree = (TreeView) this.getView().getControl("treeright");
        TreeNode  rightTreeNode = getCacheRightRoot();
        // getChildren lists the root itself too, so the root id is among the ids passed to the
        // left tree update.
        List<TreeNode>  children = getChildren(rightTreeNode,new ArrayList<>(16));
        List<String> checkOrgIds = new ArrayList<>(children.size());
        children.forEach( child->{
            checkOrgIds.add(child.getId());
        });
        // Dropping every child leaves only the root on the right.
        rightTreeNode.setChildren(null);
        // Clear the original tree
        rightTree.deleteAllNodes();
        rightTree.addNode(rightTreeNode);
        rightTree.expand(rightTreeNode.getId());
        //Cache tree data again
        cacheRightRoot(rightTreeNode);

        // Restore selected state
        TreeView leftTree = (TreeView) this.getControl("treeleft");
        TreeNode leftRoot = getCacheLeftRoot();
        TreeUtils.changeLeafTreeCheckNodes(leftTree, leftRoot, checkOrgIds);
        //Cache tree again
        cacheLeftRoot(leftRoot);
        TreeSearchUtil.clearSearchPageCache(getPageCache(),new TreeSearchUtil.TreeSearchParam(
                left_tree_key,leftTreeCacheKey,LList,LFocus,
                LOldNodeCache)
        );
    }

    /**
     * Move right single
     */
    private void singleMoveRight() {

        TreeView leftTree = (TreeView) this.getView().getControl("treeleft");
        TreeView rightTree = (TreeView) this.getView().getControl("treeright");
        TreeNode leftTreeRoot = getCacheLeftRoot();
        TreeNode rightTreeRoot = getCacheRightRoot();
        Map<String,String> rightTreeNodeIds = getRightTreeNodeIds();
        // The left root id is added to this local map so selecting the root never copies it under
        // the right root; the map is freshly deserialized, so the cached entry is not changed.
        rightTreeNodeIds.put(leftTreeRoot.getId(),"");
        // Get all selected nodes in the left tree
        List<String> selectIds = leftTree.getTreeState().getSelectedNodeId();
        /*Add each selected node that the right tree doesn't have yet.*/
        selectIds.forEach((selectId)->{
            if(!rightTreeNodeIds.containsKey(selectId)){
                // The selected node is looked up anywhere in the left tree and copied with id and
                // text only, so it lands directly under the right root without its children; ids
                // already on the right are skipped, which keeps duplicates out.
                TreeNode node = leftTreeRoot.getTreeNode(selectId,MAXLEVEL);
                rightTreeRoot.addChild( copyTreeNode(node));
            }
        });
        rightTree.deleteAllNodes();
        rightTree.addNode(rightTreeRoot);
        rightTree.expand(rightTreeRoot.getId());
        //Cache tree data again
        cacheRightRoot(rightTreeRoot);
    }

    /**
     * Move all right
     */
    private void allMoveRight() {

        TreeView rightTree = (TreeView) this.getView().getControl("treeright");
        TreeNode leftTreeRoot = getCacheLeftRoot();
        TreeNode rightTreeRoot = getCacheRightRoot();
        // The right tree is emptied first and then rebuilt as a copy of the whole left hierarchy,
        // so earlier right-tree content is replaced, not merged.
        rightTreeRoot.setChildren(null);
        copyWholeTree(leftTreeRoot,rightTreeRoot);
        rightTree.deleteAllNodes();
        rightTree.addNode(rightTreeRoot);
        rightTree.expand(rightTreeRoot.getId());
        //Cache tree data again
        cacheRightRoot(rightTreeRoot);
    }

    /**
     *Copy the whole tree under this branch
     * @param fromTree
     * @param toTree
     */
    public void  copyWholeTree(TreeNode fromTree,TreeNode toTree){
        // Depth first: each child is copied, its own subtree is copied into the copy, and only
        // then is it attached; data, colour and disabled flags of the left nodes are not carried
        // over.
        List<TreeNode> childs = fromTree.getChildren();
        if(childs!=null){
            childs.forEach((child)->{
                TreeNode copyChild = copyTreeNode(child);
                copyWholeTree(child,copyChild);
                toTree.addChild(copyChild);
            });
        }
    }

    /**
     * Get the data passed by the parent form.
     * @param key
     * @return
     */
    public Object getInfoFromFormParam(String key){
        // Returns whatever the parent form put under the key; getLeftRoot calls toString on
        // "modelID" and the tree builders call contains and forEach on "orgIds", so both must be
        // passed.
        final FormShowParameter formParam = this.getView().getFormShowParameter();
        return formParam.getCustomParam(key);
    }

    /**
     * Initialize the left tree
     */
    private void initLeftTree(){
        //Get the target dimension entity tree node
        final TreeView leftTree = (TreeView) this.getControl("treeleft");

        //Create a new root
        final TreeNode root = getLeftRoot();
        //The entire tree is initialized and loaded directly to cache the data
        cacheLeftRoot(root);

        leftTree.addNode(root);
        leftTree.expand(root.getId());
        // checkNodes was filled while getLeftRoot built the tree, so members already allotted show
        // checked as soon as the tree is drawn.
        leftTree.checkNodes(checkNodes);
        // Search state from any earlier tree is dropped so later searches work on the freshly
        // cached root.
        TreeSearchUtil.clearSearchPageCache(getPageCache(),new TreeSearchUtil.TreeSearchParam(
                left_tree_key,leftTreeCacheKey,LList,LFocus,
                LOldNodeCache)
        );
    }

    /**
     * Initialize the right tree
     */
    private void initRightTree(){
        final TreeView rightTree = (TreeView) this.getControl("treeright");
        //Create a new root
        TreeNode root = getRigthRoot();
        //Cache the initial tree data
        cacheRightRoot(root);
        rightTree.addNode(root);
        rightTree.expand(root.getId());
        TreeSearchUtil.clearSearchPageCache(getPageCache(),new TreeSearchUtil.TreeSearchParam(
                right_tree_key,rightTreeCacheKey,RList,RFocus,
                ROldNodeCache)
        );
    }

    /**
     * Build the root of the left tree
     */
    protected TreeNode getLeftRoot(){

        TreeNode membertree = new TreeNode();
        final Long modelID = Long.valueOf(this.getInfoFromFormParam("modelID").toString());
        QFilter qFilter = new QFilter("model","=", modelID);
        // Members whose source is the analyze-view source are left out.
        qFilter.and("membersource", "!=", MemberSourceEnum.ANALYZE_VIEW.getIndex());
        String memberKey = "epm_entitymembertree";
        /*Entity members in view*/
        Object viewId = this.getInfoFromFormParam("viewId");
        // With a "viewId" parameter, members are read from the view member entity and limited to
        // that view; without it they come from the entity member tree and exchange-rate members
        // are excluded.
        if(viewId!=null){
            qFilter.and("view", "=", viewId);
            memberKey = "eb_viewmember";
        }else { // exclude currency members
            qFilter.and("isexchangerate", "!=", "1");
        }
        // Ordering by level and then dseq puts a lowest-level row first; that row becomes the
        // root, so the query must return at least one row.
        DynamicObjectCollection org = QueryServiceHelper.query(memberKey, "id,number,name,parent", new QFilter[]{qFilter},"level, dseq");

        Map<String,String> treeRootNode = new HashMap<>(16);

        treeRootNode.put("id",org.get(0).getString("id"));
        treeRootNode.put("number",org.get(0).getString("number"));
        treeRootNode.put("name",org.get(0).getString("name"));
        // The root's id, number and name are cached as bytes so getRigthRoot can build a matching
        // root on the right.
        this.getPageCache().put("treeRootNode", ObjectSerialUtil.toByteSerialized(treeRootNode));

        String rootID = org.get(0).getString("id");
        membertree.setId(rootID);
        membertree.setText(org.get(0).getString("name"));
        // The root row is removed so getMemberList sees only the members below it.
        org.remove(0);

        // Members whose ids are in this set are left out by getMemberList.
        Set<Long> noPermMembIds = DimMembPermHelper.getReadPermMembIds(SysDimensionEnum.Entity.getNumber(), modelID,0L, false);
        List<Map<String,String>> memberList = getMemberList(org, noPermMembIds, rootID);

        //Group members by parent id to build the tree: parent id as key, child members as value
        Map<String,List<Map<String,String>>> parentMap = memberList.stream().collect(
                Collectors.groupingBy(k -> k.get("parentid"), Collectors.toList()));
        // Ids already allotted; matching nodes are greyed, disabled and collected into checkNodes.
        List<String> orgIds = (List<String>)this.getInfoFromFormParam("orgIds");
        setEntryNode(membertree, parentMap, rootID, orgIds);

        return membertree;
    }


    /**
     * Build the root of the right tree
     */
    protected TreeNode getRigthRoot(){
        TreeNode rightTreeNode = new TreeNode();

        // Must run after initLeftTree, which caches both the left root and "treeRootNode".
        TreeNode leftTreeNode = getCacheLeftRoot();
        Map<String,String> treeRootNode = (Map<String,String>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("treeRootNode"));
        rightTreeNode.setId(treeRootNode.get("id"));
        rightTreeNode.setText(treeRootNode.get("name"));
        rightTreeNode.setData(new HashMap<>());

        List<String> orgIds = (List<String>)this.getInfoFromFormParam("orgIds");

        // Each allotted id found in the left tree is copied directly under the right root; ids
        // absent from the left tree, for example excluded by permission, are skipped.
        orgIds.forEach((orgId)->{
            TreeNode node = leftTreeNode.getTreeNode(orgId,MAXLEVEL);
            if(node!=null) {
                rightTreeNode.addChild(copyTreeNode(node));
            }
        });


        return rightTreeNode;
    }

    /**
     * Whether the node is a shared node; subclasses may override this.
     */

    public boolean isShareNode(TreeNode rightFocusNode){
        // Returns false for every node in this class.
        return false;
    }

    /**
     * Turns query rows into maps with id, number, parentid and a display name made of number and
     * name separated by two line breaks; ids and parent ids must parse as Long.
     */
    private List<Map<String, String>> getMemberList(DynamicObjectCollection dcs, Set<Long> noPermMembId, String rootId){
        List<Map<String,String>> menberList = new ArrayList<>(16);
        // A null permission set is treated as empty, so no member is skipped.
        if(noPermMembId ==null ){
            noPermMembId = new HashSet<>(16);
        }
        if(dcs !=null && dcs.size()>0){
            String pid = null;
            for (DynamicObject task : dcs) {
                String id = task.getString("id");
                if(noPermMembId.contains(Long.valueOf(id))){
                    continue;
                }
                Map<String,String> memberMap = new HashMap<>();
                memberMap.put("id",task.get("id").toString());
                memberMap.put("number",task.getString("number"));
                memberMap.put("name",task.getString("number")+"\n\n"+task.getString("name"));
                pid = task.getString("parent");
                // When the parent is excluded, the member hangs directly under the root instead;
                // for example R > X > Y with X excluded becomes R > Y.
                if(noPermMembId.contains(Long.valueOf(pid))){
                    pid = rootId;
                }
                memberMap.put("parentid",pid);
                menberList.add(memberMap);
            }
        }

        return menberList;
    }

    /**
     * Recursively build a tree structure
     * @param root
     * @param parentMap
     * @param headId
     * @param orgIds
     * @return
     */
    public TreeNode setEntryNode(TreeNode root, Map<String, List<Map<String,String>>> parentMap, String headId, List<String> orgIds){

        // Ends the recursion when headId has no children in the map.
        if(parentMap.get(headId) == null){
            return root;
        }


        Iterator<Map<String,String>> iter = parentMap.get(headId).iterator();
        while(iter.hasNext()) {
            boolean checkNodeFlag = false;
            Map<String,String> map= iter.next();
            if(map.get("parentid").equals(headId)){
                TreeNode entry = new TreeNode();
                entry.setParentid(headId);
                entry.setId(map.get("id"));
                entry.setText(map.get("name"));
                String entryHeadId = map.get("id");
                // Each member map is tagged "isNew" = "1" and kept as the node's data.
                map.put("isNew","1");
                entry.setData(map);
                // Ids in orgIds are greyed and disabled so they cannot be picked again, and are
                // recorded in checkNodes once attached.
                if(orgIds.contains(map.get("id"))) {
                    entry.setColor("grey");
                    entry.setDisabled(true);
                    checkNodeFlag = true;
                }
                // A node's own children are built before it is attached, so the tree fills depth
                // first in query order.
                setEntryNode(entry,parentMap,entryHeadId,orgIds);
                List<TreeNode> children = root.getChildren();
                // The children list is created on the first child.
                if(children == null) {
                    children = new ArrayList<>();
                    root.setChildren(children);
                }
                children.add(entry);
                if(checkNodeFlag) {
                    checkNodes.add(entry);
                }
            }
        }
        return root;
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent event) {
    }

    /**
     * Stored as JSON, so every reader gets a new deserialized copy and changes to it last only
     * once it is cached again.
     */
    protected void cacheLeftRoot(TreeNode rootleft){

        getPageCache().put(leftTreeCacheKey,SerializationUtils.toJsonString(rootleft));
    }

    protected TreeNode getCacheLeftRoot(){
        // Returns null when nothing is cached; click, collapseAll and spreadAll check for that.
        if(StringUtils.isNotEmpty(getPageCache().get(leftTreeCacheKey))){
            return SerializationUtils.fromJsonString(getPageCache().get(leftTreeCacheKey), TreeNode.class);
        }
        return null;
    }

    protected void cacheRightRoot(TreeNode rootRight){
        // Polls each node the queue from TreeSearchUtil.getQueue yields, setting each child's
        // parentid to its parent's id and collecting id-to-text pairs.
        Queue<TreeNode> queue = TreeSearchUtil.getQueue(rootRight);

        Map<String,String> textMap = new HashMap<>(16);

        while(!queue.isEmpty()){
            TreeNode node = queue.poll();
            // The root itself is not put into the id map.
            if(node.getId() == rootRight.getId()){
                continue;
            }
            textMap.put(node.getId(),node.getText());

            List<TreeNode> children = node.getChildren();
            if(children == null ){
                continue;
            }
            for(TreeNode child : children){
                // Parent ids are set here because nodes made by copyTreeNode carry none.
                child.setParentid(node.getId());
                textMap.put(child.getId(),child.getText());
            }
        }

        getPageCache().put(rightTreeCacheKey,SerializationUtils.toJsonString(rootRight));
        // The id-to-text map is cached beside the tree so getRightTreeNodeIds can answer
        // membership without parsing the JSON.
        getPageCache().put("rigthTreeNodeIds",ObjectSerialUtil.toByteSerialized(textMap));

    }

    private Map<String,String> getRightTreeNodeIds(){

        Map<String,String> nodemap ; // Key is the node id, value is the node text
        String nodeIdsStr = getPageCache().get("rigthTreeNodeIds");
        // With no entry yet, an empty map is stored and returned.
        if(nodeIdsStr == null){
            nodemap = new HashMap<>(16);
            getPageCache().put("rigthTreeNodeIds",ObjectSerialUtil.toByteSerialized(nodemap));
        }else{
            nodemap = (Map<String,String>) ObjectSerialUtil.deSerializedBytes(nodeIdsStr);
        }
        return nodemap;
    }

    protected TreeNode getCacheRightRoot(){
        // Unlike getCacheLeftRoot there is no empty check, so it must run after initRightTree has
        // cached a root.
        return SerializationUtils.fromJsonString(getPageCache().get(rightTreeCacheKey), TreeNode.class);
    }

    /**
     * Obtain all sub-nodes of the node, and use recursive methods
     * @param treeNode
     * @param treeNodes
     * @return
     */
    public List<TreeNode> getChildren(TreeNode treeNode, List<TreeNode> treeNodes) {
        // Adds the given node first, then recurses into each child, so the list always starts with
        // the node passed in.
        treeNodes.add(treeNode);
        if(treeNode.getChildren()!=null&&treeNode.getChildren().size()>0){
            for(TreeNode node:  treeNode.getChildren()){
                getChildren(node,treeNodes);
                if(node!=null&&node.getChildren()!=null){
                    treeNodes.addAll(node.getChildren());
                }
            }
        }
        return treeNodes;
    }

    /**
     * Collapse all
     */
    protected void collapseAll() {
        TreeNode leftRoot = getCacheLeftRoot();
        if(leftRoot == null){
            return;
        }
        TreeView treeleft = (TreeView) this.getView().getControl(left_tree_key);

        // Only nodes that have children get isOpened set to false; the root keeps its state,
        // unlike spreadAll which opens it.
        if (Objects.nonNull(leftRoot.getChildren())) {
            collapseChild(leftRoot);
        }
        // Clear the original tree
        treeleft.deleteAllNodes();
        treeleft.addNode(leftRoot);
    }

    protected void collapseChild(TreeNode leftRoot) {
        leftRoot.getChildren().forEach(new Consumer<TreeNode>() {
            @Override
            public void accept(TreeNode t) {
                // Leaves are skipped, as they have nothing to open or close.
                if (Objects.nonNull(t.getChildren())) {
                    t.setIsOpened(false);
                    collapseChild(t);
                }
            }
        });
    }

    /**
     * Expand all
     */
    protected void spreadAll() {
        TreeNode leftRoot = getCacheLeftRoot();
        if(leftRoot == null){
            return;
        }
        TreeView treeleft = (TreeView) this.getView().getControl(left_tree_key);

        if (Objects.nonNull(leftRoot.getChildren())) {
            // The root is opened as well, then every descendant that has children.
            leftRoot.setIsOpened(true);
            spreadChild(leftRoot);
        }
        // Clear the original tree
        treeleft.deleteAllNodes();
        treeleft.addNode(leftRoot);
    }

    protected void spreadChild(TreeNode leftRoot) {
        leftRoot.getChildren().forEach(new Consumer<TreeNode>() {
            @Override
            public void accept(TreeNode t) {
                if (Objects.nonNull(t.getChildren())) {
                    t.setIsOpened(true);
                    spreadChild(t);
                }
            }
        });
    }



    public void allClear(TreeNode leftRoot, TreeView treeleft) {
        // Unchecks this node and then, depth first, every descendant, one control call per node;
        // the cached tree is not touched.
        treeleft.uncheckNode(leftRoot.getId());
        if (Objects.nonNull(leftRoot.getChildren())) {
            leftRoot.getChildren().forEach(new Consumer<TreeNode>() {
                @Override
                public void accept(TreeNode t) {
                    allClear(t, treeleft);
                }
            });
        }
    }

    /***
     * Click on the Tree node
     *
     * @param evt
     */
    @Override
    public void treeNodeClick(final TreeNodeEvent evt) {
        TreeNodeClickListener.super.treeNodeClick(evt);

        final TreeView root = (TreeView)evt.getSource();
        final String rootKey = root.getKey();
        final String nodeId = (String)evt.getNodeId();
        // Only right-tree clicks reach here, and the node id is stored under the cache key
        // "leftTree_focus_nodeid".
        if(rootKey.equals("treeright")){
            this.getPageCache().put("leftTree_focus_nodeid", nodeId);
        }
    }

    /**
     * Copy a node without its children, only id and text
     * @param node
     * @return
     */
    private TreeNode copyTreeNode(TreeNode node){
        // The copy has no children, parent id, data or flags, so callers needing the hierarchy,
        // like copyWholeTree, attach children themselves.
        TreeNode newNode = new TreeNode();
        newNode.setId(node.getId());
        newNode.setText(node.getText());
        return newNode;
    }

}
