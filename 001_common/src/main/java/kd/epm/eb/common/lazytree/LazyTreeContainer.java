/*
 * Drives a tree entry grid from an in-memory node tree. initTree writes the root row and its
 * direct children, and queryTreeNodeChildren inserts a row's children when it is expanded. search,
 * searchBefore and searchNext step through the nodes that match. Grid rows and tree nodes are
 * linked by nodeid, through find and rowOf, which both scan linearly. Loaded ids, hits and the
 * focused hit index persist between requests under three page-cache keys. fill writes nodeid, pid
 * and isgroupnode, and the handler then writes every other column.
 */
package kd.epm.eb.common.lazytree;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;

/**
 * 懒加载树表格（treeentryentity）：先显示根节点及其下级，展开一行时再加载该行的下级。
 * 每行有 nodeid（节点 id）、pid（上级节点 id）、isgroupnode（有下级），其余由 handler 填写。
 * 已加载下级的节点、搜索结果与当前定位记在页面缓存中，每次请求用缓存的根节点重新构造本对象。
 */
public class LazyTreeContainer<T extends LazyTreeNode> {

    public static final String ENTRY = "treeentryentity";

    /**
     * Page-cache key for a JSON array of node ids whose children are already in the grid.
     */
    private static final String LOADED = "expendIds";

    /**
     * Page-cache key for a JSON array of matching node ids from the last search that found
     * something.
     */
    private static final String HITS = "lazytree_hits";

    /**
     * Page-cache key for the position of the selected hit within that array, stored as text.
     */
    private static final String FOCUS = "expandid";

    private final IDataModel model;

    private final IFormView view;

    private final LazyTreeHandler<T> handler;

    /**
     * The whole tree is held in memory, and every lookup walks it through getAllNodes.
     */
    private final T root;

    public LazyTreeContainer(IDataModel model, IFormView view, LazyTreeHandler<T> handler, T root) {
        this.model = model;
        this.view = view;
        this.handler = handler;
        this.root = root;
    }

    /**
     * 重建表格：根节点行及其下级行
     */
    public void initTree() {
        // Clearing first also drops the cached loaded ids; otherwise loadChildren would treat the
        // root as already loaded and skip its children.
        clearTree();
        int row = model.createNewEntryRow(ENTRY);
        fill(model.getEntryRowEntity(ENTRY, row), root, null);
        // Only one level is loaded here; deeper levels wait for an expand event or for search
        // focus.
        loadChildren(row);
        view.updateView(ENTRY);
    }

    public void clearTree() {
        model.deleteEntryData(ENTRY);
        IPageCache cache = view.getPageCache();
        cache.remove(LOADED);
        cache.remove(HITS);
        cache.remove(FOCUS);
        view.updateView(ENTRY);
    }

    /**
     * 展开一行：加载其下级
     */
    public void queryTreeNodeChildren(TreeNodeEvent event) {
        // The row key is used as a row index. Repeated expands add no duplicate rows, because
        // loadChildren returns early for loaded ids.
        loadChildren(event.getRowKey());
        view.updateView(ENTRY);
    }

    /**
     * 按名称或编码查找节点（不区分大小写），定位到第一个
     */
    public void search(SearchEnterEvent event) {
        // The query is lower-cased once, and contains lower-cases each candidate, so "TRAVEL"
        // matches a node named "Travel". A blank query gives no hits because of the isEmpty check.
        String text = event.getText().trim().toLowerCase();
        List<String> hits = new ArrayList<>(16);
        // Hits follow getAllNodes order, where a parent comes before its subtree, so the first hit
        // focused is the first match in that order.
        for (LazyTreeNode node : root.getAllNodes()) {
            if (!text.isEmpty() && (contains(node.getName(), text) || contains(node.getNumber(), text))) {
                hits.add(String.valueOf(node.getId()));
            }
        }
        if (hits.isEmpty()) {
            // Dropping the old hits makes searchBefore and searchNext report that there is no
            // search yet.
            view.getPageCache().remove(HITS);
            view.showTipNotification(ResManager.loadKDString("未搜索到匹配的数据。", "LazyTreeContainer_0", "epm-eb-common"));
            return;
        }
        view.getPageCache().put(HITS, JSON.toJSONString(hits));
        // focus stores index 0 in FOCUS, and move depends on that value being there.
        focus(hits, 0);
    }

    public void searchBefore() {
        move(-1);
    }

    public void searchNext() {
        move(1);
    }

