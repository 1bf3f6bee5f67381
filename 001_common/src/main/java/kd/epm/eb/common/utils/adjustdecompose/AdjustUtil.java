/*
 * Validates amount text and turns a dimension combination into a stable key. Custom dimensions
 * whose member is the dimension code plus "None" are dropped, the rest are sorted by code and
 * written as JSON, and the JSON is hashed with MD5; getFilters matches that hash within one model.
 */
package kd.epm.eb.common.utils.adjustdecompose;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 分解调整：金额输入校验、维度组合的文本与摘要
 */
public class AdjustUtil {

    /** 小数位上限 */
    public static final int DECIMAL_LEN = 6;

    /** 整数不超过17位、小数不超过6位，整数部分可带千分位逗号 */
    private static final Pattern NUMBER = Pattern.compile("[-+]?\\d{1,17}(\\.\\d{1," + DECIMAL_LEN + "})?");

    /**
     * Surrounding whitespace and every comma are stripped before matching, so " 1,234.5 " passes,
     * while "1.2345678" fails on its seven decimals.
     */
    public static boolean isNumber(String text) {
        return text != null && NUMBER.matcher(text.trim().replace(",", "")).matches();
    }

    /**
     * 小数点后的位数，没有小数点时为 0
     */
    public static int checkDecimalLen(String text) {
        int dot = text == null ? -1 : text.indexOf('.');
        // The first dot position only detects whether a dot exists; the count comes from the
        // trimmed text, so " 3.14 " gives 2.
        return dot < 0 ? 0 : text.trim().length() - text.trim().indexOf('.') - 1;
    }

    /**
     * 按维度编码排序的 JSON，同一组合总是同一文本
     */
    public static String toJsonString(Map<String, String> dimensions) {
        // Copying into a TreeMap orders the keys, so {B=1, A=2} and {A=2, B=1} give the same JSON
        // and therefore the same digest.
        return JSON.toJSONString(new TreeMap<>(dimensions));
    }

    public static Map<String, String> parseMap(String text) {
        return JSON.parseObject(text, new TypeReference<LinkedHashMap<String, String>>() {
        });
    }

    /**
     * 体系下同一维度组合（去掉取空成员的自定义维度后）的调整记录
     */
    public static QFilter[] getFilters(Long modelId, Map<String, String> dimensions) {
        Map<String, String> key = new HashMap<>(dimensions);
        // This works on a copy, so the caller's map is unchanged. For custom dimension UD1, the
        // pair UD1=UD1None is removed, while a system dimension keeps such a pair.
        key.entrySet().removeIf(e -> isUserdefinedNone(e.getKey(), e.getValue()));
        return new QFilter[]{new QFilter("model", "=", modelId), new QFilter("md5", "=", md5(toJsonString(key)))};
    }

    /**
     * 去掉取空成员（如 UD1None）的自定义维度；系统维度都保留
     */
    public static Map<String, String> removeUserdefinedNoneDimens(Map<String, String> dimensions, IModelCacheHelper modelCache, Long datasetId) {
        Map<String, String> result = new HashMap<>(dimensions);
        // Unlike in getFilters, a pair is dropped here only when the model cache also knows the
        // dimension code.
        result.entrySet().removeIf(e -> modelCache.getDimension(e.getKey()) != null && isUserdefinedNone(e.getKey(), e.getValue()));
        return result;
    }

    private static boolean isUserdefinedNone(String dimNumber, String memberNumber) {
        return SysDimensionEnum.getEnumByNumber(dimNumber) == null && (dimNumber + "None").equals(memberNumber);
    }

    public static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder(32);
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                // Each digest byte becomes two lowercase hex digits, giving 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
