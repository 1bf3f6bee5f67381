/*
 * Shows a budget report on a mobile form as a small table: it loads a template and its compressed
 * mobile display config, works out one member per page dimension, runs one OLAP query and formats
 * the cells for a MobTable. The first two page dimensions become F7 controls on the form, and the
 * rest go to a floating "more" form. Member choices are limited by template range and member
 * permission. State that must outlive one call (template JSON, allowed member ids, the user's
 * selection, query results) lives in the page cache, and the lazy instance fields only memoize it.
 * afterCreateNewData must run initMoreItems before loadReportData, because the data query reads
 * the caches that initMoreItems fills.
 */
package kd.epm.eb.formplugin.report.mob;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.ParameterHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.param.BillParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.mcontrol.mobtable.MobTable;
import kd.bos.form.mcontrol.mobtable.MobTablePackageDataHandler;
import kd.bos.form.mcontrol.mobtable.MobTableRowBuilder;
import kd.bos.form.mcontrol.mobtable.MobTableRowData;
import kd.bos.form.mcontrol.mobtable.events.BeforeCreateMobTableColumnsEvent;
import kd.bos.form.mcontrol.mobtable.events.IBeforeCreateMobTableColumnsListener;
import kd.bos.form.mcontrol.mobtable.events.MobTableHandleResult;
import kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerArgs;
import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.DataUnitEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.permission.MemberPermCacheServiceHelper;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.ebSpread.util.GZIPUtils;
import kd.epm.eb.olap.service.OlapReportService;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.spread.style.MetricCellStyleInfo;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.eb.common.var.ReportVarUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 移动报表查看详情
 *
 */
public class MobReportDetailPlugin extends AbstractMobFormPlugin implements BeforeF7SelectListener, IBeforeCreateMobTableColumnsListener {

    private static final Log log = LogFactory.getLog(MobReportDetailPlugin.class);
    /**
     * Page-cache keys. TemplateModel holds the raw template JSON, and bgtemplate_info holds the
     * serialized BgTemplate header. firstLoad is the flag that makes loadReportData skip the table
     * refresh once. defaultOrg holds the entity id that replaces the approval org when the user
     * lacks permission on it.
     */
    private static String TEMPLATE_MODEL = "TemplateModel";
    private static String BGTEMPLATE_INFO = "bgtemplate_info";
    private static String FIRST_LOAD = "firstLoad";
    private static String DEFAULT_ORG = "defaultOrg";
    private static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    //无成员权限的维度编码
    private List<String> noPremDimName = new ArrayList<>(16);
    /**
     * Holds JSON of the permitted entity member ids, written by entityOrPeriodInPageView.
     * initMoreItems reuses it as the entity range offered in the more form.
     */
    private static String ORG_CACHE = "orgIdCache";
    private static String PERIOD_CACHE = "peiodCache";
    /**
     * Holds the serialized MobMoreItemEntry. It is handed to the more form on click and read back
     * for default members when no selection exists yet.
     */
    private static String MORE_CAHCE = "morecache";
    /**
     * Holds the MobMoreSelectEntry returned by the more form. Once it is present, it replaces the
     * default page members, the data unit and the chosen columns.
     */
    private static String PAGE_SELECT = "pageSelect";
    /**
     * Maps F7 control key (not dimension number) to the member ids allowed in that control.
     * propertyChanged and beforeF7Select both look it up by property name.
     */
    private static String TITLE_DIMMEMBERS = "titleDimmembers";
    /**
     * Maps dimension number to the F7 control key that shows it. getCurrentPageDimMembers uses it
     * to let the control values override every other source.
     */
    private static String TITLE_DIM_MAP = "titleDimNumberMap";

    @Override
    public void initialize() {
        super.initialize();
        // The MobTable is optional on the form, so both listeners are attached only when the
        // control exists.
        MobTable mobtable = this.getControl("mobtableap");
        if (mobtable != null) {
            mobtable.addBeforeCreateMobTableColumnsListener(this);
            // The lambda runs each time the table packages data, so getOlapDatas is read at that
            // moment and picks up whatever the last loadReportData stored.
            mobtable.addMobTablePackageDataHandlerListener(args -> args.setMobTablePackageDataHandler(new MobTableDataHandler(getOlapDatas())));
        }
    }
    
    /**
     * Each dimension has two controls: the base key for the first on-page slot and the "1" key for
     * the second. registerListener casts every key to BasedataEdit, so each must exist on the form
     * as a base data field.
     */
    private List<String> EBF7_KEY_LIST = Lists.newArrayList("ebf7_org", "ebf7_org1",
            "ebf7_period", "ebf7_period1", "ebf7_account", "ebf7_account1",
            "ebf7_changetype", "ebf7_changetype1", "ebf7_version", "ebf7_version1",
            "ebf7_audittrail", "ebf7_audittrail1", "ebf7_internalcompany", "ebf7_internalcompany1",
            "ebf7_currency", "ebf7_currency1", "ebf7_datatype", "ebf7_datatype1",
            "ebf7_metric", "ebf7_metric1", "ebf7_customize", "ebf7_customize1");
    /**
     * Maps system dimension number to its base control key. Any dimension not listed shares the
     * ebf7_customize controls, and its real number is stored in the page cache under the control
     * key.
     */
    private static Map<String, String> EBF7_KEY_MAP = new HashMap<>(11);
    
    static {
    	EBF7_KEY_MAP.put(SysDimensionEnum.Entity.getNumber(), "ebf7_org");
    	EBF7_KEY_MAP.put(SysDimensionEnum.BudgetPeriod.getNumber(), "ebf7_period");
    	EBF7_KEY_MAP.put(SysDimensionEnum.Account.getNumber(), "ebf7_account");
    	EBF7_KEY_MAP.put(SysDimensionEnum.ChangeType.getNumber(), "ebf7_changetype");
    	EBF7_KEY_MAP.put(SysDimensionEnum.Version.getNumber(), "ebf7_version");
    	EBF7_KEY_MAP.put(SysDimensionEnum.AuditTrail.getNumber(), "ebf7_audittrail");
    	EBF7_KEY_MAP.put(SysDimensionEnum.InternalCompany.getNumber(), "ebf7_internalcompany");
    	EBF7_KEY_MAP.put(SysDimensionEnum.Currency.getNumber(), "ebf7_currency");
    	EBF7_KEY_MAP.put(SysDimensionEnum.DataType.getNumber(), "ebf7_datatype");
    	EBF7_KEY_MAP.put(SysDimensionEnum.Metric.getNumber(), "ebf7_metric");
    	EBF7_KEY_MAP.put("customize", "ebf7_customize");
    }
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Routes every page-dimension F7 through beforeF7Select, which cancels the standard lookup
        // and opens a restricted member tree instead.
        for (String key : EBF7_KEY_LIST) {
            BasedataEdit basedataEdit = (BasedataEdit) this.getControl(key);
            basedataEdit.addBeforeF7SelectListener(this);
        }

        // The more flex opens the floating selection form handled in click.
        this.addClickListeners("f7_flex_more");

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //先请求数据然后调用刷新
        if (getMobReportDisplayConfig() != null) {
            initMoreItems();
            //添加缓存
            getPageCache().put(FIRST_LOAD, "1");
            loadReportData();
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Allowed ids per control, written by initMoreItems. Each check below is against this map,
        // keyed by the changed property's name.
        String pageMemberStr = this.getPageCache().get(TITLE_DIMMEMBERS);
        Map<String, Set<Long>> dimMembers = null;
        if (StringUtils.isNotEmpty(pageMemberStr)) {
            dimMembers = (Map<String, Set<Long>>) SerializationUtils.fromJsonString(pageMemberStr, Map.class);
        }
        String name = e.getProperty().getName();

        // A cleared value is not allowed: the previous member id is written back, so the control
        // always holds a member.
        if (e.getChangeSet()[0].getNewValue() == null && e.getChangeSet()[0].getOldValue() != null) {
            DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
            this.getModel().setValue(name, Long.valueOf(oldValue.getLong("id")));
        } else if (e.getChangeSet()[0].getNewValue() != null) {
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();

            if (dimMembers != null && dimMembers.size() > 0) {
                // After a JSON round trip the set may come back as a list, so both shapes are
                // accepted. Any other shape leaves an empty set, and the choice is rejected.
                Object longs = dimMembers.get(name);
                Set<Long> idSet = new HashSet<>(16);
                if (longs instanceof HashSet) {
                    idSet = (HashSet<Long>) longs;
                } else if (longs instanceof ArrayList) {
                    idSet = new HashSet<>((ArrayList<Long>) longs);
                }
                // A choice outside the allowed ids is refused with a notification and rolled back
                // to the old value. It returns before any data reload.
                if (CollectionUtils.isEmpty(idSet) || !idSet.contains(newValue.getLong("id"))) {
                    this.getView().showErrorNotification(ResManager.loadResFormat("无维度成员%1的成员权限或该成员不在模板设置范围内,请重新选择", "MobRptDetailMorePlugin_6", "epm-eb-formplugin",
                            newValue.getString("name")));
                    DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
                    if (oldValue != null) {
                        this.getModel().setValue(name, Long.valueOf(oldValue.getLong("id")));
                    }
                    return;
                }
            } else {
                this.getView().showErrorNotification(ResManager.loadResFormat("无维度成员%1的成员权限或该成员不在模板设置范围内,请重新选择", "MobRptDetailMorePlugin_6", "epm-eb-formplugin",
                        newValue.getString("name")));
                DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
                if (oldValue != null) {
                    this.getModel().setValue(name, Long.valueOf(oldValue.getLong("id")));
                }
                return;
            }

            // Only an accepted new member triggers a new OLAP query.
            loadReportData();
        }


    }

