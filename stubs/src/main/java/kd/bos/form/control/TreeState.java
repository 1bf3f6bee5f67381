// Stand-in for the host platform's TreeState: the checked and the selected node ids of a tree control.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

public class TreeState {

    private final List<String> checkedNodeIds;
    private final List<String> selectedNodeIds;

    public TreeState(List<String> checkedNodeIds, List<String> selectedNodeIds) {
        this.checkedNodeIds = new ArrayList<>(checkedNodeIds);
        this.selectedNodeIds = new ArrayList<>(selectedNodeIds);
    }

    public List<String> getCheckedNodeIds() {
        return checkedNodeIds;
    }

    public List<String> getSelectedNodeId() {
        return selectedNodeIds;
    }
}
