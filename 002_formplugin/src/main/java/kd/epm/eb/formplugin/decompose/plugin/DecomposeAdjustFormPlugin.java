/*
 * Runs a budget adjustment grid in which each row is one dimension combination with its amount
 * before adjustment, adjustment and amount after, and saves the edits both as adjustment records
 * and into the multidimensional data. Every handler first rebuilds instance state from serialized
 * custom parameters of the form show parameter through loadGlobalData, and stops when a required
 * parameter is missing. The dynamic columns and header fields are built as layout metadata,
 * registered as non-persisted properties on a cloned entity type, and then filled with base data
 * in beforeBindData. The form show parameter also carries state between handlers: the grid column
 * keys and a JSON map of column names. Saving validates rows, writes records keyed by the
 * dimension JSON, then applies the amounts to OLAP after reversing the previous save, whose
 * negated cells are kept in the page cache.
 */
package kd.epm.eb.formplugin.decompose.plugin;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.ModifierField;
import kd.bos.metadata.entity.businessfield.ModifyDateField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.decompose.entity.BgNumberCell;
import kd.epm.eb.business.decompose.service.DataDecomposeService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.decompose.BasedataEnum;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.enums.AadType;
import kd.epm.eb.common.enums.StateEnum;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.adjustdecompose.AdjustUtil;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.decompose.utils.BasedataUtil;
import kd.epm.eb.formplugin.report.reportview.CommonUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class DecomposeAdjustFormPlugin extends AbstractFormPlugin  {

    private static final Log LOG = LogFactory.getLog(DecomposeAdjustFormPlugin.class);


    /**
     * Passed to updateView after the header fields are filled, and used as the resource project id
     * of the no-valid-data message.
     */
    private static final String FORM_ID = "eb_adjust_trial";

    private static final String ENTRY_ID = "entryentity";

    /**
     * Dimension key to base data entity name, read from the dimenEntityName parameter;
     * loadEntityName falls back to the key's other letter case when a direct lookup fails.
     */
    private Map<String, String> dimenEntityName = null;

    /**
     * One map per grid row from the selectedDimensions parameter, mapping dimension key to member
     * number; index i matches grid row i, and element 0 also drives the header fields and the key
     * case map.
     */
    private List<Map<String, String>> selectedDimensions = null;
    /**
     * Parallel to selectedDimensions; a non-null entry at a row's index makes saveData send that
     * row's cell through portion decomposition instead of detail increment.
     */
    private List<Map<String, String>> selectedDimensionsMulti = null;

    /**
     * Holds both directions of each dimension key of the first selected map, so original case and
     * lower case map to each other; filled again each time loadGlobalData runs.
     */
    private Map<String, String> keyTransLowerCase = new HashMap<String, String>();
    private Map<String, String> dimenCnName = null;

    /**
     * Lower-case keys of the grid's dynamic and fixed columns; dimensions listed here are left out
     * of the header panel so a dimension shows either as a column or as a header field, not both.
     */
    private List<String> tableColumnDimenNames = new ArrayList<>(30);

    /**
     * Header field key to record id from the modelCollection parameter; loadMainData uses it to
     * set those keys on the main record before any grid value.
     */
    private Map<String, Long> modelCollection = null;

    //自定义的列
    private static final String PENDING_TRIAL = "pendingtrial";
    private static final String ADJUST_TRIAL = "adjusttrial";
    private static final String FIX_TRIAL = "fixtrial";
    private static final String DIMENSION_ID = "dimension";


    //审批调整记录
    private static final String ADJUST_RECORD_FORM_ID = "eb_adjust_record";

    //窗口关闭警告
    private static final String NOSAVE_WARN = "adjust_nosave_warn";

    //列表字段格式
    private static final String DECIMAL_FORMAT_STR = "#,###";

    //维度和指标的前缀：dynamic_column_
    private static final String DYNAMIC_COLUMN_PRE = "dynamic_column_";

    /**
     * Sub-entry fields of eb_decomposeadjustsub; setFieldVal copies the part after the prefix from
     * the grid row, and loadDynamicByDimenStr selects them when loading an existing record.
     */
    private static final String[] FIELDS_STATIC = {"eb_decomposeadjustsub.id", "eb_decomposeadjustsub.seq",
            "eb_decomposeadjustsub.type", "eb_decomposeadjustsub.pendingtrial", "eb_decomposeadjustsub.fixtrial",
            "eb_decomposeadjustsub.adjusttrial", "eb_decomposeadjustsub.adjustexplain", "eb_decomposeadjustsub.modifytime",
            "eb_decomposeadjustsub.modifyoperator", "eb_decomposeadjustsub.status"};

    //固定列的key和显示名称
    private static final LinkedHashMap<String, String> pageCols = new LinkedHashMap<String, String>() {
        {
            // Insertion order of this map fixes the order of the fixed columns after the dimension
            // columns, and its keys decide which field type getEntryFieldAp builds.
            put(PENDING_TRIAL, ResManager.loadKDString("调整前金额", "DynamicReportProcess_25", "epm-eb-formplugin", new Object[0]));
            put(ADJUST_TRIAL, ResManager.loadKDString("调整额", "DynamicReportProcess_26", "epm-eb-formplugin", new Object[0]));
            put(FIX_TRIAL, ResManager.loadKDString("调整后金额", "DynamicReportProcess_27", "epm-eb-formplugin", new Object[0]));
            put("adjustexplain", ResManager.loadKDString("调整说明", "DynamicReportProcess_28", "epm-eb-formplugin", new Object[0]));
            put("modifyoperator", ResManager.loadKDString("修改人", "DynamicReportProcess_29", "epm-eb-formplugin", new Object[0]));
            put("modifytime", ResManager.loadKDString("最后修改时间", "DynamicReportProcess_30", "epm-eb-formplugin", new Object[0]));
        }
    };

    /**
     * Adjustment records keyed by the dimension JSON of a row, so rows with the same combination
     * share one main record and saveRecord saves each record once.
     */
    private LinkedHashMap<String, DynamicObject> dynaMap = new LinkedHashMap<String, DynamicObject>();


    /**
     * Static, so the list filled by getSubFieldNames is shared by all instances of this plugin.
     */
    private static List<String> subFieldNames = new ArrayList<>();


    /**
     * Holds the rows and cols lists of dimension keys; both must be non-empty or getEntryAp shows
     * a tip and builds no columns.
     */
    Map<String,List<String>> rowAndCol = null;

   //上次保存的回退数据
   private Map<String,List<BgNumberCell>> callBackMap = new HashMap<>();

   //调整key
    private static final String LEAF = "LEAF";
    /**
     * LEAF keys cells saved by detail increment and NOTLEAF keys cells saved by portion
     * decomposition in the call back map.
     */
    private static final String NOTLEAF = "NOTLEAF";
    //提示标记
    private boolean isAlreadTip = false;

    private IModelCacheHelper modelCacheHelper = null;

    /**
     * Caches the helper from the superclass on first call, so later calls return the same object.
     */
    @Override
    public IModelCacheHelper getIModelCacheHelper(){
        if(modelCacheHelper == null){
            modelCacheHelper = super.getIModelCacheHelper();
        }
        return modelCacheHelper;
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs  e){

        FormShowParameter formShowParameter = (FormShowParameter)e.getSource();
        if(formShowParameter==null){
            tip(BasedataUtil.getLoadParamErrCn());
            return;
        }
        List<Map<String, Object>> collection = loadParam(formShowParameter, "dynamicObjectCollection");
        if(CollectionUtils.isEmpty(collection)){
            return;
        }
        // loadGlobalData returns true on a missing parameter, so true here means stop, not
        // success.
        if(loadGlobalData(formShowParameter)){
            return;
        }

        //加载动态列
        loadDynamicColumns(e, formShowParameter);

        //加载动态表头
        loadDynamicItems(e, formShowParameter);

        super.loadCustomControlMetas(e);
    }



    /**
     * 加载维度项，添加到cusMetas里面
     * @param e
     */
    private void loadDynamicItems(LoadCustomControlMetasArgs e,FormShowParameter formShowParameter) {

        // The panel is rebuilt from the same parameters, so its items match the properties
        // registered in itemsDynamicSetEntity.
        FlexPanelAp panelAp = getItemsFlexPanelAp(formShowParameter);
        if(panelAp==null){
            return;
        }

        Map<String, Object> mapHead = new HashMap<>();
        mapHead.put("id", DIMENSION_ID);
        // Only the items of the built panel are sent, under the id of the dimension container, so
        // the existing container receives the new header fields.
        mapHead.put("items", panelAp.createControl().get("items"));
        e.getItems().add(mapHead);
    }


    /**
     * cusMetas添加动态维度列
     * @param e
     */
    private void loadDynamicColumns(LoadCustomControlMetasArgs  e,FormShowParameter formShowParameter) {

        // getEntryAp returns null and shows a tip when rowAndCol lacks rows or cols, in which case
        // no columns are added.
        EntryAp entryAp = getEntryAp(formShowParameter);
        if(entryAp==null){
            return;
        }
        Map<String, Object> mapEntry = new HashMap<>();
        mapEntry.put("id", ENTRY_ID);
        mapEntry.put("columns", entryAp.createControl().get("columns"));

        //加载分录
        e.getItems().add(mapEntry);

        // The keys are read from the runtime control so they carry the lower case that
        // getEntryFieldAp gives every field key.
        List<String> keys = ((Container)entryAp.buildRuntimeControl()).getItems().stream()
                .map(item -> item.getKey()).collect(Collectors.toList());

        tableColumnDimenNames.addAll(keys);
        // Stored on the form show parameter so that setView and getEntityType, which run with
        // their own state, see the same column key list.
        BasedataUtil.putParam(formShowParameter, "table_show_dimen_names_key", tableColumnDimenNames);

    }




    /**
     * Builds one header field per dimension key of the first selected map, skipping keys already
     * present as grid columns; for example with columns [dynamic_column_account] and dimensions
     * Account and Entity, only dynamic_column_Entity becomes a header field.
     */
    private FlexPanelAp getItemsFlexPanelAp(FormShowParameter formShowParameter) {



        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey("dimension_panel");

        Map<String, String> stringObjectMap = selectedDimensions.get(0);
        Iterator<Map.Entry<String, String>> iterator = stringObjectMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> next = iterator.next();
            String dimenKey = next.getKey();
            String key = DYNAMIC_COLUMN_PRE + dimenKey;
            // The prefixed key keeps the dimension's case, so it is lowered before the lookup in
            // the lower-case column list.
            if((tableColumnDimenNames!=null&& tableColumnDimenNames.contains(key.toLowerCase(Locale.ENGLISH)))){
                continue;
            }
            createItemsDynamicField(flexPanelAp, key);
        }

        return flexPanelAp;
    }

    /**
     * Creates a locked base data header field, named from the dimension name map first and from
     * BasedataEnum when that name is blank.
     */
    private void createItemsDynamicField(FlexPanelAp flexPanelAp,String key){
        FieldAp fieldAp = new FieldAp();
        fieldAp.setId(key);
        fieldAp.setKey(key);
        String cnName = loadCnName(key);
        if(StringUtils.isBlank(cnName)){
            BasedataEnum basedataEnum = BasedataEnum.loadByKey(key);
            if(basedataEnum!=null){
                cnName = basedataEnum.getCnName();
            }
        }
        fieldAp.setName(new LocaleString(cnName));
        fieldAp.setBackColor("#FFFFFF");
        fieldAp.setFireUpdEvt(false);

        BasedataField field = new BasedataField();
        field.setId(key);
        field.setKey(key);
        field.setViewDetail(false);

        fieldAp.setField(field);
        // Locked in new and edit states, so header members can only be set by
        // itemsDynamicBindData.
        fieldAp.setLock("new,edit");
        flexPanelAp.getItems().add(fieldAp);
    }

    @Override
    public void setView(IFormView formView){
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        if(formShowParameter==null){
            tip(BasedataUtil.getLoadParamErrCn());
            return;
        }
        List<Map<String, Object>> collection = loadParam(formShowParameter, "dynamicObjectCollection");
        if(CollectionUtils.isEmpty(collection)){
            return;
        }
        if(loadGlobalData(formShowParameter)){
            return;
        }
        // The column key list saved by loadDynamicColumns replaces the one loaded by
        // loadGlobalData only when it is non-empty.
        List<String> namesKey = (List<String>)BasedataUtil.loadParam(formShowParameter, "table_show_dimen_names_key");
        if(CollectionUtils.isNotEmpty(namesKey)){
            tableColumnDimenNames = namesKey;
        }

        //初始化列
        beforeSetViewInitColumns(formView, formShowParameter);

        //初始化表头
        beforeSetViewInitItems(formView, formShowParameter);


        super.setView(formView);
    }

    //给表头添加动态控件
    private void beforeSetViewInitItems(IFormView formView,FormShowParameter formShowParameter) {


        // Builds the same header panel as loadDynamicItems, so the runtime controls match the
        // metadata sent earlier.
        FlexPanelAp itemsFlexPanelAp = getItemsFlexPanelAp(formShowParameter);
        if(itemsFlexPanelAp==null){
            return;
        }

        Container dimensionGrid = (Container)formView.getControl(DIMENSION_ID);
        if(dimensionGrid==null){
            return;
        }

        List<Control> dimensionItems = ((Container)itemsFlexPanelAp.buildRuntimeControl()).getItems();


        for (Control control : dimensionItems) {

            String key = control.getKey();

            // Dimension keys already shown as grid columns are not added again as header controls.
            if (tableColumnDimenNames.contains(key)) {
                continue;
            }

            control.setView(formView);
            dimensionGrid.getItems().add(control);
            formView.setVisible(true, key);
        }
    }





    /**
     *view中初始化动态列
     * @param formView
     */
    private void beforeSetViewInitColumns(IFormView formView, FormShowParameter formShowParameter) {

        // Rebuilds the column layout so each dynamic column has a runtime control bound to this
        // view.
        EntryAp columnsEntryAp = getEntryAp(formShowParameter);
        if(columnsEntryAp == null){
            return;
        }

        EntryGrid entryGrid = (EntryGrid)formView.getControl(ENTRY_ID);
        if(entryGrid==null){
            return;
        }

        List<Control> items = ((Container)columnsEntryAp.buildRuntimeControl()).getItems();

        // Columns that already exist on the grid are skipped, so calling this more than once adds
        // no duplicates.
        List<String> keys = entryGrid.getItems().stream().map(item -> item.getKey()).collect(Collectors.toList());

        for (Control control : items) {
            String key = control.getKey();
            if (keys.contains(key)) {
                continue;
            }
            control.setView(formView);
            entryGrid.getItems().add(control);
            formView.setVisible(true, key);
        }

    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e)  {

        //加载数据
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // Without the global data the original entity type is kept, and the dynamic fields have no
        // properties.
        if(loadGlobalData(formShowParameter)){
            return;
        }
        List<String> namesKey = (List<String>)BasedataUtil.loadParam(formShowParameter, "table_show_dimen_names_key");
        if(CollectionUtils.isNotEmpty(namesKey)){
            tableColumnDimenNames = namesKey;
        }
        //原始的元数据模型
        MainEntityType oldMainType = e.getOriginalEntityType();

        //克隆出一个新的实例
        MainEntityType newMainType = null;
        try {
            // A clone is changed and set as the new type, so the original entity type the event
            // handed over stays unchanged.
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("DecomposeAdjustFormPlugin.getEntityType", exp.getMessage()));
        }

        //动态列的元数据
        columnsDynamicSetEntity(formShowParameter, newMainType);

        //动态items的元数据
        itemsDynamicSetEntity(formShowParameter, newMainType);
        e.setNewEntityType(newMainType);
    }


    /**
     * Registers a header property for each modelCollection key, named with its BasedataEnum name,
     * and then one for each first-row dimension that is not already a grid column.
     */
    private void itemsDynamicSetEntity(FormShowParameter formShowParameter,MainEntityType newMainType){


        Map<String, Long> modelCollection = (Map<String, Long>) loadParam(formShowParameter, "modelCollection");
        if(modelCollection==null){
            return;
        }

        Iterator<Map.Entry<String, Long>>  modelsIterator = modelCollection.entrySet().iterator();
        while (modelsIterator.hasNext()){

            Map.Entry<String, Long> next = modelsIterator.next();
            String key = next.getKey();
            String cnName = BasedataEnum.loadByKey(key).getCnName();

            registDynamicProps(newMainType, key, cnName, "items");
        }


        //对于维度信息因为可能包含固定维度，所以我们需要将其区分开，遍历维度而不是遍历列表
        Map<String,String> dimensionMap = selectedDimensions.get(0);
        Iterator<Map.Entry<String, String>> iterator = dimensionMap.entrySet().iterator();
        while (iterator.hasNext()){
            Map.Entry<String, String> next = iterator.next();
            String dimenKey = next.getKey();
            String key = DYNAMIC_COLUMN_PRE + dimenKey;
            if(tableColumnDimenNames.contains(key.toLowerCase(Locale.ENGLISH))){
                continue;
            }
            String cnName = loadCnName(key);
            registDynamicProps(newMainType, key, cnName, "items");
        }
    }


    //动态列开始
    private void columnsDynamicSetEntity(FormShowParameter formShowParameter,MainEntityType newMainType){


        //对于列，我们动态添加到分录下面
        Map<String, String> columnsMap = loadColumnsMap(formShowParameter);

        //分录实体
        List<String> collect = newMainType.getAllEntities().get(ENTRY_ID).getProperties().stream()
                .map(prod -> prod.getName()).collect(Collectors.toList());
        // Properties already on the entry, such as the fixed amount columns when defined in the
        // form, are skipped so no name is registered twice.
        Iterator<Map.Entry<String, String>> iterator = columnsMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> next = iterator.next();
            String key = next.getKey();
            if (collect.contains(key)) {
                continue;
            }
            registDynamicProps(newMainType, key, next.getValue(), "columns");
        }
    }

    @Override
    public void beforeBindData(EventObject e){

        super.beforeBindData(e);
        bindData();
    }

    /**
     * Returns true when a view, parameter, row data or global parameter is missing and nothing was
     * filled, false after both fills ran.
     */
    private boolean bindData()  {

        IFormView formView = getView();
        if(formView==null){

            return true;
        }
        //加载数据
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        if(formShowParameter==null){

            return true;
        }

        List<Map<String, Object>> collection = loadParam(formShowParameter, "dynamicObjectCollection");
        if(CollectionUtils.isEmpty(collection)){

            return true;
        }

        if(loadGlobalData(formShowParameter)){

            return true;
        }



        //动态列开始
        columnsDynamicBindData(formShowParameter, collection);

        //表头开始
        itemsDynamicBindData(formShowParameter);
        return false;
    }

    /**
     * Sets each modelCollection header field to the record loaded by its id, then each header
     * dimension to the member found by number in the first selected map, and finally refreshes the
     * view.
     */
    private void itemsDynamicBindData(FormShowParameter formShowParameter) {


        Control dimensionGrid = getControl(DIMENSION_ID);
        Long modelId = (Long) loadParam(formShowParameter, "KEY_MODEL_ID");

        Map<String, Long> modelCollection = (Map<String, Long>) loadParam(formShowParameter, "modelCollection");
        if(modelCollection==null){
            return;
        }

        Iterator<Map.Entry<String, Long>> modelsIterator = modelCollection.entrySet().iterator();
        while (modelsIterator.hasNext()){

            Map.Entry<String, Long> next = modelsIterator.next();
            String key = next.getKey();
            // BasedataEnum supplies the entity for the modelCollection keys, while dimension
            // header fields take their entity from the dimension name map through loadEntityName.
            String entityName = BasedataEnum.loadByKey(key).getEntityName();
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(next.getValue(), entityName, "id,name,number");
            dimensionGrid.getModel().setValue(key, dynamicObject);

        }


        Map<String,String> dimensionMap = selectedDimensions.get(0);
        Iterator<Map.Entry<String, String>> iterator = dimensionMap.entrySet().iterator();
        while (iterator.hasNext()){
            Map.Entry<String, String> next = iterator.next();
            String dimenKey = next.getKey();
            String key = DYNAMIC_COLUMN_PRE + dimenKey;
            // Property names are lower case, so the lowered key is used for the lookup and for
            // setValue.
            String keyToLow = key.toLowerCase(Locale.ENGLISH);
            if(tableColumnDimenNames.contains(keyToLow)){
                continue;
            }
            Object value = dimensionMap.get(dimenKey);
            if(value==null){
                continue;
            }
             DynamicObject dynamicObject =
                    BasedataUtil.getDynamicObjectByNumber(modelId, value, loadEntityName(key));
            dimensionGrid.getModel().setValue(keyToLow, dynamicObject);
        }
        getView().updateView(FORM_ID);
    }

    private void columnsDynamicBindData(FormShowParameter formShowParameter, List<Map<String, Object>> collection) {
        // Creates or reuses one grid row per element of the row data, fills its dimension columns
        // from the matching selected dimension map, and copies the row's own values into the
        // model.
        EntryGrid entryGrid = (EntryGrid)getControl(ENTRY_ID);
        if(entryGrid ==null){
            return;
        }
        Long modelId = (Long) loadParam(formShowParameter, "KEY_MODEL_ID");
        IDataModel model = entryGrid.getModel();

        List<String> fieldNames = new ArrayList<>();
        // Row i of the grid, element i of the row data and element i of selectedDimensions
        // describe the same cell, so the three lists must be in the same order.
        for (int i = 0; i < collection.size(); i++) {
            DynamicObject entryRowEntity = model.getEntryRowEntity(ENTRY_ID, i);
            if(entryRowEntity==null){
                model.createNewEntryRow(ENTRY_ID);
                entryRowEntity = model.getEntryRowEntity(ENTRY_ID, i);
            }
            // The property names are read once from the first row, since every row of the entry
            // has the same type.
            if(CollectionUtils.isEmpty(fieldNames)){

                DataEntityPropertyCollection properties = entryRowEntity.getDynamicObjectType().getProperties();
                fieldNames = properties.stream().map(property -> property.getName().toLowerCase(Locale.ENGLISH)).collect(Collectors.toList());
            }
            // selectedDimensions must have at least as many elements as the row data, or this
            // lookup throws.
            Map<String,String> dimensions = selectedDimensions.get(i);


            //设置前端聚到维度信息
            for (String fieldName : fieldNames) {

                if(!fieldName.startsWith(DYNAMIC_COLUMN_PRE)){
                    continue;
                }

                //这个是在列的列表和聚到的维度中取交集，获取维度信息
                Object numberStr = getNumberStr(dimensions, fieldName);
                // Members that are missing or given as "0" are left empty on the row.
                if(numberStr == null || numberStr.toString().equals("0")){
                    continue;
                }
               DynamicObject dynamicObject =
                        BasedataUtil.getDynamicObjectByNumber(modelId, numberStr, loadEntityName(fieldName));
                entryRowEntity.set(fieldName, dynamicObject);
            }


            Map hashMap = collection.get(i);
            Iterator<Map.Entry<String, Object>> iterator = hashMap.entrySet().iterator();
            while (iterator.hasNext()){
                Map.Entry<String, Object> next = iterator.next();
                String key = next.getKey();
                Object value = next.getValue();
                // A Long value is treated as a record id when its key maps to an entity, and set
                // as a plain value otherwise.
                if(value instanceof  Long){
                    String entityName = loadEntityNameByKey(key);
                    if(StringUtils.isNotBlank(entityName)){
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(value, entityName, "id,name,number");
                        getView().getModel().setValue(key,dynamicObject,i);
                    }else{

                        getView().getModel().setValue(key,value, i);
                    }
                }
                else if(value instanceof BigDecimal){
                    // Amounts become formatted strings because the amount columns are text fields;
                    // transBigDecimalForStr parses them back when saving.
                    BigDecimal val = (BigDecimal) value;
                    String format = CommonUtils.transBigDecimalToStr(val);
                    getView().getModel().setValue(key,format, i);
                }else{

                    getView().getModel().setValue(key,value, i);
                }
            }

        }
    }
    /**
     * 根据动态列名称从多维下钻到的维度中获取数据
     * @param dimensions
     * @param fieldName
     * @return
     */
    private String getNumberStr(Map<String, String> dimensions, String fieldName) {

        if(fieldName!=null&&fieldName.startsWith(DYNAMIC_COLUMN_PRE)){
            fieldName = fieldName.replace(DYNAMIC_COLUMN_PRE, "");
        }

        return dimensions.get(keyTransLowerCase.get(fieldName));
    }


    /**
     * Registers a base data property that is ignored by the database, on the entry type for
     * "columns" and on the main type for "items"; any other type registers nothing.
     */
    private void registDynamicProps(MainEntityType newMainType, String key, String title, String type) {
        String entityName = loadEntityNameByKey(key);

        switch (type){
            case "columns":
                EntryType entryType = (EntryType) newMainType.getAllEntities().get(ENTRY_ID);
                BasedataProp prop = new BasedataProp();
                prop.setName(key.toLowerCase(Locale.ENGLISH));
                prop.setDisplayName(new LocaleString(title));
                prop.setDbIgnore(true);
                prop.setAlias("");

                //设置动态元数据
                prop.setComplexType(BusinessDataServiceHelper.newDynamicObject(entityName).getDataEntityType());
                entryType.registerComplexProperty(prop);
                break;
            case "items":
                BasedataProp basedataProp = new BasedataProp();


                basedataProp.setName(key.toLowerCase(Locale.ENGLISH));
                basedataProp.setDisplayName(new LocaleString(title));
                basedataProp.setDbIgnore(true);
                basedataProp.setAlias("");

                //设置动态元数据
                basedataProp.setComplexType(BusinessDataServiceHelper.newDynamicObject(entityName).getDataEntityType());
                newMainType.registerComplexProperty(basedataProp);
                break;
        }

    }

    /**
     * Prefixed keys are dimension columns looked up in the dimension entity map; unprefixed keys
     * are tried as BasedataEnum keys first and fall back to the same map.
     */
    private String loadEntityNameByKey(String key) {
        boolean isDim = true;
        //不带前缀的key是固定字段，先按基础资料枚举查找
        if(key!=null && key.startsWith(DYNAMIC_COLUMN_PRE)){
            key = key.replace(DYNAMIC_COLUMN_PRE, "");
        }else{
            isDim = false;
        }

        String entityName ;
        if(isDim){

            entityName = loadEntityName(key);
        }else{

            BasedataEnum basedataEnum = BasedataEnum.loadByKey(key);
            if(basedataEnum!=null){
                entityName = basedataEnum.getEntityName();
            }else{
                entityName = loadEntityName(key);
            }
        }
        return entityName;
    }


    /**
     * Returns null after a tip when rowAndCol is missing or either list is empty; otherwise
     * returns the column layout.
     */
    private EntryAp getEntryAp(FormShowParameter formShowParameter) {

        if(rowAndCol==null){
            tip(BasedataUtil.getRowOrColErrCn());
            return null;
        }
        List<String> rows = rowAndCol.get("rows");
        List<String> cols = rowAndCol.get("cols");

        if(CollectionUtils.isEmpty(rows)||CollectionUtils.isEmpty(cols)){
            tip(BasedataUtil.getRowOrColErrCn());
            return null;
        }


        return loadDynamicCol(rows, cols,formShowParameter);
    }

    /**
     * Lays out the row dimensions, then the column dimensions, then the fixed columns in pageCols
     * order, so the grid shows dimensions left of the amounts.
     */
    private EntryAp loadDynamicCol(List<String> rows, List<String> cols,FormShowParameter formShowParameter) {

        EntryAp headPanelAp = new EntryAp();
        headPanelAp.setKey("entryentity_panel");
        headPanelAp.setOverflow("visible");


        //动态字段
        for (String row : rows) {
            // The row key keeps its case here; getEntryFieldAp lowers it for the field key but
            // uses the original for the name lookup.
            EntryFieldAp fieldAp = getEntryFieldAp(DYNAMIC_COLUMN_PRE + row, formShowParameter);
            headPanelAp.getItems().add(fieldAp);
        }

        //动态字段
        for (String col : cols) {
            EntryFieldAp fieldAp = getEntryFieldAp(DYNAMIC_COLUMN_PRE + col,formShowParameter);
            headPanelAp.getItems().add(fieldAp);
        }

        //固定字段
        Iterator<Map.Entry<String, String>> pageColsIterator = pageCols.entrySet().iterator();
        while (pageColsIterator.hasNext()) {
            Map.Entry<String, String> next = pageColsIterator.next();
            String key = next.getKey();
            EntryFieldAp fieldAp = getEntryFieldAp(key,formShowParameter);
            headPanelAp.getItems().add(fieldAp);
        }

        return headPanelAp;
    }



    /**
     * 加载固定字段和动态字段 ，动态字段需要key加加前缀
     * @param key           加上前缀的字段key
     * @param formShowParameter
     * @return
     */
    private EntryFieldAp getEntryFieldAp(String key,FormShowParameter formShowParameter) {

        //所有的字段key小写
        String fieldKey = key.toLowerCase(Locale.ENGLISH);


        EntryFieldAp fieldAp = new EntryFieldAp();
        fieldAp.setId(fieldKey);
        fieldAp.setKey(fieldKey);
        //如果是固定列，直接给值
        String cnName = pageCols.get(fieldKey);
        //如果不是固定列，动态加载列名称
        if(StringUtils.isBlank(cnName)){
            cnName = loadCnName(key);
        }
        // Each call rewrites the ColumnsObject parameter with the added column, so the map grows
        // as the columns are built.
        putColumnsMap(formShowParameter, fieldKey, cnName);
        fieldAp.setName(new LocaleString(cnName));



        Field field;


        switch (fieldKey){
            // The after-adjustment amount and the adjustment are editable text fields; text keeps
            // thousands separators and values of up to the precision that the input checks accept.
            case FIX_TRIAL:
            case ADJUST_TRIAL:

                field = new TextField();
                ((TextField)field).setFieldName(fieldKey);
                ((TextField)field).setEnableNull(false);
                break;
            case PENDING_TRIAL:
                // The before-adjustment amount is the base of the recalculation in propertyChanged
                // and is locked in every state.
                field = new TextField();
                ((TextField)field).setFieldName(fieldKey);
                ((TextField)field).setEnableNull(false);
                fieldAp.setLock("new,edit,view");
                break;
            case "modifyoperator":
                field = new ModifierField();
                ((ModifierField)field).setViewDetail(true);
                break;
            case "modifytime":
                field = new ModifyDateField();
                break;
            case "adjustexplain":
                field = new TextField();
                ((TextField)field).setMaxLength(255);
                ((TextField)field).setMinLength(0);
                break;
            default:

                // Any key not matched above is a dimension column, shown as a base data field
                // locked in every state.
                BasedataField basedataField = new BasedataField();
                basedataField.setFieldName(fieldKey);
                basedataField.setViewDetail(false);
                field = basedataField;
                fieldAp.setLock("new,edit,view");
                break;
        }

        field.setKey(fieldKey);
        field.setId(fieldKey);
        field.setName(new LocaleString(fieldKey));


        fieldAp.setField(field);
        if(field instanceof ModifyDateField){
            fieldAp.setDisplayFormatString("yyyy-MM-dd HH:mm:ss");
        }
        return fieldAp;
    }

    //加载列的中文名称
    private String loadCnName(String key) {
        if(key!=null && key.startsWith(DYNAMIC_COLUMN_PRE)){
            key = key.replace(DYNAMIC_COLUMN_PRE, "");
        }
        String cnName = dimenCnName.get(key);
        String transKey = keyTransLowerCase.get(key);
        if(StringUtils.isBlank(transKey)){

            return cnName;
        }else{
            if(StringUtils.isBlank(cnName)){
                cnName = dimenCnName.get(transKey);
            }
            return cnName;
        }
    }

    //外部要调用loadEntityName的话，先用BasedataEnum.loadByKey(key)试一次
    private String loadEntityName(String key) {
        if(key!=null && key.startsWith(DYNAMIC_COLUMN_PRE)){
            key = key.replace(DYNAMIC_COLUMN_PRE, "");
        }
        String entityName = dimenEntityName.get(key);
        String transKey = keyTransLowerCase.get(key);
        if(StringUtils.isBlank(transKey)){

            return entityName;
        }else{
            if(StringUtils.isBlank(entityName)){
                entityName = dimenEntityName.get(transKey);
            }
            return entityName;
        }
    }



    //维护动态列信息
    private void putColumnsMap(FormShowParameter formShowParameter, String key, String cnName) {

        // The map is read, changed and written back as JSON each time, so the parameter always
        // holds every column recorded so far.
        Map<String, String> map = loadColumnsMap(formShowParameter);
        map.put(key, cnName);
        formShowParameter.setCustomParam("ColumnsObject",JSON.toJSONString(map));
    }

    private Map<String, String> loadColumnsMap(FormShowParameter formShowParameter) {

        String columnsObject = (String)formShowParameter.getCustomParam("ColumnsObject");
        Map<String,String> map;
        if(StringUtils.isBlank(columnsObject)){
            map = new HashMap<>();
        }else{
            // fastjson parses the JSON object into a map, which is cast to a string map.
            map = (Map<String, String>)JSON.parse(columnsObject);
        }
        return map;
    }

    @Override
    public void registerListener(EventObject args) {
        super.registerListener(args);

        if(getView()!=null){

            addItemClickListeners("toolbarap", "savedatabtn", "floatmenuap","logview");
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt){
        super.itemClick(evt);

        try {
            dealItemClick(evt);
        }catch (Exception e){
            LOG.error("DecomposeAdjustFormPlugin.itemClick error:", e);
            getView().setEnable(true, "savedatabtn");
            throw new KDException(e,BosErrorCode.systemError);
        }
    }



    private  void dealItemClick(ItemClickEvent evt){

        FormShowParameter parameter = getView().getFormShowParameter();

        String itemKey = evt.getItemKey();

        switch (itemKey) {
            case "savedatabtn":
                //保存数据，保存期间禁用按钮
                getView().setEnable(false, "savedatabtn");
                if(loadGlobalData(parameter)){
                    getView().setEnable(true, "savedatabtn");
                    return;
                }
                saveData();
                getView().setEnable(true, "savedatabtn");
                break;
            case "showorhide":
                String hideflagKey = "hideflag";
                // The toggle runs only when hideflag holds an Integer; 1 hides the dimension panel
                // and stores 0, any other integer shows it and stores 1.
                Object hideflag = getModel().getValue(hideflagKey);
                if(hideflag instanceof  Integer){
                    Integer flag = (Integer)hideflag;
                    if(flag.intValue()==1){
                        getView().setVisible(false,DIMENSION_ID);
                        getModel().setValue(hideflagKey, 0);
                    }else{
                        getView().setVisible(true,DIMENSION_ID);
                        getModel().setValue(hideflagKey, 1);
                    }
                }
                break;
            case "logview":
                int[] selectRows = ((EntryGrid) getControl(ENTRY_ID)).getSelectRows();
                if(selectRows==null ||selectRows.length==0 ){

                    tip(ResManager.loadKDString("请选择要查看的数据行", "DynamicReportProcess_33", "epm-eb-formplugin"));
                    return;
                }
                // A deep copy of the parameter is passed, so filtering rows for the record page
                // leaves this form's parameter unchanged.
                visitNewPage((FormShowParameter)ObjectSerialUtil.deepCopy(getView().getFormShowParameter()),itemKey,selectRows);
                break;
            default:
                break;
        }
    }


    /**
     * Validates each row, builds or updates an adjustment record per dimension combination, saves
     * the records, and only when that succeeds writes the adjustments to OLAP; synchronized so
     * calls on this plugin instance run one at a time.
     */
    private synchronized void saveData() {


        Long modelId = getModelId();
        EntryGrid entryGrid = (EntryGrid) getControl(ENTRY_ID);
        EntryData entryData = entryGrid.getEntryData();
        DynamicObject[] dataEntitys = entryData.getDataEntitys();

        //维度信息为空
        if (selectedDimensions == null || selectedDimensions.size() == 0) {
            tip(ResManager.loadKDString("维度信息不完整", "DynamicReportProcess_34", "epm-eb-formplugin"));
            return;
        }
        //按分解方式保存的单元格
        List<BgNumberCell> bgNumberCells= new ArrayList<>();

        //按明细增量保存的单元格
        List<BgNumberCell> bgNumberCellsIsLeaf = new ArrayList<>();
        boolean inputInvalid = false;
        // Row i of the grid is paired with selectedDimensions element i, so the two must be in the
        // same order.
        for (int i = 0; i < dataEntitys.length; i++) {

            Map<String, String> stringObjectMap = selectedDimensions.get(i);
            //校验单据是否锁定
            boolean checkLock = CommonUtils.checkLock(modelId, stringObjectMap, this::tip);

            if(!checkLock){
                return;
            }



            DynamicObject dataEntity = dataEntitys[i];

            String adjustTrialStr = dataEntity.getString(ADJUST_TRIAL);
            if(!AdjustUtil.isNumber(adjustTrialStr)){
                // Invalid rows are skipped rather than stopping the save, and the flag suppresses
                // the no-data tip later because beforeItemClick has already shown one.
                inputInvalid = true;
                //跳过不合规数据
                continue;
            }

            String fixTrialStr = dataEntity.getString(FIX_TRIAL);
            if(!AdjustUtil.isNumber(fixTrialStr)){
                inputInvalid =  true;
                continue;
            }

            //获取调整额金额
            BigDecimal adjustTrial = getBigDecimal(dataEntity, ADJUST_TRIAL);

            //保存的数据值为0
            if(adjustTrial.compareTo(BigDecimal.ZERO) == 0){
                continue;
            }

            DataEntityPropertyCollection dataEntityProperties = dataEntity.getDynamicObjectType().getProperties();
            List<String> nameList = dataEntityProperties.stream().map(iDataEntityProperty -> iDataEntityProperty.getName())
                    .collect(Collectors.toList());


            // The JSON of the dimension map is the key that finds the cached or stored record for
            // this combination.
            String dimenStr = AdjustUtil.toJsonString(stringObjectMap);
            DynamicObject dynamicObject = getDynamicObject(dimenStr);

            //数据库中真实存在的主表结构(用于在bill中新增子表)
            DynamicObjectType dynamicObjectType = dynamicObject.getDynamicObjectType();
            DataEntityPropertyCollection properties = dynamicObjectType.getProperties();
            //欲更新的数据结构
            Long aLong = loadDynamicObject(dataEntity, nameList, dynamicObject, properties, stringObjectMap, modelId);
            //在这里设置
            entryGrid.getModel().setValue("newid",aLong,i);



            //有多维维度信息的单元格按分解保存，其余按明细增量保存
            if(selectedDimensionsMulti == null || selectedDimensionsMulti.size() <= i || selectedDimensionsMulti.get(i) ==null){
                bgNumberCellsIsLeaf.add(new BgNumberCell(getDatasetId(),stringObjectMap, adjustTrial));
            }else{
                bgNumberCells.add(new BgNumberCell(getDatasetId(),stringObjectMap, adjustTrial));
            }

            dynaMap.put(dimenStr, dynamicObject);

        }

        if(dynaMap == null || dynaMap.size() == 0){

            if(!inputInvalid){
                tip(ResManager.loadKDString("保存失败，无有效数据，请检查调整项。", "DecomposeAdjustFormPlugin_0", FORM_ID));
            }
            return;
        }

        //保存主表和子表信息
        boolean isSuccess = saveRecord();
        if(isSuccess){
            DataDecomposeService instance = DataDecomposeService.getInstance();
            olapSave(modelId, bgNumberCells, bgNumberCellsIsLeaf, instance);
        } else {
            tip(ResManager.loadKDString("审批调整记录保存失败", "DynamicReportProcess_35", "epm-eb-formplugin"));
        }
    }


    /**
     * OLAP保存数据
     *
     * @param modelId
     * @param bgNumberCells
     * @param bgNumberCellsIsLeaf
     * @param instance
     */
    private void olapSave(Long modelId, List<BgNumberCell> bgNumberCells, List<BgNumberCell> bgNumberCellsIsLeaf, DataDecomposeService instance) {
        OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.DecomposeAdjust));
        if(bgNumberCells.size()>0){

            List<BgNumberCell> callBackCells = loadCallBackMap(NOTLEAF);
            if(CollectionUtils.isNotEmpty(callBackCells)){
                //将之前的数据回退
                instance.portionToDetailFromEntityInput(modelId,callBackCells);
            }
            //新的数据设置
            instance.portionToDetailFromEntityInput(modelId,bgNumberCells);
            //记录新的分解的数据
            recordPreCells(bgNumberCells,NOTLEAF);
        }
        if(bgNumberCellsIsLeaf.size()>0){

            List<BgNumberCell> callBackCells = loadCallBackMap(LEAF);
            if(CollectionUtils.isNotEmpty(callBackCells)){
                //将之前的数据回退
                instance.saveDetailIncrement(modelId,callBackCells);
            }
           //新的数据回写
            instance.saveDetailIncrement(modelId,bgNumberCellsIsLeaf);
            //记录本次回写的数据
            recordPreCells(bgNumberCellsIsLeaf,LEAF);
        }
        // When neither list has cells the OLAP save is reported as failed; otherwise the save
        // status is set to TRUE so closing the form asks nothing.
        if(bgNumberCells.size()==0&&bgNumberCellsIsLeaf.size()==0){
            tip(ResManager.loadKDString("多维数据保存失败", "DynamicReportProcess_36", "epm-eb-formplugin"));
        }
        else{
            getView().showSuccessNotification(ResManager.loadKDString("保存成功", "DynamicReportProcess_7", "epm-eb-formplugin"));
            getPageCache().put("ADJUST_SAVE_STATUS", Boolean.TRUE.toString());
        }
    }

    /**
     * Reads the cells saved under the key from the page cache; when the cache entry is blank it
     * also resets callBackMap, and in every case it returns a list, empty when nothing was stored.
     */
    private List<BgNumberCell> loadCallBackMap(String key) {

        String backMapAdjust = getPageCache().get("CALL_BACK_MAP_ADJUST");
        if(StringUtils.isBlank(backMapAdjust)){
            callBackMap = new HashMap<>();
            return new ArrayList<>();
        }
        callBackMap = JSON.parseObject(backMapAdjust, Map.class);
        List<BgNumberCell> bgNumberCells = callBackMap.get(key);
        if(CollectionUtils.isEmpty(bgNumberCells)){

            return new ArrayList<>();
        }
        //转换为BgNumberCell对象
        return JSON.parseArray(JSON.toJSONString(bgNumberCells), BgNumberCell.class);
    }

    /**
     * Stores the cells with negated values under the given key in callBackMap and the page cache;
     * a cell of 200 is stored as -200.
     */
    private void recordPreCells(List<BgNumberCell> bgNumberCells, String notleaf) {

        BigDecimal zero = BigDecimal.valueOf(0l);

        //存储集合中放入一个相反值
        List<BgNumberCell> callBack = bgNumberCells.stream().map(cell -> {

            // The value is changed on the passed cell itself, so callers must not use these cells
            // after this call.
            cell.setValue(zero.subtract(cell.getValue()));
            return cell;

        }).collect(Collectors.toList());

        callBackMap.put(notleaf, callBack);
        getPageCache().put("CALL_BACK_MAP_ADJUST", JSON.toJSONString(callBackMap));

    }


    /**
     * true 表示保存成功，false表示保存不成功
     * @return
     */
    private boolean saveRecord() {

        // Records with no id are saved together as new ones and records with an id as existing
        // ones; each group is saved with the entity type of its first record.
        List<DynamicObject> newList = new ArrayList<>();
        List<DynamicObject> addList = new ArrayList<>();
        dynaMap.forEach((key, value) -> {

            Long id = value.getLong("id");

            if (IDUtils.isNull(id)) {
                newList.add(value);
            } else {
                addList.add(value);
            }
        });

        int count = 0;
        if (CollectionUtils.isNotEmpty(newList)) {
            Object[] save = SaveServiceHelper.save(newList.get(0).getDataEntityType(), newList.toArray(new DynamicObject[newList.size()]));
            count += save.length;
        }
        if (CollectionUtils.isNotEmpty(addList)) {
            Object[] save = SaveServiceHelper.save(addList.get(0).getDataEntityType(), addList.toArray(new DynamicObject[addList.size()]));
            count += save.length;
        }

        // Success means the save calls returned as many results as there are records in dynaMap.
        return count == dynaMap.size();
    }

    /**
     * Looks for the record of a dimension combination first in dynaMap, then in the database, and
     * finally creates a new eb_decomposeadjust object.
     */
    private DynamicObject getDynamicObject(String dimenStr) {
        DynamicObject dynamicObject = dynaMap.get(dimenStr);
        if(dynamicObject ==null){

            dynamicObject = loadDynamicByDimenStr(dimenStr);
        }
        if(dynamicObject==null){
            dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_decomposeadjust");
        }
        return dynamicObject;
    }
    /**
     * 填充主表和子表数据
     * @param dataEntity
     * @param nameList
     * @param dynamicObject
     * @param properties
     * @param dimensionMap
     * @return
     */
    private Long loadDynamicObject(DynamicObject dataEntity, List<String> nameList, DynamicObject dynamicObject,
                                   DataEntityPropertyCollection properties, Map<String,String> dimensionMap,Long modelId) {


        // The main record fields are filled before the sub-entry, and the returned value is the
        // sub-entry id.
        loadMainData(dataEntity, nameList, dynamicObject, properties, dimensionMap,modelId);

        //维护审核信息
        return loadSubData(dataEntity, nameList, dynamicObject);
    }

    /**
     * Fills the static list on first use; later calls return the same list.
     */
    private List<String> getSubFieldNames() {
        if(CollectionUtils.isEmpty(subFieldNames)){

            subFieldNames = loadSubFields();
        }
        return subFieldNames;
    }

    /**
     * 填充子表字段
     * @param dataEntity
     * @param nameList
     * @param dynamicObject
     */
    private Long loadSubData(DynamicObject dataEntity, List<String> nameList, DynamicObject dynamicObject) {

        getSubFieldNames();


        // The sub-entries of the record hold one entry per adjustment of the combination.
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("eb_decomposeadjustsub");

        if(dynamicObjectCollection==null){
            dynamicObjectCollection= new DynamicObjectCollection();
        }

        DynamicObject subDynamicObject;

        Long id = dataEntity.getLong("newid");

        // A row that already has a newid and a record with entries updates the last entry, so
        // saving the same row twice does not add a second entry.
        if(IDUtils.isNotNull(id) && !dynamicObjectCollection.isEmpty()){

            subDynamicObject = dynamicObjectCollection.get(dynamicObjectCollection.size()-1);
            id = setFieldVal(dataEntity, nameList, subDynamicObject);
        }else{


            // Otherwise a new entry of the collection's type is created, filled and appended.
            subDynamicObject = ORM.create().newDynamicObject(dynamicObjectCollection.getDynamicObjectType());
            id = setFieldVal(dataEntity, nameList, subDynamicObject);
            dynamicObjectCollection.add(subDynamicObject);
        }

        //调整
        subDynamicObject.set("type", AadType.ADJUST.getNumber());
        subDynamicObject.set("status", StateEnum.USING.getCode());
        //更新子表集合
        dynamicObject.set("eb_decomposeadjustsub", dynamicObjectCollection);
        return id;
    }

    /**
     * Copies each sub-entry field that exists on the grid row, except id, parsing the amount
     * strings; then gives the entry a new global id when the row has no newid yet.
     */
    private Long setFieldVal(DynamicObject dataEntity, List<String> nameList, DynamicObject subDynamicObject) {


        for (String fieldName : subFieldNames) {

            // Field names are stored with the sub-entry prefix, while grid properties carry the
            // bare name.
            fieldName = fieldName.replace("eb_decomposeadjustsub.", "");


            if (!nameList.contains(fieldName)) {
                continue;
            }

            if("id".equals(fieldName)){
                continue;
            }

            Object obj = dataEntity.get(fieldName);

            //金额字段在前端是字符串，需要转换为BigDecimal
            if(fieldName.equals(PENDING_TRIAL)||fieldName.equals(ADJUST_TRIAL)||fieldName.equals(FIX_TRIAL)){
                //将前端的带,的字符串转换为BigDecimal类型
                BigDecimal bigDecimal = transBigDecimalForStr((String)obj);
                subDynamicObject.set(fieldName, bigDecimal);
            }else{

                subDynamicObject.set(fieldName, obj);
            }
        }

       //如果还没有id就生成新的id
        Long newId = dataEntity.getLong("newid");
        // The new id is written both to the row and to the entry, so later saves take the update
        // branch in loadSubData.
        if(IDUtils.isNull(newId)){
            newId = DB.genGlobalLongId();
            dataEntity.set("newid", newId);
            subDynamicObject.set("id",newId);
        }

        return newId;
    }


    /**
     * Sets every main record property except id: hashcode and dimensionjson with its md5 come from
     * the dimension map, header keys from modelCollection, and other properties from the grid row
     * or, failing that, by looking up the member number.
     */
    private void loadMainData(DynamicObject dataEntity, List<String> nameList, DynamicObject dynamicObject,
                              DataEntityPropertyCollection properties, Map<String,String> dimensionMapParam,Long modelId) {

        // The dimension map is passed through AdjustUtil.removeUserdefinedNoneDimens with the
        // model cache and dataset id, and that result is what is hashed, serialized and used for
        // number lookups.
        Map<String,String> dimensionMap = AdjustUtil.removeUserdefinedNoneDimens(dimensionMapParam, getIModelCacheHelper(), getDatasetId());
        //把值设置到主表
        for (int j = 0; j < properties.size(); j++) {

            //跳过主表的id
            IDataEntityProperty property = properties.get(j);
            String name = property.getName();
            if("id".equals(name)){

                continue;
            }


            // Record properties are lower case while dimension map keys keep their case, so the
            // case map gives the key used in the dimension map.
            String orignKey = keyTransLowerCase.get(name);


            switch (name){
                case "hashcode":
                    dynamicObject.set(name, dimensionMap.hashCode());
                    break;
                case "dimensionjson":
                    String toJsonString = AdjustUtil.toJsonString(dimensionMap);
                    dynamicObject.set(name, toJsonString);
                    dynamicObject.set("md5", AdjustUtil.md5(toJsonString));
                    break;
                case "id":
                    dynamicObject.set(name, GlobalIdUtil.genGlobalLongId());
                    break;
                default:

                    // Keys present in modelCollection take the record id from that map and skip
                    // the grid value.
                    Long aLong = modelCollection.get(name);
                    if(IDUtils.isNotNull(aLong)){
                        dynamicObject.set(name, aLong);
                        break;
                    }

                    if (nameList.contains(name)) {

                        //能保存的值有主表动态列和主表非动态列，这里就不考虑下钻存在子表列的情况
                        Object valueObject = dataEntity.get(name);
                        //基础资料特殊处理,非基础资料和值不为null直接set
                        if (valueObject instanceof  DynamicObject) {
                            dynamicObject.set(name, (DynamicObject)valueObject);
                        } else if(valueObject!=null) {
                            dynamicObject.set(name, valueObject);
                        }else{
                            Object number = dimensionMap.get(orignKey);
                            if(number!=null){

                                DynamicObject dynamicObjectByNumber = BasedataUtil.getDynamicObjectByNumber(modelId, number, loadEntityName(name));
                                dynamicObject.set(name, dynamicObjectByNumber);
                            }

                        }
                    } else {
                        Object number = dimensionMap.get(orignKey);
                        if(number!=null){

                            DynamicObject dynamicObjectByNumber = BasedataUtil.getDynamicObjectByNumber(modelId, number, loadEntityName(name));
                            dynamicObject.set(name, dynamicObjectByNumber);
                        }
                    }
                    break;
            }
        }
    }


    private void tip(String msg) {
        getView().showTipNotification(msg);
    }

    /**
     * Reads every shared parameter into fields and returns true as soon as selectedDimensions,
     * dimenEntityName, modelCollection or rowAndCol is missing or empty; false means all required
     * state is loaded.
     */
    private boolean loadGlobalData(FormShowParameter formShowParameter){
        selectedDimensions = (List<Map<String, String>>) loadParam(formShowParameter, "selectedDimensions");
        if(selectedDimensions==null||selectedDimensions.size()==0){
            return true;
        }
        selectedDimensionsMulti = (List<Map<String, String>>) loadParam(formShowParameter, "selectedDimensionsMulti");
        // Only the first selected map is used, so every row is assumed to have the same dimension
        // keys; for a key Entity this stores entity to Entity and Entity to entity.
        selectedDimensions.get(0).forEach((k, v) ->{

            keyTransLowerCase.put(k.toLowerCase(Locale.ENGLISH), k);
            keyTransLowerCase.put(k, k.toLowerCase(Locale.ENGLISH));
        } );

        dimenCnName = (Map<String, String>) loadParam(formShowParameter, "dimenCnName");
        dimenEntityName = (Map<String, String>) loadParam(formShowParameter, "dimenEntityName");
        if(dimenEntityName==null||dimenEntityName.size()==0){
            return true;
        }
        // tableColumnDimenNames is replaced here with the stored list or an empty one, so callers
        // that need the saved list read it again afterwards.
        tableColumnDimenNames = (List<String>) BasedataUtil.loadParam(formShowParameter, "table_show_dimen_names_key");
        tableColumnDimenNames = tableColumnDimenNames==null?new ArrayList<>():tableColumnDimenNames;

        modelCollection = (Map<String, Long>)loadParam(formShowParameter, "modelCollection");
        if(modelCollection==null||modelCollection.size()==0){
            return true;
        }

        rowAndCol= (Map<String,List<String>>)loadParam(formShowParameter,"rowAndCol");
        if(rowAndCol==null||rowAndCol.size()==0){
            return true;
        }
        return false;
    }

    /**
     * Reads a string custom parameter and deserializes it with ObjectSerialUtil; blank or missing
     * parameters give null, and the result is cast to whatever type the caller expects.
     */
    private <T> T loadParam(FormShowParameter formShowParameter,String  dynamicObjectCollection) {
        String customParam = (String) formShowParameter.getCustomParam(dynamicObjectCollection);
        //获取值信息
        if(StringUtils.isBlank(customParam)){
            return null;
        }
        return (T) ObjectSerialUtil.deSerializedBytes(customParam);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt){

        String itemKey = evt.getItemKey();
        switch (itemKey){
            case "savedatabtn":

                EntryGrid control = (EntryGrid)getControl(ENTRY_ID);
                EntryData entryData = control.getEntryData();
                DynamicObject[] dataEntitys = entryData.getDataEntitys();

                for (int i = 0; i < dataEntitys.length; i++) {

                    DynamicObject dataEntity = dataEntitys[i];
                    //check正确性
                    if(checkInput(evt, dataEntity, ADJUST_TRIAL)){

                        return;
                    }
                    if(checkInput(evt, dataEntity, FIX_TRIAL)){

                        return;
                    }
                }
                break;
            default:
                break;
        }

        super.beforeItemClick(evt);
    }

    /**
     * Returns true and cancels the event when the value is not a valid number, showing a decimal
     * places tip when the fraction is longer than AdjustUtil.DECIMAL_LEN and a general tip
     * otherwise.
     */
    private boolean checkInput(BeforeItemClickEvent evt, DynamicObject dataEntity, String inputKey) {
        String dataEntityString = dataEntity.getString(inputKey);

        boolean isNumber = AdjustUtil.isNumber(dataEntityString);
        if(!isNumber) {

            // When propertyChanged has just shown a tip for this input, the tip is not shown again
            // here.
            if(!isAlreadTip) {
                if (AdjustUtil.checkDecimalLen(dataEntityString)> AdjustUtil.DECIMAL_LEN) {

                    tip(ResManager.loadResFormat("小数位请不要超过6位:%1", "DecomposeAdjustFormPlugin_2", "epm-eb-formplugin", new Object[]{dataEntityString}));
                } else {
                    tip(ResManager.loadResFormat("请输入整数不超过17位且小数精度不超过6位的数值，当前输入不合法:%1",
                            "DecomposeAdjustFormPlugin_1", "epm-eb-formplugin", new Object[]{dataEntityString}));
                }
            }
            // The flag is cleared so that the next invalid save shows its tip again.
            isAlreadTip = false;
            evt.setCancel(true);
            return true;
        }
        return  false;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e)  {


        String field = e.getProperty().getName();
        if(!FIX_TRIAL.equals(field)&&!ADJUST_TRIAL.equals(field)){
            return;
        }


        ChangeData[] changeSet = e.getChangeSet();
        for (ChangeData changeData : changeSet) {
            changeData.getRowIndex();
            Object dataNewValue = changeData.getNewValue();
            if(dataNewValue!=null){
                String newValueStr = dataNewValue.toString();
                // An invalid entry shows a tip, sets the flag that lets checkInput skip its own
                // tip, and returns before any recalculation.
                if(!AdjustUtil.isNumber(newValueStr)){

                    isAlreadTip = true;
                    if (AdjustUtil.checkDecimalLen(newValueStr)> AdjustUtil.DECIMAL_LEN) {

                        tip(ResManager.loadResFormat("小数位请不要超过6位:%1", "DecomposeAdjustFormPlugin_2", "epm-eb-formplugin", new Object[]{newValueStr}));
                    } else {
                        tip(ResManager.loadResFormat("请输入整数不超过17位且小数精度不超过6位的数值，当前输入不合法:%1",
                                "DecomposeAdjustFormPlugin_1", "epm-eb-formplugin", new Object[]{newValueStr}));
                    }
                  return;
                }

                Object dataOldValue = changeData.getOldValue();
                if(dataOldValue!=null){
                    String oldValueStr = dataOldValue.toString();
                    if(AdjustUtil.isNumber(oldValueStr)){

                        BigDecimal newValue = transBigDecimalForStr(newValueStr);
                        BigDecimal oldValue = transBigDecimalForStr(oldValueStr);

                        // An unchanged amount ends the handler, so reformatting a value to the
                        // same number does not mark the sheet unsaved or recalculate.
                        if(newValue.equals(oldValue)){
                            return;
                        }
                        if(newValue!=null&&!newValue.equals(oldValue)){

                            // The FALSE status makes beforeClosed ask for confirmation until the
                            // next successful save.
                            getPageCache().put("ADJUST_SAVE_STATUS", Boolean.FALSE.toString());
                        }
                    }
                }
            }
        }

        for (ChangeData changeData : changeSet) {


            int index = changeData.getRowIndex();
            DynamicObject dataEntity = changeData.getDataEntity();

            //根据调整前金额重新计算调整额或调整后金额
            BigDecimal pendingtrial = getBigDecimal(dataEntity, PENDING_TRIAL);
            BigDecimal fixtrial = getBigDecimal(dataEntity, FIX_TRIAL);
            BigDecimal adjusttrial = getBigDecimal(dataEntity, ADJUST_TRIAL);

            // The row stays as it is when after minus before already equals the adjustment; for
            // example before 1,000, after 1,200 and adjustment 200 gives zero and nothing is set.
            int compareTo = fixtrial.subtract(pendingtrial).compareTo(adjusttrial);

            if(compareTo!=0){

                switch (field){
                    case FIX_TRIAL:
                        // Editing the after amount recomputes the adjustment: before 1,000 and
                        // after 1,200 give 200.
                        adjusttrial = fixtrial.subtract(pendingtrial);
                        getModel().setValue(ADJUST_TRIAL, CommonUtils.transBigDecimalToStr(adjusttrial), index);
                        getModel().setValue(FIX_TRIAL, CommonUtils.transBigDecimalToStr(fixtrial), index);
                        break;
                    case ADJUST_TRIAL:
                        // Editing the adjustment recomputes the after amount: before 1,000 and
                        // adjustment 300 give 1,300.
                        fixtrial = pendingtrial.add(adjusttrial);
                        getModel().setValue(FIX_TRIAL, CommonUtils.transBigDecimalToStr(fixtrial), index);
                        getModel().setValue(ADJUST_TRIAL, CommonUtils.transBigDecimalToStr(adjusttrial), index);
                        break;
                    default:
                        break;
                }

                // All three amounts are written back in the same string format, so the cells show
                // consistent thousands separators.
                getModel().setValue(PENDING_TRIAL, CommonUtils.transBigDecimalToStr(pendingtrial), index);
            }
        }


    }

    private BigDecimal getBigDecimal(DynamicObject dataEntity, String key) {
        String decimalStr = dataEntity.getString(key);
        return transBigDecimalForStr(decimalStr);
    }

    /**
     * 将带千分位分隔符的字符串解析为BigDecimal
     * @param numberStr
     * @return
     */
    private BigDecimal transBigDecimalForStr(String numberStr){


        if(StringUtils.isBlank(numberStr)){
            return BigDecimal.ZERO;
        }

        DecimalFormat decimalFormat = new DecimalFormat(DECIMAL_FORMAT_STR);
        // Parsing to BigDecimal keeps the fraction, so "1,234.56" gives exactly 1234.56 even
        // though the pattern has no decimal part.
        decimalFormat.setParseBigDecimal(true);
        ParsePosition parsePosition = new ParsePosition(0);
        return (BigDecimal) decimalFormat.parse(numberStr, parsePosition);
    }




    @Override
    public Long getModelId() {
        Long modelId = super.getModelId();
        if(IDUtils.isNotNull(modelId)){
            return modelId;
        }
        return (Long)loadParam(getView().getFormShowParameter(), "KEY_MODEL_ID");
    }
    private Long getBizModelId() {
        return (Long) loadParam(getView().getFormShowParameter(), "bizModelId");
    }
    private Long getDatasetId() {
        return (Long) loadParam(getView().getFormShowParameter(), "datasetId");
    }


    /**
     * 根据维度字符串加载调整记录信息
     *
     * @param dimenStr
     * @return
     */
    private DynamicObject loadDynamicByDimenStr(String dimenStr) {

        Map<String, String> parseMap = AdjustUtil.parseMap(dimenStr);
        QFilter[] qFilters = AdjustUtil.getFilters(getModelId(), parseMap);
        List<String> subFields = getSubFieldNames();
        return BusinessDataServiceHelper.loadSingle("eb_decomposeadjust", String.join(",", "id", String.join(",", subFields)) , qFilters);
    }

    private List<String> loadSubFields() {
        return Arrays.asList(FIELDS_STATIC);
    }



    /**
     * 跳转到操作记录查看页面
     *
     * @param itemKey
     */
    private void visitNewPage(FormShowParameter parame,String itemKey,int[] selectRows) {
        IFormView formView = getView();
        FormShowParameter parameter = new FormShowParameter();
        List<String> keys = Arrays.asList("dynamicObjectCollection","selectedDimensions");
        //过滤data dimension
        setCustomParam(parame, selectRows, parameter, keys.get(0));


        //过滤data dimension
        setCustomParam(parame,selectRows,parameter,keys.get(1));

        parame.getCustomParams().forEach((paramKey,paramVal)-> {

            // The two filtered keys were already set from the selected rows, so they are not
            // overwritten with the full lists.
            if(!keys.contains(paramKey)){
                parameter.setCustomParam(paramKey, paramVal);
            }
        });
       //配置固定参数
        parameter.setPageId(StringUtils.join(new String[]{parameter.getFormId(), "_", formView.getPageId()}));
        parameter.setCustomParam("formid", ADJUST_RECORD_FORM_ID);
        parameter.setCustomParam("showtype", ShowType.NewWindow.getValue());
        parameter.setCustomParam("isFormBegin", itemKey);

        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setFormId(ADJUST_RECORD_FORM_ID);
        parameter.setParentPageId(getView().getPageId());

        formView.showForm(parameter);
    }


    /**
     * Keeps the elements of a list parameter whose position is in selectRows and stores them
     * serialized under the same key; rows {0, 2} of a three-element list keep the first and third,
     * and a non-list value leaves the key unset.
     */
    private void setCustomParam(FormShowParameter parame, int[] selectRows, FormShowParameter parameter, String key) {

        AtomicInteger atomic = new AtomicInteger(0);

        Object paramValue = loadParam(parame, key);

        if(paramValue==null || !(paramValue instanceof  List)){
            return;
        }
       Object collection = ((List) paramValue).stream()
                .filter(obj -> Arrays.binarySearch(selectRows, atomic.getAndIncrement()) > -1)
                .collect(Collectors.toList());

        parameter.setCustomParam(key, ObjectSerialUtil.toByteSerialized(collection));
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e){

        if(getPageCache()!=null){
            String saveStatus = getPageCache().get("ADJUST_SAVE_STATUS");
            if(!Boolean.TRUE.toString().equals(saveStatus)&&!"CLOSE".equals(saveStatus)){

                e.setCancel(true);
                getView().showConfirm(ResManager.loadKDString("当前调整未保存，确认退出？",
                        "DynamicReportProcess_16", "epm-eb-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(NOSAVE_WARN));
            }else{
                // On an allowed close, the cached cells and status are cleared, the dimensions are
                // loaded again to release the locks of every row, and the parent is told the
                // result.
                getPageCache().remove("CALL_BACK_MAP_ADJUST");
                getPageCache().remove("ADJUST_SAVE_STATUS");

                loadGlobalData(getView().getFormShowParameter());
                CommonUtils.unlock(getModelId(), selectedDimensions);

                getView().returnDataToParent("success");
            }
        }
        super.beforeClosed(e);
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent){

        super.confirmCallBack(messageBoxClosedEvent);

        String key = messageBoxClosedEvent.getCallBackId();

        switch (key){
            case NOSAVE_WARN:
                boolean flag = messageBoxClosedEvent.getResult().getValue() == MessageBoxResult.Yes.getValue();
                if (flag) {

                    if(getPageCache()!=null){
                        getPageCache().put("ADJUST_SAVE_STATUS", "CLOSE");
                    }
                    getView().close();
                }
                break;
            default:
                break;
        }
    }
}
