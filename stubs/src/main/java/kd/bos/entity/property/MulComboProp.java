// Stand-in for the host platform's MulComboProp: a drop-down field holding several item values as
// one text.
package kd.bos.entity.property;

public class MulComboProp extends ComboProp {

    private static final long serialVersionUID = 1L;
}
