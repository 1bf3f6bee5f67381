// Stand-in for the host platform's DynamicComplexProperty: a property holding one DynamicObject
// (a reference to a row of another entity).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.entity.EntityMetadataCache;

public class DynamicComplexProperty extends DynamicProperty {

    private static final long serialVersionUID = 1L;

    private String baseEntityId;
    private DynamicObjectType complexType;

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** The referenced type, read from the referenced entity's metadata on first use. */
    public DynamicObjectType getComplexType() {
        if (complexType == null && baseEntityId != null) {
            complexType = EntityMetadataCache.getDataEntityType(baseEntityId);
        }
        return complexType;
    }

    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }

    @Override
    public Class<?> getPropertyType() {
        return kd.bos.dataentity.entity.DynamicObject.class;
    }
}
