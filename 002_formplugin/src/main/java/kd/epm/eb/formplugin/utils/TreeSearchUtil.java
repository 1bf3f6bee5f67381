/*
 * Searches a tree held as JSON in the page cache. searchMember scans the nodes breadth-first for
 * the text, stores the matching ids, and focuses the first match. getLeftOrRight reads the stored
 * list and current index to move to the previous or next match. TreeSearchParam supplies every
 * cache key, and searchMember must run before getLeftOrRight.
 */
package kd.epm.eb.formplugin.utils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;

/**
 * 树搜索：在页面缓存的整棵树中按文本查找节点，定位第一个，再按上一个/下一个在结果间移动
 */
public class TreeSearchUtil {

    public static void searchMember(String text, IFormView view, IPageCache pageCache, TreeSearchParam param) {
        // Searches every node, not only leaves.
        searchMember(text, view, pageCache, param, false);
    }

    /**
     * 搜索文本转小写并去掉首尾空格后查找；onlyLeaf 为 true 时只查找没有下级的节点
     */
    public static void searchMember(String text, IFormView view, IPageCache pageCache, TreeSearchParam param, boolean onlyLeaf) {
        // Old results are cleared first, so after a failed search getLeftOrRight asks the user to
        // search again instead of moving through stale results.
        clearSearchPageCache(pageCache, param);
        // Matching ignores case, and a null text throws here.
        String searchText = text.toLowerCase().trim();
        TreeNode root = SerializationUtils.fromJsonString(pageCache.get(param.getCacheKey()), TreeNode.class);
        List<String> nodeIdList = new ArrayList<>(16);
        // Breadth-first order, so the first match focused is the shallowest one, and ties follow
        // sibling order.
        for (TreeNode node : getQueue(root)) {
            // A node with null or empty children counts as a leaf.
            if (onlyLeaf && node.getChildren() != null && !node.getChildren().isEmpty()) {
                continue;
            }
            if (node.getText() != null && node.getText().toLowerCase().contains(searchText)) {
                nodeIdList.add(node.getId());
            }
        }
        // An empty search text matches every node, since contains("") is true, so it is rejected
        // here. Example: "  " trims to "" and only shows the tip.
        if (searchText.isEmpty() || nodeIdList.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("未搜索到匹配的成员。", "TreeSearchUtil_0", "epm-eb-formplugin"));
            return;
        }
        pageCache.put(param.getListKey(), JSON.toJSONString(nodeIdList));
        focus(view, pageCache, param, root, nodeIdList, 0);
    }

    /**
     * 上一个（LEFT）或下一个（RIGHT）搜索结果
     */
    public static void getLeftOrRight(IPageCache pageCache, IFormView view, TreeSearchParam param) {
        String listString = pageCache.get(param.getListKey());
        if (listString == null) {
            view.showTipNotification(ResManager.loadKDString("请先输入搜索内容。", "TreeSearchUtil_1", "epm-eb-formplugin"));
            return;
        }
        List<String> nodeIdList = JSON.parseArray(listString, String.class);
        // The focus index is stored as a string by focus. Any status other than LEFT, including
        // null, moves forward. Example: index 0 with LEFT gives -1.
        int index = Integer.parseInt(pageCache.get(param.getFocusKey())) + (param.getSearchBtnStatus() == SearchBtnStatus.LEFT ? -1 : 1);
        // Moves do not wrap around; at either end only a tip is shown and the focus stays where it
        // was.
        if (index < 0) {
            view.showTipNotification(ResManager.loadKDString("已经是第一个。", "TreeSearchUtil_2", "epm-eb-formplugin"));
            return;
        }
        if (index >= nodeIdList.size()) {
            view.showTipNotification(ResManager.loadKDString("已经是最后一个。", "TreeSearchUtil_3", "epm-eb-formplugin"));
            return;
        }
        // The tree is parsed again from the cache on every move.
        TreeNode root = SerializationUtils.fromJsonString(pageCache.get(param.getCacheKey()), TreeNode.class);
        focus(view, pageCache, param, root, nodeIdList, index);
    }

    /**
     * Removes the result list, index and node keys, but leaves the cached tree in place.
     */
    public static void clearSearchPageCache(IPageCache pageCache, TreeSearchParam param) {
        pageCache.remove(param.getListKey());
        pageCache.remove(param.getFocusKey());
        pageCache.remove(param.getOldNodeKey());
    }

    /**
     * 树的所有节点，按层次顺序，根节点在前
     */
    public static Queue<TreeNode> getQueue(TreeNode root) {
        // Collects every node level by level, so all nodes at one depth come before any deeper
        // node.
        Queue<TreeNode> queue = new LinkedList<>();
        List<TreeNode> level = new ArrayList<>(16);
        level.add(root);
        while (!level.isEmpty()) {
            queue.addAll(level);
            List<TreeNode> next = new ArrayList<>(16);
            // Null children lists are skipped, so leaves add nothing to the next level.
            level.stream().filter(node -> node.getChildren() != null).forEach(node -> next.addAll(node.getChildren()));
            level = next;
        }
        return queue;
    }

    /**
     * 展开到该节点并定位；缓存结果下标与定位的节点
     */
    private static void focus(IFormView view, IPageCache pageCache, TreeSearchParam param, TreeNode root, List<String> nodeIdList, int index) {
        TreeView treeView = view.getControl(param.getTreeKey());
        // The last node in the path is the target, and every node before it is expanded so the
        // target is visible before it is focused.
        List<TreeNode> pathNodeList = root.getChildPathNodes(nodeIdList.get(index));
        TreeNode node = pathNodeList.get(pathNodeList.size() - 1);
        pathNodeList.subList(0, pathNodeList.size() - 1).forEach(parent -> treeView.expand(parent.getId()));
        treeView.focusNode(node);
        // The index and node id are saved so the next left or right move starts from here.
        pageCache.put(param.getFocusKey(), String.valueOf(index));
        pageCache.put(param.getOldNodeKey(), node.getId());
    }

    public enum SearchBtnStatus {
        /**
         * 上一个
         */
        LEFT,
        /**
         * 下一个
         */
        RIGHT
    }

    /**
     * 树控件标识、整棵树的缓存键，以及搜索结果、当前下标、当前节点的缓存键
     */
    public static class TreeSearchParam {
        private final String treeKey;
        private final String cacheKey;
        private final String listKey;
        private final String focusKey;
        private final String oldNodeKey;
        /**
         * The only mutable field; it is null when built by a constructor without a status, and
         * getLeftOrRight then moves forward.
         */
        private SearchBtnStatus searchBtnStatus;

        public TreeSearchParam(String treeKey, String cacheKey) {
            // Derives keys from cacheKey: "tree" gives "tree_list", "tree_focus" and
            // "tree_oldnode", so two trees on one page need different cacheKeys.
            this(treeKey, cacheKey, cacheKey + "_list", cacheKey + "_focus", cacheKey + "_oldnode");
        }

        public TreeSearchParam(String treeKey, String cacheKey, SearchBtnStatus searchBtnStatus) {
            this(treeKey, cacheKey);
            this.searchBtnStatus = searchBtnStatus;
        }

        public TreeSearchParam(String treeKey, String cacheKey, String listKey, String focusKey, String oldNodeKey) {
            this.treeKey = treeKey;
            this.cacheKey = cacheKey;
            this.listKey = listKey;
            this.focusKey = focusKey;
            this.oldNodeKey = oldNodeKey;
        }

        public TreeSearchParam(String treeKey, String cacheKey, String listKey, String focusKey, String oldNodeKey, SearchBtnStatus searchBtnStatus) {
            this(treeKey, cacheKey, listKey, focusKey, oldNodeKey);
            this.searchBtnStatus = searchBtnStatus;
        }

        public String getTreeKey() {
            return treeKey;
        }

        public String getCacheKey() {
            return cacheKey;
        }

        public String getListKey() {
            return listKey;
        }

        public String getFocusKey() {
            return focusKey;
        }

        public String getOldNodeKey() {
            return oldNodeKey;
        }

        public SearchBtnStatus getSearchBtnStatus() {
            return searchBtnStatus;
        }
    }
}
