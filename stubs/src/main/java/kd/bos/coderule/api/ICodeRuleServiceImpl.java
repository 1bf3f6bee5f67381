// Stand-in for the host platform's code rule service: a number is the bill type (entity) in upper case and the next
// value of a counter kept per bill type, e.g. BGM_ADJUSTBILL-000001.
package kd.bos.coderule.api;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;

public class ICodeRuleServiceImpl implements ICodeRuleService {

    private static final Map<String, AtomicInteger> COUNTERS = new ConcurrentHashMap<>();

    @Override
    public String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        String type = entityNumber.toUpperCase(Locale.ROOT);
        return String.format("%s-%06d", type, COUNTERS.computeIfAbsent(type, t -> new AtomicInteger()).incrementAndGet());
    }
}
