/*
 * Lets the user pick one member of a dimension view from a tree grid and hands it back to the
 * parent form. The member tree is serialized to Base64 and kept in the page cache under
 * memberTreeRoot. Node expansion, the leaf check, the returned data map and searching all read the
 * tree back from that cache, so they only work after initMemberTree has stored a non-empty tree.
 * In virtual mode rows are loaded one level at a time as nodes are expanded; otherwise the whole
 * tree is written into the grid at once. Search hits and the current hit are also kept in the page
 * cache, so the previous and next buttons can step through them.
 */
package kd.epm.eb.formplugin.memberf7;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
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
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 多维视图成员F7插件(单选)
 * 
 */
public class DimViewMemberSingleF7 extends BaseF7Plugin implements TreeNodeQueryListener
{
	private static final String TREE_ENTRYENTITY = "treeentryentity";
	/**
	 * Page cache key for the serialized tree root. It is removed at the start of every rebuild and
	 * written again only when the root has children.
	 */
	private static final String CACHE_TREEROOT = "memberTreeRoot";

	@Override
	public void registerListener(EventObject e)
	{
		super.registerListener(e);

		// 添加按钮点击事件
		this.addClickListeners(new String[] { "btn_sure", "btn_cancel" });

		TreeEntryGrid treeEntryGrid = this.getControl(TREE_ENTRYENTITY);
		treeEntryGrid.addCellClickListener(new CellClickListener()
		{
			// 双击行直接返回该成员
			@Override
			public void cellDoubleClick(CellClickEvent evt)
			{
				int row = evt.getRow();
				returnData(row);
			}

			@Override
			public void cellClick(CellClickEvent evt)
			{
			}
		});

		// The plugin itself is registered as a second cell click listener beside the anonymous
		// one, so both receive the grid's click events.
		treeEntryGrid.addCellClickListener(this);

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e)
	{
		String name = e.getProperty().getName();
		// 多维视图切换
		if ("dimview".equals(name))
		{
			// 当多维视图修改以后，更新DimInfo
			this.dimInfo = getDimInfo();

			Object value = this.getModel().getValue("dimview");
			// Hits from an earlier search belong to the old view's tree, so they are dropped
			// before the grid is emptied or rebuilt.
			clearSearchCache();
			if (value == null)
			{
				this.getModel().deleteEntryData(TREE_ENTRYENTITY);
				this.getView().updateView(TREE_ENTRYENTITY);
			}
			else
			{
				initMemberTree();
			}
		}

	}

	@Override
	public void click(EventObject evt)
	{
		super.click(evt);

		String key = ((Control) evt.getSource()).getKey();
		if ("btn_sure".equals(key))
		{
			TreeEntryGrid treeEntryGrid = this.getControl(TREE_ENTRYENTITY);
			AbstractGrid.GridState entryState = treeEntryGrid.getEntryState();
			int focusRow = entryState.getFocusRow();
			// A focus row of -1 means no row has focus.
			if (focusRow == -1)
			{
				this.getView().showTipNotification(ResManager.loadKDString("请先选择数据。", "DimViewMemberSingleF7_0", "epm-eb-formplugin", new Object[0]));
				return;
			}
			returnData(focusRow);
		}
		else if ("btn_cancel".equals(key))
		{
			this.getView().close();
		}
		else if ("previous".equals(key) || "next".equals(key))
		{
			searchOperate(key);
		}
	}


	@Override
	public void afterBindData(EventObject e)
	{
		super.afterBindData(e);
		if (!isNeedShowSimpleName())
		{
			this.getView().setVisible(false, "simplename");
		}
	}

