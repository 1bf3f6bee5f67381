// Stand-in for the host platform's Border: the border part of a control's style (none set here).
package kd.bos.metadata.form;

public class Border {
}
