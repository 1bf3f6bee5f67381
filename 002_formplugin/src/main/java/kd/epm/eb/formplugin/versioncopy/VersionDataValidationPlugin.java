/*
 * Drives a data-validation page for version copy, working from the chosen model and business
 * model. initTree loads the effective data-validation scheme and the copy records that match it,
 * builds a lazily loaded organization tree from them, and caches the tree root and the scheme as
 * Base64 under "cacheRoot" and "scheme". Search, the up and down buttons and node expansion all
 * deserialize that cached root, so they work only after initTree has run. Execute opens a
 * multi-select Entity member F7. Its return is reduced to the topmost organizations, each is
 * expanded to its children, and the result is mapped to cached members. A modal execution form is
 * then opened, and its close callback reports the result and rebuilds the tree.
 */
package kd.epm.eb.formplugin.versioncopy;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.CopyDataEnum;
import kd.epm.eb.common.enums.SchemeTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.lazytree.LazyTreeContainer;
import kd.epm.eb.common.lazytree.versionCopy.VersionCopyLazyTreeHandler;
import kd.epm.eb.common.lazytree.versionCopy.VersionCopyTreeNode;
import kd.epm.eb.common.lazytree.versionCopy.VersionCopyUtils;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.model.utils.ModelUtil;

/**
 * 版本复制--单据校验
 */
public class VersionDataValidationPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, TreeNodeQueryListener {

    /**
     * Written to only by getTime, when parsing today's end-of-day timestamp fails.
     */
    private static final Log log = LogFactory.getLog(VersionDataValidationPlugin.class);

    /**
     * 版本复制方案单据查询字段
     */
    private static final String SELECT_FILEDS = "id,schemetype,schemename,businessmodel,srcversion,tarversion," +
            "schemenum,model,ent_srctrial,ent_srctrial.srctrial,ent_tartrial,ent_tartrial.tartrial,ent_period,ent_period.period,"
            +"ent_datatype,ent_datatype.datatype";
    /**
     * 分录实体对象
     */
    private static final String ENTRY_ENTITY = "treeentryentity";

    /**
     * 体系
     */
    private static final String MODEL = "model";

    /**
     * 业务模板
     */
    private static final String BUSINESSMODEL = "bussinessmodel";

    /**
     * 执行
     */
    private static final String EXECUTE_BTN = "execute";

    /**
     * 刷新
     */
    private static final String REFRESH_BTN = "refresh";

    /**
     * Action id of the organization F7 close callback; closedCallBack branches on it.
     */
    private static final String ORG = "org";

    /**
     * 版本复制-执行复制任务失效时间1200s
     */
    private static final int HEART_RATE = 20 * 60;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both keys are cast to BasedataEdit, so each must be a base data field on this form.
        registerBeforeF7SelectListener(MODEL, BUSINESSMODEL);
        TreeEntryGrid entry = this.getControl(ENTRY_ENTITY);
        entry.addCellClickListener(this);
        entry.addHyperClickListener(this);

