/*
 * Carries a member's id, number, name and range as a serializable value whose equality and hash
 * use all four fields.
 */
package kd.epm.eb.common.centralapproval;

import java.io.Serializable;
import java.util.Objects;

import kd.epm.eb.common.enums.RangeEnum;

/**
 * 成员简要信息：id、编码、名称及范围
 */
public class SimpleMemberDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String number;

    private String name;

    private RangeEnum range;

    public SimpleMemberDto() {
    }

    /**
     * Parameters run id, name, number, unlike the field order, so swapped strings still compile
     * but are stored crossed; range stays null here.
     */
    public SimpleMemberDto(Long id, String name, String number) {
        this.id = id;
        this.name = name;
        this.number = number;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public RangeEnum getRange() {
        return range;
    }

    public void setRange(RangeEnum range) {
        this.range = range;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SimpleMemberDto)) {
            return false;
        }
        SimpleMemberDto that = (SimpleMemberDto) o;
        // Range is compared with == because enum constants are singletons; two members differing
        // only in range are unequal.
        return Objects.equals(id, that.id) && Objects.equals(number, that.number)
                && Objects.equals(name, that.name) && range == that.range;
    }

    @Override
    public int hashCode() {
        // The hash is built from mutable fields, so changing one while the object is a HashSet
        // element or HashMap key leaves it unreachable there.
        return Objects.hash(id, number, name, range);
    }
}
