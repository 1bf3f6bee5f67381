/*
 * Mutable member bean. The four-argument constructor sets id, name, number and order, leaving
 * scope at 0 and type and long number null.
 */
package kd.epm.eb.spread.template.dimension;

/**
 * 维度成员
 */
public class DefaultDimMember implements IDimensionMember {

    private static final long serialVersionUID = 1L;

    private long id;
    private String name;
    private String number;
    private int dseq;
    /**
     * Holds a RangeEnum value; the template parser sets it every time, falling back to
     * RangeEnum.ONLY.
     */
    private int scope;
    private String type;
    private String longNumber;

    /**
     * Leaves every field at its default: id and scope are 0, and the text fields are null.
     */
    public DefaultDimMember() {
    }

    public DefaultDimMember(long id, String name, String number, int dseq) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.dseq = dseq;
    }

    @Override
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getNumber() {
        return number;
    }

    /**
     * The one mutator reachable through IDimensionMember.
     */
    @Override
    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }

    @Override
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String getLongNumber() {
        return longNumber;
    }
}
