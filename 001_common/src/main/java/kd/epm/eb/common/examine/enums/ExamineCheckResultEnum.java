/*
 * Ranks examine outcomes by an int index, from NoExamine (0) up to NoPass (3). getEnumByIndex maps
 * a stored index back to its constant, and worse compares two outcomes by that index.
 */
package kd.epm.eb.common.examine.enums;

/**
 * 勾稽校验结果，index越大结果越差
 */
public enum ExamineCheckResultEnum {
    NoExamine(0),
    Pass(1),
    Warning(2),
    NoPass(3);

    private final int index;

    ExamineCheckResultEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public static ExamineCheckResultEnum getEnumByIndex(int index) {
        for (ExamineCheckResultEnum e : ExamineCheckResultEnum.values()) {
            if (e.getIndex() == index) {
                return e;
            }
        }
        // Any index outside 0 to 3 fails with a RuntimeException instead of returning null.
        throw new RuntimeException("ExamineCheckResultEnum error index:" + index);
    }

    /**
     * candidate是否比current更差；current为空时任何结果都更差
     */
    public static boolean worse(ExamineCheckResultEnum current, ExamineCheckResultEnum candidate) {
        if (current == null) {
            return candidate != null;
        }
        // Example: a current value of Warning (2) and a candidate of NoPass (3) give true. A null
        // candidate is never worse, and equal indexes give false.
        return candidate != null && candidate.getIndex() > current.getIndex();
    }
}
