/*
 * Runs a multi-select picker over the members of a dimension view. The full member tree is
 * serialized into the page cache. The left tree view shows only members that have children, and it
 * loads them one level at a time from a two-level copy. Clicking a node lists that node and its
 * children, or all its descendants, in a paged entry grid. The selected node ids are kept as a
 * JSON list in the page cache: row selection, removals from the selected list and view changes all
 * rewrite that list, and selectRows then re-highlights the matching rows on the current page. Most
 * handlers return early until initMemberTree has cached the full tree, and returnData hands the
 * selection back as member-id rows.
 */
package kd.epm.eb.formplugin.memberf7;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.list.F7SelectedList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;

/**
 * The tree view, entry grid, selected list and search box all report to this one plugin. The
 * plugin keeps no state in fields of its own, so every handler reads the page cache again.
 */
public class DimViewMemberMulitF7 extends BaseF7Plugin
		implements TreeNodeClickListener, TreeNodeQueryListener, SelectRowsEventListener, F7SelectedListRemoveListener {

	private final static String TREE_MEMBERTREE = "membertree";
	private final static String ENTRYENTITY = "entryentity";

	private final static String CONTROL_ALL = "all";
	private final static String SELECTEDF7 = "f7selectedlistap";
	private final static String PAGEROWS = "pagerows";
	private final static String PAGECOUNT = "allpage";
	private final static String PAGEINDEX = "pageindex";
	private final static String BTN_FIRSRPAGE = "btn_first";
	private final static String BTN_LASTPAGE = "btn_last";
	private final static String BTN_PREVIOUS = "btn_previous";
	private final static String BTN_NEXT = "btn_next";

	/**
	 * Cache key of the complete member tree.
	 */
	private final static String CACHE_ALLTREENODE = "allMemberNode";

	/**
	 * Cache key of the tree as currently loaded in the tree view.
	 */
	private final static String CACHE_CURRENTNODE = "currentLevelNode";

	/**
	 * Cache key of the selected ids, stored as a json list.
	 */
	private final static String CACHE_SELECTEDMEMBERS = "selectedMembers";

	/**
	 * Cache key of the nodes listed for the focused tree node.
	 */
	private final static String CACHE_ALLCHILDEN = "allchilden";

	/**
	 * A search box with this key searches the left tree. Any other search key filters the entry
	 * rows instead.
	 */
	private final static String SEARCH_LEFTTREE = "searchlefttree";
	private final static String LEFT_PREVIOUS = "previous_left";
	private final static String LEFT_NEXT = "next_left";


	/**
	 * Tree clicks and entry row selection are hooked here. Node expansion, removals, button clicks
	 * and searches are hooked in registerListener.
	 */
	@Override
	public void initialize() {
		super.initialize();
		TreeView memberView = (TreeView) this.getControl(TREE_MEMBERTREE);

		memberView.addTreeNodeClickListener(this);

		EntryGrid entryGrid = this.getControl(ENTRYENTITY);
		entryGrid.addSelectRowsListener(this);

	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		TreeView memberView = (TreeView) this.getControl(TREE_MEMBERTREE);
		memberView.addTreeNodeQueryListener(this);

		F7SelectedList selectedList = getControl(SELECTEDF7);
		selectedList.addF7SelectedListRemoveListener(this);
		// Both listeners are this object, so RemoveClick handles a single removal and also
		// remove-all, which it tells apart by a null parameter.
		selectedList.addF7SelectedListRemoveAllListener(this);

		this.addClickListeners(new String[] { "btn_sure", BTN_FIRSRPAGE, BTN_LASTPAGE, BTN_PREVIOUS,
				BTN_NEXT });

		Search search = this.getControl(SEARCH_LEFTTREE);
		search.addEnterListener(this);

		this.addClickListeners(new String[] { LEFT_PREVIOUS, LEFT_NEXT });

	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		// A cached current tree means initMemberTree has already run. Ticking "all" and clicking
		// the root then lists every member under it on the first page.
		TreeNode treeNodeCache = getTreeNodeCache(CACHE_CURRENTNODE);

		if (treeNodeCache != null) {
			TreeView treeView = this.getControl(TREE_MEMBERTREE);
			this.getModel().setValue(CONTROL_ALL, true);
			treeView.treeNodeClick("", treeNodeCache.getId());
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		// Runs after the tree cache exists, so that caller-passed member ids can be mapped to node
		// ids.
		displaySelected();

		if (!isNeedShowSimpleName()) {
			this.getView().setVisible(false, new String[]{"simplename"});
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();

		if ("btn_sure".equals(key)) {
			returnData();
		} else if ("btn_cancel".equals(key)) {
			this.getView().close();
		} else {
			// Every other key, including the left-tree previous and next buttons, reaches
			// jumpPage. Keys that jumpPage does not match leave the index unchanged, but the
			// buttons and rows are still refreshed.
			jumpPage(key);
			selectRows();
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		if (CONTROL_ALL.equals(name)) {// re-list the focused node with or without all descendants
			TreeView treeView = (TreeView) this.getControl(TREE_MEMBERTREE);
			String focusNodeId = treeView.getTreeState().getFocusNodeId();
			if (focusNodeId == null) {
				return;
			}

			// The parent id is looked up in the partly loaded tree, which holds every node the
			// user could have focused.
			TreeNode treeNodeCache = getTreeNodeCache(CACHE_CURRENTNODE);
			if (treeNodeCache != null) {
				TreeNode treeNode = treeNodeCache.getTreeNode(focusNodeId, MAX_LEVEL);
				String parentid = treeNode.getParentid();
				treeView.treeNodeClick(parentid, focusNodeId);
			}
		} else if ("dimview".equals(name)) {// dimension view changed: rebuild the tree
			// A new view makes the old node ids meaningless, so the selection and search state are
			// dropped before the tree is rebuilt or cleared.
			dimInfo = getDimInfo();
			clearData();
			TreeView treeView = (TreeView) this.getControl(TREE_MEMBERTREE);
			Object value = this.getModel().getValue("dimview");
			clearSearchCache();
			if (value == null) {
				treeView.deleteAllNodes();
				this.getModel().deleteEntryData(ENTRYENTITY);
				getView().updateView(ENTRYENTITY);
			} else {
				initMemberTree();
				TreeNode treeNodeCache = getTreeNodeCache(CACHE_CURRENTNODE);
				if (treeNodeCache != null) {
					treeView.treeNodeClick("", treeNodeCache.getId());
				}
			}
		} else if (PAGEROWS.equals(name)) {
			// Changing the rows per page recomputes the page count, goes back to page 1 and
			// redraws from the cached list.
			List<TreeNode> allchilden = getAllChildenFromCache();
			setPageInformation(allchilden.size());
			setEntryData(allchilden);
			selectRows();

		} else if (PAGEINDEX.equals(name)) {
			// The typed index is clamped to the range from 1 to the page count. With 3 pages,
			// typing 7 becomes 3 and typing 0 becomes 1.
			int pageIndex = Integer.parseInt(this.getModel().getValue(PAGEINDEX).toString());
			int pageCount = Integer.parseInt(this.getModel().getValue(PAGECOUNT).toString());
			
			if(pageIndex > pageCount){
				pageIndex = pageCount;
			}else if(pageIndex <= 0){
				pageIndex = 1;
			}
			
			
			// The clamped value is written back between beginInit and endInit, as jumpPage and
			// setPageInformation also do.
			this.getModel().beginInit();
			this.getModel().setValue(PAGEINDEX, pageIndex);
			this.getModel().endInit();
			setPageButtonEnable(pageIndex, pageCount);
			setEntryData(getAllChildenFromCache());
			selectRows();
		}
	}

	/**
	 * Builds the member tree, caching the full tree and showing only the first two levels.
	 */
	@Override
	protected void initMemberTree() {
		// The root comes from the base class. With no children there is nothing to show, and no
		// cache is written.
		TreeNode treeEntryRoot = getTreeEntryRoot();

		if (treeEntryRoot == null || treeEntryRoot.getChildren() == null || treeEntryRoot.getChildren().size() == 0) {
			return;
		}

		List<TreeNode> children = treeEntryRoot.getChildren();

		// A single child whose parent id is "0" is treated as the real root member. Its parent id
		// is blanked so that findHasLoadParent stops there.
		boolean hasReallyRoot = children.size() == 1 && "0".equals(children.get(0).getParentid());

		TreeView treeView = (TreeView) this.getControl(TREE_MEMBERTREE);

		TreeNode root = null;

		if (hasReallyRoot) {// single real root member becomes the tree root
			root = treeEntryRoot.getChildren().get(0);
			root.setParentid("");
		} else {
			root = treeEntryRoot;
		}

		// The full tree is cached before it is trimmed. Clicks, expansion, search and returnData
		// all resolve ids against this full copy.
		getPageCache().put(CACHE_ALLTREENODE, SerializationUtils.serializeToBase64(root));

		// The view gets only the root and its non-leaf children. queryTreeNodeChildren adds deeper
		// levels when nodes are expanded.
		root = copyTwoLevel(root);

		getPageCache().put(CACHE_CURRENTNODE, SerializationUtils.serializeToBase64(root));

		treeView.deleteAllNodes();
		treeView.addNode(root);
		treeView.expand(root.getId());
		treeView.focusNode(root);

	}

	/**
	 * Tree nodes show the member's name field as their label.
	 */
	@Override
	protected TreeNode getTreeNode(DynamicObject object) {
		TreeNode treeNode = super.getTreeNode(object);
		treeNode.setText(object.getString("name"));
		return treeNode;
	}

	/**
	 * Keeps the root and only those direct children that have children of their own, so leaf
	 * members never appear in the tree view. They are listed in the entry grid instead.
	 */
	private TreeNode copyTwoLevel(TreeNode root) {
		TreeNode newRoot = cloneNode(root);
		List<TreeNode> children = root.getChildren();
		if (children != null) {
			for (TreeNode child : children) {

				if (child.getChildren() != null && child.getChildren().size() != 0) {
					newRoot.addChild(cloneNode(child));
				}

			}
		}
		return newRoot;
	}

	/**
	 * The clone takes the id, parent, text and data of the source but none of its children. The
	 * leaf flag is set when the source has no children at all.
	 */
	private TreeNode cloneNode(TreeNode node) {
		TreeNode newNode = new TreeNode();

		newNode.setId(node.getId());
		newNode.setParentid(node.getParentid());
		newNode.setText(node.getText());
		newNode.setData(node.getData());

		List<TreeNode> children = node.getChildren();
		boolean isleaf = (children == null || children.size() == 0) ? true : false;
		newNode.setLeaf(isleaf);

		if (!isleaf) {
			// an empty child list marks the node as expandable when a child has children itself
			boolean target = false;
			for (TreeNode child : children) {
				List<TreeNode> children1 = child.getChildren();
				if (children1 != null && children1.size() > 0) {
					target = true;
					break;
				}
			}
			if (target) {
				// The empty list lets the view show the node as expandable, so that
				// queryTreeNodeChildren is called later. A node whose children are all leaves
				// keeps no list, since it has nothing to show under it.
				newNode.setChildren(new ArrayList<TreeNode>(16));
			}
			return newNode;
		}
		return newNode;
	}

	@Override
	public void treeNodeClick(TreeNodeEvent evt) {

		// The id is read from the view's focus state rather than from the event, which lets code
		// call treeNodeClick with only a node id and still be handled.
		TreeView tree = (TreeView) evt.getSource();
		String id = tree.getTreeState().getFocusNodeId();
		if (id == null) {
			return;
		}
		// A new listing replaces any search results that were showing.
		clearSearchCache();

		TreeNode allNode = getTreeNodeCache(CACHE_ALLTREENODE);
		if (allNode == null) {
			return;
		}
		// The node is looked up in the full tree, so leaf children that the view omits are still
		// listed.
		TreeNode focusNode = allNode.getTreeNode(id, MAX_LEVEL);

		boolean hasALLChilden = isHasALLChilden();

		List<TreeNode> allChilden = new ArrayList<>(16);

		boolean onlyLeaf = isOnlyLeaf();

		// The focused node heads its own listing, except for the "0" root and in leaf-only mode.
		if (!"0".equals(id) && (!onlyLeaf)) {
			allChilden.add(focusNode);
		}

		getAllChildenNode(focusNode, hasALLChilden, allChilden);

		// Paging, the page size change and the page index change all read this cached list rather
		// than walking the tree again.
		getPageCache().put(CACHE_ALLCHILDEN, SerializationUtils.serializeToBase64(allChilden));

		// For an empty list the paging values stay as they were, and setEntryData then just
		// empties the grid.
		if (allChilden.size() > 0) {
			setPageInformation(allChilden.size());
		}

		this.getView().setVisible(true, "pagepanel0");

		setEntryData(allChilden);

		selectRows();

	}

	@Override
	public void queryTreeNodeChildren(TreeNodeEvent evt) {
		
		dimInfo = getDimInfo();
		
		// Expansion loads children lazily. It reads the real children from the full tree and
		// appends clones of them to the same node in the current tree.
		String expendId = (String) evt.getNodeId();

		TreeNode allTreeNode = getTreeNodeCache(CACHE_ALLTREENODE);
		if (allTreeNode == null) {
			return;
		}
		TreeNode treeNode = allTreeNode.getTreeNode(expendId, MAX_LEVEL);

		List<TreeNode> children = treeNode.getChildren();
		if (children == null || children.size() == 0) {
			return;
		}

		TreeNode currentTree = getTreeNodeCache(CACHE_CURRENTNODE);
		if (currentTree == null) {
			return;
		}

		TreeNode focusNode = currentTree.getTreeNode(expendId, MAX_LEVEL);
		// A node that already has children in the current tree was loaded before, so it is not
		// loaded twice.
		if (focusNode.getChildren() != null && focusNode.getChildren().size() > 0) {// already loaded
			return;
		}

		for (TreeNode child : children) {
			if (child.getChildren() == null || child.getChildren().size() == 0) {// leaves are not shown in the tree
				continue;
			}
			focusNode.addChild(cloneNode(child));
		}

		// The deserialized tree is a fresh copy, so it must be cached again or the loaded level
		// would be lost on the next read.
		getPageCache().put(CACHE_CURRENTNODE, SerializationUtils.serializeToBase64(currentTree));

		TreeView treeView = (TreeView) this.getControl(TREE_MEMBERTREE);

		treeView.updateNode(focusNode);

		treeView.expand(expendId);
	}

	/**
	 * Fills the entry with the nodes of the current page.
	 * 
	 * @param children
	 */
	private void setEntryData(List<TreeNode> children) {
		// Rows are cleared first, so an empty list leaves an empty grid.
		this.getModel().deleteEntryData(ENTRYENTITY);

		if (children == null || children.size() == 0) {
			return;
		}
		int pagerows = Integer.parseInt(this.getModel().getValue(PAGEROWS).toString());
		int pageIndex = Integer.parseInt(this.getModel().getValue(PAGEINDEX).toString());
		int pageCount = Integer.parseInt(this.getModel().getValue(PAGECOUNT).toString());

		// The slice starts at (index - 1) * rows. With 25 nodes and 10 rows per page, page 2
		// covers indexes 10 to 19, and the last page, page 3, ends at 25 instead of 30.
		int start = ((pageIndex - 1) * pagerows);
		int end = start + pagerows;
		if (pageIndex == pageCount) {// last page
			end = children.size();
		}
		int[] newEntryRow1 = this.getModel().batchCreateNewEntryRow(ENTRYENTITY, end - start);
		int i = start;
		for (int row : newEntryRow1) {
			setData(this.getModel().getEntryRowEntity(ENTRYENTITY, row), children.get(i));
			i++;
		}

		this.getView().updateView(ENTRYENTITY);
	}

	/**
	 * Collects the children of a node, recursively when all descendants are wanted.
	 * 
	 * @param node
	 * @param hasALLChilden
	 * @param allChilden
	 */
	private void getAllChildenNode(TreeNode node, boolean hasALLChilden, List<TreeNode> allChilden) {
		// Depth-first and in pre-order: each child is added before its own descendants.
		List<TreeNode> children = node.getChildren();

		if (children == null || children.size() == 0) {
			return;
		}

		for (TreeNode child : children) {
			allChilden.add(child);
			if (hasALLChilden) {
				getAllChildenNode(child, hasALLChilden, allChilden);
			}
		}
	}

	/**
	 * The node data map must hold these keys. It also needs "simplename" when that column is
	 * shown.
	 */
	private void setData(DynamicObject object, TreeNode node) {
		Map<String, Object> data = (HashMap<String, Object>) node.getData();
		object.set("id", data.get("id"));
		object.set("number", data.get("number"));
		object.set("name", data.get("name"));
		object.set("level", (Integer) data.get("level"));
		object.set("aggoprt", data.get("aggoprt"));
		object.set("memberid", data.get("memberid"));
		if(isNeedShowSimpleName()){
			object.set("simplename", data.get("simplename"));
		}
	}

	/**
	 * @return false only when the "all" option is unchecked
	 */
	private boolean isHasALLChilden() {
		// Only the exact text "false" turns descendants off, so any other value means all
		// descendants.
		String value = this.getModel().getValue(CONTROL_ALL).toString();
		if ("false".equals(value)) {
			return false;
		}
		return true;
	}

	/**
	 * Returns null when nothing is cached under the key. Otherwise it returns a new deserialized
	 * tree each time, so callers must put back any change they make.
	 */
	private TreeNode getTreeNodeCache(String cacheKey) {
		String cache = getPageCache().get(cacheKey);
		if (cache == null) {
			return null;
		}
		return (TreeNode) SerializationUtils.deSerializeFromBase64(getPageCache().get(cacheKey));
	}

	/**
	 * Syncs the cached selection and the selected list with the entry's row selection.
	 * 
	 * @param evt
	 */
	@Override
	public void selectRowsChange(SelectRowsEvent evt) {
		List<Integer> oldRows = evt.getOldRows();
		List<Integer> newRows = evt.getNewRows();

		// Added and removed rows are worked out as set differences between the old and new row
		// indexes. Rows on other pages are not in either list, so their ids stay selected.
		List<Integer> addRow = newRows.stream().filter(a -> !oldRows.contains(a)).collect(Collectors.toList());
		List<Integer> delRow = oldRows.stream().filter(o -> !newRows.contains(o)).collect(Collectors.toList());

		List<String> selecedIds = getSelecedIdsFromCache();

		if (addRow.size() != 0) {
			for (Integer row : addRow) {
				DynamicObject object = this.getModel().getEntryRowEntity(ENTRYENTITY, row);
				String selectedId = object.getString("id");
				// Duplicates and rows without an id are skipped, so the list keeps the order in
				// which ids were first selected.
				if (StringUtils.isEmpty(selectedId) || selecedIds.contains(selectedId)) {
					continue;
				}
				selecedIds.add(selectedId);
			}
		}

		if (delRow.size() != 0) {
			for (Integer row : delRow) {
				DynamicObject object = this.getModel().getEntryRowEntity(ENTRYENTITY, row);
				String selectedId = object.getString("id");
				if (StringUtils.isEmpty(selectedId)) {
					continue;
				}
				selecedIds.remove(selectedId);
			}
		}

		List<ValueTextItem> valueTextItems = new ArrayList<>(10);

		F7SelectedList f7List = getControl(SELECTEDF7);

		TreeNode allNodes = getTreeNodeCache(CACHE_ALLTREENODE);
		if (allNodes == null) {
			return;
		}

		// The selected list is rebuilt from the whole cached id list, using each node's text from
		// the full tree as the label.
		for (String id : selecedIds) {
			TreeNode selected = allNodes.getTreeNode(id, MAX_LEVEL);
			ValueTextItem item = new ValueTextItem(id, selected.getText());
			valueTextItems.add(item);
		}

		f7List.addItems(valueTextItems);
		//将新选中的数据的IDS加入到页面缓存中
		cacheSelectedMember(selecedIds);

	}

	@Override
	public void RemoveClick(F7SelectedListRemoveEvent evt) {
		
		// A null parameter comes from remove-all and clears every id. Otherwise the parameter is
		// the single id to remove.
		Object param = evt.getParam();
		List<String> selecedIds = getSelecedIdsFromCache();
		if (param == null) {
			selecedIds.clear();
		} else {
			String removeIds = param.toString();
			selecedIds.remove(removeIds);
		}
		cacheSelectedMember(selecedIds);
		// Re-highlights the grid so that it matches the shortened selection.
		selectRows();
	}

	/**
	 * Highlights every row on the current page whose id is selected. With no ids at all, the grid
	 * state is cleared.
	 */
	private void selectRows() {
		List<String> selecedIds = getSelecedIdsFromCache();

		EntryGrid control = this.getControl(ENTRYENTITY);
		if (selecedIds.size() == 0) {
			control.clearEntryState();
			return;
		}

		List<Integer> rowIndex = new ArrayList<>(16);
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
		for (DynamicObject object : entryEntity) {
			if (selecedIds.contains(object.getString("id"))) {
				// seq is 1-based while row indexes are 0-based, so seq 3 becomes row 2.
				rowIndex.add(object.getInt("seq") - 1);
			}
		}

		if (rowIndex.size() > 0) {
			int[] rows = new int[rowIndex.size()];
			for (int i = 0; i < rowIndex.size(); i++) {
				rows[i] = rowIndex.get(i);
			}
			// The first matching row becomes the focused row. When selected ids exist but none is
			// on this page, the grid is left as it was.
			control.selectRows(rows, rowIndex.get(0));
		}

	}

	/**
	 * Returns a fresh list each time, either an empty one or one parsed from JSON. Callers
	 * therefore change it and then save it with cacheSelectedMember.
	 */
	private List<String> getSelecedIdsFromCache() {
		String cache = getPageCache().get(CACHE_SELECTEDMEMBERS);
		if (cache == null) {
			return new ArrayList<>(16);
		}
		return (List<String>) SerializationUtils.fromJsonString(cache, List.class);
	}

	private void cacheSelectedMember(List<String> selectedids) {
		getPageCache().put(CACHE_SELECTEDMEMBERS, SerializationUtils.toJsonString(selectedids));
	}

	/**
	 * Returns the selected members to the parent view and closes this one.
	 */
	private void returnData() {
		// At least one selected id is needed, or a tip is shown and nothing is returned.
		List<String> selectIds = getSelecedIdsFromCache();

		if (selectIds.size() == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u6570\u636e", "DimViewMemberMulitF7_0",
					"epm-eb-formplugin", new Object[0]));
			return;
		}

		TreeNode treeNodeCache = getTreeNodeCache(CACHE_ALLTREENODE);
		if (treeNodeCache == null) {
			return;
		}

		List<String> noLeafNames = new ArrayList<>(16);
		
		boolean  onlyLeaf = isOnlyLeaf();
		
		ListSelectedRowCollection selectedRow = new ListSelectedRowCollection();
		for (String selectId : selectIds) {
			TreeNode node = treeNodeCache.getTreeNode(selectId, MAX_LEVEL);
			Map<String, Object> data = (HashMap<String, Object>) node.getData();
			// Each returned row uses the member id as its primary key, not the node id, and
			// carries the whole node data map.
			ListSelectedRow list = new ListSelectedRow(Convert.toLong(data.get("memberid")));
			list.setName(data.get("name").toString());
			list.setNumber(data.get("number").toString());
			list.setDataMap(data);
			selectedRow.add(list);
			// The data map must hold an "isleaf" flag. The numbers of non-leaf members are
			// collected for the leaf-only check below.
			if(!(Boolean)data.get("isleaf")){
				noLeafNames.add(data.get("number").toString());
			}
		}
		// In leaf-only mode, any non-leaf member blocks the return, and the tip lists their
		// numbers, for example "A1,B2". Outside that mode they are returned with the rest.
		if(onlyLeaf && noLeafNames.size() > 0){
			  this.getView().showTipNotification(ResManager.loadResFormat("所选数据包含非明细成员 (%1) ,请选择明细成员",
																	 "DimViewMemberMulitF7_1",
																	 "epm-eb-formplugin",
			                                                                                                                  new Object[]{String.join(",", noLeafNames)}));
			  return;
		}

		this.getView().returnDataToParent(selectedRow);
		this.getView().close();
	}

	/**
	 * Moves to another page for the clicked paging button.
	 * 
	 * @param key
	 */
	private void jumpPage(String key) {
		// Previous and first do nothing on page 1, and next and last do nothing on the last page.
		// In those cases the buttons and rows are not refreshed.
		int pageIndex = Integer.parseInt(this.getModel().getValue(PAGEINDEX).toString());
		int pageCount = Integer.parseInt(this.getModel().getValue(PAGECOUNT).toString());
		if (BTN_PREVIOUS.equals(key)) {
			if (pageIndex == 1) {
				return;
			}
			pageIndex = pageIndex - 1;
		} else if (BTN_NEXT.equals(key)) {
			if (pageIndex == pageCount) {
				return;
			}
			pageIndex = pageIndex + 1;
		} else if (BTN_FIRSRPAGE.equals(key)) {
			if (pageIndex == 1) {
				return;
			}
			pageIndex = 1;
		} else if (BTN_LASTPAGE.equals(key)) {
			if (pageIndex == pageCount) {
				return;
			}
			pageIndex = pageCount;
		}
		setPageButtonEnable(pageIndex, pageCount);
		this.getModel().beginInit();
		this.getModel().setValue(PAGEINDEX, pageIndex);
		this.getModel().endInit();
		this.getView().updateView(PAGEINDEX);
		setEntryData(getAllChildenFromCache());
	}

	/**
	 * Restores the selection passed in by the caller.
	 */
	private void displaySelected() {
		// The caller's preselected rows arrive through the list show parameter, and their primary
		// keys are member ids.
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		ListSelectedRowCollection list = listShowParameter.getListSelectedRowCollection();
		if (list.size() == 0) {
			return;
		}
		List<String> selectIds = new ArrayList<>(16);

		for (ListSelectedRow row : list) {
			selectIds.add(row.getPrimaryKeyValue().toString());
		}
		Long viewId = getViewId();
		// With no view, or a view id of 0, the passed keys are used directly as node ids.
		if(viewId == null || 0 == viewId){
			cacheSelectedMember(selectIds);
			selectRows();
			return;
		}
		// with a dimension view the passed keys are member ids; map them to the view's node ids
		List<String> ids = new ArrayList<>(selectIds.size());

		// When the full tree has not been cached yet, the mapped list stays empty and no
		// preselection is applied.
		TreeNode root = getTreeNodeCache(CACHE_ALLTREENODE);
		if (root != null) {
			getIdByMemberid(root, ids, selectIds);
		}

		cacheSelectedMember(ids);

		selectRows();
	}

	/**
	 * Clears the selection.
	 */
	private void clearData() {
		List<String> selecedIds = getSelecedIdsFromCache();
		selecedIds.clear();
		cacheSelectedMember(selecedIds);

		// An empty item list is passed so that the selected list matches the emptied id list.
		List<ValueTextItem> valueTextItems = new ArrayList<>(16);

		F7SelectedList f7List = getControl(SELECTEDF7);
		f7List.addItems(valueTextItems);
	}

	/**
	 * Computes the page count and resets to the first page.
	 * 
	 * @param size
	 */
	private void setPageInformation(int size) {
		int pagerows = Integer.parseInt(this.getModel().getValue(PAGEROWS).toString());
		// The count is rounded up. For example, 25 nodes at 10 rows per page give 3 pages, and 20
		// nodes give 2.
		int pageCount = size % pagerows == 0 ? size / pagerows : (size / pagerows) + 1;
		this.getModel().setValue(PAGECOUNT, pageCount);

		this.getModel().beginInit();
		this.getModel().setValue(PAGEINDEX, 1);
		this.getView().updateView(PAGEINDEX);
		this.getModel().endInit();
		// Only the backward buttons are disabled here, because after this the index is always 1.
		this.getView().setEnable(false, new String[] { BTN_FIRSRPAGE, BTN_PREVIOUS });
	}

	/**
	 * Reads the list that treeNodeClick cached for the focused node.
	 */
	private List<TreeNode> getAllChildenFromCache() {
		return (List<TreeNode>) SerializationUtils.deSerializeFromBase64(getPageCache().get(CACHE_ALLCHILDEN));
	}

	/**
	 * Enables the paging buttons that fit the current page.
	 * 
	 * @param pageIndex
	 * @param pageCount
	 */
	private void setPageButtonEnable(int pageIndex, int pageCount) {
		// Because the first-page test comes first, a single page of 1 leaves next and last
		// enabled. Those buttons then do nothing, because jumpPage stops when the index already
		// equals the count.
		if (pageIndex <= 1) {// first page
			this.getView().setEnable(false, new String[] { BTN_PREVIOUS, BTN_FIRSRPAGE });
			this.getView().setEnable(true, new String[] { BTN_NEXT, BTN_LASTPAGE });
		} else if (pageIndex == pageCount) {// last page
			this.getView().setEnable(false, new String[] { BTN_NEXT, BTN_LASTPAGE });
			this.getView().setEnable(true, new String[] { BTN_PREVIOUS, BTN_FIRSRPAGE });
		} else {
			this.getView().setEnable(true, new String[] { BTN_NEXT, BTN_LASTPAGE, BTN_PREVIOUS, BTN_FIRSRPAGE });
		}
	}

	/**
	 * Collects the node ids whose member id is in selectIds.
	 * 
	 * @param node
	 * @param ids
	 * @param selectIds
	 */
	private void getIdByMemberid(TreeNode node, List<String> ids, List<String> selectIds) {
		// The walk stops early once one node id has been found for each member id. With two member
		// ids, it stops after the second match.
		if (ids.size() == selectIds.size()) {
			return;
		}
		Object data = node.getData();
		// A node with no data, such as a synthetic root, is skipped, but its children are still
		// visited.
		if (data != null) {
			Map<String, Object> map = (HashMap<String, Object>) data;
			if (selectIds.contains(map.get("memberid").toString())) {
				ids.add(map.get("id").toString());
			}
		}

		List<TreeNode> children = node.getChildren();

		if (children != null) {
			for (TreeNode child : children) {
				getIdByMemberid(child, ids, selectIds);
			}
		}
	}
	
	@Override
	public void search(SearchEnterEvent evt) {
		super.search(evt);

		// Old search results are cleared whichever box fired the search.
		clearSearchCache();

		String text = evt.getText();
		Search search = (Search) evt.getSource();

		String key = search.getKey();
		
		if (SEARCH_LEFTTREE.equals(key)) {
			searchLeftTree(text);
		} else {
			searchEntryMember(text);
		}

	}

	/**
	 * Searches the left tree and focuses the first match.
	 * @param text
	 */
	private void searchLeftTree(String text) {
		if (StringUtils.isEmpty(text)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("\u8bf7\u8f93\u5165\u7f16\u7801\u6216\u540d\u79f0\u540e\u6309\u56de\u8f66\u67e5\u8be2", "DimViewMemberMulitF7_3",
							"epm-eb-formplugin", new Object[0]));
			return;
		}
		TreeNode root = getTreeNodeCache(CACHE_ALLTREENODE);
		if (root == null) {
			return;
		}
		List<String> searchResult = new ArrayList<>(16);
		// Matches come in pre-order, so the first match is the one nearest the top of the tree.
		matchNode(root, text, searchResult);

		if (searchResult.size() == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("\u6ca1\u6709\u641c\u7d22\u5230\u5339\u914d\u9879\u3002", "DimViewMemberMulitF7_4",
					"epm-eb-formplugin", new Object[0]));
			return;
		}

		TreeView treeView = (TreeView) this.getControl(TREE_MEMBERTREE);
		String focusId = searchResult.get(0);
		searchLeftUtils(treeView, root, focusId);

		// These entries are written after clearSearchCache has run, so they hold only this
		// search's state.
		getPageCache().put("searchResult", SerializationUtils.serializeToBase64(searchResult));
		getPageCache().put("currentFocusId", focusId);
		getPageCache().put("searchTarget", "left");

	}
	
	
	/**
	 * Expands the tree down to the given node, loading missing levels, and focuses it.
	 * @param treeView
	 * @param root
	 * @param focusId
	 */
	private void searchLeftUtils(TreeView treeView,TreeNode root,String focusId){
				List<String> parentList = new ArrayList<>(16);
				// The list runs from the focus node up to the top, for example [C, B, A].
				findHasLoadParent(root, focusId, parentList);
				TreeNode left = getTreeNodeCache(CACHE_CURRENTNODE);
				if (left == null) {
					return;
				}
				TreeNode focusNode = left.getTreeNode(focusId, MAX_LEVEL);
				// node not loaded yet: load each ancestor level while expanding
				if (focusNode == null) {

					// The loop walks from the top down, stopping before index 0, so only the
					// ancestors are expanded. With [C, B, A], A is expanded and loaded, then B,
					// after which C exists in the current tree.
					for (int i = parentList.size() - 1; i > 0; i--) {
						String parentId = parentList.get(i);
						treeView.expand(parentList.get(i));
						treeExpandEvevt(treeView, parentId);
					}
				} else {
					// The focus node is already loaded, so its ancestors only need to be expanded.
					for (int i = parentList.size() - 1; i > 0; i--) {
						treeView.expand(parentList.get(i));
					}
				}
				// The cache is read again because treeExpandEvevt rewrote it while levels were
				// being loaded.
				left = getTreeNodeCache(CACHE_CURRENTNODE);
				if (left == null) {
					return;
				}
				treeView.focusNode(left.getTreeNode(focusId, MAX_LEVEL));
	}
	
	private void treeExpandEvevt(TreeView treeView, String nodeId) {
		// Builds an expansion event for the node and runs the lazy-load handler directly, just as
		// a user expanding the node would.
		TreeNodeEvent evt = new TreeNodeEvent(treeView, null, nodeId);
		queryTreeNodeChildren(evt);
	}

	@Override
	protected void matchNode(TreeNode node, String text, List<String> searchResult) {
		List<TreeNode> children = node.getChildren();

		// The match is a case-sensitive substring test on the node text. Leaf nodes are left out
		// because the tree view never shows them.
		if ((node.getText().contains(text) && children != null && children.size() > 0)) {// only non-leaf nodes are in the tree
			searchResult.add(node.getId());
		}

		if (children != null) {

			for (TreeNode child : children) {
				matchNode(child, text, searchResult);
			}
		}

	}

	@Override
	protected void findHasLoadParent(TreeNode root, String focusid, List<String> parentLsit) {

		// The walk ends at an id of "0" or an empty id, so the focus is never added in those
		// cases.
		if ("0".equals(focusid) || StringUtils.isEmpty(focusid)) {
			return;
		}

		parentLsit.add(focusid);
		TreeNode treeNode = root.getTreeNode(focusid, MAX_LEVEL);
		if (treeNode == null) {
			return;
		}
		String parentid = treeNode.getParentid();
		// A blank parent id ends the walk at the current node, as happens with a real root whose
		// parent id was cleared.
		if (StringUtils.isNotEmpty(parentid)) {
			TreeNode parentNode = root.getTreeNode(parentid, MAX_LEVEL);
			if (parentNode == null) {// parent not in the tree: end at the root
				parentLsit.add(root.getId());
				return;
			}
			findHasLoadParent(root, parentid, parentLsit);
		}
	}
	
	/**
	 * Lists the members whose number or name contains the text, without paging.
	 * @param text
	 */
	private void searchEntryMember(String text){
		// Works on the full tree, so leaf members can be found too.
		TreeNode root = getTreeNodeCache(CACHE_ALLTREENODE);
		if (root == null) {
			return;
		}
		// Empty text restores the default listing by clicking the root node again.
		if(StringUtils.isEmpty(text)){// empty text restores the root listing
			this.getView().setVisible(true, "pagepanel0");
			TreeView control = this.getControl(TREE_MEMBERTREE);
			control.treeNodeClick("", root.getId());
			return;
		}
		
		List<TreeNode> resultSearch = new ArrayList<>(16);
		getmatchNode(root,text,resultSearch);           
		if(resultSearch.size() == 0){
			this.getView().showTipNotification(ResManager.loadKDString("\u6ca1\u6709\u641c\u7d22\u5230\u5339\u914d\u9879\u3002", "DimViewMemberMulitF7_4",
					"epm-eb-formplugin", new Object[0]));
			return;
		}
		// All matches are shown at once, so the paging panel is hidden.
		this.getView().setVisible(false, "pagepanel0");
		this.getModel().deleteEntryData(ENTRYENTITY);
		
	    int[] newEntryRow1 = this.getModel().batchCreateNewEntryRow(ENTRYENTITY, resultSearch.size());
	    
	    // Rows are created on an emptied grid, so row indexes 0 to n-1 match the positions in the
	    // result list.
	    for (int row : newEntryRow1) {
			setData(this.getModel().getEntryRowEntity(ENTRYENTITY, row), resultSearch.get(row));
	    }
			
	    this.getView().updateView(ENTRYENTITY);
	    selectRows();
	}
	
	
private void getmatchNode(TreeNode root,String text,List<TreeNode> resultSearch) {
		
		// The "0" node is skipped. Every other node must carry number and name in its data map.
		if(!"0".equals(root.getId())){
			Map<String, Object> data = (HashMap<String, Object>) root.getData();
			// Both the number and the name are lowercased for a case-insensitive substring match,
			// and leaves are included.
			if((data.get("number").toString().toLowerCase().contains(text.toLowerCase())) ||( data.get("name").toString().toLowerCase().contains(text.toLowerCase())) ){// case-insensitive match on number or name
				resultSearch.add(root);
			}
		}
		
		List<TreeNode> children = root.getChildren();
		if(children != null){
			for (TreeNode child : children) {
				getmatchNode(child,text,resultSearch);
			}
		}
	}
}