    /**
     * 更多里面的值
     */
    private void initMoreItems() {
        //页面维度分两部分，在视图上面和在更多选中
        ITemplateModel templateModel = getTemplateModel();
        // Shows the flex rows by page-dimension count: two or more show both rows, exactly one
        // shows the first, and none hides both.
        if (templateModel.getPagemembentry() != null && templateModel.getPagemembentry().size() >= 2) {
            this.getView().setVisible(true, "f7_flex_01", "f7_flex_02");
        } else if (templateModel.getPagemembentry() != null && templateModel.getPagemembentry().size() == 1) {
            this.getView().setVisible(false, "f7_flex_02");
            this.getView().setVisible(true, "f7_flex_01");
        } else {
            this.getView().setVisible(false, "f7_flex_01", "f7_flex_02");
        }

        // 隐藏所有控件
        this.getView().setVisible(false, EBF7_KEY_LIST.toArray(new String[EBF7_KEY_LIST.size()]));
        // morePageDimNumber collects page dimensions from the third on. titleDimMap maps dimension
        // number to on-page control. titleDimMember maps control key to allowed ids.
        List<String> morePageDimNumber = new ArrayList<>(16);
        Map<String, String> titleDimMap = new HashMap<>(2);
        Map<String, Set<Long>> titleDimMember = new HashMap<>(2);
        List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
        for (int i = 0; i < pagemembentry.size(); i++) {
            //根据模板，依次加载，前2个在页面上，其它在更多中

            IPageDimensionEntry entry = pagemembentry.get(i);

            // Dimensions without a dedicated control fall back to the shared customize control.
            String controlStr = EBF7_KEY_MAP.get(entry.getDimension().getNumber());
            if (StringUtils.isEmpty(controlStr)) {
                controlStr = "ebf7_customize";

            }
            String dimNumber = entry.getDimension().getNumber();
            // Template order decides placement. For example, with page dimensions [Entity,
            // Account, Currency], Entity uses ebf7_org, Account uses ebf7_account1, and Currency
            // goes to the more list.
            if (i == 0) {
                this.getView().setVisible(true, controlStr);
                titleDimMap.put(entry.getDimension().getNumber(), controlStr);
                // Entity and BudgetPeriod are filled afterwards by entityOrPeriodInPageView. The
                // other dimensions get their allowed ids now, and the dimension number is stored
                // under the control key so the customize control knows its dimension.
                if (!SysDimensionEnum.Entity.getNumber().equals(dimNumber)
                        && !SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                    otherDimInPage(titleDimMember, entry, controlStr, dimNumber);
                    getPageCache().put(controlStr, dimNumber);
                }
            } else if (i == 1) {
                this.getView().setVisible(true, controlStr + "1");
                titleDimMap.put(entry.getDimension().getNumber(), controlStr + "1");
                if (!SysDimensionEnum.Entity.getNumber().equals(dimNumber)
                        && !SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                    otherDimInPage(titleDimMember, entry, controlStr + "1", dimNumber);
                    getPageCache().put(controlStr + "1", dimNumber);
                }
            } else {
                morePageDimNumber.add(entry.getDimension().getNumber());
            }
        }
        //处理实体和期间维度
        entityOrPeriodInPageView(templateModel, titleDimMap, titleDimMember);
        // Both maps are cached only when non-empty. A missing TITLE_DIMMEMBERS makes
        // propertyChanged refuse every choice and makes beforeF7Select open nothing.
        if (titleDimMember.size() > 0) {
            getPageCache().put(TITLE_DIMMEMBERS, SerializationUtils.toJsonString(titleDimMember));
        }
        if (titleDimMap.size() > 0) {
            getPageCache().put(TITLE_DIM_MAP, SerializationUtils.toJsonString(titleDimMap));
        }
        //除2个页面维度外的其它维度
        if (templateModel != null && getMobReportDisplayConfig() != null) {
            // Builds the payload for the more form: the column names, the default unit, the member
            // ranges and defaults per dimension, and the fixed context ids.
            MobMoreItemEntry mobMoreItemEntry = new MobMoreItemEntry();
            mobMoreItemEntry.setColNames(getMobReportDisplayConfig().getColNames());

            templateModel.getPagemembentry();

            // Turns the data unit index into the enum number the more form expects. dataUnitStr
            // stays null, and no default unit is set, when no enum index matches.
            String dataUnitStr = null;
            for (DataUnitEnum value : DataUnitEnum.values()) {
                if (String.valueOf(value.getIndex()).equals(getDataUnit())) {
                    dataUnitStr = value.getNumber();
                }
            }
            if (StringUtils.isNotEmpty(dataUnitStr)) {
                mobMoreItemEntry.setDefaultUnit(dataUnitStr);
            }
            mobMoreItemEntry.setModelId(getModelId());
            List<String> pageDimNumbers = new ArrayList<>(16);
            Map<String, String> pageDimMemberTreeModelMap = new HashMap<>(16);
            Map<String, Set<Long>> pageDimMembers = new HashMap<>(16);
            Map<String, Long> defaultMemberMap = new HashMap<>(16);
            // Only dimensions placed in the more list are handled here; dimensions shown on the
            // page are skipped.
            for (IPageDimensionEntry pageDimensionEntry : templateModel.getPagemembentry()) {
                String dimNumber = pageDimensionEntry.getDimension().getNumber();
                //在更多中的菜单
                if (!morePageDimNumber.contains(dimNumber)) {
                    continue;
                }
                String titleDim = titleDimMap.get(dimNumber);
                if (StringUtils.isNotEmpty(titleDim)) {
                    continue;
                }
                pageDimNumbers.add(dimNumber);
                //版本、数据类型没有成员选择
                if (dimNumber.equals(SysDimensionEnum.DataType.getNumber())
                        || dimNumber.equals(SysDimensionEnum.Version.getNumber())) {
                    continue;
                }

                pageDimMemberTreeModelMap.put(dimNumber, pageDimensionEntry.getDimension().getMemberModel());
                // Entity takes the permitted range cached by entityOrPeriodInPageView, with the
                // default from getApproveOrgId, which may be the substituted defaultOrg. With no
                // cached range it falls through to the template members.
                if (dimNumber.equals(SysDimensionEnum.Entity.getNumber())) {
                    String entityStr = getPageCache().get(ORG_CACHE);
                    if (StringUtils.isNotEmpty(entityStr)) {
                        Set<Long> hashSet = SerializationUtils.fromJsonString(entityStr, HashSet.class);
                        pageDimMembers.put(dimNumber, hashSet);
                        defaultMemberMap.put(dimNumber, getApproveOrgId());
                        continue;
                    }

                }
                // When period ids are already cached they become the range, and no default member
                // is recorded for the period.
                if (dimNumber.equals(SysDimensionEnum.BudgetPeriod.getNumber())) {
                    String period = getPageCache().get(PERIOD_CACHE);
                    if (StringUtils.isNotEmpty(period)) {
                        Set<Long> hashSet = SerializationUtils.fromJsonString(period, HashSet.class);
                        pageDimMembers.put(dimNumber, hashSet);
                        continue;
                    }
                }
                // Each template member is expanded by its scope into ids. The LinkedHashSet keeps
                // template order, so the first id is the first member the template names.
                Set<Long> memberIds = new LinkedHashSet<>(16);
                for (IDimensionMember member : pageDimensionEntry.getMembers()) {
                    List<Member> tempMember = getModelCacheHelper().getMember(dimNumber, member.getNumber(), member.getScope());
                    for (Member member1 : tempMember) {
                        memberIds.add(member1.getId());
                    }
                }

                //非模型管理员只保留有权限的成员
                if (!ModelServiceHelper.isModelManager(getModelId())) {
                    // A null permission set means no permission control, so all template members
                    // are kept; an empty one leaves no member.
                    Set<Long> permMembIds = DimMembPermHelper.getPermMembIds(dimNumber, getModelId(), getBusinessmodel(), DimMembPermType.READ, true);
                    if (permMembIds != null) {
                        memberIds.retainAll(permMembIds);
                    }

                }

                // An empty set is still stored so the more form sees the dimension, and the
                // dimension is recorded for the no-permission notification.
                pageDimMembers.put(dimNumber, memberIds);
                if (CollectionUtils.isEmpty(memberIds)) {
                    noPremDimName.add(pageDimensionEntry.getDimension().getNumber());
                }


                // The default is the first permitted id in template order. A dimension with no
                // members gets no default.
                if (memberIds.size() > 0) {
                    defaultMemberMap.put(dimNumber, memberIds.iterator().next());
                }
            }
            mobMoreItemEntry.setDefaultMemberMap(defaultMemberMap);
            mobMoreItemEntry.setPageDimMembers(pageDimMembers);
            mobMoreItemEntry.setPageDimMemberTreeModelMap(pageDimMemberTreeModelMap);
            mobMoreItemEntry.setPageDimNumbers(pageDimNumbers);


            // The fixed context ids are copied so the more form works with the same dataset, org,
            // view, period, version and data type as this form.
            mobMoreItemEntry.setDataSetId(getDatasetId());
            mobMoreItemEntry.setOrgId(getApproveOrgId());
            mobMoreItemEntry.setOrgViewId(getOrgViewId());
            mobMoreItemEntry.setPeriodId(getPeriodId());
            mobMoreItemEntry.setVersionId(getVersioinId());
            mobMoreItemEntry.setDataTypeId(getDataTypeId());
            // Cached as JSON; click passes it to the more form, and getCurrentPageDimMembers reads
            // its default members.
            getPageCache().put(MORE_CAHCE, SerializationUtils.toJsonString(mobMoreItemEntry));
            // Lists every dimension with no usable member, collected by otherDimInPage,
            // entityOrPeriodInPageView and the loop above. It also hides attachmentfp.
            if (CollectionUtils.isNotEmpty(noPremDimName)) {
                this.getView().showErrorNotification(ResManager.loadResFormat("当前用户没有维度编码为【%1】的权限，请配置权限后再试", "MobReportDetailPlugin_2", "epm-eb-formplugin", String.join(",", noPremDimName)));
                this.getView().setVisible(false, "attachmentfp");
            }
        }


    }

