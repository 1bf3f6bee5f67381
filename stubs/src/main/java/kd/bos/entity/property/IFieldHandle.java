// Stand-in for the host platform's IFieldHandle: a metadata field that can offer itself as
// filter-grid columns.
package kd.bos.entity.property;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;

public interface IFieldHandle {

    default List<FilterField> createFilterFields(MainEntityType entityType) {
        return Collections.singletonList(FilterField.create(entityType, (IDataEntityProperty) this));
    }
}
