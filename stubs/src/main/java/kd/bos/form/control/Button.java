// Stand-in for the host platform's Button: a control whose clicks reach its click listeners.
package kd.bos.form.control;

public class Button extends Control {
}
