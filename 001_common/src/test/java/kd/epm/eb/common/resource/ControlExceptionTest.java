/*
 * Checks that ControlException helpers throw a KDBizException whose error code is the helper's
 * constant and whose message is its filled-in text. It also checks how ResourceUtils.loadResFormat
 * fills numbered placeholders.
 */
package kd.epm.eb.common.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.BizOrgUnit;

class ControlExceptionTest {

    @Test
    void helpersThrowTheirCodeWithFilledText() {
        KDBizException e = assertThrows(KDBizException.class, ControlException::errorLock);
        // The code must match the class constant so callers can tell the failures apart by code.
        assertEquals(ControlException.ERROR_LOCK, e.getErrorCode().getCode());
        assertEquals("预算申请锁失败，请稍后再尝试。", e.getMessage());

        BizModel model = new BizModel();
        model.setName("费用体系");
        BizOrgUnit org = new BizOrgUnit();
        org.setName("华东公司");
        // a null creator is shown as empty
        e = assertThrows(KDBizException.class, () -> ControlException.notDimensionMappingByLoanBill("er_loanbill", model, org));
        assertEquals(ControlException.ERROR_NOT_DIMENSION_MAPPING_BY_LOANBILL, e.getErrorCode().getCode());
        assertEquals("目标单据(er_loanbill)没有设置维度匹配规则。体系（费用体系），创建人（），组织（华东公司）", e.getMessage());

        // %10 and %11 are filled before %1, nulls become ""
        assertEquals("a|j|k|", ResourceUtils.loadResFormat("%1|%10|%11|%2", "k", "epm-eb-common",
                "a", null, "c", "d", "e", "f", "g", "h", "i", "j", "k"));
    }
}
