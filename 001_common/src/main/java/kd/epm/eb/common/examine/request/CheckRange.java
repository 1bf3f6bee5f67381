/*
 * Describes one range to check: the report row spec number, a string-to-Long view map and, per
 * dimension, the set of members to check. It is Serializable so it can travel inside the request
 * objects.
 */
package kd.epm.eb.common.examine.request;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

public class CheckRange implements Serializable {

    /**
     * 报告行规格序号
     */
    private int seq;

    private Map<String,Long> viewMap;

    /**
     * key: 维度
     * value: 成员集合
     */
    private Map<String, Set<String>> checkRange;

    /**
     * Leaves both maps null; toLogString then throws NullPointerException until checkRange is set.
     */
    public CheckRange() {
    }

    /**
     * Keeps the caller's maps, not copies.
     */
    public CheckRange(int seq, Map<String,Long> viewMap, Map<String, Set<String>> checkRange) {
        this.seq = seq;
        this.viewMap = viewMap;
        this.checkRange = checkRange;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public Map<String,Long> getViewMap() {
        return viewMap;
    }

    public void setViewMap(Map<String,Long> viewMap) {
        this.viewMap = viewMap;
    }

    public Map<String, Set<String>> getCheckRange() {
        return checkRange;
    }

    public void setCheckRange(Map<String, Set<String>> checkRange) {
        this.checkRange = checkRange;
    }

    @Override
    public String toString() {
        return "{" +
                "seq=" + seq +
                ", viewMap=" + viewMap +
                ", checkRange=" + checkRange +
                '}';
    }

    /**
     * Logs only the member count per dimension; for example, seq 3 with {"A": {x, y}} yields
     * "seq:3,,A:2".
     */
    public String toLogString() {
        StringBuilder sb = new StringBuilder();
        sb.append("seq:").append(seq).append(",");
        checkRange.forEach((k,v)->{
            sb.append(",").append(k).append(":").append(v.size());
        });
        return sb.toString();
    }
}
