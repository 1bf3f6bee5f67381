/*
 * Translates a member plus a range choice into a QFilter over the member hierarchy, renders such
 * filters as SQL on a SqlBuilder, and loads view member ids for an edit view. getMemberRangeFilter
 * produces the QFilter. transFilters appends it to an existing WHERE clause through transFilter
 * and transIn, which map property names to column names via FIELDS_MAPPED. queryViewMemberI runs
 * its own SQL.
 */
package kd.epm.eb.common.member.f7;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;

import org.jetbrains.annotations.NotNull;

public class MemberF7Utils {

    /**
     * 转换过滤范围
     *
     * @param memberId      成员
     * @param rangeValue    范围
     * @param members       成员集合
     * @param stats         日志统计
     * @return 过滤条件
     */
    public static QFilter getMemberRangeFilter(Long memberId, int rangeValue, Map<Object, DynamicObject> members, @NotNull LogStats stats) {

        // Returns null, not an empty filter, when the member id or map is missing or the member is
        // not in the map, so callers must check for null.
        if (memberId == null || members == null) {
            return null;
        }

        DynamicObject member = members.get(memberId);
        if (member == null) {
            stats.addInfo("no member. memberId =" + memberId);
            return null;
        }

        RangeEnum range = RangeEnum.getRangeByVal(rangeValue);
        // An unknown range value is logged and treated as ONLY.
        if (range == null) {
            stats.addInfo("range is null. rangeValue =" + rangeValue);
            range = RangeEnum.ONLY;
        }

        QFilter filter = null;
        if (range == RangeEnum.ONLY) {
            filter = new QFilter("id", "=", memberId);
        } else if (range == RangeEnum.DIRECTSUB_EXCLUDE || range == RangeEnum.DIRECTSUB) {
            filter = new QFilter("parent", "=", member.getLong("id"));
            if (range == RangeEnum.DIRECTSUB) {
                filter.or("id", "=", member.getLong("id"));
            }
        } else if (range == RangeEnum.ALL_EXCLUDE || range == RangeEnum.ALL) {
            // Descendants are found by long-number prefix with ! as separator, e.g. member A!B
            // matches A!B!C and A!B!C!D but not A!B itself; ALL adds the member back by id.
            filter = new QFilter("longnumber", "like", member.getString("longnumber") + "!%");
            if (range == RangeEnum.ALL) {
                filter.or("id", "=", member.getLong("id"));
            }
        } else if (range == RangeEnum.PEERS_EXCLUDE || range == RangeEnum.PEERS) {
            // Peers share the member's parent, so the member itself is included unless
            // PEERS_EXCLUDE adds an id inequality.
            filter = new QFilter("parent", "=", member.getLong("parent.id")); //参数是parentID
            if (range == RangeEnum.PEERS_EXCLUDE) {
                filter.and("id", "!=", member.getLong("id"));
            }
        } else if (range == RangeEnum.ALL_DETAIL || range == RangeEnum.ALL_DETAIL_INCLUDE) {
            // Same prefix as ALL but restricted to leaves; ALL_DETAIL_INCLUDE ORs the member in by
            // id.
            filter = new QFilter("longnumber", "like", member.getString("longnumber") + "!%");
            filter.and("isleaf", "=", "1");
            if (range == RangeEnum.ALL_DETAIL_INCLUDE) {
                filter.or("id", "=", member.getLong("id"));
            }
        } else if (range == RangeEnum.ALL_NOTDETAIL) {
            // Descendants that are not leaves; the member itself is never added.
            filter = new QFilter("longnumber", "like", member.getString("longnumber") + "!%");
            filter.and("isleaf", "=", "0");
        }

        // Any range not handled above leaves this null.
        return filter;
    }


