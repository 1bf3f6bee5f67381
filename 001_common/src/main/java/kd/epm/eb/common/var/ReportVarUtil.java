package kd.epm.eb.common.var;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;

/**
 * 变量取值
 */
public class ReportVarUtil {

    /**
     * 变量的成员编码：先取变量值 varValues（维度 -> 变量编码 -> 成员编码），没有时取变量赋值行 varList（number 为变量编码，value 为成员编码）
     *
     * @throws KDBizException 变量没有值时，消息为 errMsg
     */
    public static Set<String> getRealDimByVar(Long modelId, String var, String dimNumber,
                                              Map<String, Map<String, Set<String>>> varValues,
                                              String errMsg, DynamicObjectCollection varList) {
        Set<String> numbers = new LinkedHashSet<>(16);
        Map<String, Set<String>> dimValues = varValues == null ? null : varValues.get(dimNumber);
        if (dimValues != null && dimValues.get(var) != null) {
            numbers.addAll(dimValues.get(var));
        } else if (varList != null) {
            for (DynamicObject row : varList) {
                if (var.equals(row.getString("number"))) {
                    numbers.add(row.getString("value"));
                }
            }
        }
        if (numbers.isEmpty()) {
            throw new KDBizException(errMsg);
        }
        return numbers;
    }
}
