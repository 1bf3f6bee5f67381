// Stand-in for the host platform's SplitContainer: a container of two panels; hiding a panel is recorded on the view.
package kd.bos.form.control;

public class SplitContainer extends Control {

    public void hidePanel(SplitDirection direction, boolean hide) {
        record(direction + ".hidden", hide);
    }
}
