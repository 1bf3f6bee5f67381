// Stand-in for the host platform's BasedataProp: a field referencing one row of another entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

public class BasedataProp extends DynamicComplexProperty implements IFieldHandle {

    private static final long serialVersionUID = 1L;
}
