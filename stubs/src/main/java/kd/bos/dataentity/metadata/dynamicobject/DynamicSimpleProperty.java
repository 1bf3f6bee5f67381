// Stand-in for the host platform's DynamicSimpleProperty: a plain value property (text, number,
// boolean, date); values set on it are converted to its Java type.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

public class DynamicSimpleProperty extends DynamicProperty {

    private static final long serialVersionUID = 1L;

    private Class<?> propertyType;

    public DynamicSimpleProperty() {
        this(null, String.class);
    }

    public DynamicSimpleProperty(String name, Class<?> propertyType) {
        setName(name);
        this.propertyType = propertyType;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    /** The value an unset property reads as: 0 or false for numbers and flags, else null. */
    public Object getDefaultValue() {
        if (propertyType == Long.class) {
            return 0L;
        } else if (propertyType == Integer.class) {
            return 0;
        } else if (propertyType == BigDecimal.class) {
            return BigDecimal.ZERO;
        } else if (propertyType == Boolean.class) {
            return Boolean.FALSE;
        }
        return null;
    }
}
