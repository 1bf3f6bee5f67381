// Stand-in for the host platform's ShowType: how an opened form is shown.
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage, NonModal, Floating, NewWindow, InContainer, InCurrentForm;

    public int getValue() {
        return ordinal();
    }
}
