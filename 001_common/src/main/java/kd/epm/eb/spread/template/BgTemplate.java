/*
 * Serializable holder for a template's base columns. TemplateHelper fills it from a template row
 * before parsing the template JSON and attaches it to the resulting model.
 */
package kd.epm.eb.spread.template;

import java.io.Serializable;

/**
 * 模板基本信息（eb_templateentity 的行）
 */
public class BgTemplate implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * TemplateHelper never sets the id, so templates parsed that way have a null id unless setId
     * is called.
     */
    private Long id;
    /**
     * Taken from the row's model column and kept apart from the model id that the template JSON
     * carries.
     */
    private Long modelID;
    private Long datasetID;
    private String number;
    private String name;
    /**
     * Primitive, so it reads 0 when never set.
     */
    private int templatetype;
    private String varBase;
    private String dataunit;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public int getTemplatetype() {
        return templatetype;
    }

    public Long getModelID() {
        return modelID;
    }

    public void setModelID(Long modelID) {
        this.modelID = modelID;
    }

    public Long getDatasetID() {
        return datasetID;
    }

    public void setDatasetID(Long datasetID) {
        this.datasetID = datasetID;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTemplatetype(int templatetype) {
        this.templatetype = templatetype;
    }

    /** "1" 为基于变量的模板 */
    public String getVarBase() {
        return varBase;
    }

    public void setVarBase(String varBase) {
        this.varBase = varBase;
    }

    /** 数据单位，DataUnitEnum 的 index */
    public String getDataunit() {
        return dataunit;
    }

    public void setDataunit(String dataunit) {
        this.dataunit = dataunit;
    }
}
