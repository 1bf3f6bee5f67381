// Stand-in for the host platform's TextProp: a text field of entity metadata with its maximum length (0 = no limit).
package kd.bos.entity.property;

public class TextProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    private int maxLenth;

    public TextProp(String name, int maxLenth) {
        super(name, String.class);
        this.maxLenth = maxLenth;
    }

    public int getMaxLenth() {
        return maxLenth;
    }
}
