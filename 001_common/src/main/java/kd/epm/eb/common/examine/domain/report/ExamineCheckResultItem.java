/*
 * Groups one main result row with the child rows beneath it and a list of member strings. Child
 * rows are created lazily, so getChildRows returns null until addChildRow or setChildRow has run.
 */
package kd.epm.eb.common.examine.domain.report;

import java.util.ArrayList;
import java.util.List;

public class ExamineCheckResultItem {
    /**
     * Package-private, so classes in this package can set these rows without the setters.
     */
    ExamineCheckResultRow mainRow;

    List<ExamineCheckResultRow> childRows;

    private List<String> itrMemberList;

    public ExamineCheckResultRow getMainRow() {
        return mainRow;
    }

    public void setMainRow(ExamineCheckResultRow mainRow) {
        this.mainRow = mainRow;
    }

    public List<String> getItrMemberList() {
        return itrMemberList;
    }
    public void setItrMemberList(List<String> itrMemberList) {
        this.itrMemberList = itrMemberList;
    }

    public List<ExamineCheckResultRow> getChildRows() {
        return childRows;
    }

    public void setChildRow(List<ExamineCheckResultRow> childRows) {
        this.childRows = childRows;
    }

    /**
     * Creates the list on first use with initial capacity 16, then appends in call order.
     */
    public void addChildRow(ExamineCheckResultRow childRow) {
        if (childRows == null) {
            childRows = new ArrayList<>(16);
        }
        childRows.add(childRow);
    }
}
