// Stand-in for the host platform's FieldProp: a plain value field of entity metadata (text, number,
// flag, date, drop-down), usable as a filter field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class FieldProp extends DynamicSimpleProperty implements IFieldHandle {

    private static final long serialVersionUID = 1L;

    public FieldProp() {
    }

    public FieldProp(String name, Class<?> propertyType) {
        super(name, propertyType);
    }
}