    //缓存变量Map<String, Set<Long>>，只要是在页面中的数据都需要放到缓存中去，用以下维度的成员选择

    private void otherDimInPage(Map<String, Set<Long>> titleDimMember, IPageDimensionEntry entry, String key, String dimNumber) {
        // One set is shared by all template members of the entry and placed in titleDimMember
        // under the control key on each pass, so the map ends up holding the union.
        Set<Long> memberIds = new LinkedHashSet<>(16);
        for (IDimensionMember member : entry.getMembers()) {
            //版本、数据类型固定为当前值，修改控件值
            Boolean passCheckPerm = DimMembPermUtil.isPassCheckPerm(dimNumber, getModelId());
            // Data type is pinned to the form's data type id and the control is disabled. The
            // allowed set is just that id, whatever the template lists.
            if (dimNumber.equals(SysDimensionEnum.DataType.getNumber())) {
                //还要判断是否设置了成员权限，如果设置了成员权限，那么此成员在页面初始化时不存在，需要根据此显示错误信息
                if (passCheckPerm) {
                    //如果不要判断，那么直接赋当前值
                    getModel().setValue(key, getDataTypeId());
                } else {
                    //需要判断，然后提示错误的成员
                    IMemberPermCache build = MemberPermCacheServiceHelper.build(UserUtils.getUserId(),
                            getModelId(), getBusinessmodel(), new String[]{dimNumber});
                    Member member1 = getModelCacheHelper().getMember(dimNumber, getDataTypeId());
                    // The control is left empty and the dimension reported only when the member
                    // exists and is marked no-permission. A member missing from the cache still
                    // gets set.
                    if (member1 != null && build.isNoperm(dimNumber, member1.getNumber())) {
                        noPremDimName.add(dimNumber);
                    } else {
                        getModel().setValue(key, getDataTypeId());
                    }
                }
                this.getView().setEnable(false, key);
                memberIds.add(getDataTypeId());
            } else if (dimNumber.equals(SysDimensionEnum.Version.getNumber())) {
                if (passCheckPerm) {
                    //如果不要判断，那么直接赋当前值
                    getModel().setValue(key, getVersioinId());
                } else {
                    //需要判断，然后提示错误的成员
                    IMemberPermCache build = MemberPermCacheServiceHelper.build(UserUtils.getUserId(),
                            getModelId(), getBusinessmodel(), new String[]{dimNumber});
                    Member member1 = getModelCacheHelper().getMember(dimNumber, getVersioinId());
                    if (member1 != null && build.isNoperm(dimNumber, member1.getNumber())) {
                        noPremDimName.add(dimNumber);
                    } else {
                        getModel().setValue(key, getVersioinId());

                    }
                }

                this.getView().setEnable(false, key);
                memberIds.add(getVersioinId());
            } else {
                // Other dimensions expand the template member by its scope into the members to
                // offer.
                List<Member> tempMember = getModelCacheHelper().getMember(dimNumber, member.getNumber(), member.getScope());
                //币种、期间进行赋值，其它的判断是否有成员权限
                if (passCheckPerm || dimNumber.equals(SysDimensionEnum.Currency.getNumber())
                        || dimNumber.equals(SysDimensionEnum.BudgetPeriod.getNumber())
                        || dimNumber.equals(SysDimensionEnum.Period.getNumber())) {
                    for (Member member1 : tempMember) {
                        memberIds.add(member1.getId());
                    }
                    // An empty range is handled below.
                    if (CollectionUtils.isNotEmpty(memberIds)) {
                        getModel().setValue(key, memberIds.iterator().next());
                    }
                } else {
                    // The permission cache is built for this user, model, business model and
                    // single dimension. Only members not flagged no-permission are kept.
                    IMemberPermCache build = MemberPermCacheServiceHelper.build(UserUtils.getUserId(),
                            this.getModelId(), this.getBusinessmodel(), new String[]{dimNumber});
                    for (Member member1 : tempMember) {
                        //进行权限控制
                        if (!build.isNoperm(dimNumber, member1.getNumber())) {
                            memberIds.add(member1.getId());
                        }
                    }


                }

                // The control shows the first allowed id. An empty result disables the control and
                // reports the dimension instead.
                if (CollectionUtils.isNotEmpty(memberIds)) {
                    getModel().setValue(key, memberIds.iterator().next());
                } else {
                    this.getView().setEnable(false, key);
                    noPremDimName.add(dimNumber);
                }
            }

            titleDimMember.put(key, memberIds);
        }
    }

    //实体和期间
    private void entityOrPeriodInPageView(ITemplateModel templateModel, Map<String, String> titleMap, Map<String, Set<Long>> titleDimMember) {
        // key is non-empty only when the dimension sits in one of the two on-page slots.
        for (IPageDimensionEntry entry : templateModel.getPagemembentry()) {
            String key = titleMap.get(entry.getDimension().getNumber());
            String dimNumber = entry.getDimension().getNumber();
            if (dimNumber.equals(SysDimensionEnum.Entity.getNumber())) {

                // The candidate range is the approval org together with the members that
                // RangeEnum.ALL selects under it in the form's org view.
                Member member1 = getModelCacheHelper().getMember(SysDimensionEnum.Entity.getNumber(), getApproveOrgId());

                List<Member> member2 = getModelCacheHelper().getMember(SysDimensionEnum.Entity.getNumber(), getOrgViewId(), member1.getNumber(), RangeEnum.ALL.getIndex());
                //需要去掉无权限的这部分
                Set<Long> taskOrSchemeOrgMembers = member2.stream().map(x -> x.getId()).collect(Collectors.toSet());
                if (CollectionUtils.isNotEmpty(taskOrSchemeOrgMembers)) {
                    Set<Long> hasPremMembers = new HashSet<>(taskOrSchemeOrgMembers.size());
                    IMemberPermCache build = MemberPermCacheServiceHelper.build(UserUtils.getUserId(), this.getModelId(), this.getBusinessmodel(), new String[]{SysDimensionEnum.Entity.getNumber()});
                    // Non-managers keep only entity members not flagged no-permission, checked by
                    // dimension id. Model managers keep the whole range.
                    if (!ModelServiceHelper.isModelManager(getModelId())) {
                        for (Long taskOrSchemeOrgMember : taskOrSchemeOrgMembers) {
                            Member member = getModelCacheHelper().getMember(SysDimensionEnum.Entity.getNumber(), taskOrSchemeOrgMember);
                            Dimension dimension = getModelCacheHelper().getDimension(entry.getDimension().getNumber());
                            if (member != null && dimension != null) {
                                //权限控制
                                if (!build.isNoperm(dimension.getId(), member.getNumber())) {
                                    hasPremMembers.add(taskOrSchemeOrgMember);
                                }
                            }
                        }
                    } else {
                        hasPremMembers = taskOrSchemeOrgMembers;
                    }
                    if (hasPremMembers.size() > 0) {

                        // The permitted range is cached for the more form whether or not Entity is
                        // on the page.
                        getPageCache().put(ORG_CACHE, SerializationUtils.toJsonString(hasPremMembers));

                        // 设置下拉
                        if (StringUtils.isNotEmpty(key)) {
                            titleDimMember.put(key, hasPremMembers);
                            // Keeps the approval org when permitted. Otherwise the first id in
                            // hash-set order is chosen and stored as defaultOrg, which
                            // getApproveOrgId returns from then on. For example, approval org 100
                            // not permitted with {200, 300} permitted may pick 200 for every later
                            // query.
                            if (hasPremMembers.contains(getApproveOrgId())) {
                                getModel().setValue(key, getApproveOrgId());
                            } else {
                                Long next = hasPremMembers.iterator().next();
                                getModel().setValue(key, next);
                                getPageCache().put(DEFAULT_ORG, next + "");
                            }

                            this.getView().setEnable(true, key);
                        } else if (!hasPremMembers.contains(getApproveOrgId())) {
                            //更多中设置默认数据

                            Long next = hasPremMembers.iterator().next();
                            getPageCache().put(DEFAULT_ORG, next + "");
                        }


                    } else {
                        // No permitted entity at all is reported. An empty range under the
                        // approval org reports nothing.
                        noPremDimName.add(SysDimensionEnum.Entity.getNumber());
                    }

                }

            }
            // Budget period is handled only when it sits on the page. Its range is the expanded
            // template members plus the form's period id.
            if (StringUtils.isNotEmpty(key) && dimNumber.equals(SysDimensionEnum.BudgetPeriod.getNumber())) {

                Set<Long> budgetPeriodSet = new HashSet<>(16);
                for (IDimensionMember member : entry.getMembers()) {
                    List<Member> tempMember = getModelCacheHelper().getMember(SysDimensionEnum.
                            BudgetPeriod.getNumber(), member.getNumber(), member.getScope());
                    budgetPeriodSet.addAll(tempMember.stream().map(x -> x.getId()).collect(Collectors.toSet()));
                    // The form period is added inside the loop, so an entry without template
                    // members yields an empty set and nothing is cached.
                    budgetPeriodSet.add(getPeriodId());
                }
                if (budgetPeriodSet.size() > 0) {
                    getPageCache().put(PERIOD_CACHE, SerializationUtils.toJsonString(budgetPeriodSet));
                    if (StringUtils.isNotEmpty(key)) {

                        titleDimMember.put(key, budgetPeriodSet);
                        // The control starts on the form period, which is always in the range when
                        // the range is non-empty.
                        getModel().setValue(key, getPeriodId());
                        this.getView().setEnable(true, key);
                    }
                }

            }

        }


    }

