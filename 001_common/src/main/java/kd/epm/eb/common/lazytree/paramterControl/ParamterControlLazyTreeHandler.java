/*
 * Fills each organization row with its identity columns plus one boolean column for each
 * registered parameter map. Only the maps given through the three setters are written, and each
 * setter returns this so calls can be chained.
 */
package kd.epm.eb.common.lazytree.paramterControl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.lazytree.LazyTreeHandler;
import kd.epm.eb.common.tree.model.AuthorOrgTreeNode;

/**
 * 控制参数的组织行：组织信息与三个控制参数。参数取组织自己的记录，没有时取最近的有记录的上级组织，
 * 都没有时取上级行的值（根节点行为否）。参数记录按组织编码给出。
 */
public class ParamterControlLazyTreeHandler implements LazyTreeHandler<AuthorOrgTreeNode> {

    private final String billName;

    /**
     * Maps a column key to a map of organization number to flag; as a HashMap it writes the
     * columns in no fixed order.
     */
    private final Map<String, Map<String, Boolean>> params = new HashMap<>(4);

    public ParamterControlLazyTreeHandler(String billName) {
        this.billName = billName;
    }

    public ParamterControlLazyTreeHandler setBalanceMap(Map<String, Boolean> map) {
        params.put("showebbalance", map);
        return this;
    }

    public ParamterControlLazyTreeHandler setCheckMemPermissionMap(Map<String, Boolean> map) {
        params.put("showcheckmempermission", map);
        return this;
    }

    public ParamterControlLazyTreeHandler setBeyondMessageMap(Map<String, Boolean> map) {
        params.put("showbeyondmessage", map);
        return this;
    }

    @Override
    public void fillRow(DynamicObject row, AuthorOrgTreeNode node, DynamicObject parentRow) {
        row.set("orgid", node.getId());
        row.set("orgnumber", node.getNumber());
        row.set("longnumber", node.getLongNumber());
        row.set("administrativeorg", node.getName());
        // The root row gets 0L as its parent; other rows copy the parent row's orgid.
        row.set("parent", parentRow == null ? 0L : parentRow.getLong("orgid"));
        row.set("billname", billName);
        params.forEach((key, map) -> row.set(key, value(map, node, parentRow, key)));
    }

    private static boolean value(Map<String, Boolean> map, AuthorOrgTreeNode node, DynamicObject parentRow, String key) {
        // Splits the long number on "!" and scans from the last segment back. Example: for "A!B!C"
        // with a map holding only B, node C gets B's value because C is checked first and is
        // missing.
        String[] numbers = node.getLongNumber().split("!");
        for (int i = numbers.length - 1; i >= 0; i--) {
            if (map.containsKey(numbers[i])) {
                return map.get(numbers[i]);
            }
        }
        // The fallback reads the parent row's column, which fillRow already filled for the parent,
        // because fill runs on a parent row before its children are inserted.
        return parentRow != null && parentRow.getBoolean(key);
    }
}
