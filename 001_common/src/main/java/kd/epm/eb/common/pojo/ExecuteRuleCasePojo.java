/*
 * Mutable bean holding three boxed Long ids, all null until set one by one before the page opens.
 */
package kd.epm.eb.common.pojo;

/**
 * 打开规则执行方案页面的参数：体系、业务模型与选中的方案
 */
public class ExecuteRuleCasePojo {

    private Long modelIdLong;

    private Long businessModelIdLong;

    /**
     * The id of the scheme to preselect. As a Long rather than a long, it can stay null.
     */
    private Long selectedExecuteRuleCaseIdLong;

    public Long getModelIdLong() {
        return modelIdLong;
    }

    public void setModelIdLong(Long modelIdLong) {
        this.modelIdLong = modelIdLong;
    }

    public Long getBusinessModelIdLong() {
        return businessModelIdLong;
    }

    public void setBusinessModelIdLong(Long businessModelIdLong) {
        this.businessModelIdLong = businessModelIdLong;
    }

    public Long getSelectedExecuteRuleCaseIdLong() {
        return selectedExecuteRuleCaseIdLong;
    }

    public void setSelectedExecuteRuleCaseIdLong(Long selectedExecuteRuleCaseIdLong) {
        this.selectedExecuteRuleCaseIdLong = selectedExecuteRuleCaseIdLong;
    }
}
