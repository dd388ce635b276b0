/*
 * Stand-in for the host platform's QFilter: a condition on one property (=, !=, <, <=, >, >=, in),
 * joined with and(). Values compare loosely: a referenced object by its id, true/false as "1"/"0",
 * a char as its text, numbers by value and dates as dates.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import standin.DataStore;

public class QFilter {
    private static final Pattern EXPRESSION = Pattern.compile("\\s*(\\S+?)\\s*(!=|>=|<=|=|<|>)\\s*(\\S+)\\s*");
    private static final Pattern JOIN = Pattern.compile(
            "\\s*inner join (\\w+) (\\w+) on \\2\\.(\\w+) = \\w+\\.fid and \\2\\.(\\w+) in \\(.*", Pattern.CASE_INSENSITIVE);

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();
    /** The left-hand literal of a filter made by of(). */
    private Object literal;
    /** The table, its data and org columns, and the org ids of a filter made by joinSQL(). */
    private String[] join;
    private Object[] joinParams;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    /** A condition between two literals, such as "1!=1". */
    public static QFilter of(String expression, Object... params) {
        Matcher matcher = EXPRESSION.matcher(expression);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("unsupported filter: " + expression);
        }
        QFilter filter = new QFilter(null, matcher.group(2), matcher.group(3));
        filter.literal = matcher.group(1);
        return filter;
    }

    /** A record matches when the joined table holds a row naming its id and one of the org ids. */
    public static QFilter joinSQL(String entityName, String sql, Object... params) {
        Matcher matcher = JOIN.matcher(sql);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("unsupported join: " + sql);
        }
        QFilter filter = new QFilter(null, "=", null);
        filter.join = new String[] { matcher.group(1), matcher.group(3), matcher.group(4) };
        filter.joinParams = params;
        return filter;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] { this };
    }

    /** The property names this filter reads, its and() filters included. */
    public void collectProperties(List<String> into) {
        if (property != null) {
            into.add(property);
        }
        for (QFilter filter : ands) {
            filter.collectProperties(into);
        }
    }

    public boolean test(DynamicObject record) {
        boolean matches;
        if (join != null) {
            matches = DataStore.records(join[0]).stream()
                    .anyMatch(row -> compare(row.get(join[1]), "=", record.get("id"))
                            && compare(row.get(join[2]), "in", joinParams));
        } else {
            matches = compare(literal != null ? literal : record.get(property), cp, value);
        }
        return matches && ands.stream().allMatch(filter -> filter.test(record));
    }

    private static boolean compare(Object left, String cp, Object right) {
        if ("in".equals(cp)) {
            Collection<?> options = right instanceof Collection ? (Collection<?>) right : Arrays.asList((Object[]) right);
            return options.stream().anyMatch(option -> compare(left, "=", option));
        }
        Object l = normalize(left);
        Object r = normalize(right);
        if (l == null || r == null) {
            return "=".equals(cp) ? Objects.equals(l, r) : "!=".equals(cp) && !Objects.equals(l, r);
        }
        int order;
        if (l instanceof Date && r instanceof Date) {
            order = ((Date) l).compareTo((Date) r);
        } else if (l instanceof BigDecimal || r instanceof BigDecimal) {
            try {
                order = new BigDecimal(l.toString()).compareTo(new BigDecimal(r.toString()));
            } catch (NumberFormatException e) {
                order = l.toString().compareTo(r.toString());
            }
        } else {
            order = l.toString().compareTo(r.toString());
        }
        switch (cp) {
        case "=":
            return order == 0;
        case "!=":
            return order != 0;
        case "<":
            return order < 0;
        case "<=":
            return order <= 0;
        case ">":
            return order > 0;
        case ">=":
            return order >= 0;
        default:
            throw new IllegalArgumentException("unsupported compare: " + cp);
        }
    }

    private static Object normalize(Object value) {
        if (value instanceof DynamicObject) {
            return normalize(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        return value instanceof Character ? value.toString() : value;
    }
}
