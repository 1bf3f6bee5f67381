/*
 * Serializable bean for an analysis report template: its id, the model it belongs to, the business
 * model its data is fetched from, and whether it is enabled.
 */
package kd.epm.eb.common.analysereport.constants;

import java.io.Serializable;

/**
 * 分析报告模板
 */
public class AnalyseReportTemplate implements Serializable {

    /**
     * A fixed version id keeps serialized instances readable while the field set stays compatible.
     */
    private static final long serialVersionUID = 1L;

    private Long id;

    // 模板所属模型id
    private Long modelid;

    // 取数业务模型id
    private Long bizModelid;

    // 是否启用
    private boolean enable;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getModelid() {
        return modelid;
    }

    public void setModelid(Long modelid) {
        this.modelid = modelid;
    }

    public Long getBizModelid() {
        return bizModelid;
    }

    public void setBizModelid(Long bizModelid) {
        this.bizModelid = bizModelid;
    }

    /**
     * A new template stays disabled until setEnable(true) is called, because the primitive
     * defaults to false.
     */
    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
