// Stand-in for the host platform's BaseShowParameter: the show parameter of a base-data form, with the primary key
// of the row it opens.
package kd.bos.base;

import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.form.FormShowParameter;

public class BaseShowParameter extends FormShowParameter {

    private Object pkId;
    private BillOperationStatus billStatus;

    /** A show parameter of the form named by "formId" in the map. */
    public static FormShowParameter createFormShowParameter(Map<String, Object> parameter) {
        FormShowParameter show = new FormShowParameter();
        show.setFormId((String) parameter.get("formId"));
        return show;
    }

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
    }
}
