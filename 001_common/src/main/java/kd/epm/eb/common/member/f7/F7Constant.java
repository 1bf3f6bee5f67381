/*
 * Shared keys and fixed values for the member F7 selector: page-cache keys, form control keys,
 * field names used in member queries and node data, index positions, node type codes, and the
 * dimension sets that get name-based display. Only constants and two statically filled sets are
 * defined here; there is no behaviour.
 */
package kd.epm.eb.common.member.f7;

import java.util.HashSet;
import java.util.Set;

import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 成员F7常量
 */
public class F7Constant {

    /**
     * F7视图参数
     */
    public static final String F7_PARAMETER = "Member_F7_Param";

    /**
     * Page-cache keys; each must be unique within a page, or entries stored under it overwrite
     * each other.
     */
    public static final String F7_CACHE = "Member_F7_Cache";

    public static final String F7_CACHE_VERSION = "Member_F7_Cache_Version";

    public static final String NODE_CACHE_SELECT = "NODE_MEMBER_CACHE_SELECT";

    public static final String LIST_CACHE_SELECT = "LIST_MEMBER_CACHE_SELECT";

    public static final String TREE_CACHE_SEARCH = "TREE_CACHE_SEARCH";

    public static final String PROPERTY_CACHE_SEARCH = "PROPERTY_CACHE_SEARCH";

    public static final String F7_VIEW = "view";

    /**
     * Holds the F7_VIEW key plus viewpanel, so both controls can be shown or hidden together.
     */
    public static final String[] F7_VIEW_SHOW = new String[]{F7_VIEW, "viewpanel"};

    public static final String LEAF_TREE = "lefttree";

    public static final String LEAF_TREE_PROPERTY = "treeproperty";

    public static final String LEAF_TREE_PROPERTY_AP = "tabproperty";

    public static final String CHECKBOX_SHOW_DISABLE = "cbshowdisable";

    public static final String CHECKBOX_CHILDREN = "cbchildren";

    public static final String COMBO_SHOW_TYPE = "showtype";

    public static final String COMBO_SHOW_SCOPE = "showscope";

    public static final String SEARCH_LIST = "searchlist";

    public static final String SEARCH_LIST_UP = "listup";

    public static final String SEARCH_LIST_DOWN = "listdown";

    /**
     * 设置筛选的列表
     */
    public static final String ENTRY_LIST = "billlistap";

    /**
     * 可选列表
     */
    public static final String ENTRY_VIEW_LIST = "viewmembers";

    /**
     * 变动方案列表
     */
    public static final String VAR_LIST = "entryentity";

    /**
     * 筛选范围列表
     */
    public static final String RANGE_LIST = "entryentity";

    /**
     * 成员筛选F7
     */
    public static final String RIGHT_F7SELECT = "rightselect";

    /**
     * Control keys for the tree search box and its up and down buttons; the property search keys
     * below follow the same pattern.
     */
    public static final String SEARCH_TREE = "treesearch";

    public static final String BTN_TREE_SEARCH_UP = "treeup";

    public static final String BTN_TREE_SEARCH_DOWN = "treedown";

    public static final String SEARCH_PROPERTY = "propertysearch";

    public static final String BTN_PROPERTY_SEARCH_UP = "propertyup";

    public static final String BTN_PROPERTY_SEARCH_DOWN = "propretydown";

    /**
     * Action button keys; they are compared with the clicked control's key, so each value must
     * match the form exactly.
     */
    public static final String BTN_SUBMIT = "btn_sure";

    public static final String BTN_CANCEL = "btncancel";

    public static final String BTN_MOVE_UP = "btn_moveup";

    public static final String BTN_MOVE_DOWN = "btn_movedown";

    public static final String BTN_REMOVE = "btn_remove";

    public static final String BTN_CLEAR_SELECTED = "btn_clearselected";

    public static final String PARENT_MEMBER = "parent";

    public static final String CHECK_BOX_FLOAT = "chkfloat";

    public static final String CHECK_BOX_ADDNEW = "chkaddnew";

    /**
     * 左侧树的 数据缓存
     */
    public static final String CACHE_TREE_MEMBER_NODE_DATA = "CACHE_F7_TREE_MEMBER_NODE_DATA";
    /**
     * Page-cache keys for tree node data per tree type, for the full and selected trees, and for
     * the current list row index.
     */
    public static final String CACHE_TREE_VAR_NODE_DATA = "CACHE_F7_TREE_VAR_NODE_DATA";
    public static final String CACHE_TREE_PROPERTY_NODE_DATA = "CACHE_TREE_PROPERTY_NODE_DATA";
    public static final String CACHE_TREE_ALL = "CACHE_TREE_ALL";
    public static final String CACHE_TREE_SELECTED = "CACHE_TREE_SELECTED";
    public static final String CACHE_LIST_ROW_INDEX = "CACHE_LIST_ROW_INDEX";

