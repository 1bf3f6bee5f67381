/*
 * Identifies one value of a custom property by id, number and owning dimension number; these three
 * are fixed, while the owning property can be attached later.
 */
package kd.epm.eb.common.entity.property;

import java.io.Serializable;

/**
 * 维度自定义属性的属性值
 */
public class CustomPropertyValue implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;

    private final String number;

    private final String dimensionNumber;

    /** 所属属性，读取时未带出则为空 */
    private CustomProperty prop;

    public CustomPropertyValue(Long id, String number, String dimensionNumber) {
        this.id = id;
        this.number = number;
        this.dimensionNumber = dimensionNumber;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public CustomProperty getProp() {
        return prop;
    }

    /**
     * The only mutable field; serializing a value writes the attached CustomProperty along with
     * it.
     */
    public void setProp(CustomProperty prop) {
        this.prop = prop;
    }
}
