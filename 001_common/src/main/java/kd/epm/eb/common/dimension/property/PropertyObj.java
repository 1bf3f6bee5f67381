/*
 * Holds only the number of a property shown beside a dimension, fixed at construction.
 */
package kd.epm.eb.common.dimension.property;

/**
 * 维度上显示的一个属性（在维度旁占一列或一行）
 */
public class PropertyObj {

    private final String number;

    public PropertyObj(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
