/*
 * Serializable pair that describes one display layout field by its type string and the field it
 * shows.
 */
package kd.epm.eb.common.analysereport.pojo.functions.steps;

import java.io.Serializable;

/**
 * 显示布局字段
 */
public class FieldLayout implements Serializable {
    /**
     * A fixed serial version, so stored layouts stay readable while the fields remain compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 字段类型，见FieldTypeEnum
     */
    private String fieldType;

    /**
     * 显示字段，维度组合或判断条件时为其id
     */
    private String showField;

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getShowField() {
        return showField;
    }

    public void setShowField(String showField) {
        this.showField = showField;
    }
}