	/**
	 * Returns the member in the given grid row to the parent and closes the form. With leaf-only
	 * selection on, the row's id is looked up in the cached tree, and nothing is returned if the
	 * node is missing or its isleaf property is false.
	 */
	private void returnData(int row)
	{
		DynamicObject object = this.getModel().getEntryRowEntity(TREE_ENTRYENTITY, row);
		if (isOnlyLeaf())
		{
			TreeNode memberRoot = SerializationUtils.deSerializeFromBase64(this.getPageCache().get(CACHE_TREEROOT));
			TreeNode selectNode = memberRoot.getTreeNode(object.getString("id"), MAX_LEVEL);
			if (selectNode == null)
			{
				this.getView().showTipNotification(ResManager.loadKDString("未找到该成员信息，请退出后重试", "DimViewMemberSingleF7_1", "epm-eb-formplugin", new Object[0]));
				return;
			}
			boolean isleaf = (Boolean) getNodeProperty("isleaf", selectNode);
			if (!isleaf)
			{
				this.getView().showTipNotification(ResManager.loadKDString("请选择明细成员", "DimViewMemberSingleF7_2", "epm-eb-formplugin", new Object[0]));
				return;
			}
		}

		// Any non-null isButtonOpen parameter counts as true, whatever its value. Only in that
		// case is the node's full data map attached to the returned row.
		boolean isButtonOpen = null == this.getView().getFormShowParameter().getCustomParam("isButtonOpen") ? Boolean.FALSE : Boolean.TRUE;

		ListSelectedRowCollection selectedRow = new ListSelectedRowCollection();
		// The returned primary key is the row's memberid value, not the tree id held in the id
		// column.
		ListSelectedRow list = new ListSelectedRow(object.get("memberid"));
		list.setName(object.getString("name"));
		list.setNumber(object.getString("number"));
		if (isButtonOpen)
		{
			TreeNode root = getMemberRootFromCache();
			if (root != null)
			{
				TreeNode node = root.getTreeNode(object.getString("id"), MAX_LEVEL);
				if (node != null)
				{
					list.setDataMap((HashMap) node.getData());
				}
			}
		}

		selectedRow.add(list);
		cacheViewId();
		this.getView().returnDataToParent(selectedRow);
		this.getView().close();
	}

	/**
	 * 初始化成员树
	 */
	@Override
	protected void initMemberTree()
	{
		// Rows and the cached tree are both cleared first, so an empty or missing root leaves
		// nothing stale behind.
		this.getModel().deleteEntryData(TREE_ENTRYENTITY);
		this.getPageCache().remove(CACHE_TREEROOT);

		TreeNode treeEntryRoot = getTreeEntryRoot();
		if (treeEntryRoot == null)
		{
			this.getView().updateView(TREE_ENTRYENTITY);
			return;
		}
		List<TreeNode> children = treeEntryRoot.getChildren();
		// If the root has no children, the grid is refreshed before returning; the tree cached
		// earlier was already removed above.
		if (children == null || children.size() == 0)
		{
			this.getView().updateView(TREE_ENTRYENTITY);
			return;
		}
		// 缓存树成员根节点
		this.getPageCache().put(CACHE_TREEROOT, SerializationUtils.serializeToBase64(treeEntryRoot));

		// 是否虚拟节点
		boolean isVirtual = isVirtual();
		// 真实根要展开的判断
		boolean hasReallyRoot = children.size() == 1 && "0".equals(children.get(0).getParentid());
		if (isVirtual)
		{
			// -1 appends the top-level nodes to the grid, which is empty at this point.
			this.expendOneRow(children, -1);
			if (hasReallyRoot)
			{
				expendOneRow(children.get(0).getChildren(), 0);
			}
		}
		else
		{
			// Without virtual loading, every node is written now, so expansion later has nothing
			// to load.
			for (TreeNode child : children)
			{
				buildTree(child);
			}
		}
		
		TreeEntryGrid treeEntry = this.getControl(TREE_ENTRYENTITY);
		if (isVirtual) 
		{
			treeEntry.setCollapse(true);
			if (hasReallyRoot) 
			{
				treeEntry.expandOne(0);
			}
		}else 
		{
			// 展开所有
			treeEntry.setCollapse(false);
		}
		
		
		this.getView().updateView(TREE_ENTRYENTITY);
	}

	/**
	 * 成员树递归渲染
	 * 
	 * @param node
	 */
	private void buildTree(TreeNode node)
	{
		// Each call appends one row before it recurses, so rows come out in pre-order. Example: A
		// with children B and C, where B has child D, gives rows A, B, D, C.
		int createNewEntryRow = this.getModel().createNewEntryRow(TREE_ENTRYENTITY);
		DynamicObject row = this.getModel().getEntryRowEntity(TREE_ENTRYENTITY, createNewEntryRow);
		setData(row, node);

		List<TreeNode> children = node.getChildren();
		if (children != null && children.size() > 0)
		{
			for (TreeNode child : children)
			{
				buildTree(child);
			}
		}
	}

