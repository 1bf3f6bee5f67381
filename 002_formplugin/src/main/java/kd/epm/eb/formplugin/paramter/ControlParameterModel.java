/*
 * Immutable value holder for one organization's control parameters: all nine fields are final, set
 * once by the constructor and exposed only through getters.
 */
package kd.epm.eb.formplugin.paramter;

/**
 * 一个组织的控制参数（控制参数表格的一行）
 */
public class ControlParameterModel {

    private final Long orgid;
    private final boolean showebbalance;
    private final boolean showcheckmempermission;
    private final boolean showbeyondmessage;
    /**
     * This is a boxed Long, so it may be null, and getParent then returns null as well.
     */
    private final Long parent;
    private final boolean isinfluential;
    private final String longnumber;
    private final String administrativeorg;
    private final String orgnumber;

    /**
     * Arguments are positional, with three booleans in a row and three Strings at the end, so
     * swapping two of the same type still compiles but stores values in the wrong fields.
     */
    public ControlParameterModel(Long orgid, boolean showebbalance, boolean showcheckmempermission, boolean showbeyondmessage,
            Long parent, boolean isinfluential, String longnumber, String administrativeorg, String orgnumber) {
        this.orgid = orgid;
        this.showebbalance = showebbalance;
        this.showcheckmempermission = showcheckmempermission;
        this.showbeyondmessage = showbeyondmessage;
        this.parent = parent;
        this.isinfluential = isinfluential;
        this.longnumber = longnumber;
        this.administrativeorg = administrativeorg;
        this.orgnumber = orgnumber;
    }

    public Long getOrgid() {
        return orgid;
    }

    public boolean isShowebbalance() {
        return showebbalance;
    }

    public boolean isShowcheckmempermission() {
        return showcheckmempermission;
    }

    public boolean isShowbeyondmessage() {
        return showbeyondmessage;
    }

    public Long getParent() {
        return parent;
    }

    public boolean isIsinfluential() {
        return isinfluential;
    }

    public String getLongnumber() {
        return longnumber;
    }

    /**
     * 组织名称
     */
    public String getName() {
        // Backed by the administrativeorg field; there is no field called name.
        return administrativeorg;
    }

    public String getOrgnumber() {
        return orgnumber;
    }
}
