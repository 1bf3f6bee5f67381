// Stand-in for the host platform's MulBasedataProp: a field referencing several rows of another
// entity; its items carry the referenced row in "fbasedataid".
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends DynamicCollectionProperty implements IFieldHandle {

    private static final long serialVersionUID = 1L;

    public MulBasedataProp(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }
}
