// Stand-in for the host platform's FormOperate: an operation run on a form (the source of the operation events);
// its type is its key.
package kd.bos.form.operate;

public class FormOperate {

    private final String type;

    public FormOperate(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
