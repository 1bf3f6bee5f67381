/*
 * Holds an ordered, growing list of member ranges; getMemberRange reads by position and throws
 * IndexOutOfBoundsException for an index outside 0 to size minus one.
 */
package kd.epm.eb.common.execanalyse;

import java.util.ArrayList;
import java.util.List;

/**
 * 拆分因子
 */
public class SplitDimRange {

    private final List<SplitMemberRange> memberRanges = new ArrayList<>(16);

    public void addMemberRange(SplitMemberRange memberRange){
        memberRanges.add(memberRange);
    }

    public List<SplitMemberRange> getMemberRanges() {
        return memberRanges;
    }

    public SplitMemberRange getMemberRange(int index){
        return memberRanges.get(index);
    }

}
