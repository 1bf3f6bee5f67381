// Stand-in for the host platform's SplitDirection: the side of a split container a panel sits on.
package kd.bos.form.control;

public enum SplitDirection {
    left, right, up, down
}