	/**
	 * 渲染赋值
	 * 
	 * @param row
	 * @param node
	 */
	private void setData(DynamicObject row, TreeNode node)
	{
		// The node's "parent" entry becomes the row's pid. queryTreeNodeChildren and
		// isHasLoadLower compare pid with a row id to tell whether that row's children are already
		// loaded.
		Map<String, Object> data = (HashMap) node.getData();

		row.set("id", data.get("id"));
		row.set("pid", data.get("parent"));
		row.set("number", data.get("number"));
		row.set("name", data.get("name"));
		row.set("aggoprt", data.get("aggoprt"));
		row.set("level", (Integer) data.get("level"));
		row.set("memberid", data.get("memberid"));
		// simplename is only filled when that column is shown; afterBindData hides the column
		// otherwise.
		if (isNeedShowSimpleName())
		{
			row.set("simplename", data.get("simplename"));
		}
	}

	@Override
	public void queryTreeNodeChildren(TreeNodeEvent evt)
	{
		this.dimInfo = getDimInfo();
		// In non-virtual mode buildTree has already loaded every row, so there is nothing to add.
		if (!isVirtual())
		{
			return;
		}
		int rowKey = evt.getRowKey();

		int entryRowCount = this.getModel().getEntryRowCount(TREE_ENTRYENTITY);
		DynamicObject obj = this.getModel().getEntryRowEntity(TREE_ENTRYENTITY, rowKey);
		long pid = obj.getLong("id");

		// 下一行已是该节点的子节点，说明已加载过
		DynamicObject next = rowKey + 2 > entryRowCount ? null : this.getModel().getEntryRowEntity(TREE_ENTRYENTITY, rowKey + 1);
		if (next != null && next.getLong("pid") == pid && StringUtils.isNotEmpty(next.getString("number")))
		{
			return;
		}

		TreeNode root = getMemberRootFromCache();
		if (root == null)
		{
			return;
		}

		TreeNode expendNode = root.getTreeNode(obj.getString("id"), MAX_LEVEL);

		// The children are inserted at the expanded row's position from the cached tree, one level
		// only; each child that has children of its own is flagged as a group node.
		expendOneRow(expendNode.getChildren(), rowKey);

		TreeEntryGrid treeEntryGrid = this.getControl(TREE_ENTRYENTITY);

		this.getView().updateView(TREE_ENTRYENTITY);
		// The view refresh is followed by re-selecting the expanded row.
		treeEntryGrid.selectRows(rowKey);
	}

	/**
	 * 展开一行
	 * 
	 * @param childen 要插入的子节点
	 * @param rowIndex 插入位置，-1表示追加到末尾
	 */
	private void expendOneRow(List<TreeNode> childen, int rowIndex)
	{
		if (childen == null || childen.size() == 0)
		{
			return;
		}
		int[] insertRows = null;

		// The rows are created between beginInit and endInit, and their fields are set afterwards.
		this.getModel().beginInit();
		if (rowIndex == -1)
		{
			insertRows = this.getModel().batchCreateNewEntryRow(TREE_ENTRYENTITY, childen.size());
		}
		else
		{
			insertRows = this.getModel().batchInsertEntryRow(TREE_ENTRYENTITY, rowIndex, childen.size());
		}
		this.getModel().endInit();

		int i = 0;
		// The returned row positions line up with childen by index, so the i-th new row receives
		// the i-th node.
		for (int row : insertRows)
		{
			DynamicObject gridOb = this.getModel().getEntryRowEntity(TREE_ENTRYENTITY, row);

			TreeNode object = childen.get(i);
			setData(gridOb, object);
			List<TreeNode> children1 = object.getChildren();
			if (children1 != null && children1.size() > 0)
			{
				gridOb.set("isgroupnode", Boolean.TRUE);
			}
			i += 1;
		}
	}

