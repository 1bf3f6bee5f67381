/*
 * Drives a mobile page where the user picks report query settings (one member per page dimension,
 * up to two columns and an amount unit) and hands them back to the page that opened it. Its fields
 * are built at runtime from the JSON in the "entityJson" custom parameter. loadCustomControlMetas
 * and beforeBindData both add the panel that createDynamicPanel builds, getEntityType registers
 * matching properties on a cloned entity type, and onGetControl supplies the edit controls for the
 * same keys. The page cache maps each lowercased dimension number to the chosen member's number:
 * afterCreateNewData and propertyChanged write it, beforeF7Select reads it to preselect, and click
 * reads it to build the MobMoreSelectEntry returned to the parent. Members are picked in a custom
 * tree F7, and its result comes back through closedCallBack.
 */
package kd.epm.eb.formplugin.report.mob;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.data.ParameterHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.param.BillParam;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.container.Container;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.MulComboField;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.DataUnitEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/*
 * 手机详细数据可看的更多报表插件 详情页面
 *
 * 自定义控件
 * 1、用于设置查询维度（默认取当前数据源维度成员）
 * 2、查询列
 * 3、数值单位
 */
public class MobReportDetailMorePlugin extends AbstractMobFormPlugin implements BeforeF7SelectListener {

    /**
     * Key shared by the column multi-select field's metadata, its registered property, its runtime
     * control and its model value; the value is a comma-joined list of column indexes such as
     * ",0,1".
     */
    private static String COL_AP = "colap";
    /**
     * Key of the amount-unit combo; its value is one DataUnitEnum number from the five items
     * listed in gitUnitItem and gitUnitItem2.
     */
    private static String UNIT_AP = "unitap";

