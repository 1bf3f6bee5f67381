// Stand-in for the host platform's QFilter: one condition (property, operator, value) plus nested
// conditions joined by and/or. The data store evaluates it in memory; "and" binds tighter than "or",
// a dotted property follows references and entries, and a condition holds when any reached value
// satisfies it. Operators: =, <>, !=, >, >=, <, <=, in, not in, like, not like, is null, is not null.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.orm.DataStore;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property.trim();
        this.cp = cp.trim();
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new QFilterNest("and", filter));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new QFilterNest("or", filter));
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** The joined conditions in order; recursive also lists those joined to them, right after each. */
    public List<QFilterNest> getNests(boolean recursive) {
        List<QFilterNest> list = new ArrayList<>();
        for (QFilterNest nest : nests) {
            list.add(nest);
            if (recursive) {
                list.addAll(nest.getFilter().getNests(true));
            }
        }
        return list;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Evaluates the filter; values gives every value a property path reaches on the row at hand. */
    public boolean test(Function<String, List<Object>> values) {
        boolean any = false;
        boolean group = testSelf(values);
        for (QFilterNest nest : nests) {
            boolean next = nest.getFilter().test(values);
            if ("or".equals(nest.getOp())) {
                any |= group;
                group = next;
            } else {
                group &= next;
            }
        }
        return any || group;
    }

    private boolean testSelf(Function<String, List<Object>> values) {
        String op = cp.toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        List<Object> found = values.apply(property);
        if ("is null".equals(op)) {
            return found.isEmpty() || found.contains(null);
        }
        if ("is not null".equals(op)) {
            return found.stream().anyMatch(v -> v != null);
        }
        for (Object v : found) {
            if (matches(op, DataStore.plain(v))) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(String op, Object v) {
        switch (op) {
            case "=":
            case "==":
                return DataStore.compare(v, value) == 0;
            case "<>":
            case "!=":
                return DataStore.compare(v, value) != 0;
            case ">":
                return v != null && DataStore.compare(v, value) > 0;
            case ">=":
                return v != null && DataStore.compare(v, value) >= 0;
            case "<":
                return v != null && DataStore.compare(v, value) < 0;
            case "<=":
                return v != null && DataStore.compare(v, value) <= 0;
            case "in":
                return valueList().stream().anyMatch(x -> DataStore.compare(v, x) == 0);
            case "not in":
                return valueList().stream().noneMatch(x -> DataStore.compare(v, x) == 0);
            case "like":
                return v != null && likePattern().matcher(v.toString()).matches();
            case "not like":
                return v == null || !likePattern().matcher(v.toString()).matches();
            default:
                throw new UnsupportedOperationException("QFilter operator " + cp);
        }
    }

    private List<Object> valueList() {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
            return list;
        }
        return Collections.singletonList(value);
    }

    private Pattern likePattern() {
        StringBuilder regex = new StringBuilder();
        for (char c : String.valueOf(value).toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property).append(' ').append(cp);
        if (!cp.toLowerCase(Locale.ROOT).contains("null")) {
            boolean many = value instanceof Collection || (value != null && value.getClass().isArray());
            sb.append(' ').append(value instanceof String ? "'" + value + "'" : many ? valueList() : value);
        }
        for (QFilterNest nest : nests) {
            sb.append(' ').append(nest.getOp()).append(" (").append(nest.getFilter()).append(')');
        }
        return sb.toString();
    }

    public static class QFilterNest implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
