/*
 * Wraps an array of member numbers as a value key: two keys are equal when their arrays hold equal
 * strings in the same order.
 */
package kd.epm.eb.common.cache.impl;

import java.io.Serializable;
import java.util.Arrays;

/**
 * 一组成员编码（按维度顺序）作为键，按值比较
 */
public class MembersKey implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The caller's array is stored without copying, so changing it after the key is placed in a
     * hash collection changes its hash code.
     */
    private final String[] members;

    public MembersKey(String[] members) {
        this.members = members;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MembersKey && Arrays.equals(members, ((MembersKey) o).members);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(members);
    }

    @Override
    public String toString() {
        return Arrays.toString(members);
    }
}
