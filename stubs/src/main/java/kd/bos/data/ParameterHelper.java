// Stand-in for the host platform's ParameterHelper: the bill parameters of an entity, here its default ones.
package kd.bos.data;

import kd.bos.entity.param.BillParam;

public class ParameterHelper {

    public static BillParam getBillParam(String entityNumber) {
        return new BillParam();
    }
}
