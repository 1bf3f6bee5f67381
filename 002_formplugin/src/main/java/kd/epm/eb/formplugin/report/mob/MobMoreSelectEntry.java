/*
 * Serializable holder for a mobile selection: a list of column items, a unit name and a
 * String-to-String map of dimension members, exposed through plain accessors. Getters return the
 * stored list and map directly, so changes made through them affect this object; toString quotes
 * unitName and prints the collections through their own toString.
 */
package kd.epm.eb.formplugin.report.mob;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class MobMoreSelectEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<String> colItem;

    private String unitName;

    private Map<String, String> dimMemberMap;

    public List<String> getColItem() {
        return colItem;
    }

    public void setColItem(List<String> colItem) {
        this.colItem = colItem;
    }

    public String getUnitName() {
        return unitName;
    }

    public void setUnitName(String unitName) {
        this.unitName = unitName;
    }

    public Map<String, String> getDimMemberMap() {
        return dimMemberMap;
    }

    public void setDimMemberMap(Map<String, String> dimMemberMap) {
        this.dimMemberMap = dimMemberMap;
    }

    @Override
    public String toString() {
        return "MobMoreSelectEntry{" +
                "colItem=" + colItem +
                ", unitName='" + unitName + '\'' +
                ", dimMemberMap=" + dimMemberMap +
                '}';
    }
}
