// Stand-in for the host platform's DynamicObjectCollection: a list of DynamicObjects of one row
// type (entry rows, multi-reference items, or query results).
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final DynamicObjectType itemType;
    private final DynamicObject parent;

    /** An unattached collection of plain rows. */
    public DynamicObjectCollection() {
        this(new DynamicObjectType(), null);
    }

    public DynamicObjectCollection(DynamicObjectType itemType, DynamicObject parent) {
        this.itemType = itemType;
        this.parent = parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        return itemType;
    }

    public DynamicObject getParent() {
        return parent;
    }

    /** Appends a new row; its "seq" (when the row type has one) is its 1-based position. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType);
        add(row);
        if (itemType.getProperty("seq") != null) {
            row.set("seq", size());
        }
        return row;
    }

    /** Whether the rows are the items of a multi-reference field (the referenced row is "fbasedataid"). */
    public boolean isMultiReference() {
        return itemType != null && itemType.getProperty("fbasedataid") != null;
    }
}
