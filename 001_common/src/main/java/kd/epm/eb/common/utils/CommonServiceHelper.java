package kd.epm.eb.common.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

public class CommonServiceHelper {

    /**
     * The row's values keyed by the data set's field names.
     */
    public static Map<String, Object> transDataMap(DataSet ds, Row row) {
        String[] fields = ds.getRowMeta().getFieldNames();
        Map<String, Object> map = new HashMap<>(fields.length);
        for (String field : fields) {
            map.put(field, row.get(field));
        }
        return map;
    }
}
