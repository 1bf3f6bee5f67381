/*
 * Builds the filter-panel columns for a bill entity and turns a filled-in filter grid into a
 * flexible base-data condition. getFilterFields walks every entity and field of the main entity
 * type and keeps only fields that have an alias and whose path is a prefix of a number registered
 * for the entity in eb_bgcontrolbizreg, which getRegistField loads. Each kept field handle creates
 * its own filter fields, and unsupported compare types are then stripped from the resulting
 * columns. filterConditionValue does not use that path: it reads the grid's condition, caps it at
 * ten rows and wraps it with its rendered text.
 */
package kd.epm.eb.common.gridfilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.FilterResult;
import kd.bos.entity.flex.FlexBDValueCondition;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.FilterGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.BillFieldTypeEmum;
import kd.epm.eb.common.utils.control.ConditionUtils;

/**
 * 获取过滤栏字段的接口
 */
public interface CommonFilter {

    /**
     * Compare-type ids that are removed from every column getFilterFields returns; matching is on
     * the CompareTypeDto id as a string.
     */
    List<String> comparator = Arrays.asList("-1", "-2", "-3", "-4", "106", "109", "112", "113");

    /**
     * 制造过滤栏字段
     *
     * @param entityType 实体
     * @return 可过滤的字段集合
     */


    default List<Map<String,Object>> getFilterFields(MainEntityType entityType) {
        List<FilterField> filterFields = new ArrayList<>();

        // Queried once per call, before the loops, so every field is checked against the same
        // in-memory set.
        Set<String> registField=getRegistField(entityType.getName());

        // 获取过滤字段
        Map<String, EntityType> allEntities = entityType.getAllEntities();
        Iterator<Map.Entry<String, EntityType>> iterator = allEntities.entrySet().iterator();

        while (iterator.hasNext()) {

            Map.Entry<String, EntityType> prop = iterator.next();
            Map<String, IDataEntityProperty> fields = prop.getValue().getFields();
            Iterator<Map.Entry<String, IDataEntityProperty>> subprop = fields.entrySet().iterator();

            while (subprop.hasNext()) {
                Map.Entry<String, IDataEntityProperty> next = subprop.next();

                IDataEntityProperty fieldProp = next.getValue();
                // 没有别名的不是具体的字段
                if (isAliaEmpty(fieldProp)) {
                    continue;
                }
                //提取字段名字配准
                String longNuber;
                // Fields of the main entity itself, or with an unnamed parent, use their bare
                // name; fields of child entities are qualified by the parent's name, e.g. field
                // amount under entry entryentity gives entryentity.amount.
                if(StringUtils.isEmpty(fieldProp.getParent().getName())|| entityType.getName().equals(fieldProp.getParent().getName())) {
                    longNuber=fieldProp.getName();
                }else {
                    longNuber=fieldProp.getParent().getName()+"."+fieldProp.getName();
                }
                //字段是否在备案逻辑中
                if (registField.stream().anyMatch(col -> col.startsWith(longNuber))) {

                        // Reached only on a prefix match: a registered number such as
                        // entryentity.amount.id admits entryentity.amount, and an entry property
                        // named entryentity is admitted by any number starting with it. Fields
                        // that are not IFieldHandle add nothing even when registered, and one
                        // field may yield several FilterFields.
                        if (fieldProp instanceof IFieldHandle) {
                            IFieldHandle iFieldHandle = (IFieldHandle) fieldProp;
                            List<FilterField> list = iFieldHandle.createFilterFields(entityType);
                            filterFields.addAll(list);
                        }

                }
            }
        }
        List<Map<String, Object>> filterColumns = new ArrayList<>(filterFields.size());
        for (FilterField filterField : filterFields) {

            filterColumns.add(filterField.createFilterColumn());
        }

        // 去掉不支持的比较类型
        for (Map<String, Object> filterColumn : filterColumns) {
            // Assumes each column stores its compare types in an ArrayList of CompareTypeDto; any
            // other list type fails the cast.
            ArrayList arrayList = (ArrayList) filterColumn.get("compareTypes");
            arrayList.removeIf(k -> comparator.contains(((CompareTypeDto) k).getId()));
        }
        return filterColumns;
    }



    /**
     * 过滤条件值 单据过滤条件界面
     *
     * @param filterGrid 过滤控件
     * @param entityNumber 实体编码
     * @return 过滤条件
     */
    default FlexBDValueCondition filterConditionValue(FilterGrid filterGrid, String entityNumber) {
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition filterCondition = filterGridState.getFilterCondition();
        // More than ten rows is rejected with a localized business exception before any filter is
        // built.
        if (filterCondition.getFilterRow().size() > 10) {
            throw new KDBizException(ResManager.loadKDString("控制条件最多只能设置10个", "SuitCondPlugin_2", "epm-eb-formplugin"));
        }
        FilterBuilder filterBuilder = ConditionUtils.get().getFilterBuilder(entityNumber, filterCondition);
        FilterResult filterResult = filterBuilder.getFilterObject().getFilterResult();
        // Only the first filter group's text is kept, as the description; the grid condition
        // itself is stored unchanged and the expression is left empty.
        String filter = filterResult.getFilterGroup()[0];
        FlexBDValueCondition flexPropertyCon = new FlexBDValueCondition();
        flexPropertyCon.setDescription(new LocaleString(filter));
        flexPropertyCon.setFilterCondition(filterCondition);
        flexPropertyCon.setExpression("");
        return flexPropertyCon;
    }


    /**
     * @Description: 判断字段的别名是否为空，为空的字段不显示在过滤条件中
     * @Param fieldProp
     */
    default Boolean isAliaEmpty(IDataEntityProperty fieldProp) {

        // Entry and multi-basedata properties take their alias from the collection item type, all
        // others from themselves; a blank alias returns true, which makes getFilterFields skip the
        // field.
        if (fieldProp instanceof EntryProp) {
            EntryProp entryProp = (EntryProp) fieldProp;
            String alias = entryProp.getDynamicCollectionItemPropertyType().getAlias();
            if (StringUtils.isBlank(alias)) {
                return true;
            }
        } else if (fieldProp instanceof MulBasedataProp) {
            MulBasedataProp mulBasedataProp = (MulBasedataProp) fieldProp;
            String alias = mulBasedataProp.getDynamicCollectionItemPropertyType().getAlias();
            if (StringUtils.isBlank(alias)) {
                return true;
            }
        } else {
            String alias = fieldProp.getAlias();
            if (StringUtils.isBlank(alias)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @Description: 获取备案字段
     */
    default Set<String> getRegistField(String entityNumber) {
      String selectFields = "name,id,number";
        // Only rows of the registered-field type whose fieldtable equals this entity number.
        QFilter qcf = new QFilter("type", "=", BillFieldTypeEmum.REGSITFIELD.getNumber()).and("fieldtable", "=", entityNumber);

       // Each number then has the first match of the pattern model. removed, since replaceFirst
       // takes a regular expression, so it can be compared with the paths built in
       // getFilterFields; the set drops duplicates.
       DynamicObjectCollection query = QueryServiceHelper.query("eb_bgcontrolbizreg", selectFields,
                new QFilter[]{qcf});

        //去掉model. //去重
        return query.stream().map(k->k.getString("number").replaceFirst("model.","")).collect(Collectors.toSet());
    }
}
