/*
 * Drives a form for setting per-organization control parameters of a bill. A bill tree lets the
 * user pick a bill, and a tree entry grid shows the authorized organizations with three boolean
 * flags each: showebbalance, showcheckmempermission and showbeyondmessage. State is shared through
 * the page cache: "tree" holds the bill tree as JSON, "billCache" holds the selected BillDao as
 * JSON and "entry" holds the Base64-serialized authorized org root. afterCreateNewData fills these
 * keys and the later handlers read them back, so it has to run first. Each org-tree handler
 * re-queries eb_controlparameter for the current bill, builds orgnumber-to-flag maps and passes
 * them to a new LazyTreeContainer. Editing a flag copies it to descendant rows, inserts a missing
 * org record and updates t_eb_startparamter for the org's subtree.
 */
package kd.epm.eb.formplugin.paramter;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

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
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.billlist.BillListUtil;
import kd.epm.eb.common.control.domain.BillDao;
import kd.epm.eb.common.lazytree.LazyTreeContainer;
import kd.epm.eb.common.lazytree.paramterControl.ParamterControlLazyTreeHandler;
import kd.epm.eb.common.tree.model.AuthorOrgTreeNode;
import kd.epm.eb.common.tree.model.AuthorOrgTreeNodeBuilder;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.EpmTreeUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.CommonMethod;
import kd.epm.eb.formplugin.templateImport.ExportTemplatePlugin;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;

/**
 * @description 控制参数设置
 */