    /**
     * 把QFilter 转换成 sqlBuilder
     *
     * @param filter 过滤条件
     * @param sql    SQL构造器
     */
    public static void transFilters(QFilter filter, SqlBuilder sql) {
        if (filter == null || sql == null) {
            return;
        }

        // Prefixes the condition with and, so the SqlBuilder must already hold a WHERE clause.
        sql.append(" and ");

        List<QFilter.QFilterNest> filters = filter.getNests(true);
        if (filters.isEmpty()) {
            transFilter(filter, sql);
        } else {
            // With nested filters the root and each nest are joined by the nest's operator inside
            // one pair of parentheses, e.g. (fparentid =? or fid =?).
            sql.append("(");
            transFilter(filter, sql);
            for (QFilter.QFilterNest nest : filters) {
                sql.append(" " + nest.getOp() + " ");
                transFilter(nest.getFilter(), sql);
            }
            sql.append(")");
        }
    }


    private static void transFilter(QFilter filter, SqlBuilder sql) {
        if (filter == null || sql == null) {
            return;
        }

        // 属性映射为数据库字段名
        String field = FIELDS_MAPPED.get(filter.getProperty());
        if (field == null) {
            field = "f" + filter.getProperty();
        }

        // Any column containing id, such as fid or fparentid, uses 0L as the placeholder for an
        // empty list; other columns use an empty string.
        boolean hasIdField = field.indexOf("id") >= 0;


        if ("in".equals(filter.getCP()) || "not in".equals(filter.getCP())) {


            transIn(filter, sql, field, hasIdField, "not in".equals(filter.getCP()));

        } else {
            // Operator and placeholder are written with no space, e.g. fid =?, and the value is
            // bound as a parameter.
            sql.append(field + " " + filter.getCP() + "?", filter.getValue());
        }
    }

    private static void transIn(QFilter filter, SqlBuilder sql, String field, boolean hasIdField, boolean hasNot) {
        // Only Collection values are accepted; anything else throws IllegalStateException.
        if (filter.getValue() instanceof Collection) {
            Collection _coll = (Collection) filter.getValue();
            // An empty list becomes a single comparison with the placeholder: in turns into = and
            // not in turns into <>.
            if (_coll.isEmpty()) {
                if (hasIdField) {
                    if (hasNot) {
                        sql.append(field + " <> ?", 0L);
                    } else {
                        sql.append(field + " = ?", 0L);
                    }
                } else {
                    if (hasNot) {
                        sql.append(field + " <> ?", "");
                    } else {
                        sql.append(field + " = ?", "");
                    }
                }
            } else {
                if (hasNot) {
                    // not in is expanded to one <> per element joined by and, e.g. [1, 2] gives
                    // fid<>? and fid<>?.
                    boolean hasFirst = true;
                    for (Object _obj : _coll) {
                        if (hasFirst) {
                            hasFirst = false;
                            sql.append(field + "<>?", _obj);
                        } else {
                            sql.append(" and " + field + "<>?", _obj);
                        }
                    }
                } else {
                    sql.appendIn(field, _coll.toArray());
                }
            }
        } else {
            throw new IllegalStateException();
        }
    }


    /**
     * Property-to-column map for names that do not follow the f-prefix rule; filled once when the
     * class loads.
     */
    private static final Map<String, String> FIELDS_MAPPED = new HashMap<>();

    static {
        FIELDS_MAPPED.put("model", "fmodelid");
        FIELDS_MAPPED.put("dataset", "fdatasetid");
        FIELDS_MAPPED.put("parent", "fparentid");
    }

    public static Set<Long> queryViewMemberI(@NotNull Long modelId, Long editViewId) {
        // No edit view gives null rather than an empty set.
        if (IDUtils.isNull(editViewId)) {
            return null;
        }

        SqlBuilder sql = new SqlBuilder();
        // Selects member ids of this model whose view is a child of the edit view and whose
        // membersource is '1'.
        sql.append("select fid from t_eb_viewmember where fmodelid = ? and fviewid in (select fid from t_eb_dimensionview where fparentid = ?) and fmembersource = '1'", modelId, editViewId);

        // The linked set keeps query order and drops duplicate ids.
        Set<Long> viewMemberIds = Sets.newLinkedHashSetWithExpectedSize(1024);
        // try-with-resources closes the DataSet even if reading fails.
        try (DataSet ds = DB.queryDataSet("queryViewMemberId", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    viewMemberIds.add(row.getLong("fid"));
                }
            }
        }

        return viewMemberIds;
    }

}