    /**
     * Comma-separated select list for dimension queries.
     */
    public static final String DIMENSION_FIELDS = "id,name,number,membermodel,shortnumber";
    public static final String DEFAULT_FIELD_ID = "id";
    public static final String DEFAULT_FIELD_M_ID = "mid";
    public static final String DEFAULT_FIELD_NUMBER = "number";
    public static final String DEFAULT_FIELD_NAME = "name";
    public static final String DEFAULT_FIELD_MEMBER_ID = "memberid";
    public static final String DEFAULT_FIELD_PARENT_ID = "pid";
    /**
     * Unlike pid above, this is a dotted path to the parent's id.
     */
    public static final String DEFAULT_FIELD_PARENT = "parent.id";
    public static final String DEFAULT_FIELD_SCOPE = "scope";
    public static final String DEFAULT_FIELD_VIEW_ID = "viewid";
    public static final String DEFAULT_FIELD_TYPE = "type";
    public static final String DEFAULT_FIELD_USE = "use";
    public static final String DEFAULT_SOURCE_FIELD = "membersource";
    public static final String DEFAULT_LEAF_FIELD = "isleaf";
    public static final String DEFAULT_FIELD_LONG_NUMBER = "longnumber";
    public static final String DEFAULT_FIELD_PROP_ID= "propid";
    public static final String DEFAULT_FIELD_PROP_NUMBER= "propnumber";
    public static final String DEFAULT_FIELD_PROP_NAME= "propname";
    public static final String DEFAULT_FIELD_HAS_AGG = "isagg";

    public static final String DEFAULT_CAN_CHECKED = "chk";
    public static final String DEFAULT_LONG_NAME = "lna";

    /**
     * Order matters: F7TreeUtils.nodeShowType joins the values in this order, so a node shows
     * number then name, e.g. 1001 Cash.
     */
    public static final String[] DEFAULT_SHOW_FIELDS = new String[]{DEFAULT_FIELD_NUMBER, DEFAULT_FIELD_NAME};

    public static final String[] SHOW_NUMBER = new String[]{DEFAULT_FIELD_NUMBER};

    public static final String[] SHOW_NAME = new String[]{DEFAULT_FIELD_NAME};

    /**
     * 固定的变动方案的属性ID
     */
    public static final Long VAR_TYPE_ID = 1111222233334444555L;
    /**
     * Fixed ids held as boxed Long values; compare them with equals, since == on values outside
     * the small Long cache compares references.
     */
    public static final Long MULTI_VAR_ID = 1111222233334444666L;
    public static final Long SINGLE_VAR_ID = 1111222233334444777L;


    public static final String PROPERTY_KEY = "property_";
    /**
     * Positions 0 to 5 of one shared layout; changing a value shifts what every reader of that
     * index gets.
     */
    public static final int ID_INDEX = 0;
    public static final int NUMBER_INDEX = 1;
    public static final int NAME_INDEX = 2;
    public static final int SCOPE_INDEX = 3;
    public static final int TYPE_INDEX = 4;
    public static final int LONGNUMBER_INDEX = 5;

    /**
     * One-letter codes that tell member, var and property entries apart; they must stay distinct.
     */
    public static final String TYPE_INDEX_MEMBER = "A";
    public static final String TYPE_INDEX_VAR = "B";
    public static final String TYPE_INDEX_PROPERTY = "C";


    /**
     * A mutable set filled once in the static block below; both this set and SHOW_NAME_DIMS hold
     * the Entity and Account dimension numbers.
     */
    public static final Set<String> SHOW_SIMPLE_NAME_DIMS = new HashSet<String>();

    static {
        SHOW_SIMPLE_NAME_DIMS.add(SysDimensionEnum.Entity.getNumber());
        SHOW_SIMPLE_NAME_DIMS.add(SysDimensionEnum.Account.getNumber());
    }


    /**
     * Same content as SHOW_SIMPLE_NAME_DIMS but a separate instance, so changing one leaves the
     * other as it is.
     */
    public static final Set<String> SHOW_NAME_DIMS = new HashSet<String>();

    static {
        SHOW_NAME_DIMS.add(SysDimensionEnum.Entity.getNumber());
        SHOW_NAME_DIMS.add(SysDimensionEnum.Account.getNumber());
    }

}
