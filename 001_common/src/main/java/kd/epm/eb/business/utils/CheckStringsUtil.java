/*
 * Checks that a code is made only of ASCII letters and digits.
 */
package kd.epm.eb.business.utils;

import java.util.regex.Pattern;

/**
 * 编码、名称的字符校验
 */
public class CheckStringsUtil {

    private static final Pattern NUMBER_PATTERN = Pattern.compile("[A-Za-z0-9]+");

    /**
     * 只含半角字母和半角数字
     */
    public static boolean checkAllowNumStart(String number) {
        // Null and empty strings fail; the whole string must match.
        return number != null && NUMBER_PATTERN.matcher(number).matches();
    }
}
