// Stand-in for the host platform's MessageBoxResult: the button the user answered a confirmation with.
package kd.bos.form;

public enum MessageBoxResult {
    OK, Cancel, Yes, No;

    public int getValue() {
        return ordinal();
    }
}
