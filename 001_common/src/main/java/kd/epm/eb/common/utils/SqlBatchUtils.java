package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.epm.eb.common.constant.BgBaseConstant;

public class SqlBatchUtils {

    /**
     * "?,?,...,?" with size placeholders, for an "in (...)" list.
     */
    public static String getBatchParamsSql(int size) {
        return String.join(",", Collections.nCopies(size, "?"));
    }

    /**
     * Runs the sql once per batch of params, a batch being as large as the sql's placeholder count;
     * the last batch is filled up with nulls. Rows of all batches are returned together.
     */
    public static List<Map<String, Object>> batchQuery(String sql, List<?> params) {
        // Counts every '?' in sql, including any inside string literals. For example, "in (?,?,?)"
        // gives 3.
        int batchSize = sql.length() - sql.replace("?", "").length();
        List<Map<String, Object>> result = new ArrayList<>();
        // With no params, no query runs and the result is empty.
        for (int start = 0; start < params.size(); start += batchSize) {
            // The batch has a fixed size so it always matches the placeholder count. With 7 params
            // in batches of 3, the last batch is [p7, null, null].
            Object[] batch = new Object[batchSize];
            List<?> part = params.subList(start, Math.min(start + batchSize, params.size()));
            for (int i = 0; i < part.size(); i++) {
                batch[i] = part.get(i);
            }
            try (DataSet ds = DB.queryDataSet("SqlBatchUtils.batchQuery", BgBaseConstant.epm, sql, batch)) {
                for (Row row : ds) {
                    result.add(CommonServiceHelper.transDataMap(ds, row));
                }
            }
        }
        return result;
    }
}
