/*
 * Walks the combinations like an odometer, with the last dimension changing fastest. Every
 * dimension must be added before the first hasNext, because that call sizes the index array.
 * hasNext must also come before the first next.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 各维度成员的组合（笛卡尔积），next 每次返回一个新数组，按维度加入的顺序
 */
public class DimMembers {

    private final List<String> dimensions = new ArrayList<>(16);

    private final List<List<String>> members = new ArrayList<>(16);

    private int[] index;

    private boolean done;

    public void addMembers(String dimension, List<String> dimMembers) {
        dimensions.add(dimension);
        members.add(dimMembers);
    }

    public List<String> getDimensions() {
        return dimensions;
    }

    public boolean hasNext() {
        if (index == null) {
            index = new int[members.size()];
            // No dimensions at all, or any dimension with no members, means there is no
            // combination.
            done = members.isEmpty() || members.stream().anyMatch(List::isEmpty);
        }
        return !done;
    }

    public String[] next() {
        String[] combination = new String[members.size()];
        for (int i = 0; i < combination.length; i++) {
            combination[i] = members.get(i).get(index[i]);
        }
        int i = index.length - 1;
        // Steps the last position and carries left on overflow; e.g. sizes [2, 3] at [0, 2] become
        // [1, 0], and a carry past the first dimension sets done.
        while (i >= 0 && ++index[i] == members.get(i).size()) {
            index[i--] = 0;
        }
        done = i < 0;
        return combination;
    }
}
