/*
 * Saves a customer, a flex property that maps the path name customer to field f0001 on
 * bd_customer, and an assist group holding the customer's id in f0001. A voucher gets two entries
 * (only the first has the assist group) and one cash flow row. ObjectValueToMap.execute flattens
 * the voucher into one map per entry, repeats header fields on each row and follows the assist
 * path through the flex property. A second collection is reported as an error instead of being
 * expanded, and the same converter is then reused with other paths.
 */
package kd.epm.eb.common.utils.obj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ObjectValueToMapTest {

    @BeforeEach
    void clear() {
        DataStore.clear();
    }

    /**
     * keyValues alternates field name and value.
     */
    private static DynamicObject save(String entity, String... keyValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set(keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    @Test
    void flattensVoucherRowsWithAssistData() {
        DynamicObject customer = save("bd_customer", "number", "C01", "name", "Acme");
        // This row lets "entries.assgrp.customer.name" read f0001 in the assist group and load
        // that id from bd_customer.
        save("bd_flexproperty", "number", "customer", "flexfield", "f0001", "valuesource", "bd_customer");
        DynamicObject assgrp = BusinessDataServiceHelper.newDynamicObject("gl_assgrp");
        assgrp.set("f0001", customer.getLong("id"));
        SaveServiceHelper.save(new DynamicObject[]{assgrp});

        DynamicObject voucher = BusinessDataServiceHelper.newDynamicObject("gl_voucher");
        voucher.set("billno", "V1");
        DynamicObjectCollection entries = voucher.getDynamicObjectCollection("entries");
        DynamicObject first = entries.addNew();
        first.set("assgrp", assgrp);
        first.set("debitlocal", new BigDecimal("100"));
        // The second entry has no assist group, so its customer name comes back null.
        entries.addNew().set("debitlocal", new BigDecimal("50"));
        voucher.getDynamicObjectCollection("cashflows").addNew().set("amount", BigDecimal.ONE);

        ObjectValueToMap toMap = new ObjectValueToMap();
        List<Map<String, Object>> rows = toMap.execute(voucher, new String[]{"billno", "entries.debitlocal",
                "entries.assgrp.customer.name", "cashflows.amount"});

        // Two rows, one per entry in entries; cashflows adds none.
        assertEquals(2, rows.size());
        assertEquals("V1", rows.get(0).get("billno"));
        // compareTo ignores scale, so 100 matches however the value is scaled.
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) rows.get(0).get("entries.debitlocal")));
        assertEquals("Acme", rows.get(0).get("entries.assgrp.customer.name"));
        assertEquals("V1", rows.get(1).get("billno"));
        assertEquals(0, new BigDecimal("50").compareTo((BigDecimal) rows.get(1).get("entries.debitlocal")));
        assertNull(rows.get(1).get("entries.assgrp.customer.name"));
        // a second collection is reported, not expanded
        assertEquals(1, toMap.getErrorMessage().size());
        assertNull(rows.get(0).get("cashflows.amount"));

        // the same converter again, with other paths
        rows = toMap.execute(voucher, new String[]{"billno", "entries.assgrp"});
        assertEquals("V1", rows.get(0).get("billno"));
        // A path that ends at a reference field yields the referenced DynamicObject itself.
        assertEquals(assgrp.getLong("id"), ((DynamicObject) rows.get(0).get("entries.assgrp")).getLong("id"));
    }
}