	/**
	 * 获取缓存的成员树根节点
	 * 
	 * @return
	 */
	private TreeNode getMemberRootFromCache()
	{
		// Returns null when no tree is cached, for example with no view selected or an empty tree.
		// Callers treat that as nothing to expand or search.
		String root = this.getPageCache().get(CACHE_TREEROOT);
		if (root == null)
		{
			return null;
		}
		return SerializationUtils.deSerializeFromBase64(root);
	}

	@Override
	public void search(SearchEnterEvent evt)
	{
		super.search(evt);

		// Old hits are cleared even if this search then fails, which makes previous and next do
		// nothing until a search succeeds.
		clearSearchCache();

		String text = evt.getText();
		if (StringUtils.isEmpty(text))
		{
			this.getView().showTipNotification(ResManager.loadKDString("请输入编码或名称后按回车查询", "DimViewMemberSingleF7_3", "epm-eb-formplugin", new Object[0]));
			return;
		}
		// 使用缓存的成员树节点进行遍历
		TreeNode root = getMemberRootFromCache();
		if (root == null)
		{
			this.getView().showTipNotification(ResManager.loadKDString("没有搜索到匹配项。", "DimViewMemberSingleF7_4", "epm-eb-formplugin", new Object[0]));
			return;
		}
		List<String> searchResult = new ArrayList<>(16);
		// matchNode collects the matching node ids into searchResult; previous and next follow
		// that order.
		matchNode(root, text, searchResult);

		if (searchResult.size() == 0)
		{
			this.getView().showTipNotification(ResManager.loadKDString("没有搜索到匹配项。", "DimViewMemberSingleF7_4", "epm-eb-formplugin", new Object[0]));
			return;
		}

		String focusId = searchResult.get(0);
		//当前选中行下如有匹配项，则优先定位该匹配项
		String matchId = getSelectRowMatchId(root, searchResult);
		if (matchId != null) {
			focusId = matchId;
		}
		searchUtils(focusId, root);

		// Both the focused id and the whole hit list are stored so searchOperate can move from the
		// current hit.
		this.getPageCache().put("currentFocusId", focusId);
		this.getPageCache().put("searchResult", SerializationUtils.serializeToBase64(searchResult));
	}

	private void searchOperate(String key)
	{
		String focusid = this.getPageCache().get("currentFocusId");
		String result = this.getPageCache().get("searchResult");
		if (focusid == null || result == null)
		{
			return;
		}
		List<String> searchResult = SerializationUtils.deSerializeFromBase64(result);
		// Example: with hits [a, b, c] and focus b, next moves to c. Pressing next again only
		// shows a tip, and the focus stays on c.
		int i = searchResult.indexOf(focusid);
		if (i == -1)
		{
			this.getView().showTipNotification(ResManager.loadKDString("搜索失败。", "DimViewMemberSingleF7_5", "epm-eb-formplugin", new Object[0]));
			return;
		}
		if ("previous".equals(key))
		{
			i--;
			if (i < 0)
			{
				this.getView().showTipNotification(ResManager.loadKDString("已经是第一条", "DimViewMemberSingleF7_6", "epm-eb-formplugin", new Object[0]));
				return;
			}
		}
		else if ("next".equals(key))
		{
			i++;
			if (i > searchResult.size() - 1)
			{
				this.getView().showTipNotification(ResManager.loadKDString("已经是最后一条", "DimViewMemberSingleF7_7", "epm-eb-formplugin", new Object[0]));
				return;
			}
		}
		focusid = searchResult.get(i);
		searchUtils(focusid, getMemberRootFromCache());
		this.getPageCache().put("currentFocusId", focusid);
	}

