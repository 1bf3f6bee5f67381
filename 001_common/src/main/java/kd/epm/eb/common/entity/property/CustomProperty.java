/*
 * Immutable pair of a custom property's id and number, serializable so it can be written along
 * with values that reference it.
 */
package kd.epm.eb.common.entity.property;

import java.io.Serializable;

/**
 * 维度自定义属性（eb_customproperty）
 */
public class CustomProperty implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;

    private final String number;

    public CustomProperty(Long id, String number) {
        this.id = id;
        this.number = number;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }
}
