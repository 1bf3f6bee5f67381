/*
 * Carries the details of an approval submission as one serializable object: the button key, an
 * integer report process type, the report templates and the submission dimensions. It only stores
 * and returns what was set.
 */
package kd.epm.eb.common.approveBill.Entity;

import java.io.Serializable;
import java.util.Collection;

/**
 * 提交审批的信息：按钮、报表过程类型、报表及提交维度
 */
public class ApproveBillSubMitInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String btnKey;
    private int rptProcessType;
    /**
     * Null until setRptTemps is called; the setter keeps the caller's collection as passed, so
     * later changes to it show through getRptTemps.
     */
    private Collection<ApproveBillRptTemp> rptTemps;
    private ApproveBillSubMitDim submitDims;

    public String getBtnKey() {
        return btnKey;
    }

    public void setBtnKey(String btnKey) {
        this.btnKey = btnKey;
    }

    public int getRptProcessType() {
        return rptProcessType;
    }

    public void setRptProcessType(int rptProcessType) {
        this.rptProcessType = rptProcessType;
    }

    public Collection<ApproveBillRptTemp> getRptTemps() {
        return rptTemps;
    }

    public void setRptTemps(Collection<ApproveBillRptTemp> rptTemps) {
        this.rptTemps = rptTemps;
    }

    public ApproveBillSubMitDim getSubmitDims() {
        return submitDims;
    }

    public void setSubmitDims(ApproveBillSubMitDim submitDims) {
        this.submitDims = submitDims;
    }
}