	/**
	 * 搜索帮助
	 * 
	 * @param focusId 待定位id
	 * @param root 树根节点
	 */
	private void searchUtils(String focusId, TreeNode root)
	{
		if (StringUtils.isEmpty(focusId) || root == null)
		{
			return;
		}
		// findHasLoadParent fills parentList. The code below uses index 0 as the target id and
		// walks indexes from the last one down to 1 as the parents to expand, in that order.
		List<String> parentList = new ArrayList<>(16);
		findHasLoadParent(root, focusId, parentList);

		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TREE_ENTRYENTITY);
		// focusId在grid中已经加载的位置
		int row = getEntryEntityRow(entryEntity, focusId);
		List<Integer> expendRows = new ArrayList<>(parentList.size());
		// 如果目标值不在grid中，则展开父节点加载目标值
		if (row == -1)
		{
			// entryEntity is read again on each pass because inserting children moves the rows
			// below them, which changes every later seq-based index.
			for (int i = parentList.size() - 1; i > 0; i--)
			{
				entryEntity = this.getModel().getEntryEntity(TREE_ENTRYENTITY);
				String parentId = parentList.get(i);
				int count = getEntryEntityRow(entryEntity, parentId);
				expendRows.add(count);
				// 判断是否已经加载值
				if (!isHasLoadLower(entryEntity, count, parentId))
				{
					// 加载parentId的所有子节点（包括目标节点）
					expendOneRow(root.getTreeNode(parentId, MAX_LEVEL).getChildren(), count);
					this.getModel().updateCache();
				}
			}
		}
		else
		{
			// The target row is already in the grid, so only the rows of its parents are collected
			// for expanding.
			for (int i = parentList.size() - 1; i > 0; i--)
			{
				expendRows.add(getEntryEntityRow(entryEntity, parentList.get(i)));
			}
		}

		// 加载完成,获取焦点
		entryEntity = this.getModel().getEntryEntity(TREE_ENTRYENTITY);
		// 获取目标值的位置
		row = getEntryEntityRow(entryEntity, parentList.get(0));
		this.getView().updateView(TREE_ENTRYENTITY);
		TreeEntryGrid treeEntryGrid = this.getControl(TREE_ENTRYENTITY);

		// The collected parent rows are expanded first, and then the target row is selected.
		treeEntryGrid.expandOne(expendRows.stream().mapToInt(Integer::intValue).toArray());
		treeEntryGrid.selectRows(row);
	}

	//查看当前选中行及其下级中是否有匹配项，如有则返回，否则返回null
	private String getSelectRowMatchId(TreeNode root, List<String> searchResult){
		TreeEntryGrid treeEntryGrid = this.getControl(TREE_ENTRYENTITY);
		AbstractGrid.GridState entryState = treeEntryGrid.getEntryState();
		int focusRow = entryState.getFocusRow();
		if (focusRow == -1){
			return null;
		}
		DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(TREE_ENTRYENTITY, focusRow);
		String selectId = entryRowEntity.getString("id");
		TreeNode treeNode = root.getTreeNode(selectId, MAX_LEVEL);
		return findChildenMatchId(treeNode, searchResult);
	}
	/**
	 * Depth-first search in pre-order that returns the first id found in searchResult. Id "0"
	 * never counts as a match, so it is never returned.
	 */
	private String findChildenMatchId(TreeNode node, List<String> searchResult){
		String id = node.getId();
		if (!"0".equals(id) && searchResult.contains(id)){
			return id;
		}
		List<TreeNode> children = node.getChildren();
		if (children != null){
			for (TreeNode child : children){
				String childId = findChildenMatchId(child, searchResult);
				if (childId != null){
					return childId;
				}
			}
		}
		return null;
	}

	/**
	 * 获取指定id所在在当前模型的entryentity中的位置，没有则返回-1
	 * 
	 * @param entryEntity 当前的entryentity
	 * @param id 要查找的id
	 * @return index or -1
	 */
	private int getEntryEntityRow(DynamicObjectCollection entryEntity, String id)
	{
		for (DynamicObject object : entryEntity)
		{
			if (id.equals(object.getString("id")))
			{
				// seq starts at 1 while the grid uses indexes from 0, so seq 4 gives row 3.
				return object.getInt("seq") - 1;
			}
		}
		return -1;
	}

	/**
	 * 判断父节点在grid中是否已加载子节点 row为待判断的数据在DCentity中的index
	 * 
	 * @param objects
	 * @param row
	 * @param parentId
	 * @return
	 */
	private boolean isHasLoadLower(DynamicObjectCollection objects, int row, String parentId)
	{
		// Children are always inserted directly below their parent, so only the next row needs
		// checking. The last row has no row below it, so it counts as not loaded.
		if (row == objects.size() - 1)
		{
			return Boolean.FALSE;
		}
		DynamicObject object = objects.get(row + 1);
		if (parentId.equals(object.getString("pid")))
		{
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

}