    private Map<String, String> getCurrentPageDimMembers() {
        // Builds dimension number to member number for the page dimensions. Defaults or the saved
        // more-form selection come first, and the on-page controls override them.
        Map<String, String> members = new HashMap<>(16);
        String pageSelectStr = this.getPageCache().get(PAGE_SELECT);
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());
        //获取当前维度值
        if (StringUtils.isEmpty(pageSelectStr)) {
            //需要请求所有的元数据,默认取第一个，除非默认有
            String pageMemberStr = this.getPageCache().get(MORE_CAHCE);
            MobMoreItemEntry mobMoreItemEntry = new MobMoreItemEntry();
            if (StringUtils.isNotEmpty(pageMemberStr)) {
                mobMoreItemEntry = SerializationUtils.fromJsonString(pageMemberStr, MobMoreItemEntry.class);
            } else {
                mobMoreItemEntry = null;
            }

            // A dimension already present is skipped. Dimensions with no template members are used
            // only when they are Entity.
            for (IPageDimensionEntry pageDimensionEntry : getTemplateModel().getPagemembentry()) {
                if (!members.containsKey(pageDimensionEntry.getDimension().getNumber()) && pageDimensionEntry.getMembers().size() > 0) {
                    // Data type and version always come from the form's ids, matching the pinned
                    // controls.
                    if (SysDimensionEnum.DataType.getNumber().equals(pageDimensionEntry.getDimension().getNumber())) {
                        Member member = orCreate.getMember(pageDimensionEntry.getDimension().getNumber(), getDataTypeId());
                        members.put(pageDimensionEntry.getDimension().getNumber(), member.getNumber());
                    } else if (SysDimensionEnum.Version.getNumber().equals(pageDimensionEntry.getDimension().getNumber())) {
                        Member member = orCreate.getMember(pageDimensionEntry.getDimension().getNumber(), getVersioinId());
                        members.put(pageDimensionEntry.getDimension().getNumber(), member.getNumber());
                    } else {
                        // With non-empty cached defaults, only dimensions that have a non-zero
                        // default id get a member here, and the rest are left to later steps.
                        // Without cached defaults, the template's first member is used.
                        if (mobMoreItemEntry != null && mobMoreItemEntry.getDefaultMemberMap().size() > 0) {
                            Long memberId = mobMoreItemEntry.getDefaultMemberMap().get(pageDimensionEntry.getDimension().getNumber());
                            if (memberId != null && memberId != 0) {
                                Member defaultMember = orCreate.getMember(pageDimensionEntry.getDimension().getNumber(), memberId);
                                if (defaultMember != null) {
                                    members.put(pageDimensionEntry.getDimension().getNumber(), defaultMember.getNumber());
                                }
                            }
                        } else {
                            members.put(pageDimensionEntry.getDimension().getNumber(), pageDimensionEntry.getMembers().get(0).getNumber());
                        }
                    }
                } else if (!members.containsKey(pageDimensionEntry.getDimension().getNumber())
                        && pageDimensionEntry.getMembers().size() == 0
                        && SysDimensionEnum.Entity.getNumber().equals(pageDimensionEntry.getDimension().getNumber())) {
                    //模板配置的有实体，但是没有设置成员，默认取审批组织
                    Member member = orCreate.getMember(pageDimensionEntry.getDimension().getNumber(), getApproveOrgId());
                    members.put(pageDimensionEntry.getDimension().getNumber(), member.getNumber());
                }
            }
        } else {
            // A saved more-form selection replaces all defaults, one member number per dimension.
            MobMoreSelectEntry mobMoreSelectEntry = SerializationUtils.fromJsonString(pageSelectStr, MobMoreSelectEntry.class);
            Map<String, String> dimMemberMap = mobMoreSelectEntry.getDimMemberMap();
            for (Map.Entry<String, String> entry : dimMemberMap.entrySet()) {
                members.put(entry.getKey(), entry.getValue());
            }
        }

        // Current values of the on-page controls win over every source above. A control with no
        // value keeps the earlier member.
        String titleMapStr = this.getPageCache().get(TITLE_DIM_MAP);
        if (StringUtils.isNotEmpty(titleMapStr)) {
            HashMap<String, String> titleMap = SerializationUtils.fromJsonString(titleMapStr, HashMap.class);
            for (Map.Entry<String, String> entry : titleMap.entrySet()) {
                DynamicObject orgDyn = (DynamicObject) getModel().getValue(entry.getValue());
                if (orgDyn != null) {
                    members.put(entry.getKey(), orgDyn.getString("number"));
                }
            }
        }

