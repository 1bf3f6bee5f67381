// Stand-in for the host platform's TreeNodeClickListener: told when a tree node is clicked.
package kd.bos.form.control.events;

public interface TreeNodeClickListener {

    default void treeNodeClick(TreeNodeEvent evt) {
    }
}