public class ParamterControlPlugin
	extends AbstractFormPlugin
	implements CommonMethod, ClickListener, TreeNodeQueryListener, TreeNodeClickListener {

    /**
     * Control key of the bill tree on the left; the bill search and its up/down buttons also use
     * it.
     */
    public static final String TREEVIEW = "treeviewap";
    /**
     * Control key of the tree entry grid that holds one row per organization, with its long number
     * and the three flags.
     */
    public static final String TREENTRYENTITY = "treeentryentity";

    /**
     * Logger used for the SQL update failure in setChildValue and for the timing line in
     * showEntryData2.
     */
    private static final Log log = LogFactory.getLog(ExportTemplatePlugin.class);
    /**
     * Three permission item ids, passed with the form id eb_parametercontrolset to
     * AuthorOrgTreeNodeBuilder when the authorized org tree is built.
     */
    private List<String> permItems = Lists.newArrayList("47150e89000000ac", "47156aff000000ac", "4715a0df000000ac");
    
    /**
     * Grid property name of a flag; eb_controlparameter records and setChildValue use the same
     * name as a field.
     */
    public static final String SHOW_CHECK_MEM_PERMISSION = "showcheckmempermission";
    /**
     * Grid property name of a flag; afterCreateNewData makes its column visible, and it is stored
     * under the same name in eb_controlparameter.
     */
    public static final String SHOW_BEYOND_MESSAGE = "showbeyondmessage";
    
    /**
     * Registers grid cell clicks, bill tree node clicks, toolbar items, the four search up/down
     * buttons and both search boxes. Node expansion events are not added here but arrive through
     * queryTreeNodeChildren.
     */
    @Override
    public void registerListener(EventObject e) {
        TreeView tree = this.getView().getControl(TREEVIEW);
        TreeEntryGrid treeEntry = this.getControl(TREENTRYENTITY);
        treeEntry.addCellClickListener(this);
        tree.addTreeNodeClickListener(this);
        addItemClickListeners("toolbarap");
        this.addClickListeners(new String[]{"imageup", "imagedown", "orgimageup", "orgimagedown"});

        // 模型搜索框
        Search search = this.getView().getControl("searchap");
        // Searches the bill tree cached under "tree" with the typed text, lowercased and trimmed,
        // through TreeSearchUtil.
        search.addEnterListener(event -> {
            TreeSearchUtil.searchMember(
                event.getText().toLowerCase().trim(),
                getView(),
                this.getPageCache(),
                new TreeSearchUtil.TreeSearchParam(TREEVIEW, "tree"),
                true);
        });
        
        // 组织搜索框
        Search search1 = this.getView().getControl("searchap1");
        // Org search builds a fresh LazyTreeContainer from the cached "entry" root and newly
        // queried flag maps. It depends on "entry" and "billCache" having been set by
        // afterCreateNewData.
        search1.addEnterListener(event -> {
        	
        	AuthorOrgTreeNode root = (AuthorOrgTreeNode) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("entry"));
        	DynamicObjectCollection dynamicObjectCollection = this.getControlParamByBillId();
			// Collectors.toMap throws IllegalStateException when two records share an orgnumber,
			// so each org may have at most one eb_controlparameter record per bill.
			Map<String, Boolean> ebBalanceMap = dynamicObjectCollection.stream().collect(Collectors.toMap(dyobj -> dyobj.getString("orgnumber"), dyobj -> dyobj.getBoolean("showebbalance")));
			Map<String, Boolean> checkMemPermissionMap = dynamicObjectCollection.stream()
					.collect(Collectors.toMap(v -> v.getString("orgnumber"), v -> v.getBoolean(SHOW_CHECK_MEM_PERMISSION)));
			Map<String, Boolean> beyondMessageMap = dynamicObjectCollection.stream()
					.collect(Collectors.toMap(v -> v.getString("orgnumber"), v -> v.getBoolean(SHOW_BEYOND_MESSAGE)));
			new LazyTreeContainer(this.getModel(), this.getView(), new ParamterControlLazyTreeHandler(this.getBillFromCache().getName()).setBalanceMap(ebBalanceMap)
					.setCheckMemPermissionMap(checkMemPermissionMap).setBeyondMessageMap(beyondMessageMap),
					root).search(event);
        });
        
    }

    /**
     * Builds the bill tree and selects its first bill, then builds the authorized org tree and
     * fills the grid flags for that bill.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
    	super.afterCreateNewData(e);
    	// Shows the showbeyondmessage column of the grid.
    	this.getView().setVisible(true, SHOW_BEYOND_MESSAGE);
        // 初始化报表列表树
        TreeNode treeNode = initTree();
        // When the user has no bill, the method returns before "billCache" or "entry" is written,
        // so getBillFromCache returns null from then on.
        TreeNode firstNode = BillListUtil.getFirstBillNode(treeNode);
        if (firstNode == null) {
            return;
        }
        // 默认选中第一个模型
        String bill = firstNode.getId();
        String entityNumber = null;
        // The entity number is read from the "number" entry of the node data when that data is a
        // Map; otherwise it stays null.
        if (firstNode.getData() instanceof Map) {
            entityNumber = (String) ((Map) firstNode.getData()).get("number");
        }
        TreeView treeView = this.getView().getControl(TREEVIEW);
        treeView.focusNode(firstNode);
        
        // The tree node id is a string, so Convert.toLong turns it into the long bill id that
        // eb_controlparameter and t_eb_startparamter are filtered by.
        BillDao billDao = new BillDao(Convert.toLong(bill), firstNode.getText(), entityNumber);
        // Stored as JSON so that getBillFromCache can rebuild the BillDao on any later request.
        this.getPageCache().put("billCache", JSON.toJSONString(billDao));
        
		// 控制组织是否有控制权限
        AuthorOrgTreeNode root = new AuthorOrgTreeNode(0L, ResManager.loadKDString("组织",
				"ParamterControlPlugin_1", "epm-eb-formplugin", new Object[0]), null);
		// Organizations the current user is authorized for, which the builder arranges under the
		// root node with id 0.
		DynamicObjectCollection docs = AuthorOrgTreeNodeBuilder.getAuthorOrgDynaexcute();//当前用户有权限的组织
		root = AuthorOrgTreeNodeBuilder.getAuthorOrgTreeNodeexcutebrance(root,this.getView(),"eb_parametercontrolset",permItems,docs);
		// The parent link is dropped before the root is serialised into the page cache; a null
		// root (no authorised org) goes on to isPermission as it is.
		if (root != null) {
			root.setParent(null);
		}
		// isPermission caches the root even when it is null, and then chooses between loading the
		// grid and showing the no-authorization prompt.
		this.isPermission(root);
    }
    
    /**
     * Rebuilds the selected bill from the "billCache" JSON, or returns null when nothing has been
     * cached yet.
     */
    public BillDao getBillFromCache() {
		String billCache = this.getPageCache().get("billCache");
		if(StringUtils.isNotEmpty(billCache)) {
			return JSON.parseObject(billCache, BillDao.class);
		}
		return null;
	}

    /**
     * A click on the bill that is already selected does nothing. Otherwise the org tree expansion
     * state is cleared and the grid is reloaded for the clicked node through treeOnClick.
     */
    @Override
	public void treeNodeClick(TreeNodeEvent evt) {
    	TreeView tree = this.getView().getControl(TREEVIEW);
    	BillDao bill = this.getBillFromCache();
    	if(bill == null) {
    		return ;
    	}
    	if(evt.getNodeId().equals(String.valueOf(bill.getId()))) {
    		return ;
    	}
    	//清空组织树的加载展开状态
    	this.getPageCache().remove("expendIds");
    	this.getPageCache().remove("expandid");
    	treeOnClick(tree);
	}
	
	/**
	 * Caches the org root under "entry", then either loads the org tree and flags for the cached
	 * bill, or, with a null root, asks the user to switch organization.
	 */
	public void isPermission(AuthorOrgTreeNode root) {
		// Serialized even when root is null, so "entry" is always present after afterCreateNewData
		// has reached this point.
		this.getPageCache().put("entry", SerializationUtils.serializeToBase64(root));
		if (root != null) {
			BillDao bill = this.getBillFromCache();
			DynamicObjectCollection dynamicObjectCollection = this.getControlParamByBillId();
			Map<String, Boolean> ebBalanceMap = dynamicObjectCollection.stream().collect(Collectors.toMap(dyobj -> dyobj.getString("orgnumber"), dyobj -> dyobj.getBoolean("showebbalance")));
			Map<String, Boolean> checkMemPermissionMap = dynamicObjectCollection.stream()
					.collect(Collectors.toMap(v -> v.getString("orgnumber"), v -> v.getBoolean(SHOW_CHECK_MEM_PERMISSION)));
			Map<String, Boolean> beyondMessageMap = dynamicObjectCollection.stream()
					.collect(Collectors.toMap(v -> v.getString("orgnumber"), v -> v.getBoolean(SHOW_BEYOND_MESSAGE)));
			new LazyTreeContainer(this.getModel(), this.getView(), new ParamterControlLazyTreeHandler(bill.getName()).setBalanceMap(ebBalanceMap)
					.setCheckMemPermissionMap(checkMemPermissionMap).setBeyondMessageMap(beyondMessageMap),
					root).initTree();
			
			// Runs after initTree because showEntryData2 walks the grid rows that the lazy tree
			// has just created.
			this.showEntryData2();
		} else {
			// The callback id "close" makes confirmCallBack close the form whichever button is
			// pressed.
			this.getView().showConfirm(ResManager.loadKDString("当前组织没有授权，请切换组织",
                    "ParamterControlPlugin_2", "epm-eb-formplugin", new Object[0]),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("close", this));
		}
	}
	
    /**
     * Loads the user's bill tree, adds it to the view, expands it and caches it as JSON under
     * "tree" for treeOnClick and the bill search.
     */
    private TreeNode initTree() {
        TreeView treeView = this.getView().getControl(TREEVIEW);
        TreeNode tree = new BillListUtil().getUserBillTree();
        treeView.addNode(tree);
        // 展开所有树节点
        EpmTreeUtils.spreadAllNode(tree);
        this.getPageCache().put("tree", SerializationUtils.toJsonString(tree));
        return tree;
    }

    /**
     * Handles the close, refresh and showparamter toolbar items; other keys do nothing.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "close":
                this.getView().close();
                break;
            case "refresh":
                // 重新加载报表列表树
                TreeNode treeNode = initTree();
                TreeView treeView = this.getView().getControl(TREEVIEW);
                BillDao bill = this.getBillFromCache();
                TreeNode focusNode = treeNode.getTreeNode(bill.getId().toString(), 15);
                treeView.updateNode(treeNode);
                if (focusNode == null) {
                    // 如果焦点节点为空，需要定位到第一个节点上
                    focusNode = BillListUtil.getFirstBillNode(treeNode);
                    treeView.focusNode(focusNode);
                    this.treeOnClick(treeView);
                } else {
                    treeView.focusNode(focusNode);
                }
                break;
            case "showparamter":
            	FormShowParameter param = new FormShowParameter();
                // Opens eb_customparamset as a modal form and passes the current bill id in the
                // custom parameter "bill".
                param.setFormId("eb_customparamset");
                param.getOpenStyle().setShowType(ShowType.Modal);
                
                param.setCustomParam("bill", this.getBillFromCache().getId());
                this.getView().showForm(param);
            default:
                break;
        }
    }

    /**
     * Takes the focused node id from the view's tree state and its entity number from the cached
     * tree, then passes both on to treeNodeQueryClick.
     */
    private void treeOnClick(TreeView tree) {
        TreeNode treeNode = SerializationUtils.fromJsonString(this.getPageCache().get("tree"), TreeNode.class);
        TreeView.TreeState state = tree.getTreeState();
        String billId = state.getFocusNode().get("id").toString();
        String entityNumber = null;
        TreeNode billNode = treeNode.getTreeNode(billId, 15);
        // The entity number stays null when the node is not found or when its data is not a Map.
        if (billNode != null && billNode.getData() instanceof Map) {
            entityNumber = (String) ((Map) billNode.getData()).get("number");
        }
        treeNodeQueryClick(billId, entityNumber, treeNode);
    }

    /**
     * 切换报表后重新加载组织控制参数
     */
    public void treeNodeQueryClick(String billId, String entityNumber, TreeNode treeNode) {
        // If the bill id is not found within depth 15, the search starts again from the whole tree,
        // so the first bill node is still found.
        TreeNode currentNode = treeNode.getTreeNode(billId, 15);
        if (currentNode == null) {
            currentNode = treeNode;
        }
        // firstNode is looked up under the clicked node, or under the whole tree as described
        // above.
        TreeNode firstNode = BillListUtil.getFirstBillNode(currentNode);
        // The grid is emptied first. When no bill node is found, it stays empty and "billCache"
        // keeps the previous bill.
        this.getModel().deleteEntryData(TREENTRYENTITY);
        if (firstNode != null) {
        	 // A "number" in the first bill node's data replaces the entity number passed in;
        	 // otherwise the passed value is kept.
        	 if (firstNode.getData() instanceof Map) {
        	     entityNumber = (String) ((Map) firstNode.getData()).get("number");
        	 }
        	 BillDao bill = new BillDao(Convert.toLong(firstNode.getId()), firstNode.getText(), entityNumber);
             // "billCache" is replaced before showParamterControl, which reads the bill name and
             // queries its records from this key.
             this.getPageCache().put("billCache", JSON.toJSONString(bill));
             // 打开树节点时的处理
             this.showParamterControl();
        }
    }

    /**
     * Reloads the org tree and flags for the bill now in "billCache", reusing the cached "entry"
     * root rather than rebuilding the authorized orgs.
     */
    public void showParamterControl() {
        // 这里处理控制参数基础资料-组织表单界面的业务逻辑，一进来要加载数据
    	AuthorOrgTreeNode root = (AuthorOrgTreeNode) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("entry"));
    	BillDao bill = this.getBillFromCache();
        DynamicObjectCollection dynamicObjectCollection = this.getControlParamByBillId();
		Map<String, Boolean> ebBalanceMap = dynamicObjectCollection.stream().collect(Collectors.toMap(dyobj -> dyobj.getString("orgnumber"), dyobj -> dyobj.getBoolean("showebbalance")));
		Map<String, Boolean> checkMemPermissionMap = dynamicObjectCollection.stream()
				.collect(Collectors.toMap(v -> v.getString("orgnumber"), v -> v.getBoolean(SHOW_CHECK_MEM_PERMISSION)));
		Map<String, Boolean> beyondMessageMap = dynamicObjectCollection.stream()
				.collect(Collectors.toMap(v -> v.getString("orgnumber"), v -> v.getBoolean(SHOW_BEYOND_MESSAGE)));
		new LazyTreeContainer(this.getModel(), this.getView(), new ParamterControlLazyTreeHandler(bill.getName()).setBalanceMap(ebBalanceMap)
				.setCheckMemPermissionMap(checkMemPermissionMap).setBeyondMessageMap(beyondMessageMap),
				root).initTree();
		this.showEntryData2();
    }
    /**
     * "close" always closes the form, "exit" closes it only on a Yes answer, and other ids are
     * ignored.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callBackId = e.getCallBackId();
        switch (callBackId) {
            case "close":
                this.getView().close();
                break;
            case "exit":
                if (e.getResult().equals(MessageBoxResult.Yes)) {
                    this.getView().close();
                }
            default:
                break;
        }
    }

    /**
     * Reacts only when a grid row is selected, and uses the first selected row as the edited org.
     * Only the three flag properties are pushed down to descendants and saved.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        DynamicObjectCollection entity = this.getModel().getEntryEntity(TREENTRYENTITY);
        EntryGrid entry = this.getControl(TREENTRYENTITY);
        int[] selectRows = entry.getSelectRows();
        if (selectRows != null && selectRows.length > 0) {
            int row = selectRows[0];
            // The "changeEntry" marker is set for any property change while a row is selected, not
            // only for flag changes.
            this.getPageCache().put("changeEntry", "1");
            DynamicObject rowObj1 = this.getModel().getEntryRowEntity(TREENTRYENTITY, row);
            
            if("showebbalance".equals(e.getProperty().getName()) ||
            		SHOW_CHECK_MEM_PERMISSION.equals(e.getProperty().getName()) ||
            		SHOW_BEYOND_MESSAGE.equals(e.getProperty().getName())
            		) {
            	this.setChildValue(row, entity, e.getProperty().getName(),rowObj1);
            }
        }
    }

	/**
	 * Maps the property to its t_eb_startparamter column and cache parameter key and clears the
	 * cached values for that key. It then copies the edited row's value to descendant rows,
	 * creates the org record if it is missing, and writes the value to the org and its subtree in
	 * the database.
	 */
	public void setChildValue(int row, DynamicObjectCollection entity,String propertyName, DynamicObject rowObj1) {
		BillDao bill = this.getBillFromCache();
		
		// 修改组织记录的相关参数值
		String fieldName = "";
		String paramKey = "";
		if ("showebbalance".equals(propertyName)) {
			fieldName = "fshowebbalance";
			paramKey = "IS_SHOWBALANCE";
		} else if (SHOW_CHECK_MEM_PERMISSION.equals(propertyName)) {
			fieldName = "fshowcheckmempermission";
			paramKey = "IS_SHOWCHECKMEMPERMISSION";
		} else if (SHOW_BEYOND_MESSAGE.equals(propertyName)) {
			fieldName = "fshowbeyondmessage";
			paramKey = "IS_SHOWBEYONDMESSAGE";
		}

		// The cached values for the bill number and parameter key are cleared before the null-row
		// check, so they are cleared even when no row object is passed.
		CacheServiceHelper.clearShowControlParamByEntityAndParamKey(bill.getNumber(), paramKey);
		if (rowObj1 == null) {
			return;
		}
		// The "!" suffix limits matches to true descendants. For example, with long number "A!B",
		// the row "A!B!C" matches but the row "A!BC" does not.
		String startlongNumber = rowObj1.getString("longnumber") + "!";
		String longNumber = rowObj1.getString("longnumber");
		// Only rows after the edited row are scanned, so descendants are expected to follow their
		// parent in grid order.
		for (int i = row + 1; i < entity.size(); i++) {
			DynamicObject rowObj = entity.get(i);
			String longNumber1 = rowObj.getString("longnumber");
			if (longNumber1.startsWith(startlongNumber)) {
				rowObj.set(propertyName, rowObj1.getBoolean(propertyName));
			}
		}
		getView().updateView(TREENTRYENTITY);
		// The value to write is read after propagation, but propagation never changes the edited
		// row itself.
		boolean aBoolean = rowObj1.getBoolean(propertyName);
		// Snapshot of the edited row, with org id, the three flags, parent, influence flag, long
		// number, administrative org and org number, used to build a new record.
		ControlParameterModel cpm = new ControlParameterModel(rowObj1.getLong("orgid"), rowObj1.getBoolean("showebbalance"),
				rowObj1.getBoolean(SHOW_CHECK_MEM_PERMISSION), rowObj1.getBoolean(SHOW_BEYOND_MESSAGE), rowObj1.getLong("parent"),
				rowObj1.getBoolean("isinfluential"), rowObj1.getString("longnumber"), rowObj1.getString("administrativeorg"),
				rowObj1.getString("orgnumber"));
		// 不存在记录
		if (!QueryServiceHelper.exists("eb_controlparameter", new QFilter[] { new QFilter("org", "=", rowObj1.getLong("orgid")).and("bill","=",bill.getId()) })) {
			DynamicObject detp = BusinessDataServiceHelper.newDynamicObject("eb_controlparameter");
			detp.set("orgnumber", cpm.getOrgnumber());
			detp.set("isinfluential", cpm.isIsinfluential());
			detp.set("creator", UserUtils.getUserId());
			detp.set("longnumber", cpm.getLongnumber());
			detp.set("bill", bill.getId());
			detp.set("showebbalance", cpm.isShowebbalance());
			detp.set(SHOW_CHECK_MEM_PERMISSION, cpm.isShowcheckmempermission());
			detp.set(SHOW_BEYOND_MESSAGE, cpm.isShowbeyondmessage());
			detp.set("org", cpm.getOrgid());
			detp.set("name", cpm.getName());
			detp.set("parent", cpm.getParent());
			SaveServiceHelper.save(new DynamicObject[] { detp });
			this.writeLog(ResManager.loadKDString("保存",
                    "ParamterControlPlugin_3", "epm-eb-formplugin", new Object[0]), ResManager.loadKDString("保存成功",
                    "ParamterControlPlugin_4", "epm-eb-formplugin", new Object[0]));
		} 
		
		// The update sets the mapped column for the bill on rows whose long number starts with the
		// prefix, rows equal to the org's long number and rows with the org's id. Any failure is
		// logged and rethrown as KDBizException with the same message.
		try {
			// 更新当前组织及其下级组织数据
			String sql = "update t_eb_startparamter set " + fieldName
					+ " = ? where fbillid = ? and (flongnumber like ? or flongnumber = ? or forgid = ?)";
			DB.execute(DBRoute.of("epm"), sql, new Object[] { aBoolean, bill.getId(), startlongNumber + "%", longNumber, cpm.getOrgid() });
			this.writeLog("update", ResManager.loadKDString("启用控制参数更新组织相关值成功",
                    "ParamterControlPlugin_12", "epm-eb-formplugin", new Object[0]));
		} catch (Exception ex) {
			this.writeLog("update", ResManager.loadKDString("启用控制参数更新组织相关值失败",
                    "ParamterControlPlugin_13", "epm-eb-formplugin", new Object[0]));
			log.error(ex);
			throw new KDBizException(ex.getMessage());
		}
	}
    
    /**
     * Fills only showebbalance: an org's own record, matched by org id, is used first; otherwise
     * the value comes from the nearest ancestor record, matched by org number along the long
     * number.
     */
    public void showEntryData() {
        DynamicObjectCollection entity = this.getModel().getEntryEntity(TREENTRYENTITY);
        List<String> numberList = new ArrayList<>(16);
        for (int i = 0; i < entity.size(); i++) {
            DynamicObject rowObj = this.getModel().getEntryRowEntity(TREENTRYENTITY, i);
            String orgnumber = rowObj.getString("orgnumber");
            numberList.add(orgnumber);
        }
        
        BillDao bill = this.getBillFromCache();
        
        QFilter qcf = new QFilter("bill","=",bill.getId()).and("orgnumber", "in", numberList);
        String selectMemberFields = "isinfluential,showebbalance,orgnumber,org,longnumber,parent";
        DynamicObjectCollection dcs = QueryServiceHelper.query("eb_controlparameter", selectMemberFields, new QFilter[] { qcf });
        Map<String, Boolean> map = new HashMap<>(16);
        Map<String, Boolean> map1 = new HashMap<>(16);
        for (DynamicObject doj : dcs) {
            // The two maps key the same flag differently: map by org id string and map1 by org
            // number, the form that long-number segments take.
            map.put(doj.getString("org"), doj.getBoolean("showebbalance"));
            map1.put(doj.getString("orgnumber"), doj.getBoolean("showebbalance"));
        }
        for (int i = 0; i < entity.size(); i++) {
            DynamicObject rowObj = this.getModel().getEntryRowEntity(TREENTRYENTITY, i);
            if (map.containsKey(rowObj.getString("orgid"))) {
                rowObj.set("showebbalance", map.get(rowObj.getString("orgid")));
            } else {
                String longnumber = rowObj.getString("longnumber");
                // The last segment of the long number is the org itself, so the scan starts at the
                // parent segment. For "A!B!C", B is checked first and then A, and the nearest
                // match wins.
                String[] split = longnumber.split("!");
                if (split.length >= 2) {
                    for (int k = split.length - 2; k >= 0; k--) {
                        if (map1.containsKey(split[k])) {
                            rowObj.set("showebbalance", map1.get(split[k]));
                            break;
                        } else {
                            // Each ancestor without a record sets the row 0 value, so when no
                            // ancestor matches, the row ends with row 0's flag. Rows with a single
                            // segment are left unchanged.
                            rowObj.set("showebbalance", this.getModel().getEntryRowEntity(TREENTRYENTITY, 0).getBoolean("showebbalance"));
                        }
                    }
                }
            }
        }
        this.getView().updateView(TREENTRYENTITY);
    }
    
    /**
     * Resolves all three flags for every grid row from a single query of the bill's records,
     * refreshes the view once and logs the elapsed milliseconds.
     */
    private void showEntryData2() {
    	
    	long st = System.currentTimeMillis();
        DynamicObject rowObj = null;
        
        DynamicObjectCollection dynamicObjectCollection = this.getControlParamByBillId();
        Map<String, Boolean> ebBalanceMap = dynamicObjectCollection.stream().collect(
                Collectors.toMap(dyobj -> dyobj.getString("orgnumber"), dyobj -> dyobj.getBoolean("showebbalance")));
        Map<String, Boolean> checkMemPermissionMap = dynamicObjectCollection.stream()
                .collect(Collectors.toMap(v -> v.getString("orgnumber"), v -> v.getBoolean(SHOW_CHECK_MEM_PERMISSION)));
        Map<String, Boolean> beyondMessageMap = dynamicObjectCollection.stream()
                .collect(Collectors.toMap(v -> v.getString("orgnumber"), v -> v.getBoolean(SHOW_BEYOND_MESSAGE)));
        
        // Rows are handled from index 0 upward, so row 0 is resolved first and its value is
        // already final when later rows fall back to it.
        int size = this.getModel().getEntryEntity(TREENTRYENTITY).size();
        for (int rowIndex = 0; rowIndex < size; rowIndex++) {
            rowObj = this.getModel().getEntryRowEntity(TREENTRYENTITY, rowIndex);
            this.setControlParamTreeNodeValue(rowObj, ebBalanceMap, "showebbalance");
            this.setControlParamTreeNodeValue(rowObj, checkMemPermissionMap, SHOW_CHECK_MEM_PERMISSION);
            this.setControlParamTreeNodeValue(rowObj, beyondMessageMap, SHOW_BEYOND_MESSAGE);
        }
        this.getView().updateView(TREENTRYENTITY);
        
        log.error("showEntryData2 use(ms) " + (System.currentTimeMillis() - st));
    }
    
    /**
     * Sets one flag on a row using three rules in order: the row's own org number record, then the
     * nearest ancestor record, then row 0's value. A root-level row with no record keeps the value
     * already in the grid.
     */
    private void setControlParamTreeNodeValue(DynamicObject rowObj, Map<String, Boolean> controlParamMap, String controlParam) {
        if (controlParamMap.containsKey(rowObj.getString("orgnumber"))) {
        	rowObj.set(controlParam, controlParamMap.get(rowObj.getString("orgnumber")));
        } else {
            String longnumber = rowObj.getString("longnumber");
            String[] split = longnumber.split("!");
            if (split.length >= 2) {
                // For a long number such as "G!H!J", the loop checks H and then G, breaking at the
                // first segment that has a record.
                for (int k = split.length - 2; k >= 0; k--) {
                    if (controlParamMap.containsKey(split[k])) {
                    	rowObj.set(controlParam, controlParamMap.get(split[k]));
                        break;
                    } else {
                    	rowObj.set(controlParam, this.getModel().getEntryRowEntity(TREENTRYENTITY, 0).getBoolean(controlParam));
                    }
                }
            }
        }
    }

    
    /**
     * Returns every eb_controlparameter record of the cached bill; the flag maps are keyed by its
     * orgnumber field.
     */
    private DynamicObjectCollection getControlParamByBillId() {
    	BillDao bill = this.getBillFromCache();
		QFilter qcf = new QFilter("bill","=",bill.getId());
		String selectMemberFields = "isinfluential,showebbalance,showcheckmempermission,showbeyondmessage,orgnumber,org";
		return QueryServiceHelper.query("eb_controlparameter", selectMemberFields, new QFilter[] { qcf });
    }

    /**
     * Routes the bill and org search up/down buttons. The flag maps are built on every button
     * click, although only the two org buttons use them.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        //模型/组织搜索上/下一个
        if (evt.getSource() instanceof Button) {
        	DynamicObjectCollection dynamicObjectCollection = this.getControlParamByBillId();
			Map<String, Boolean> ebBalanceMap = dynamicObjectCollection.stream().collect(Collectors.toMap(dyobj -> dyobj.getString("orgnumber"), dyobj -> dyobj.getBoolean("showebbalance")));
			Map<String, Boolean> checkMemPermissionMap = dynamicObjectCollection.stream()
					.collect(Collectors.toMap(v -> v.getString("orgnumber"), v -> v.getBoolean(SHOW_CHECK_MEM_PERMISSION)));
			Map<String, Boolean> beyondMessageMap = dynamicObjectCollection.stream()
					.collect(Collectors.toMap(v -> v.getString("orgnumber"), v -> v.getBoolean(SHOW_BEYOND_MESSAGE)));
			
            switch (key) {
            // Moves to the previous bill tree search match, using the search state TreeSearchUtil
            // keeps in the page cache.
            case "imageup":
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(),
                    new TreeSearchUtil.TreeSearchParam(TREEVIEW,"tree",TreeSearchUtil.SearchBtnStatus.LEFT));
                break;
            // Moves to the next bill tree search match in the same way.
            case "imagedown":
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(),
                    new TreeSearchUtil.TreeSearchParam(TREEVIEW,"tree",TreeSearchUtil.SearchBtnStatus.RIGHT));
                break;
            // The org buttons step backward or forward through the org search results, using a
            // container rebuilt from the cached "entry" root.
            case "orgimageup":
            	AuthorOrgTreeNode root = (AuthorOrgTreeNode) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("entry"));
            	new LazyTreeContainer(this.getModel(),this.getView(),new ParamterControlLazyTreeHandler(this.getBillFromCache().getName()).setBalanceMap(ebBalanceMap).setCheckMemPermissionMap(checkMemPermissionMap).setBeyondMessageMap(beyondMessageMap),root).searchBefore();
            	break;
            case "orgimagedown":
            	AuthorOrgTreeNode root2 = (AuthorOrgTreeNode) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("entry"));
            	new LazyTreeContainer(this.getModel(),this.getView(),new ParamterControlLazyTreeHandler(this.getBillFromCache().getName()).setBalanceMap(ebBalanceMap).setCheckMemPermissionMap(checkMemPermissionMap).setBeyondMessageMap(beyondMessageMap),root2).searchNext();
            	break;
            default:
                break;
            }
        }
    }
    
    /**
     * Loads the children of an expanded org node lazily, passing the current bill's flag maps so
     * that the new rows get their values as they are added.
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
    	AuthorOrgTreeNode root2 = (AuthorOrgTreeNode) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("entry"));
    	DynamicObjectCollection dynamicObjectCollection = this.getControlParamByBillId();
		Map<String, Boolean> ebBalanceMap = dynamicObjectCollection.stream().collect(Collectors.toMap(dyobj -> dyobj.getString("orgnumber"), dyobj -> dyobj.getBoolean("showebbalance")));
		Map<String, Boolean> checkMemPermissionMap = dynamicObjectCollection.stream()
				.collect(Collectors.toMap(v -> v.getString("orgnumber"), v -> v.getBoolean(SHOW_CHECK_MEM_PERMISSION)));
		Map<String, Boolean> beyondMessageMap = dynamicObjectCollection.stream()
				.collect(Collectors.toMap(v -> v.getString("orgnumber"), v -> v.getBoolean(SHOW_BEYOND_MESSAGE)));
    	new LazyTreeContainer(this.getModel(), this.getView(),
				new ParamterControlLazyTreeHandler(this.getBillFromCache().getName()).setBalanceMap(ebBalanceMap)
						.setCheckMemPermissionMap(checkMemPermissionMap).setBeyondMessageMap(beyondMessageMap),
				root2).queryTreeNodeChildren(evt);
    }
}
