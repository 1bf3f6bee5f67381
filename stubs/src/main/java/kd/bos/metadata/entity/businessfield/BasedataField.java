// Stand-in for the host platform's BasedataField: the metadata of a base-data field built at run time.
package kd.bos.metadata.entity.businessfield;

import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.metadata.entity.commonfield.Field;

public class BasedataField extends Field {

    private boolean viewDetail = true;
    private String baseEntityNumber;

    public void setBaseEntityNumber(String baseEntityNumber) {
        this.baseEntityNumber = baseEntityNumber;
    }

    @Override
    public Control createEdit() {
        return new BasedataEdit();
    }

    public void setViewDetail(boolean viewDetail) {
        this.viewDetail = viewDetail;
    }
}