    private void move(int step) {
        String hitText = view.getPageCache().get(HITS);
        if (hitText == null) {
            view.showTipNotification(ResManager.loadKDString("请先输入搜索内容。", "LazyTreeContainer_1", "epm-eb-common"));
            return;
        }
        List<String> hits = JSON.parseArray(hitText, String.class);
        // Example: with 3 hits, a focus of 2 and a step of 1, the index becomes 3, which is past
        // the end. Only the last-item tip is shown, and the focus stays at 2.
        int index = Integer.parseInt(view.getPageCache().get(FOCUS)) + step;
        if (index < 0) {
            view.showTipNotification(ResManager.loadKDString("已经是第一个。", "LazyTreeContainer_2", "epm-eb-common"));
        } else if (index >= hits.size()) {
            view.showTipNotification(ResManager.loadKDString("已经是最后一个。", "LazyTreeContainer_3", "epm-eb-common"));
        } else {
            focus(hits, index);
        }
    }

    /**
     * 加载到该结果的各级上级并选中它的行
     */
    private void focus(List<String> hits, int index) {
        LazyTreeNode node = find(hits.get(index));
        // Ancestors are collected root first, because each parent row has to exist before its
        // children can be inserted.
        List<LazyTreeNode> path = new ArrayList<>(8);
        for (LazyTreeNode p = node.getParent(); p != null; p = p.getParent()) {
            path.add(0, p);
        }
        // Loading along the path makes the hit's own row exist; ancestors that are already loaded
        // are skipped by loadChildren.
        path.forEach(p -> loadChildren(rowOf(String.valueOf(p.getId()))));
        view.updateView(ENTRY);
        TreeEntryGrid grid = view.getControl(ENTRY);
        // rowOf runs after the inserts, because inserting rows shifts the row indexes.
        grid.selectRows(rowOf(hits.get(index)));
        view.getPageCache().put(FOCUS, String.valueOf(index));
    }

    /**
     * 该行节点的下级插在它下面，已加载过的不再加载
     */
    @SuppressWarnings("unchecked")
    private void loadChildren(int row) {
        DynamicObject parentRow = model.getEntryRowEntity(ENTRY, row);
        String nodeId = parentRow.getString("nodeid");
        List<String> loaded = loaded();
        if (loaded.contains(nodeId)) {
            return;
        }
        // Children come from the in-memory tree, not from the grid.
        List<LazyTreeNode> children = find(nodeId).getChildren();
        // batchInsertEntryRow returns the new row indexes, and child i fills rows[i], which keeps
        // the tree's child order.
        int[] rows = model.batchInsertEntryRow(ENTRY, row, children.size());
        for (int i = 0; i < rows.length; i++) {
            fill(model.getEntryRowEntity(ENTRY, rows[i]), (T) children.get(i), parentRow);
        }
        // The id is recorded only once its rows exist, and the whole list is then written back as
        // JSON so the next request sees it.
        loaded.add(nodeId);
        view.getPageCache().put(LOADED, JSON.toJSONString(loaded));
        ((TreeEntryGrid) view.getControl(ENTRY)).expandOne(row);
    }

    private void fill(DynamicObject row, T node, DynamicObject parentRow) {
        row.set("nodeid", String.valueOf(node.getId()));
        // The root gets pid "0", and every other row takes its parent row's nodeid.
        row.set("pid", parentRow == null ? "0" : parentRow.getString("nodeid"));
        // This is based on whether the node has any children, so a node that is not yet loaded
        // still shows as expandable.
        row.set("isgroupnode", !node.getChildren().isEmpty());
        // The handler runs last, so it can read or overwrite nodeid, pid and isgroupnode.
        handler.fillRow(row, node, parentRow);
    }

    private List<String> loaded() {
        String text = view.getPageCache().get(LOADED);
        // Returns a fresh mutable list when nothing is cached yet, so callers can add to it.
        return text == null ? new ArrayList<>(16) : JSON.parseArray(text, String.class);
    }

    private LazyTreeNode find(String nodeId) {
        // Ids are compared as text, because the grid and the cache hold them as strings; if ids
        // repeat, the first match wins.
        return root.getAllNodes().stream().filter(n -> String.valueOf(n.getId()).equals(nodeId)).findFirst().orElse(null);
    }

    private int rowOf(String nodeId) {
        DynamicObjectCollection rows = model.getEntryEntity(ENTRY);
        for (int i = 0; i < rows.size(); i++) {
            if (nodeId.equals(rows.get(i).getString("nodeid"))) {
                return i;
            }
        }
        // Returns -1 when no row carries the id, for example a node whose parent was never loaded.
        return -1;
    }

    private static boolean contains(String value, String text) {
        return value != null && value.toLowerCase().contains(text);
    }
}
