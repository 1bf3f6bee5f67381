// Stand-in for the host platform's ComboProp: a drop-down field holding one item value (text).
package kd.bos.entity.property;

public class ComboProp extends FieldProp {

    private static final long serialVersionUID = 1L;
}
