// Stand-in for the host platform's FilterField: a field offered as a filter-grid column, named as the grid knows it
// ("field" on the main entity, "entry.field" on an entry) with the comparisons its value type allows.
package kd.bos.entity.filter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public class FilterField {

    private final String fieldName;
    private final IDataEntityProperty fieldProp;

    public FilterField(String fieldName, IDataEntityProperty fieldProp) {
        this.fieldName = fieldName;
        this.fieldProp = fieldProp;
    }

    public static FilterField create(MainEntityType entityType, IDataEntityProperty fieldProp) {
        String owner = fieldProp.getParent() == null ? null : fieldProp.getParent().getName();
        boolean onMain = owner == null || owner.isEmpty() || owner.equals(entityType.getName());
        return new FilterField(onMain ? fieldProp.getName() : owner + "." + fieldProp.getName(), fieldProp);
    }

    public String getFieldName() {
        return fieldName;
    }

    public Map<String, Object> createFilterColumn() {
        Map<String, Object> column = new HashMap<>();
        column.put("fieldName", fieldName);
        column.put("caption", fieldProp.getDisplayName().toString());
        column.put("compareTypes", CompareTypeDto.of(fieldProp.getPropertyType()));
        return column;
    }
}
