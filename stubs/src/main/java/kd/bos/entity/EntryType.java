// Stand-in for the host platform's EntryType: the row type of an entry (a collection of rows inside a bill).
package kd.bos.entity;

public class EntryType extends EntityType {

    private static final long serialVersionUID = 1L;

    public EntryType(String name) {
        super(name);
    }
}