    private static String BTN_OK = "btn_ok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the confirm button is listened to here; each dimension field gets its F7 listener
        // when onGetControl creates its BasedataEdit.
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        // The custom parameters are parsed into the instance fields before the panel is built, so
        // the panel and the later callbacks on this instance reuse the parsed entries.
        MobileFormShowParameter baseShowParameter = (MobileFormShowParameter) e.getSource();
        //写在插件中的自定义控件，统一使用这个方法加载
        if (baseShowParameter.getCustomParam("entityJson") != null) {
            //缓存初始化数据
            cacheMobMoreItemEntry((String)baseShowParameter.getCustomParam("entityJson"));

            //如果是二次过来的，需要把信息也带过来
            if (baseShowParameter.getCustomParam("select") != null) {
                // An earlier selection is parsed now so afterCreateNewData can restore its
                // dimension members, columns and unit.
                cacheMobMoreSelectEntry((String) baseShowParameter.getCustomParam("select"));
            }

            //保持和卡片一致
            MobMoreItemEntry mobMoreItemEntry = getMobMoreItemEntry();
            if (mobMoreItemEntry != null) {
                FlexPanelAp panelAp = createDynamicPanel(mobMoreItemEntry);
                Map<String, Object> mapEntry = new HashMap<>();
                // The entry targets the existing "flexpanelap" container by id and supplies the
                // generated field items, so the client shows the column, unit and dimension fields
                // inside that panel.
                mapEntry.put("id", "flexpanelap");
                mapEntry.put("items", panelAp.createControl().get("items"));
                e.getItems().add(mapEntry);
            }
        }

    }

    //检查 确定然后返回数据
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Without a parsed entry there is nothing to validate, so the page closes without
        // returning data.
        MobMoreItemEntry mobMoreItemEntry = getMobMoreItemEntry();
        if (mobMoreItemEntry == null) {
            this.getView().close();
            return;
        }

        // Validation runs in this order: columns, then unit, then each page dimension; the first
        // empty value shows an error and leaves the page open.
        Object colValue = this.getModel().getValue(COL_AP);
        if (colValue == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("列选项不能为空", "MobRptDetailMorePlugin_2",
                    "epm-eb-formplugin", new Object[0]));
            return;
        }

        Object unitValue = this.getModel().getValue(UNIT_AP);
        if (unitValue == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("金额单位不能为空", "MobRptDetailMorePlugin_1",
                    "epm-eb-formplugin", new Object[0]));
            return;
        }

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(
                mobMoreItemEntry.getModelId());

        Map<String,String> dimMemberMap = new HashMap<>(16);
        // Each dimension's member number comes from the page cache under the lowercased key, and
        // the result map is keyed by dimension.getNumber() with that member number as the value.
        for (String pageDimNumber : mobMoreItemEntry.getPageDimNumbers()) {
            Dimension dimension = modelCacheHelper.getDimension(pageDimNumber);
            // 判断cache
            String s = getPageCache().get(pageDimNumber.toLowerCase());
            if (StringUtils.isEmpty(s)) {
                this.getView().showErrorNotification(
                        ResManager.loadResFormat("维度%1不能为空", "MobRptDetailMorePlugin_2", "epm-eb-formplugin", dimension.getName())
                );
                return;
            }
            dimMemberMap.put(dimension.getNumber(), s);
        }

        MobMoreSelectEntry mobMoreSelectEntry = new MobMoreSelectEntry();
        // Worked example: the default ",0,1" splits into "", "0" and "1"; the empty part is
        // dropped, giving colItem ["0", "1"], which are indexes into the entry's column names.
        String[] split = colValue.toString().split(",");
        List<String> colItem = new ArrayList<>(split.length);
        for (String s : split) {
            if (StringUtils.isNotEmpty(s)) {
                colItem.add(s);
            }
        }
        mobMoreSelectEntry.setColItem(colItem);
        mobMoreSelectEntry.setUnitName(String.valueOf(unitValue));
        mobMoreSelectEntry.setDimMemberMap(dimMemberMap);

        //返回
        this.getView().returnDataToParent(mobMoreSelectEntry);
        this.getView().close();

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        MobMoreItemEntry mobMoreItemEntry = getMobMoreItemEntry();
        if (mobMoreItemEntry != null) {
            //暂时写在这里
            FlexPanelAp panelAp = createDynamicPanel(mobMoreItemEntry);
            // The runtime controls built from the same metadata are appended to the form's
            // "flexpanelap" container and indexed, so the dynamic keys are known to the view
            // before data is bound.
            Container control = (Container)this.getView().getControl("flexpanelap");
            control.getItems().addAll(((Container)panelAp.buildRuntimeControl()).getItems());
            this.getView().createControlIndex(control.getItems());
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        //数据编辑
        MobMoreSelectEntry selectEntry = getSelectEntry();
        MobMoreItemEntry mobMoreItemEntry = getMobMoreItemEntry();
        if (mobMoreItemEntry != null) {
            //获取模型id
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(
                    mobMoreItemEntry.getModelId());
            for (String pageDimNumber : mobMoreItemEntry.getPageDimNumbers()) {
                // Data type and version are set to the ids carried by the entry and disabled;
                // budget period and entity are prefilled but stay editable; any other dimension
                // gets a default member only when one is mapped.
                if (pageDimNumber.equals(SysDimensionEnum.DataType.getNumber())) {
                    getModel().setValue(pageDimNumber.toLowerCase(), mobMoreItemEntry.getDataTypeId());
                    this.getView().setEnable(false, pageDimNumber.toLowerCase());
                    this.getView().updateView(pageDimNumber.toLowerCase());
                    // 缓存
                    DynamicObject dyn = (DynamicObject) getModel().getDataEntity().get(pageDimNumber);
                    // Each prefilled member's number is cached under the lowercased key, because
                    // click validates dimensions and beforeF7Select preselects members from the
                    // cache, not from the model.
                    getPageCache().put(pageDimNumber.toLowerCase(),dyn.getString("number"));
                } else if (pageDimNumber.equals(SysDimensionEnum.Version.getNumber())) {
                    getModel().setValue(pageDimNumber.toLowerCase(), mobMoreItemEntry.getVersionId());
                    this.getView().setEnable(false, pageDimNumber.toLowerCase());
                    this.getView().updateView(pageDimNumber.toLowerCase());
                    // 缓存
                    DynamicObject dyn = (DynamicObject) getModel().getDataEntity().get(pageDimNumber);
                    getPageCache().put(pageDimNumber.toLowerCase(), dyn.getString("number"));
                } else if (pageDimNumber.equals(SysDimensionEnum.BudgetPeriod.getNumber())) {
                    getModel().setValue(pageDimNumber.toLowerCase(), mobMoreItemEntry.getPeriodId());
                    this.getView().updateView(pageDimNumber.toLowerCase());

                    DynamicObject dyn = (DynamicObject) getModel().getDataEntity().get(pageDimNumber);
                    getPageCache().put(pageDimNumber.toLowerCase(), dyn.getString("number"));
                } else if (pageDimNumber.equals(SysDimensionEnum.Entity.getNumber())) {
                    getModel().setValue(pageDimNumber.toLowerCase(), mobMoreItemEntry.getOrgId());
                    this.getView().updateView(pageDimNumber.toLowerCase());

                    DynamicObject dyn = (DynamicObject) getModel().getDataEntity().get(pageDimNumber);
                    getPageCache().put(pageDimNumber.toLowerCase(), dyn.getString("number"));
                } else {
                    Long defaultMemberid = mobMoreItemEntry.getDefaultMemberMap().get(pageDimNumber);
                    // A missing or zero default leaves both the field and its cache entry empty,
                    // so click reports this dimension until the user picks a member.
                    if (defaultMemberid != null && defaultMemberid != 0) {
                        getModel().setValue(pageDimNumber.toLowerCase(), defaultMemberid);

                        // 缓存默认的
                        DynamicObject dyn = (DynamicObject) getModel().getDataEntity().get(pageDimNumber);
                        getPageCache().put(pageDimNumber.toLowerCase(), dyn.getString("number"));
                    }
                }
            }
            if (StringUtils.isNotEmpty(mobMoreItemEntry.getDefaultUnit())) {
                getModel().setValue(UNIT_AP, mobMoreItemEntry.getDefaultUnit());
                this.getView().updateView(UNIT_AP);
            }
            if (mobMoreItemEntry.getColNames() != null && mobMoreItemEntry.getColNames().size() > 0) {
                // Worked example: with three column names, size is capped at 2 and the loop builds
                // ",0,1", preselecting columns 0 and 1; with one column it builds ",0".
                int size = mobMoreItemEntry.getColNames().size();
                //因为这里最多只支持2列选项，多余2列的默认勾选前两列（这里用户选择的超过2列也只读前两列的数据）
                if (size > 2) {
                    size = 2;
                }
                StringBuilder stringBuilder = new StringBuilder();
                //预兼容后续多行选择情况
                for (int i = 0; i < size; i++) {
                    stringBuilder.append(",").append(i);
                }
                getModel().setValue(COL_AP, stringBuilder.toString());
                this.getView().updateView(COL_AP);
            }
            //数据复显 这里要用缓存，因为是字符串string的缓存，model里面是id。而表头选择的是number
            if (selectEntry != null) {
                // This runs after the defaults, so an earlier choice overrides them; each stored
                // member number is turned back into an id through the model cache, and data type
                // and version are disabled again.
                for (Map.Entry<String, String> stringStringEntry : selectEntry.getDimMemberMap().entrySet()) {
                    Member member = modelCacheHelper.getMember(stringStringEntry.getKey(), stringStringEntry.getValue());
                    getModel().setValue(stringStringEntry.getKey().toLowerCase(), member.getId());
                    //缓存选中的成员编码
                    DynamicObject dyn = (DynamicObject) getModel().getDataEntity().get(stringStringEntry.getKey());
                    getPageCache().put(stringStringEntry.getKey().toLowerCase(), dyn.getString("number"));
                    if (stringStringEntry.getKey().equals(SysDimensionEnum.DataType.getNumber())
                            || stringStringEntry.getKey().equals(SysDimensionEnum.Version.getNumber())) {
                        this.getView().setEnable(false, stringStringEntry.getKey().toLowerCase());
                        this.getView().updateView(stringStringEntry.getKey().toLowerCase());
                    }
                }
                if (selectEntry.getColItem() != null) {
                    // Column indexes are rejoined without a leading comma, so ["0", "1"] becomes
                    // "0,1".
                    getModel().setValue(COL_AP, String.join(",", selectEntry.getColItem()));
                    this.getView().updateView(COL_AP);
                }
                if (StringUtils.isNotEmpty(selectEntry.getUnitName())) {
                    getModel().setValue(UNIT_AP, selectEntry.getUnitName());
                    this.getView().updateView(UNIT_AP);
                }
            }
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);

        String key = e.getKey();
        MobMoreItemEntry mobMoreItemEntry = getMobMoreItemEntry();
        if (mobMoreItemEntry == null) {
            return;
        }
        String dinNumber = null;
        // Matches the requested key against the lowercased page dimension numbers to recover the
        // original number; a key that matches none leaves dinNumber null and falls through to the
        // column and unit checks.
        for (int i = 0; i < mobMoreItemEntry.getPageDimNumbers().size(); i++) {
            if (mobMoreItemEntry.getPageDimNumbers().get(i).toLowerCase(Locale.getDefault()).equals(key)) {
                dinNumber = mobMoreItemEntry.getPageDimNumbers().get(i);
                break;
            }
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(
                mobMoreItemEntry.getModelId());
        if (modelCacheHelper != null && StringUtils.isNotEmpty(dinNumber)) {
            Dimension dimension = modelCacheHelper.getDimension(dinNumber);
            if (dimension == null) {
                return;
            }

            // A dimension field gets a BasedataEdit that has this plugin as its
            // BeforeF7SelectListener, which is how beforeF7Select replaces the standard list with
            // the member tree.
            BasedataEdit bsEdit = new BasedataEdit();
            bsEdit.addBeforeF7SelectListener(this);
            bsEdit.setKey(key);
            bsEdit.setModel(this.getModel());
            bsEdit.setView(this.getView());
            //显示成员名称
            bsEdit.setDisplayProp("name");
            e.setControl(bsEdit);
            return;
        }


        if (key.equals(COL_AP)) {
            MulComboEdit mulComboEdit = new MulComboEdit();
            mulComboEdit.setKey(key);

            List<ComboItem> comboItems = new ArrayList<>(16);

            // Item values are the column index as text, the same values createDynamicPanel uses,
            // so stored values like "0,1" map back to these entries.
            for (int i = 0; i < mobMoreItemEntry.getColNames().size(); i++) {
                String colName = mobMoreItemEntry.getColNames().get(i);
                comboItems.add(new ComboItem(new LocaleString(colName), String.valueOf(i)));
            }

            mulComboEdit.setModel(this.getModel());
            mulComboEdit.setView(this.getView());
            mulComboEdit.setComboItems(comboItems);
            e.setControl(mulComboEdit);
            return;
        }
        if (key.equals(UNIT_AP)) {
            ComboEdit comboField = new ComboEdit();
            comboField.setKey(key);
            comboField.setModel(this.getModel());
            comboField.setView(this.getView());
            List<ComboItem> comboItems2 = gitUnitItem2();
            comboField.setComboItems(comboItems2);
            e.setControl(comboField);
            return;
        }



    }

    public void getEntityType(GetEntityTypeEventArgs e) {
        //不注册属性，注册不上去
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            // The dynamic properties are registered on a clone, and the clone is handed back
            // through setNewEntityType; a clone failure is rethrown as a KDException.
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()),
                    new Object[0]);
        }
        this.registDynamicProps(newMainType);
        e.setNewEntityType(newMainType);
    }

    private void registDynamicProps(MainEntityType newMainType) {
        MobMoreItemEntry mobMoreItemEntry = getMobMoreItemEntry();
        // Registers a property for every key createDynamicPanel lays out: the unit combo, the
        // column multi-combo and one basedata property per resolvable page dimension. Without a
        // parsed entry, nothing is added.
        if (mobMoreItemEntry != null) {
            ComboProp comboProp = new ComboProp();
            comboProp.setName(UNIT_AP);
            // Flagged db-ignore with an empty alias, as is every property registered here.
            comboProp.setDbIgnore(true);
            comboProp.setAlias("");

            comboProp.setDisplayName(ResManager.getLocaleString("金额单位", "MobRptDetailMorePlugin_0", "epm-eb-formplugin"));
            newMainType.registerSimpleProperty(comboProp);

            MulComboProp mulComboProp = new MulComboProp();
            mulComboProp.setName(COL_AP);

            mulComboProp.setName(COL_AP);
            mulComboProp.setDbIgnore(true);
            mulComboProp.setAlias("");
            mulComboProp.setDisplayName(ResManager.getLocaleString("列选项", "MobRptDetailMorePlugin_1", "epm-eb-formplugin"));
            newMainType.registerSimpleProperty(mulComboProp);

            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(
                    mobMoreItemEntry.getModelId());
            if (modelCacheHelper != null && mobMoreItemEntry.getPageDimNumbers().size() > 0) {
                for (int i = 0; i < mobMoreItemEntry.getPageDimNumbers().size(); i++) {
                    Dimension dimension = modelCacheHelper.getDimension(mobMoreItemEntry.getPageDimNumbers().get(i));
                    // Dimensions the model cache cannot resolve are skipped here, just as
                    // createDynamicPanel skips them when laying out fields.
                    if (dimension != null) {
                        BasedataProp bdpackPrp = new BasedataProp();
                        bdpackPrp.setDbIgnore(true);
                        // The property is named by the dimension number and based on the member
                        // model, so its model value is a member record whose "number" field
                        // propertyChanged and afterCreateNewData read.
                        bdpackPrp.setName(dimension.getNumber());
                        bdpackPrp.setDisplayName(new LocaleString(dimension.getName()));
                        bdpackPrp.setAlias("");
                        bdpackPrp.setBaseEntityId(dimension.getMemberModel());
                        EntityType dataEntityType = EntityMetadataCache.getDataEntityType(dimension.getMemberModel());
                        bdpackPrp.setComplexType(dataEntityType);
                        newMainType.registerComplexProperty(bdpackPrp);

                    }
                }
            }
        }


    }

    //信息
    MobMoreItemEntry mobMoreItemEntry = null;

    /**
     * Parses "entityJson" lazily on first use and keeps the result in the field; returns null when
     * the parameter is absent or empty.
     */
    private MobMoreItemEntry getMobMoreItemEntry() {
        if (mobMoreItemEntry == null) {
            String entityJson = (String)this.getView().getFormShowParameter().getCustomParam("entityJson");
            if (StringUtils.isNotEmpty(entityJson)) {
                this.mobMoreItemEntry = SerializationUtils.fromJsonString(entityJson, MobMoreItemEntry.class);
            }
        }
        return this.mobMoreItemEntry;
    }

    /**
     * Overwrites the field without checking, so the entry always reflects the parameter just
     * received in loadCustomControlMetas.
     */
    private void cacheMobMoreItemEntry(String str) {
        this.mobMoreItemEntry = SerializationUtils.fromJsonString(str,MobMoreItemEntry.class);
    }

    //选中的信息,表头维度，金额单位，列选项
    MobMoreSelectEntry selectEntry = null;

    /**
     * Same lazy pattern for the earlier selection in "select"; null means there is no earlier
     * choice, so afterCreateNewData applies only the defaults.
     */
    private MobMoreSelectEntry getSelectEntry() {
        if (this.selectEntry == null) {
            String selectStr = (String)this.getView().getFormShowParameter().getCustomParam("select");
            if (StringUtils.isNotEmpty(selectStr)) {
                this.selectEntry = SerializationUtils.fromJsonString(selectStr, MobMoreSelectEntry.class);
            }
        }
        return this.selectEntry;
    }

    private void cacheMobMoreSelectEntry(String str) {
        this.selectEntry = SerializationUtils.fromJsonString(str,MobMoreSelectEntry.class);
    }

    /**
     * Builds the panel metadata: the column multi-combo first, then the unit combo, then one
     * basedata field per resolvable page dimension, each with an id and key equal to the key that
     * registDynamicProps and onGetControl use.
     */
    private FlexPanelAp createDynamicPanel(MobMoreItemEntry entry) {
        FlexPanelAp headPanelAp = new FlexPanelAp();
        headPanelAp.setKey("flexpanelap");

        //列选项
        FieldAp colAp = new FieldAp();
        colAp.setId(COL_AP);
        colAp.setKey(COL_AP);
        colAp.setForeColor("#000000");
        colAp.setName(ResManager.getLocaleString("列选项", "MobRptDetailMorePlugin_1", "epm-eb-formplugin"));
        colAp.setFireUpdEvt(true);
        colAp.setWidth(new LocaleString("100%"));

        MulComboField comboField = new MulComboField();
        comboField.setId(COL_AP);
        // Every field in the panel is marked as required; click still checks each value itself
        // before returning.
        comboField.setMustInput(true);
        comboField.setKey(COL_AP);
        List<kd.bos.metadata.entity.commonfield.ComboItem> mulComboItems = new ArrayList<>(16);
        List<String> colNames = entry.getColNames();
        // Item sequence and value are both the column index; for example, two names give the items
        // (0, "0") and (1, "1").
        for (int i = 0; i < colNames.size(); i++) {
            mulComboItems.add(new kd.bos.metadata.entity.commonfield.ComboItem(i,
                    new LocaleString(colNames.get(i)), String.valueOf(i)
            ));
        }
        comboField.setItems(mulComboItems);
        colAp.setField(comboField);
        headPanelAp.getItems().add(colAp);

        //金额单位
        FieldAp unitAp = new FieldAp();
        unitAp.setId(UNIT_AP);
        unitAp.setKey(UNIT_AP);
        unitAp.setForeColor("#000000");
        unitAp.setWidth(new LocaleString("100%"));

        unitAp.setName(ResManager.getLocaleString("金额单位", "MobRptDetailMorePlugin_0", "epm-eb-formplugin"));
        unitAp.setFireUpdEvt(true);

        ComboField unitComb = new ComboField();
        unitComb.setMustInput(true);
        unitComb.setId(UNIT_AP);
        List<kd.bos.metadata.entity.commonfield.ComboItem> comboItems = gitUnitItem();
        unitComb.setItems(comboItems);

        //字段key与getEntityType中注册的动态属性对应
        unitComb.setKey(UNIT_AP);
        unitAp.setField(unitComb);

        headPanelAp.getItems().add(unitAp);


        //获取模型id
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(
                entry.getModelId());
        //生成维度Ap
        for (int i = 0; i < entry.getPageDimNumbers().size(); i++) {
            Dimension dimension = modelCacheHelper.getDimension(entry.getPageDimNumbers().get(i));
            if (dimension != null) {
                FieldAp fieldAp = new FieldAp();
                fieldAp.setId(dimension.getNumber());
                fieldAp.setKey(dimension.getNumber());
                fieldAp.setName(new LocaleString(dimension.getName()));
                fieldAp.setWidth(new LocaleString("100%"));
                fieldAp.setForeColor("#000000");
                fieldAp.setFireUpdEvt(true);

                BasedataField ba = new BasedataField();
                ba.setId(dimension.getNumber());
                ba.setKey(dimension.getNumber());
                ba.setMustInput(true);

                // The dimension's member model is the base entity the field selects from.
                ba.setBaseEntityNumber(dimension.getMemberModel());
                fieldAp.setField(ba);
                headPanelAp.getItems().add(fieldAp);
            }
        }

        return headPanelAp;

    }

    //金额单位默认枚举值-计算
    @NotNull
    private List<kd.bos.metadata.entity.commonfield.ComboItem> gitUnitItem() {
        // The five units in fixed order with sequences 0 to 4; gitUnitItem2 lists the same values
        // in the same order for the runtime combo.
        List<kd.bos.metadata.entity.commonfield.ComboItem> comboItems = new ArrayList<>(16);
        comboItems.add(new kd.bos.metadata.entity.commonfield.ComboItem(0,
                new LocaleString(DataUnitEnum.YUAN.getName()), DataUnitEnum.YUAN.getNumber()));
        comboItems.add(new kd.bos.metadata.entity.commonfield.ComboItem(1,
                new LocaleString(DataUnitEnum.THOUSAND.getName()), DataUnitEnum.THOUSAND.getNumber()));
        comboItems.add(new kd.bos.metadata.entity.commonfield.ComboItem(2,
                new LocaleString(DataUnitEnum.TENTHOUSAND.getName()), DataUnitEnum.TENTHOUSAND.getNumber()));
        comboItems.add(new kd.bos.metadata.entity.commonfield.ComboItem(3,
                new LocaleString(DataUnitEnum.MILLIONS.getName()), DataUnitEnum.MILLIONS.getNumber()));
        comboItems.add(new kd.bos.metadata.entity.commonfield.ComboItem(4,
                new LocaleString(DataUnitEnum.BILLIONS.getName()), DataUnitEnum.BILLIONS.getNumber()));
        return comboItems;
    }

    //用于控件使用
    @NotNull
    private List<ComboItem> gitUnitItem2() {
        // Runtime counterpart of gitUnitItem, used by the ComboEdit built in onGetControl, with
        // the same DataUnitEnum numbers as values.
        List<ComboItem> comboItems = new ArrayList<>(16);
        comboItems.add(new ComboItem(
                new LocaleString(DataUnitEnum.YUAN.getName()), DataUnitEnum.YUAN.getNumber()));
        comboItems.add(new ComboItem(
                new LocaleString(DataUnitEnum.THOUSAND.getName()), DataUnitEnum.THOUSAND.getNumber()
        ));
        comboItems.add(new ComboItem(
                new LocaleString(DataUnitEnum.TENTHOUSAND.getName()), DataUnitEnum.TENTHOUSAND.getNumber()
        ));
        comboItems.add(new ComboItem(
                new LocaleString(DataUnitEnum.MILLIONS.getName()), DataUnitEnum.MILLIONS.getNumber()
        ));
        comboItems.add(new ComboItem(
                new LocaleString(DataUnitEnum.BILLIONS.getName()), DataUnitEnum.BILLIONS.getNumber()
        ));
        return comboItems;
    }

    //返回，复写此方法处理
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId(); // actionId的组成为 ebf7 + _ + dimNumber
        // Only the callback set in beforeF7Select carries the "ebf7_" prefix; split[1] is the text
        // after the first underscore, which is used as the field key.
        if (actionId.startsWith("ebf7_")) {
            String[] split = actionId.split("_");
            if (split.length > 1){
                Object returnData = closedCallBackEvent.getReturnData();
                if (returnData instanceof ListSelectedRowCollection) {
                    ListSelectedRowCollection result = (ListSelectedRowCollection) returnData;
                    // Only the first selected row is used; its primary key is set on the dimension
                    // field, where propertyChanged can cache the member's number.
                    if (CollectionUtils.isNotEmpty(result)) {
                        // 赋值
                        this.getModel().setValue(split[1], result.get(0).getPrimaryKeyValue());
                    }
                }
            }
        }
    }

    public void propertyChanged(PropertyChangedArgs e) {
        // Clearing a field removes its cached number, so a cleared dimension counts as empty.
        if (e.getChangeSet()[0].getNewValue() != null) {
            // The property name is lowercased to match the control keys and the page cache keys.
            String key = e.getProperty().getName().toLowerCase();
            this.getModel().setValue(key, e.getChangeSet()[0].getNewValue());
            getView().updateView(key);
            // Column and unit changes stop here and are not cached. For columns, ",0,2,3" splits
            // into "", "0", "2" and "3" (length 4), so only "0,2" is kept and a tip is shown;
            // ",0,2" (length 3) is left as it is.
            if (COL_AP.equals(key) || UNIT_AP.equals(key)) {
                //这里复原数据
                String newValue = (String) e.getChangeSet()[0].getNewValue();
                if (StringUtils.isNotEmpty(newValue)) {
                    String[] split = newValue.split(",");
                    if (split.length > 3) {
                        this.getView().showTipNotification(ResManager.loadResFormat(
                                "列选项将按用户选择顺序显示前两项","MobRptDetailMorePlugin_5",
                                "epm-eb-formplugin",new Object[0]
                        ));
                        this.getModel().setValue(COL_AP,
                                String.join(",", Arrays.asList(new String[]{split[1], split[2]}))
                        );
                    }
                }
                return;
            }
            if (UNIT_AP.equals(key)) {
                return;
            }
            //缓存一下维度数据
            //这是一对一关系
            Object newValue = e.getChangeSet()[0].getNewValue();
            if (newValue != null) {
                // Any other key is a dimension field whose new value is the chosen member record;
                // its number is cached under the lowercased key for click and beforeF7Select.
                DynamicObject dynamicObject = (DynamicObject) newValue;
                getPageCache().put(key, dynamicObject.getString("number"));
            }
        } else {
            getPageCache().remove(e.getProperty().getName().toLowerCase());
        }
    }

    //在维度类型基础上展示所收缩的成员信息
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String dimNumber = beforeF7SelectEvent.getProperty().getName();
        // The standard F7 is always cancelled, so a dimension with no permitted member set in the
        // entry opens no list at all.
        beforeF7SelectEvent.setCancel(true);
        Map<String, Set<Long>> pageDimMembers = mobMoreItemEntry.getPageDimMembers();
        Set<Long> longs = pageDimMembers.get(dimNumber);
        if (StringUtils.isEmpty(dimNumber) || CollectionUtils.isEmpty(longs)) {
            return;
        }
        String memberTreemodelByNumber = SysDimensionEnum.getMemberTreemodelByNumber(dimNumber);
        BillParam billParam = ParameterHelper.getBillParam(memberTreemodelByNumber);
        final ListShowParameter bizListShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(
                mobMoreItemEntry.getModelId());
        // 预选当前已选的成员
        String memberNumber = getPageCache().get(dimNumber.toLowerCase());
        if (StringUtils.isNotEmpty(memberNumber)) {
            ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();
            // The cached member number for this dimension is mapped back to an id so the tree
            // opens with the current member already selected.
            Member member = modelCacheHelper.getMember(dimNumber, memberNumber);
            listSelectedRowCollection.add(new ListSelectedRow(member.getId()));
            bizListShowParameter.setListSelectedRowCollection(listSelectedRowCollection);
        }

        // 展示树形
        FormShowParameter fs = ShowFormHelper.createCustomMobileTreeListF7ShowForm(memberTreemodelByNumber,
                (ListShowParameter)beforeF7SelectEvent.getFormShowParameter(), billParam.getMobileListF7Config().getPrimaryField(), billParam.getMobileListF7Config().getPageRow());
        // Shows the list in the "mob_report_singlef7" form, with frequent items hidden and a tree
        // built only from the permitted member ids.
        fs.setFormId("mob_report_singlef7");
        fs.setCustomParam("showFrequent",false);
        fs.setCustomParam("tree", MobReportHelper.buildAllTree(modelCacheHelper, longs, dimNumber));
        // closedCallBack reads this callback id back and sets the returned member on this
        // dimension's field.
        CloseCallBack closeCallBack = new CloseCallBack(this, "ebf7_" + dimNumber); // actionId的组成为 ebf7 + _ + dimNumber
        fs.setCloseCallBack(closeCallBack);
        beforeF7SelectEvent.setFormShowParameter(fs);

        this.getView().showForm(fs);
    }
}
