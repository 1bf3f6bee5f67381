// Stand-in for the host platform's OperationStatus: the status a form opens in (new, edit, view).
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