        return members;
    }

    private String[] dimensionNums = null;

    /**
     * Memoized list of the dataset's dimension numbers. Its order fixes the position of each
     * dimension inside a MembersKey.
     */
    private String[] getDimensionNums() {
        if (dimensionNums == null) {
            dimensionNums = getModelCacheHelper().getDimensionNums(getDatasetId());
        }
        return dimensionNums;
    }

    /**
     * Builds a key array one longer than the dimension list, with slot 0 left null and slot i+1
     * holding dimension i's member. Later maps override earlier ones, so dims [Entity, Account]
     * with maps {Entity:E1, Account:A0} and {Account:A5} give [null, E1, A5].
     */
    private MembersKey getMembersKeyFromMap(Map<String, String>... maps) {
        if (maps != null) {
            dimensionNums = getDimensionNums();
            int memsKeysSize = dimensionNums.length + 1;
            String[] memsKey = new String[memsKeysSize];
            for (int i = 0; i < dimensionNums.length; i++) {
                String memNumber;
                for (Map<String, String> map : maps) {
                    if ((memNumber = map.get(dimensionNums[i])) != null) {
                        memsKey[i + 1] = memNumber;
                    }
                }
            }
            return new MembersKey(memsKey);
        }
        return null;

    }

    /**
     * Keys each returned cell by the same positional layout used for lookups. Cells that map to
     * the same key keep the last value, and a null list gives null.
     */
    private Map<MembersKey, Object> toMembersKey(List<BGCell> bgCells) {
        if (bgCells != null) {
            Map<MembersKey, Object> map = new HashMap<>(bgCells.size());
            bgCells.forEach(bgCell -> {
                map.put(getMembersKeyFromMap(bgCell.getMemberMap()), bgCell.getValue());
            });
            return map;
        }
        return null;
    }

    private Map<String, String> pageViewDimMembers = null;

    /**
     * Memoized for this instance. Viewpoint members come first, then getCurrentPageDimMembers
     * overrides them, so page selections beat template viewpoints.
     */
    private Map<String, String> getPageViewDimMembers() {
        if (pageViewDimMembers == null) {
            ITemplateModel templateModel = getTemplateModel();
            pageViewDimMembers = new HashMap<>(16);
            IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());
            for (IViewPointDimensionEntry entry : templateModel.getViewpointmembentry()) {
                String number = entry.getDimension().getNumber();
                // Period, version, data type and entity take the form's ids when non-zero, and the
                // template member otherwise. Entity goes through getApproveOrgId, so a substituted
                // defaultOrg applies here too.
                if (number.equals(SysDimensionEnum.BudgetPeriod.getNumber())) {
                    if (getPeriodId() != 0) {
                        String number1 = orCreate.getMember(number, getPeriodId()).getNumber();
                        pageViewDimMembers.put(number, number1);
                    } else {
                        pageViewDimMembers.put(entry.getDimension().getNumber(), entry.getMember().getNumber());
                    }
                }
                if (number.equals(SysDimensionEnum.Version.getNumber())) {
                    if (getVersioinId() != 0) {
                        String number1 = orCreate.getMember(number, getVersioinId()).getNumber();
                        pageViewDimMembers.put(number, number1);
                    } else {
                        pageViewDimMembers.put(entry.getDimension().getNumber(), entry.getMember().getNumber());
                    }
                }
                if (number.equals(SysDimensionEnum.DataType.getNumber())) {
                    if (getDataTypeId() != 0) {
                        String number1 = orCreate.getMember(number, getDataTypeId()).getNumber();
                        pageViewDimMembers.put(number, number1);
                    } else {
                        pageViewDimMembers.put(entry.getDimension().getNumber(), entry.getMember().getNumber());
                    }
                }
                if (number.equals(SysDimensionEnum.Entity.getNumber())) {
                    if (getApproveOrgId() != 0) {
                        String number1 = orCreate.getMember(number, getApproveOrgId()).getNumber();
                        pageViewDimMembers.put(number, number1);
                    } else {
                        pageViewDimMembers.put(entry.getDimension().getNumber(), entry.getMember().getNumber());
                    }
                }
                // Any other viewpoint dimension uses the member fixed in the template.
                if (!pageViewDimMembers.containsKey(number)) {
                    pageViewDimMembers.put(entry.getDimension().getNumber(), entry.getMember().getNumber());
                }
            }

            for (Map.Entry<String, String> entry : getCurrentPageDimMembers().entrySet()) {
                pageViewDimMembers.put(entry.getKey(), entry.getValue());
            }
        }
        return pageViewDimMembers;
    }

    private void loadReportData() {
        // Without a mobile config there is nothing to query. A config with no rows or no columns
        // is treated as a setup error and thrown.
        if (getMobReportDisplayConfig() == null) {
            return;
        }
        if (CollectionUtils.isEmpty(getMobReportDisplayConfig().getColNames()) || CollectionUtils.isEmpty(getMobReportDisplayConfig().getRowNames())) {
            log.info("loadReportData colNames:{} ,rowNames:{}",
                    getMobReportDisplayConfig().getColNames().size(),
                    CollectionUtils.size(getMobReportDisplayConfig().getRowNames()));
            throw new KDBizException(ResManager.loadKDString("移动设置错误：行或列未设置值", "MobReportDetailPlugin_1", "epm-eb-formplugin"));
        }
        Map<String, Set<String>> allDimMembers = new HashMap<>(16);
        //先整理参数对应关系
        //页面取出来的页面维度
        Map<String, String> pageViewDimMems = getPageViewDimMembers();
        // Page and viewpoint dimensions contribute one member each.
        pageViewDimMems.forEach((k, v) -> {
            Set<String> set = allDimMembers.put(k, Collections.singleton(v));
        });

        //行和列数据中的维度
        getMobReportDisplayConfig().retrieveQuoteMembers().forEach((k, v) -> {
            Set<String> set = allDimMembers.put(k, new HashSet<>(v));
        });
        // Dimensions named by neither source get their none member, so the request covers every
        // dataset dimension.
        checkAllDimensions(allDimMembers);
        // One request returns every cell needed. The results are re-keyed and stored both in the
        // field and in the page cache for the table handler.
        setOlapDatas(this.toMembersKey(OlapReportService.getInstance().reportQuery(getTemplateId(),
                Collections.singletonList(new QueryRequest(getModelId(), getDatasetId(), allDimMembers)))));
        //是第一次调用，不需要执行
        if (StringUtils.isNotEmpty(getPageCache().get(FIRST_LOAD))) {
            getPageCache().remove(FIRST_LOAD);
        } else {
            // 刷新表格
            refreshMobTable();
        }
    }

    /**
     * 补充未设置的维度，取该维度的none成员
     */
    private void checkAllDimensions(Map<String, Set<String>> allDimMembers) {
        // Runs only when fewer dimensions are present than the dataset has; each missing one gets
        // its dimension's none member number.
        dimensionNums = getDimensionNums();
        if (dimensionNums != null && allDimMembers != null && dimensionNums.length > allDimMembers.size()) {
            for (String dimNumber : dimensionNums) {
                if (!allDimMembers.containsKey(dimNumber)) {
                    allDimMembers.put(dimNumber, Collections.singleton(getModelCacheHelper().getDimension(dimNumber).getNoneNumber()));
                }

            }
        }
    }

    /**
     * 模板是否基于公式模板
     */
    private boolean isVarTemplate() {
        // The template header flag "1" marks a template whose members use variables.
        return "1".equals(getTemplateBaseInfo().getVarBase());
    }

    private Map<String, Map<String, String>> varValues = null;

    /**
     * Variable values are computed once and cached. Report processes resolve them from the report
     * scheme, and other processes from the task list and template. A non-variable template with
     * nothing cached yields null.
     */
    private Map<String, Map<String, String>> getVarValues() {
        if (varValues == null) {
            String varValuesStr = getPageCache().get("varValues");
            if (StringUtils.isNotEmpty(varValuesStr)) {
                varValues = SerializationUtils.fromJsonString(varValuesStr, Map.class);
            } else if (isVarTemplate()) {
                //公式处理公式模板
                varValues = ProcessTypeEnum.REPORT.getNumber().equals(getRptProcessType()) ?
                        ReportVarUtil.getVarValueFromRptScheme(getModelId(), getSourceId()) :
                        ReportVarUtil.getVarValueByTaskList(getModelId(), getSourceId(), getTemplateId());
                getPageCache().put("varValues", varValues == null ? null : SerializationUtils.toJsonString(varValues));
            }
        }
        return varValues;
    }

    private Map<MembersKey, Object> olapDatas = null;

    /**
     * Results are restored from a Base64 serialized form in the page cache. The result stays null
     * when no query has run yet.
     */
    private Map<MembersKey, Object> getOlapDatas() {
        if (olapDatas == null) {
            String olapDatasStr = this.getPageCache().get("olapDatas");
            if (StringUtils.isNotEmpty(olapDatasStr)) {
                olapDatas = SerializationUtils.deSerializeFromBase64(olapDatasStr);
            }
        }
        return olapDatas;
    }

    /**
     * Keeps the field and the page cache in step, so a later instance sees the same results.
     */
    private void setOlapDatas(Map<MembersKey, Object> datas) {
        this.olapDatas = datas;
        getPageCache().put("olapDatas", datas == null ? null : SerializationUtils.serializeToBase64(datas));
    }

    /**
     * 刷新表格
     */
    private void refreshMobTable() {
        this.getView().updateView("mobtableap");
    }

    MobReportDisplayConfig mobReportDisplayConfig = null;
    /**
     * Loads the config row for the template, Base64-decodes and gunzips it, and parses the JSON
     * using the platform default charset.
     */
    private MobReportDisplayConfig getMobReportDisplayConfig() {
        if (this.mobReportDisplayConfig == null) {
            String mobReportDisplayConfigStr_cached = getPageCache().get("mobReportDisplayConfig");
            if (StringUtils.isNotEmpty(mobReportDisplayConfigStr_cached)) {
                mobReportDisplayConfig = SerializationUtils.fromJsonString(mobReportDisplayConfigStr_cached, MobReportDisplayConfig.class);
            } else {
                QFilter qFilter = new QFilter("template", "=", getTemplateId());
                DynamicObject dyna = BusinessDataServiceHelper.loadSingle("eb_mobreportconfig", "mobconfig", qFilter.
                        toArray());
                if (dyna != null && StringUtils.isNotEmpty(dyna.getString("mobconfig"))) {
                    String mobReportDisplayConfigStr = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(dyna.getString("mobconfig"))));
                    this.mobReportDisplayConfig = SerializationUtils.fromJsonString(mobReportDisplayConfigStr, MobReportDisplayConfig.class);
                    // Variable templates get their variables resolved, and only then is the config
                    // cached. Non-variable configs are reloaded from the database by each new
                    // instance.
                    if (isVarTemplate()) {
                        //公式处理配置
                        MobReportHelper.resolveVar(getModelId(), mobReportDisplayConfig, getVarValues());
                        getPageCache().put("mobReportDisplayConfig", SerializationUtils.toJsonString(mobReportDisplayConfig));
                    }
                }
            }
        }
        return this.mobReportDisplayConfig;
    }


    private String dataUnit = null;

    /**
     * A unit picked in the more form is mapped back to its index. An unknown or absent unit falls
     * back to the template's data unit index, which createMobTableRowDatas uses as a power of ten.
     */
    private String getDataUnit() {
        String pageSelectStr = this.getPageCache().get(PAGE_SELECT);
        if (StringUtils.isNotEmpty(pageSelectStr)) {
            MobMoreSelectEntry mobMoreSelectEntry = SerializationUtils.fromJsonString(pageSelectStr, MobMoreSelectEntry.class);
            String indexByNumber = DataUnitEnum.getIndexByNumber(mobMoreSelectEntry.getUnitName());
            if (StringUtils.isNotEmpty(indexByNumber)) {
                dataUnit = indexByNumber;
            } else {
                dataUnit = this.getTemplateBaseInfo().getDataunit();
            }
        } else {
            dataUnit = this.getTemplateBaseInfo().getDataunit();
        }
        return dataUnit;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        // Every page-dimension F7 is cancelled and replaced by a custom single-select tree limited
        // to the allowed ids.
        if (key.startsWith("ebf7_")) {
            e.setCancel(true);
            //判断哪个F7被点击，名字关联表里的字段
            String dimNumber = null;
            // Prefix matching lets the "1" controls resolve to the same dimension as their base
            // key.
            for (Map.Entry<String, String> entry : EBF7_KEY_MAP.entrySet()) {
                if (key.startsWith(entry.getValue())) {
                    dimNumber = entry.getKey();
                    break;
                }
            }
            if (StringUtils.isEmpty(dimNumber)) {
                return;
            }
            // The shared customize control has no fixed dimension, so the number stored under this
            // control key by initMoreItems is used.
            if ("customize".equals(dimNumber)) {
                //此维度要特殊处理，成员选择的事叫key传进来的，而不是固定的key_customize，需要从缓存取
                dimNumber = getPageCache().get(key);
            }
            // 添加树
            String idSetStr = getPageCache().get(TITLE_DIMMEMBERS);
            // The tree opens only when allowed ids and a dimension number are both known.
            // Otherwise the click does nothing.
            if (StringUtils.isNotEmpty(idSetStr) && StringUtils.isNotEmpty(dimNumber)) {

                HashMap<String, HashSet<Long>> idSet = (HashMap<String, HashSet<Long>>) SerializationUtils.fromJsonString(idSetStr, Map.class);
                Object longs = idSet.get(key);

                HashSet<Long> result = new HashSet<>(16);
                if (longs instanceof HashSet) {
                    result = (HashSet<Long>) longs;
                } else if (longs instanceof ArrayList) {
                    result = new HashSet<>((ArrayList<Long>) longs);
                }
                String memberTreemodelByNumber = SysDimensionEnum.getMemberTreemodelByNumber(dimNumber);
                BillParam billParam = ParameterHelper.getBillParam(memberTreemodelByNumber);

                FormShowParameter customMobileTreeListF7ShowForm = ShowFormHelper.createCustomMobileTreeListF7ShowForm(memberTreemodelByNumber,
                        (ListShowParameter) e.getFormShowParameter(), billParam.getMobileListF7Config().getPrimaryField(),
                        billParam.getMobileListF7Config().getPageRow());

                customMobileTreeListF7ShowForm.setFormId("mob_report_singlef7");
                customMobileTreeListF7ShowForm.setCustomParam("showFrequent", false);
                IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());
                customMobileTreeListF7ShowForm.setCustomParam("tree", MobReportHelper.buildAllTree(orCreate, result, dimNumber));
                // The control key becomes the action id, so closedCallBack knows which control to
                // fill.
                CloseCallBack closeCallBack = new CloseCallBack(this, key);
                customMobileTreeListF7ShowForm.setCloseCallBack(closeCallBack);
                e.setFormShowParameter(customMobileTreeListF7ShowForm);

                this.getView().showForm(customMobileTreeListF7ShowForm);
            }
        }
    }

    private ITemplateModel templateModel = null;

    /**
     * The memo comes first, then the cached JSON, then the database row. Loading the row also
     * builds and caches the template header so getTemplateBaseInfo need not query again.
     */
    public ITemplateModel getTemplateModel() {
        if (this.templateModel != null) {
            return this.templateModel;
        }
        String template = getPageCache().get(TEMPLATE_MODEL);
        if (StringUtils.isEmpty(template)) {
            final String selectFields = "id,name,number,templatetype,dataunit,dataset,data,varbaseforeb";
            QFilter qFilter = new QFilter("id", "=", getTemplateId());
            DynamicObject dyna = BusinessDataServiceHelper.loadSingle("eb_templateentity", selectFields, qFilter.toArray());
            if (dyna != null) {
                template = dyna.getString("data");
                templateBaseInfo = new BgTemplate();
                templateBaseInfo.setModelID(getModelId());
                templateBaseInfo.setDatasetID(getDatasetId());

                templateBaseInfo.setNumber(dyna.getString("number"));
                templateBaseInfo.setName(dyna.getString("name"));
                templateBaseInfo.setTemplatetype(dyna.getInt("templatetype"));
                templateBaseInfo.setVarBase(dyna.getString("varbaseforeb"));
                templateBaseInfo.setDataunit(dyna.getString("dataunit"));
                getPageCache().put(BGTEMPLATE_INFO, ObjectSerialUtil.toByteSerialized(templateBaseInfo));
            }

        }
        if (StringUtils.isNotEmpty(template)) {
            this.templateModel = TemplateModelJSONUtil.parseITemplateModel(template);
            // The raw JSON is cached before variable resolution, so each new instance parses it
            // again and resolves the variables again below.
            getPageCache().put(TEMPLATE_MODEL, template);

        }
        // Variable placeholders in viewpoint and page member numbers are replaced, in place, with
        // the real member numbers for this process.
        if (this.templateModel != null && isVarTemplate()) {
            //公式处理模板配置
            this.varValues = getVarValues();
            if (this.varValues != null && this.varValues.size() > 0) {
                for (IViewPointDimensionEntry entry : this.templateModel.getViewpointmembentry()) {
                    String dimNumber = entry.getDimension().getNumber();
                    if (varValues.containsKey(dimNumber) && entry.getMember() != null) {
                        entry.getMember()
                                .setNumber(ReportVarUtil.getRealDimByVar(getModelId(),
                                        entry.getMember().getNumber(), dimNumber, varValues));
                    }
                }
                for (IPageDimensionEntry entry : this.templateModel.getPagemembentry()) {
                    String dimNumber = entry.getDimension().getNumber();
                    if (varValues.containsKey(dimNumber) && entry.getMembers() != null) {
                        for (IDimensionMember member : entry.getMembers()) {
                            member.setNumber(ReportVarUtil.getRealDimByVar(getModelId(),
                                    member.getNumber(), dimNumber, varValues));
                        }
                    }
                }
            }
        }
        return this.templateModel;

    }

    private BgTemplate templateBaseInfo = null;

    /**
     * The template header comes from the cache written here or by getTemplateModel. Otherwise the
     * same row is loaded without the template data column.
     */
    private BgTemplate getTemplateBaseInfo() {
        if (this.templateBaseInfo == null) {
            final String templateinfo = getPageCache().get(BGTEMPLATE_INFO);
            if (StringUtils.isNotEmpty(templateinfo)) {
                this.templateBaseInfo = (BgTemplate) ObjectSerialUtil.deSerializedBytes(templateinfo);
            } else {
                final String selectFields = "id,name,number,templatetype,dataunit,varbaseforeb";
                QFilter qFilter = new QFilter("id", "=", getTemplateId());
                DynamicObject dyna = BusinessDataServiceHelper.loadSingle("eb_templateentity", selectFields,
                        qFilter.toArray());
                if (dyna != null) {
                    templateBaseInfo = new BgTemplate();
                    templateBaseInfo.setModelID(getModelId());
                    templateBaseInfo.setDatasetID(getDatasetId());

                    templateBaseInfo.setNumber(dyna.getString("number"));
                    templateBaseInfo.setName(dyna.getString("name"));
                    templateBaseInfo.setTemplatetype(dyna.getInt("templatetype"));
                    templateBaseInfo.setVarBase(dyna.getString("varbaseforeb"));
                    templateBaseInfo.setDataunit(dyna.getString("dataunit"));
                    getPageCache().put(BGTEMPLATE_INFO, ObjectSerialUtil.toByteSerialized(templateBaseInfo));
                }
            }
        }
        return templateBaseInfo;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The more form returns its selection; storing it makes getCurrentPageDimMembers,
        // getDataUnit and getSelectedColNames all follow it.
        if (closedCallBackEvent.getActionId().equals("moreCloseCallBack")) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                MobMoreSelectEntry mobMoreSelectEntry = (MobMoreSelectEntry) returnData;
                this.getPageCache().put(PAGE_SELECT, SerializationUtils.toJsonString(mobMoreSelectEntry));
                // 重新更新数据
                loadReportData();
            }
        } else if (closedCallBackEvent.getActionId().startsWith("ebf7_")) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection result = (ListSelectedRowCollection) returnData;
                if (CollectionUtils.isNotEmpty(result)) {
                    this.getModel().setValue(closedCallBackEvent.getActionId(), result.get(0).getPrimaryKeyValue());
                    loadReportData();
                }
            }
        }
    }

    private Long getModelId() {
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
    }

    private Long getBusinessmodel() {
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("businessmodel"));
    }

    private Long getApproveOrgId() {
        // A substituted defaultOrg, set when the user lacks permission on the approval org, takes
        // precedence over the form parameter.
        String defaultOrgIdStr = this.getPageCache().get(DEFAULT_ORG);
        if (StringUtils.isNotEmpty(defaultOrgIdStr)) {
            return IDUtils.toLong(defaultOrgIdStr);
        }
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("approveOrgId"));
    }

    private Long getPeriodId() {
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("period"));
    }

    private Long getOrgViewId() {
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("orgViewId"));
    }

    private String getRptProcessType() {
        String rptProcessType = (String) this.getView().getFormShowParameter().getCustomParam("rptProcessType");
        // Only the report process index gives REPORT. Any other value is treated as a task.
        if (rptProcessType.equals(ProcessTypeEnum.REPORT.getIndex() + "")) {
            return ProcessTypeEnum.REPORT.getNumber();
        } else {
            return ProcessTypeEnum.TASK.getNumber();
        }
    }

    private Long getDatasetId() {
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("dataset"));
    }

    private Long getDataTypeId() {
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("datatype"));
    }

    private Long getVersioinId() {
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("version"));
    }

    /**
     * The template is found from the workflow entry id on every call; 0 is returned when no entry
     * row exists.
     */
    private Long getTemplateId() {

        // 根据工作流的 entry ID查找模板
        Long pkid = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("pkid"));
        String sql = "select ftempid from t_eb_approvebillentry where fentryid = ?";
        Long ftempid = 0L;
        try (DataSet dataSet = DB.queryDataSet("tempid", DBRoute.of("epm"), sql, new Object[]{pkid})) {
            if (dataSet.hasNext()) {
                Row next = dataSet.next();
                ftempid = next.getLong("ftempid");
            }
        }
        return ftempid;

    }

    private Long getSourceId() {
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("sourceid"));
    }

    IModelCacheHelper modelCacheHelper = null;

    private IModelCacheHelper getModelCacheHelper() {
        if (this.modelCacheHelper == null) {
            this.modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        }
        return this.modelCacheHelper;
    }

    /**
     * The table always has three columns: the row header and two column slots. Missing column
     * names are padded with empty captions, so one name "X" gives colitem2 "".
     */
    private LinkedHashMap<String, LocaleString> getTableColumnNames() {

        LinkedHashMap<String, LocaleString> columnNames = new LinkedHashMap<>(3);
        List<String> colNames = this.getSelectedColNames();
        columnNames.put("rowitem", ResManager.getLocaleString("主要指标", "MobReportDetailPlugin_0", "epm-eb-formplugin"));
        if (colNames.size() > 1) {
            columnNames.put("colitem1", new LocaleString(colNames.get(0)));
            columnNames.put("colitem2", new LocaleString(colNames.get(1)));
        } else if (colNames.size() > 0) {
            columnNames.put("colitem1", new LocaleString(colNames.get(0)));
            columnNames.put("colitem2", new LocaleString(""));
        } else {
            columnNames.put("colitem1", new LocaleString(""));
            columnNames.put("colitem2", new LocaleString(""));
        }
        return columnNames;
    }

    private List<String> getSelectedColNames() {
        String pageSelectStr = this.getPageCache().get(PAGE_SELECT);
        List<String> colNames = new ArrayList<>(2);
        if (this.getMobReportDisplayConfig() != null && this.getMobReportDisplayConfig().getColNames() != null) {

            // The more form's colItem holds indexes into the config's column names. Without a
            // selection, the first two configured columns are used.
            if (StringUtils.isNotEmpty(pageSelectStr)) {
                MobMoreSelectEntry mobMoreSelectEntry = SerializationUtils.fromJsonString(pageSelectStr, MobMoreSelectEntry.class);
                List<String> config = mobMoreSelectEntry.getColItem();
                for (String s : config) {
                    colNames.add(getMobReportDisplayConfig().getColNames().get(Integer.parseInt(s)));

                }
            } else {
                List<String> config = getMobReportDisplayConfig().getColNames();
                if (config.size() >= 2) {
                    colNames.add(getMobReportDisplayConfig().getColNames().get(0));
                    colNames.add(getMobReportDisplayConfig().getColNames().get(1));
                } else if (config.size() == 1) {
                    colNames.add(getMobReportDisplayConfig().getColNames().get(0));
                }
            }
        }
        return colNames;
    }

    @Override
    public void beforeCreateMobTableColumns(BeforeCreateMobTableColumnsEvent event) {

        // Replaces the generated columns. Each column's field key is its localized caption text,
        // which createMobTableRowDatas relies on when it writes values.
        final List<MobTableColumn> tableColumns = event.getMobTableColumns();
        LinkedHashMap<String, LocaleString> columnNames = this.getTableColumnNames();
        List<MobTableColumn> tableColumns2 = new ArrayList<>(16);
        for (Map.Entry<String, LocaleString> entry : columnNames.entrySet()) {
            LocaleString columnName = entry.getValue();
            MobTableColumn mobTableColumn = new MobTableColumn();
            TextField textField = new TextField();
            textField.setMustInput(true);
            mobTableColumn.setFieldKey(columnName.toString());
            mobTableColumn.setCustomEditor(textField.createEditor());
            //设置列名称
            mobTableColumn.setCaption(columnName);
            //添加到返回的表格中
            tableColumns2.add(mobTableColumn);
        }
        tableColumns.clear();
        tableColumns.addAll(tableColumns2);
    }

    /**
     * Builds the table rows from the OLAP snapshot passed in when the table asks for data.
     */
    private class MobTableDataHandler extends MobTablePackageDataHandler {
        private Map<MembersKey, Object> olapDatas;

        public MobTableDataHandler(Map<MembersKey, Object> olapDatas) {
            this.olapDatas = olapDatas;
        }

        @Override
        public MobTableHandleResult handleData(MobTablePackageDataHandlerArgs args) {
            final MobTableHandleResult mobTableHandleResult = new MobTableHandleResult();
            mobTableHandleResult.setMobTableRowDataList(createMobTableRowDatas(getMobReportDisplayConfig(), args.getMobTableColumns(), olapDatas));
            return mobTableHandleResult;
        }


        private List<MobTableRowData> createMobTableRowDatas(final MobReportDisplayConfig config,
                                                             final List<MobTableColumn> mobTableColumns, Map<MembersKey, Object> olapDatas) {

            log.info("olapDatas：{}", olapDatas);
            final List<MobTableRowData> mobTableRowDataList = new LinkedList<>();
            if (config == null) {
                return mobTableRowDataList;
            }

            // Maps each table column to a config column by caption. Columns whose caption matches
            // no config column, such as the row header, get no data.
            final List<Integer> sheetColIndexes = new LinkedList<>();
            final List<String> fieldKeys = new LinkedList<>();
            List<String> rowNames = config.getRowNames();
            List<String> colNames = config.getColNames();
            String[] dimNumbers = config.getDimensions().toArray(new String[0]);
            List<List<String[]>> memNumbers = config.getMembers();
            // 组装列信息
            for (MobTableColumn mobTableColumn : mobTableColumns) {
                for (int i = 0; i < colNames.size(); i++) {
                    //根据列的集合，选择需要构造数据的索引
                    if (colNames.get(i).equals(mobTableColumn.getCaption().getDefaultItem())) {
                        sheetColIndexes.add(i);
                        fieldKeys.add(mobTableColumn.getFieldKey());
                        break;
                    }
                }
            }
            QFilter qFilter = new QFilter("model", "=", getModelId());
            // Loads every metric of the model as number to data type, which is used to choose each
            // cell's format.
            DynamicObject[] metricList = BusinessDataServiceHelper.load(SysDimensionEnum.Metric.getMemberTreemodel(), "number,datatype", qFilter.toArray());
            Map<String, String> metricDatypeMap = new HashMap<>(metricList.length);
            for (DynamicObject dynamicObject : metricList) {
                metricDatypeMap.put(dynamicObject.getString("number"), dynamicObject.getString("datatype"));
            }
            log.info("metricDatypeMap:{}", JSONUtils.toString(metricDatypeMap));
            String dataunit = getDataUnit();
            // The data unit index is a power of ten; "4" divides values by 10^4. "0" or empty
            // leaves values unscaled.
            BigDecimal unit = null;
            if (kd.bos.util.StringUtils.isNotEmpty(dataunit) && !"0".equals(dataunit)) {
                unit = BigDecimal.TEN.pow(Integer.parseInt(dataunit));
            }
            List<MetricCellStyleInfo> metricCellStyleInfo = getTemplateModel().getMetricCellStyleInfo();
            Map<String, String> pageViewDimMembers = getPageViewDimMembers();
            // A metric fixed at page level formats every cell. Otherwise each cell looks for a
            // metric among its own row and column members.
            Map<String, String> cellMetricTypeMapInPage = getCellMetricTypeMapInPage(pageViewDimMembers, metricDatypeMap);
            //初始化数据
            for (int i = 0; i < rowNames.size(); i++) {
                MobTableRowData mobTableRowData = MobTableRowBuilder.buildTemplateRowData(i, mobTableColumns);
                mobTableRowDataList.add(mobTableRowData);
                LocaleString rowHeadTitle = ResManager.getLocaleString("主要指标", "MobReportDetailPlugin_0", "epm-eb-formplugin");
                // The row header goes into the field keyed by the localized header caption, which
                // matches the first column's field key.
                mobTableRowData.setValue(rowHeadTitle.toString(), rowNames.get(i));
                if (olapDatas != null && olapDatas.size() > 0) {
                    for (int j = 0; j < sheetColIndexes.size(); j++) {
                        // The members for row i and config column c are looked up. A null entry
                        // leaves that cell blank.
                        String[] numbers = memNumbers.get(i).get(sheetColIndexes.get(j));
                        if (numbers == null) {
                            continue;
                        }
                        // Page members overlaid by the cell's own members form the same positional
                        // key used when the results were stored.
                        MembersKey membersKey = getMembersKeyFromMap(pageViewDimMembers, MobReportHelper.toMap(dimNumbers, numbers));
                        Object value = olapDatas.get(membersKey);
                        // 获取指标的格式
                        Map<String, String> cellMetricTypeMap = cellMetricTypeMapInPage;
                        if (cellMetricTypeMapInPage == null || cellMetricTypeMapInPage.size() == 0) {
                            cellMetricTypeMap = getCellMetricTypeMapInRowOrCol(dimNumbers, numbers, metricDatypeMap);
                        }
                        log.info("membersKey:{} , value:{},cellMetricTypeMap:{}", membersKey, value, cellMetricTypeMap);
                        value = getCellValue(value, cellMetricTypeMap, unit, metricCellStyleInfo, dataunit);
                        log.info("value:{}", value);
                        mobTableRowData.setValue(fieldKeys.get(j), value);
                    }
                }
            }
            return mobTableRowDataList;
        }

        /**
         * Returns the metric number and its data type, possibly null, when a metric is set at page
         * level; otherwise it returns an empty map.
         */
        private Map<String, String> getCellMetricTypeMapInPage(Map<String, String> pageViewDimMembers, Map<String, String> metricDatypeMap) {
            Map<String, String> result = new HashMap<>(2);
            if (pageViewDimMembers != null) {
                String value = pageViewDimMembers.get(SysDimensionEnum.Metric.getNumber());
                if (value != null) {
                    String datatype = metricDatypeMap.get(value);
                    result.put("number", value);
                    result.put("datatype", datatype);
                    return result;
                }
            }
            return result;
        }

        /**
         * Returns the first metric member in the cell's dimensions whose data type is known;
         * otherwise it returns an empty map.
         */
        private Map<String, String> getCellMetricTypeMapInRowOrCol(String[] dimNumbers, String[] numbers, Map<String, String> metricDatypeMap) {
            Map<String, String> result = new HashMap<>(2);
            if (dimNumbers.length > 0) {
                for (int i = 0; i < dimNumbers.length; i++) {
                    if (SysDimensionEnum.Metric.getNumber().equals(dimNumbers[i])) {
                        String number = numbers[i];
                        String datatype = metricDatypeMap.get(number);
                        if (datatype != null) {
                            result.put("number", number);
                            result.put("datatype", datatype);
                            return result;
                        }
                    }
                }
            }
            return result;
        }

        private Object getCellValue(Object val, Map<String, String> cellMetricTypeMap, BigDecimal unit, List<MetricCellStyleInfo> metricCellStyleInfo, String dataunit) {
            Object value = val;
            // Null values, and cells with no metric information, are returned unformatted.
            if (value == null || cellMetricTypeMap.size() == 0) {
                return value;
            }
            String datatype = cellMetricTypeMap.get("datatype");
            String number = cellMetricTypeMap.get("number");
            if (datatype != null) {
                //根据datatype类型来特殊处理
                if (MetricDataTypeEnum.CURRENCY.getIndex().equals(datatype)
                        || MetricDataTypeEnum.NONMONETARY.getIndex().equals(datatype)) {
                    return getSpecialCellStyleInfoByMetric(number, metricCellStyleInfo, value, unit, dataunit);
                } else if (MetricDataTypeEnum.RATE.getIndex().equals(datatype)) {
                    //百分比
                    return getSpecialCellStye_percent(value);
                } else if (MetricDataTypeEnum.DATE.getIndex().equals(datatype)) {
                    return getSpecialCellStye_date(value);
                } else if (MetricDataTypeEnum.TEXT.getIndex().equals(datatype) || MetricDataTypeEnum.ENUM.getIndex().equals(datatype)) {
                    return value;
                } else {
                    return value;
                }
            } else {
                return value;
            }


        }

        private Object getSpecialCellStye_date(Object value) {
            // The stored value is parsed from its string form and printed as yyyy-MM-dd.
            return simpleDateFormat.format(ConvertUtils.from(value.toString()));
        }

        private Object getSpecialCellStye_percent(Object value) {
            // Multiplied by 100 with two decimals and grouping, so 0.1234 gives "12.34%" and 1.5
            // gives "150.00%".
            BigDecimal bigDecimal = new BigDecimal(String.valueOf(value));
            BigDecimal temp = bigDecimal.multiply(new BigDecimal(100));
            DecimalFormat df1 = new DecimalFormat("#,##0.00");
            String cellvalue = df1.format(temp);
            return cellvalue + "%";
        }

        private Object getSpecialCellStyleInfoByMetric(String number, List<MetricCellStyleInfo> metricCellStyleInfos,
                                                       Object value, BigDecimal unit, String dataunit) {
            String fm = null;
            // The template's style for this metric supplies the pattern when it has one. Otherwise
            // "Amount" uses no decimals and every other metric uses two.
            if (StringUtils.isNotEmpty(number) && CollectionUtils.isNotEmpty(metricCellStyleInfos)) {
                for (MetricCellStyleInfo metricCellStyleInfo : metricCellStyleInfos) {
                    if (number.equals(metricCellStyleInfo.getMetricNumber())) {
                        if (metricCellStyleInfo.getFm() != null) {
                            fm = metricCellStyleInfo.getFm();
                            break;
                        }
                    }
                }
            }
            if (fm == null) {
                if ("Amount".equals(number)) {
                    fm = "#,##0";
                } else {
                    fm = "#,##0.00";
                }
            }
            // Scaling rounds half-up to two decimals before the pattern applies its own rounding.
            // With unit 10^4, 123456 gives 12.35, which prints as "12.35", or as "12" under
            // "#,##0".
            if (!"0".equals(dataunit) && unit != null) {
                //按数据单位换算
                BigDecimal bigDecimal = new BigDecimal(String.valueOf(value));
                value = bigDecimal.divide(unit, 2, BigDecimal.ROUND_HALF_UP);
            }
            DecimalFormat df1 = new DecimalFormat(fm);
            String cellvalue = df1.format(value);
            log.info("getSpecialCellStyleInfoByMetric value:{}", cellvalue);
            return cellvalue;
        }
    }

    /**
     * Looks up the report process row matching this form's period, data type, version, model,
     * entity and template. It returns null when no row matches.
     */
    private Long getReportProcessId() {
        QFBuilder qfBuilder = new QFBuilder("period", "=", getPeriodId());
        qfBuilder.add(new QFilter("datatype", "=", getDataTypeId()));
        qfBuilder.add(new QFilter("version", "=", getVersioinId()));
        qfBuilder.add(new QFilter("model", "=", getModelId()));
        qfBuilder.add(new QFilter("entity", "in", getApproveOrgId()));
        qfBuilder.add(new QFilter("template", "in", getTemplateId()));
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_reportprocess", "id", qfBuilder.toArrays());
        if (dynamicObject != null) {
            return dynamicObject.getLong("id");
        }
        return null;
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "f7_flex_more": {
                // Opens the more form floating, passing the cached ranges and defaults plus any
                // earlier selection. Its result comes back through moreCloseCallBack.
                MobileFormShowParameter showParameter = new MobileFormShowParameter();
                showParameter.setFormId("eb_mobreportdetail_more");
                showParameter.getOpenStyle().setShowType(ShowType.Floating);
                showParameter.setCloseCallBack(new CloseCallBack(this, "moreCloseCallBack"));
                showParameter.setCustomParam("entityJson", getPageCache().get(MORE_CAHCE));
                showParameter.setCustomParam("select", getPageCache().get(PAGE_SELECT));
                this.getView().showForm(showParameter);
                break;
            }
            default:
                break;
        }
    }
}
