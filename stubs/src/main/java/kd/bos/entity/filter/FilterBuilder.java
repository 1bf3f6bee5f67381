// Stand-in for the host platform's FilterBuilder: turns the rows of a filter condition into one QFilter (rows chained
// by their and/or) and a readable text "caption comparison values"; relative comparisons are not evaluated here.
package kd.bos.entity.filter;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final MainEntityType entityType;
    private final FilterCondition condition;
    private FilterObject filterObject;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void buildFilter() {
        QFilter filter = null;
        StringBuilder text = new StringBuilder();
        for (SimpleFilterRow row : condition.getFilterRow()) {
            CompareTypeDto type = CompareTypeDto.get(row.getCompareType());
            // Relative comparisons (today, this week, current user, current organisation) have no
            // operator, so this stub throws for them, whereas the platform resolves them into
            // concrete conditions.
            if (type == null || type.getOperator() == null) {
                throw new KDBizException("compare type " + row.getCompareType() + " of " + row.getFieldName() + " is not supported");
            }
            QFilter rowFilter = toQFilter(row.getFieldName(), type.getOperator(), row.getValue());
            boolean or = "1".equals(row.getLogic());
            if (filter == null) {
                filter = rowFilter;
            } else {
                text.append(or ? " 或者 " : " 并且 ");
                if (or) {
                    filter.or(rowFilter);
                } else {
                    filter.and(rowFilter);
                }
            }
            text.append(caption(row.getFieldName())).append(' ').append(type.getName());
            if (!row.getValue().isEmpty()) {
                text.append(' ').append(row.getValue().stream().map(String::valueOf).collect(Collectors.joining(",")));
            }
        }
        filterObject = new FilterObject(new FilterResult(filter, new String[]{text.toString()}));
    }

    public FilterObject getFilterObject() {
        return filterObject;
    }

    public QFilter getQFilter() {
        return filterObject.getFilterResult().getQFilter();
    }

    private static QFilter toQFilter(String field, String operator, List<Object> values) {
        if ("in".equals(operator)) {
            return new QFilter(field, operator, values);
        }
        Object value = values.isEmpty() || operator.startsWith("is ") ? null : values.get(0);
        return new QFilter(field, operator, "like".equals(operator) ? "%" + value + "%" : value);
    }

    private String caption(String fieldName) {
        int dot = fieldName.indexOf('.');
        EntityType owner = dot < 0 ? entityType : entityType.getAllEntities().get(fieldName.substring(0, dot));
        IDataEntityProperty prop = owner == null ? null : owner.getFields().get(fieldName.substring(dot + 1));
        return prop == null ? fieldName : prop.getDisplayName().toString();
    }
}