        this.addItemClickListeners("toolbarap");
        this.addClickListeners("orgimageup","orgimagedown");
        Search searchap = this.getControl("searchap");
        // Search runs against the root cached by initTree; when initTree has cleared it or found
        // no root member, the user only gets a tip.
        searchap.addEnterListener(event -> {
            // 获取组织树根节点
            VersionCopyTreeNode treeRoot = (VersionCopyTreeNode) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("cacheRoot"));
            if (treeRoot != null) {
                new LazyTreeContainer(this.getModel(), this.getView(), new VersionCopyLazyTreeHandler(this.getModel()), treeRoot).search(event);
            } else {
                getView().showTipNotification(ResManager.loadKDString("暂无相关数据", "EbDataPermPlugin_28",
                        "epm-eb-formplugin", new Object[0]));
            }
        });
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // 执行
        if (itemKey.equals(EXECUTE_BTN)) {
            // 获取选择的模板
            String scheme = this.getPageCache().get("scheme");
            // The "scheme" cache entry is set only when initTree found a scheme, so an empty value
            // means there is no effective data-validation scheme to run.
            if (StringUtils.isEmpty(scheme)) {
                this.getView().showTipNotification(ResManager.loadKDString("无可执行方案", "VersionDataValidationPlugin_5",
                        "epm-eb-formplugin", new Object[0]));
                return;
            }
            // 弹出选择组织的f7界面
            CloseCallBack closeCallBack = new CloseCallBack(this, ORG);
            Long modelId = getModelId();
            // Opens a multiple-select F7 over the Entity dimension of the current model. Root
            // members cannot be picked, and members whose number ends in "offsetentry" are
            // filtered out. The selected rows come back as ListSelectedRow objects under the ORG
            // action.
            MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId, NewF7Utils.getDimension(modelId, SysDimensionEnum.Entity.getNumber()), ListSelectedRow.class.getName());
            f7Param.setBusModelId(getBusinessModelId());
            f7Param.setCanSelectRoot(false);
            f7Param.addCustomFilter(new QFilter("number", "not like", "%offsetentry"));
            NewF7Utils.openF7(this.getView(), f7Param, closeCallBack);
        } else if (itemKey.equals(REFRESH_BTN)) {
            // Refresh rebuilds the tree and re-reads the scheme, so the cached scheme follows any
            // change to the scheme settings.
            initTree();
        }
    }
    /**
     * 版本复制复制对象锁表超时
     *
     * @return
     */
    private boolean checkVersionCopyRunning() {
        // 是否有相同方案正在执行且未超过时间
        DynamicObjectCollection ds = QueryServiceHelper.query("query_top1", "eb_versioncopyrecord", "id,lasttime,status", new QFilter[]{
                new QFilter("model", "=", getModelId())
        }, "executetime desc",1);
        // Only the single newest record of the whole model, by executetime, is checked, not one
        // per scheme or organization. It counts as running when its status is EXECUTING and
        // lasttime is under 1200 seconds old. Example: lasttime 10:00:00 and now 10:15:00 gives
        // 900 seconds, so true; at 10:25:00 it gives 1500 seconds, so false and the record is
        // treated as a lapsed lock.
        if (ds != null && ds.size() > 0) {
            DynamicObject d = ds.get(0);
            // 正在执行
            if (CopyDataEnum.EXECUTING.getIndex().equals(d.getString("status"))) {
                // 判断是否超过锁表超时时间 HEART_RATE
                Date now = TimeServiceHelper.now();
                // A running record with no lasttime is not treated as blocking.
                if (d.getDate("lasttime") == null) {return false;}
                Date begin = d.getDate("lasttime");
                // Integer division drops the leftover milliseconds, so 1199.9 seconds counts as
                // 1199 and is still within the limit.
                long second = (now.getTime() - begin.getTime()) / 1000;
                if (second < HEART_RATE) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Only Button sources are routed; the two keys step through the search results of the
        // cached tree in opposite directions.
        if (evt.getSource() instanceof Button) {
            switch (key) {
                case "orgimageup":
                    // 获取组织树根节点
                    VersionCopyTreeNode treeRoot = (VersionCopyTreeNode) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("cacheRoot"));
                    if (treeRoot != null) {
                        new LazyTreeContainer(this.getModel(), this.getView(), new VersionCopyLazyTreeHandler(this.getModel()), treeRoot).searchBefore();
                    } else {
                        getView().showTipNotification(ResManager.loadKDString("暂无相关数据", "EbDataPermPlugin_28",
                                "epm-eb-formplugin", new Object[0]));
                    }
                    break;
                case "orgimagedown":
                    // 获取组织树根节点
                    VersionCopyTreeNode downTreeRoot = (VersionCopyTreeNode) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("cacheRoot"));
                    if (downTreeRoot != null) {
                        new LazyTreeContainer(this.getModel(), this.getView(), new VersionCopyLazyTreeHandler(this.getModel()), downTreeRoot).searchNext();
                    } else {
                        getView().showTipNotification(ResManager.loadKDString("暂无相关数据", "EbDataPermPlugin_28",
                                "epm-eb-formplugin", new Object[0]));
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if (MODEL.equals(key)) {
            setFilter(e, MODEL);
            return;
        }
        switch (key) {
            // 业务模板
            case BUSINESSMODEL:
                Long modelId = getModelId();
                if (IDUtils.isEmptyLong(modelId)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请先选择体系", "VersionDataValidationPlugin_2",
                            "epm-eb-formplugin", new Object[0]));
                    // 阻止f7界面弹出，否则会弹出但没有数据
                    e.setCancel(true);
                }
                // setFilter still runs when the event has just been cancelled for lack of a model.
                setFilter(e, key);
                break;
            default:
                break;
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only changes to the model or business model rebuild or clear the tree.
        if (MODEL.equals(name) || BUSINESSMODEL.equals(name)) {
            propertyChangedTitie(e);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 初始化体系、业务模板
        Long modelId = UserSelectUtils.getUserSelectModelId(this.getView());
        // Restores the model this user last chose. When one exists, the preset business model of
        // that model is filled in too.
        if (IDUtils.isNotEmptyLong(modelId)) {
            this.getModel().setValue(MODEL,modelId);
            DynamicObject bizmodel = BusinessModelServiceHelper.getInstance().getPresetBizModelByModelId(modelId);
            if (bizmodel != null) {
                getModel().setValue(BUSINESSMODEL,bizmodel.get("id"));
            }
        }
        // Runs even when no model was restored, in which case initTree only shows the "select a
        // model first" error.
        initTree();
    }

    @Override
    public Long getModelId() {
        Object obj = this.getModel().getValue(MODEL);
        if (obj instanceof DynamicObject) {
            return ((DynamicObject) obj).getLong("id");
        }
        return null;
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
        // Expands a node lazily using the cached root. Unlike search, it does not check whether
        // the root is present.
        VersionCopyTreeNode treeRoot = (VersionCopyTreeNode) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("cacheRoot"));
        new LazyTreeContainer(this.getModel(), this.getView(), new VersionCopyLazyTreeHandler(this.getModel()), treeRoot).queryTreeNodeChildren(treeNodeEvent);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Two callbacks arrive here. "execute" comes from the execution form opened by
        // openCopyPage, and ORG comes from the organization F7 opened by the Execute button.
        String actionId = closedCallBackEvent.getActionId();
        if (actionId.equals(EXECUTE_BTN)) {
            Object returnData = closedCallBackEvent.getReturnData();
            // The execution form returns "executesuccess" on success. Any other returned text is
            // shown as the error message.
            if (returnData != null) {
                String returnMsg = returnData.toString();
                if ("executesuccess".equals(returnMsg)) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("数据生效执行成功", "VersionDataValidationPlugin_6",
                            "epm-eb-formplugin", new Object[0]), 5000);
                } else {
                    this.getView().showErrorNotification(returnMsg);
                }
            }
            // The tree is rebuilt after every execution return, with or without data, so the new
            // copy records show up.
            initTree();
        } else if (actionId.equals(ORG)) {
            if (closedCallBackEvent.getReturnData() != null) {
                ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                // A confirmed F7 with no rows selected stops here, before any running check.
                if (returnData.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择需要执行的组织", "VersionDataValidationPlugin_0",
                            "epm-eb-formplugin", new Object[0]));
                    return;
                }
                // 判断是否正在执行
                if (checkVersionCopyRunning()) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前组织存在正在执行的版本复制任务，请稍后重试",
                            "VersionCopyExecutePlugin_14", "epm-eb-formplugin", new Object[0]));
                } else {
                    // Selections are first reduced to the topmost ones. Without this, expanding a
                    // parent and also its selected child would list the child's subtree twice.
                    List<Map<String, Object>> parentMap = getMinEntityList(returnData);
                    // 获取选中组织以及他的所有子组织
                    List<Map<String, Object>> objs = new ArrayList<>(16);
                    for (Map<String, Object> map : parentMap) {
                        objs.addAll(getEntityAndChildren(map));
                    }
                    // 取出组织和版本
                    String scheme = this.getPageCache().get("scheme");
                    if (objs == null || scheme == null) {
                        return;
                    }
                    // This is the scheme snapshot taken by the last initTree. openCopyPage
                    // compares it with the scheme that is effective now.
                    DynamicObject seheme = (DynamicObject) SerializationUtils.deSerializeFromBase64(scheme);
                    // 根据组织构造拷贝任务的初始化参数
                    Map<String, List<Member>> memberMap = getMemberList(seheme, objs);

                    // 调用执行方案页面
                    this.openCopyPage(seheme, EXECUTE_BTN, memberMap);
                }
            }
        }

    }

    /**
     * 根据回调事件获取最小实体集，去重子实体
     *
     * @param returnData
     * @return
     */
    private List<Map<String, Object>> getMinEntityList(ListSelectedRowCollection returnData) {
        // 通过回调函数获取
        List<Map<String, Object>> collect = returnData.stream().map(x -> x.getDataMap()).collect(Collectors.toList());
        // A single selection cannot contain a nested pair, so it is returned without querying
        // levels.
        if (collect.size() == 1) {
            return collect;
        }

        List<Object> ids = collect.stream().map(x -> x.get("id")).collect(Collectors.toList());
        // 查询对应的层次和长编码
        QFilter qFilter = new QFilter("model", QCP.equals, this.getModelId());
        QFilter qFilter2 = new QFilter("id", QCP.in, ids);
        // Level and long number are read from the Entity member tree of the current model and
        // copied into each matching selected row.
        DynamicObjectCollection query = QueryServiceHelper.query(SysDimensionEnum.Entity.getMemberTreemodel(), "id,level,longnumber", new QFilter[]{qFilter.and(qFilter2)});
        for (DynamicObject dynamicObject : query) {
            for (Map<String, Object> map : collect) {
                // The (long) cast requires the "id" value in the data map to be a Long.
                if (dynamicObject.getLong("id") == (long)map.get("id")) {
                    map.put("level", dynamicObject.get("level"));
                    map.put("longnumber", dynamicObject.get("longnumber"));
                }
            }
        }

        // 根据level从小到大排序
        collect.sort(Comparator.comparing(t -> Integer.parseInt(t.get("level").toString())));
        // Rows are sorted by level, shallowest first, so any selected ancestor is kept before its
        // descendants are checked. Example: A (level 1), A!B (level 2) and C (level 1) sort to A,
        // C, A!B. A and C are kept, and A!B is dropped because it starts with "A!". A sibling such
        // as A1 is kept, because the "!" stops a bare prefix like "A" from matching it.
        List<Map<String, Object>> parentMap = new ArrayList<>(16);
        for (Map<String, Object> map : collect) {
            if (parentMap.size() > 0) {
                boolean isInclude = false;
                for (Map<String, Object> objectMap : parentMap) {
                    Object child = map.get("longnumber");
                    Object par = objectMap.get("longnumber");
                    // A long number that starts with a kept one followed by "!" counts as "is a
                    // descendant"; such a row is dropped because its parent's expansion already
                    // covers it.
                    if (child != null && par != null && child.toString().startsWith(par + "!")) {
                        isInclude = true;
                        break;
                    }
                }
                if (!isInclude) {
                    parentMap.add(map);
                }

            } else {
                parentMap.add(map);
            }
        }
        return parentMap;
    }

    /**
     * 生成组织树
     */
    public void initTree() {
        // Every query below filters on the model, so nothing is built without one.
        if (getModelId() == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择体系", "VersionDataValidationPlugin_2",
                    "epm-eb-formplugin", new Object[0]));
            return;
        }
        // 清理之前存在的缓存信息
        getPageCache().put("cacheRoot", null);
        getPageCache().put("scheme", null);
        // 取出union组织
        Member rootMember = VersionCopyUtils.getRootMember(getModelId(), getBusinessModelId());
        if(rootMember == null){
            return;
        }
        // 先将代成员当做节点父节点构造好
        Member memberTree = VersionCopyUtils.getMemberTree(rootMember.clone(), getModelId(), getBusinessModelId());
        // Decides whether the tree carries copy-record information and whether execution is
        // possible at all; see getVersionCopyScheme.
        DynamicObject dynamicObject = this.getVersionCopyScheme();
        if (dynamicObject != null) {
            // 处理树便面扩展
            DynamicObjectCollection versionCopuReocrdList = this.getVersionCopyReocrdList(dynamicObject);
            if (versionCopuReocrdList.size() > 0) {
                // Records are grouped by the entity id of their entry. The query sorts newest
                // first, and groupingBy keeps that encounter order, so each group lists its newest
                // record first.
                Map<Long, List<DynamicObject>> collect = versionCopuReocrdList.parallelStream().collect(Collectors.groupingBy(x -> x.getLong("ent_entity.entity")));
                // 维度信息,有更好的方式可调整
                VersionCopyTreeNode versionCopyTreeNode = VersionCopyUtils.buildTree(memberTree, getModelId(), getBusinessModelId(), dynamicObject, collect);
                new LazyTreeContainer(this.getModel(), this.getView(), new VersionCopyLazyTreeHandler(this.getModel()), versionCopyTreeNode).initTree();
                // 缓存根节点和页面上的选中的方案对象
                this.getPageCache().put("cacheRoot", SerializationUtils.serializeToBase64(versionCopyTreeNode));
                this.getPageCache().put("scheme", SerializationUtils.serializeToBase64(dynamicObject));
            } else {
                // 维度信息,有更好的方式可调整
                VersionCopyTreeNode versionCopyTreeNode = VersionCopyUtils.buildTree(memberTree, getModelId(), getBusinessModelId(), dynamicObject, null);
                new LazyTreeContainer(this.getModel(), this.getView(), new VersionCopyLazyTreeHandler(this.getModel()), versionCopyTreeNode).initTree();
                // 缓存根节点和页面上的选中的方案对象
                this.getPageCache().put("cacheRoot", SerializationUtils.serializeToBase64(versionCopyTreeNode));
                this.getPageCache().put("scheme", SerializationUtils.serializeToBase64(dynamicObject));
            }

        } else {
            // 维度信息,有更好的方式可调整
            VersionCopyTreeNode versionCopyTreeNode = VersionCopyUtils.buildTree(memberTree, getModelId(), getBusinessModelId(),null,null);
            new LazyTreeContainer(this.getModel(), this.getView(), new VersionCopyLazyTreeHandler(this.getModel()), versionCopyTreeNode).initTree();
            // 缓存根节点
            this.getPageCache().put("cacheRoot", SerializationUtils.serializeToBase64(versionCopyTreeNode));
        }
    }

    public void clearTree() {
        // Uses a null root, since clearing needs no tree data.
        new LazyTreeContainer(this.getModel(), this.getView(), new VersionCopyLazyTreeHandler(this.getModel()),null).clearTree();
    }

    // 构造memberMap
    private Map<String, List<Member>> getMemberList(DynamicObject scheme, List<Map<String, Object>> objs) {

        // Entity members are read through the model cache, from the view that the current business
        // model assigns to the Entity dimension.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        Long viewId = modelCache.getViewByBusModelAndDimNumber(getBusinessModelId(), SysDimensionEnum.Entity.getNumber());
        Map<String, List<Member>> result = new HashMap<>(16);

        List<Member> dimMembers = modelCache.getMembers(viewId, SysDimensionEnum.Entity.getNumber());
        List<Member> selectMember = new ArrayList<>(16);
        // Rows are matched to members by number. A number that appears twice in objs adds its
        // member twice. With no rows, the result map is empty; otherwise it holds only the Entity
        // dimension key.
        for (Map<String, Object> obj : objs) {
            for (Member member : dimMembers) {
                if (member.getNumber().equals(obj.get("number"))) {
                    selectMember.add(member);
                }
            }
            result.put(SysDimensionEnum.Entity.getNumber(), selectMember);
        }
        return result;
    }

    private void openCopyPage(DynamicObject scheme, String key, Map<String, List<Member>> memberMap) {
        // The scheme is read again here. Execution goes ahead only if the cached scheme's id still
        // matches the one effective now; otherwise the user is told the scheme changed and the
        // tree is rebuilt.
        DynamicObject versionCopyScheme = this.getVersionCopyScheme();
        if (versionCopyScheme != null && scheme.getLong("id") == versionCopyScheme.getLong("id")) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("eb_executeversioncopy");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCaption(ResManager.loadKDString("版本复制中", "VersionDataValidationPlugin_3",
                    "epm-eb-formplugin", new Object[0]));
            // The execution form receives the scheme id, the Base64-serialized member map and the
            // model id as a string.
            showParameter.setCustomParam("pkid", scheme.getLong("id"));
            showParameter.setCustomParam("memberMap", SerializationUtils.serializeToBase64(memberMap));
            // The key passed in is "execute", so the form's close callback returns through that
            // action id in closedCallBack.
            CloseCallBack closeCallBack = new CloseCallBack(this, key);
            showParameter.setCustomParam("model", String.valueOf(getModelId()));
            showParameter.setCloseCallBack(closeCallBack);
            showParameter.setShowTitle(true);
            // 设置弹出界面大小
            StyleCss css = new StyleCss();
            css.setWidth("400px");
            css.setHeight("150px");
            showParameter.getOpenStyle().setInlineStyleCss(css);
            getView().showForm(showParameter);
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("当前方案已发生变化请检查方案设置", "VersionDataValidationPlugin_7",
                    "epm-eb-formplugin", new Object[0]));
            initTree();
        }
    }

    /**
     * 获取组织及他的所有子组织
     * @param map
     * @return
     */
    private List<Map<String, Object>> getEntityAndChildren(Map<String, Object> map) {
        // The Entity dimension id of the model is looked up again on every call, once for each
        // topmost selected row.
        QFilter qFilter = new QFilter("model", QCP.equals, getModelId());
        QFilter qFilter2 = new QFilter("number", QCP.equals, SysDimensionEnum.Entity.getNumber());
        DynamicObject dimension = QueryServiceHelper.queryOne("epm_dimension", "id, number", new QFilter[] {qFilter.and(qFilter2)});

        // The member id comes from the F7 row's data map as "memberid" and must parse as a long.
        return DimensionServiceHelper.getAllChildrenObject("epm_entitymembertree",
                getModelId(), dimension.getLong("id"), Long.parseLong(map.get("memberid").toString()), "id,number", true);
    }

    private void registerBeforeF7SelectListener(String... f7keys) {
        for (String f7key : f7keys) {
            // Each key must resolve to a BasedataEdit control, or the cast fails at registration.
            BasedataEdit basedataEdit = (BasedataEdit) getControl(f7key);
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    private void propertyChangedTitie(PropertyChangedArgs e) {
        // Both ids are read before the switch, so on a business model change they already hold the
        // new value.
        String name = e.getProperty().getName();
        Long businessModelId = getBusinessModelId();
        Long modelId = getModelId();
        switch (name) {
            case MODEL:
                // Only the first change row is read. A cleared model shows an error, then falls
                // through to the final check, which clears the tree.
                Object newValue = e.getChangeSet()[0].getNewValue();
                if (newValue == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请先选择体系", "VersionDataValidationPlugin_2",
                            "epm-eb-formplugin", new Object[0]));
                    break;
                }
                this.getModel().setValue(MODEL, newValue);
                DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(MODEL);
                modelId = dynamicObject.getLong("id");
                // The chosen model is stored per user, and the business model last chosen for that
                // model is fetched back.
                UserSelectUtils.saveUserSelectModelId(this.getView(), modelId);
                businessModelId = UserSelectUtils.getUserSelectBusinessModelId(this.getView(), modelId);

                // The business model is written between beginInit and endInit, and updateView then
                // redraws that field.
                getModel().beginInit();

                // For a BG model, the first business model found for the model is used instead of
                // the user's stored choice.
                boolean isBGModel = ModelUtil.isBGModel(getModelId());
                if (isBGModel) {
                    QFilter qFilter = new QFilter("model", "=", getModelId());
                    DynamicObject businessModelObj = QueryServiceHelper.queryOne("eb_businessmodel", "id", qFilter.toArray());
                    if (businessModelObj != null)
                        getModel().setValue(BUSINESSMODEL, businessModelObj.getLong("id"));
                } else {
                    if (IDUtils.isEmptyLong(businessModelId)) {
                        getModel().setValue(BUSINESSMODEL, null);
                    } else {
                        getModel().setValue(BUSINESSMODEL, businessModelId);
                    }
                }

                getModel().endInit();
                getView().updateView(BUSINESSMODEL);
                break;
            case BUSINESSMODEL:
                // Stores the newly chosen business model against the current model for this user.
                if (getModelId() != null) {
                    UserSelectUtils.saveUserSelectBusinessModelId(this.getView(),modelId,businessModelId);
                }
                break;
            default:
                break;
        }
        // getBusinessModelId gives 0, not null, when empty, so a missing business model is caught
        // by the comparison with 0.
        if (getModelId() != null && getBusinessModelId() != 0) {
            initTree();
        } else {
            clearTree();
        }
    }

    /**
     * 取出当前的执行记录列表
     *
     * @return
     */
    private DynamicObjectCollection getVersionCopyReocrdList(DynamicObject versionCopyScheme) {
        // Records are matched on model, business model and scheme number, and come back newest
        // first by executetime.
        QFilter qFilter = new QFilter("model", QCP.equals, getModelId());
        qFilter.and(new QFilter("businessmodel", QCP.equals, this.getBusinessModelId()));
        qFilter.and(new QFilter("schemenum", QCP.equals, versionCopyScheme.getString("schemenum")));
        // 获取执行方案列表
        return QueryServiceHelper.query("eb_versioncopyrecord", "id,executor,executetime,status,msg,executeparam,entitytext,entitynum,ent_entity.entity", qFilter.toArray(), "executetime desc");
    }

    /**
     * 取出当前的方案列表
     *
     * @return
     */
    private DynamicObject getVersionCopyScheme() {
        // A scheme qualifies when it is effective by 23:59:59 today and expires later than now. If
        // exactly one qualifies, it is used. Otherwise the first scheme with no expiration date is
        // preferred, and failing that the first dated one. Example: two dated schemes and no
        // open-ended one yield the first dated scheme; no matches at all yield null.
        QFilter qFilter = new QFilter(MODEL, QCP.equals, getModelId());
        qFilter.and("businessmodel", QCP.equals, getBusinessModelId());
        qFilter.and("schemetype", QCP.equals, SchemeTypeEnum.DATA_VALIDATION.getValue());
        qFilter.and("effectivedate", "<=", getTime("23:59:59"));
        qFilter.and("expirationdate", ">", new Date());
        qFilter.and("expirationdate", "is not null", "");
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eb_versioncopyscheme", SELECT_FILEDS, qFilter.toArray());
        if (dynamicObjects.length != 1) {
            DynamicObject[] schemeExpirationDate = getSchemeExpirationDate();
            if (schemeExpirationDate.length > 0) {
                return schemeExpirationDate[0];
            }
        }

        if (dynamicObjects.length > 0) {
            return dynamicObjects[0];
        }
        return null;
    }

    /**
     * 取出截止日期为空的方案
     *
     * @return
     */
    private DynamicObject[] getSchemeExpirationDate() {
        // Same filter as getVersionCopyScheme, but for schemes with no expiration date, that is,
        // open-ended ones.
        QFilter qFilter = new QFilter(MODEL, QCP.equals, getModelId());
        qFilter.and("businessmodel", QCP.equals, getBusinessModelId());
        qFilter.and("schemetype", QCP.equals, SchemeTypeEnum.DATA_VALIDATION.getValue());
        qFilter.and("effectivedate", "<=", this.getTime("23:59:59"));
        qFilter.and("expirationdate", "is null", "");
        return BusinessDataServiceHelper.load("eb_versioncopyscheme", SELECT_FILEDS, qFilter.toArray());
    }

    /**
     * Builds today's date plus the given time; for "23:59:59" that is the last second of today in
     * the JVM's default time zone. If parsing fails it logs the error, shows a notification and
     * returns null.
     */
    private Date getTime(String end) {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String format = dateFormat.format(new Date());
        String newDate = format + " " + end;
        DateFormat dateFormat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            return dateFormat1.parse(newDate);
        } catch (ParseException e) {
            log.error(e);
            this.getView().showErrorNotification(ResManager.loadKDString("日期转换错误", "VersionDataValidationPlugin_4",
                    "epm-eb-formplugin", new Object[0]));
        }
        return null;
    }

    /**
     * Works only when a control with this key exists. The list always starts from the model
     * field's QFilters, whatever the key, and the key's own filters are appended to it.
     */
    private void setFilter(BeforeF7SelectEvent e, String key) {
        if (getControl(key) != null) {
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit)getControl(MODEL)).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>();
            }
            qFilterList.addAll(getFilterByKey(key));
            ListFilterParameter listFilter = new ListFilterParameter(qFilterList, null);
            showParameter.setListFilterParameter(listFilter);
        }

    }
    private List<QFilter> getFilterByKey(String key) {
        // The model F7 gets the platform model filter. The business model F7 gets its own control
        // filters plus model.id equal to the current model. Other keys add nothing.
        switch (key) {
            case MODEL:
                return ModelUtil.getModelFilter(this.getView());
            case BUSINESSMODEL:
                List<QFilter> filters = ((BasedataEdit)getControl(BUSINESSMODEL)).getQFilters();
                if (filters == null) {
                    filters = new ArrayList<>(16);
                }
                filters.add(new QFilter("model.id", QCP.equals, getModelId()));
                return filters;
            default:
                return Collections.emptyList();
        }
    }

    /**
     * Returns 0 rather than null when no business model is chosen.
     */
    private long getBusinessModelId() {
        Object businessmodel = getModel().getValue(BUSINESSMODEL);
        if (businessmodel instanceof DynamicObject) {
            return ((DynamicObject) businessmodel).getLong("id");
        }
        return 0;
    }

    /**
     * Returns the business model field key.
     */
    public String getBizCtrlRangeKey() {
        return BUSINESSMODEL;
    }
}
