// Stand-in for the host platform's OperationResult: the outcome of an operation: its error messages, the number of
// bills handled, the ids and numbers of the bills that succeeded. It succeeds while it holds no error.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OperationResult {

    private final List<IOperateInfo> allErrorInfo = new ArrayList<>();
    private final List<Object> successPkIds = new ArrayList<>();
    private final Map<Object, String> billNos = new HashMap<>();
    private int billCount;

    public void addErrorInfo(IOperateInfo info) {
        allErrorInfo.add(info);
    }

    public List<IOperateInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    /** The errors; this stand-in has no separate validation messages. */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return new ArrayList<>(allErrorInfo);
    }

    public boolean isSuccess() {
        return allErrorInfo.isEmpty();
    }

    public int getBillCount() {
        return billCount;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public Map<Object, String> getBillNos() {
        return billNos;
    }
}
