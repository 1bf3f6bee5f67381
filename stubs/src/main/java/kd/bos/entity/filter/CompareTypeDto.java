// Stand-in for the host platform's CompareTypeDto: one comparison a filter column offers (id, name, QFilter operator);
// holds the stand-in's catalogue of comparisons per property type. Relative ones (today, current user...) have no operator here.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class CompareTypeDto {

    private static final CompareTypeDto EQ = new CompareTypeDto("67", "等于", "=");
    private static final CompareTypeDto NE = new CompareTypeDto("83", "不等于", "!=");
    private static final CompareTypeDto LIKE = new CompareTypeDto("59", "包含", "like");
    private static final CompareTypeDto GT = new CompareTypeDto("10", "大于", ">");
    private static final CompareTypeDto GE = new CompareTypeDto("11", "大于或等于", ">=");
    private static final CompareTypeDto LT = new CompareTypeDto("12", "小于", "<");
    private static final CompareTypeDto LE = new CompareTypeDto("13", "小于或等于", "<=");
    private static final CompareTypeDto IN = new CompareTypeDto("17", "等于任意一个", "in");
    private static final CompareTypeDto NULL = new CompareTypeDto("36", "为空", "is null");
    private static final CompareTypeDto NOT_NULL = new CompareTypeDto("37", "不为空", "is not null");
    private static final CompareTypeDto TODAY = new CompareTypeDto("-1", "今天", null);
    private static final CompareTypeDto THIS_WEEK = new CompareTypeDto("-2", "本周", null);
    private static final CompareTypeDto THIS_MONTH = new CompareTypeDto("-3", "本月", null);
    private static final CompareTypeDto THIS_YEAR = new CompareTypeDto("-4", "本年", null);
    private static final CompareTypeDto CURRENT_USER = new CompareTypeDto("106", "当前用户", null);
    private static final CompareTypeDto CURRENT_ORG = new CompareTypeDto("109", "当前组织", null);

    private static final List<CompareTypeDto> ALL = Arrays.asList(EQ, NE, LIKE, GT, GE, LT, LE, IN, NULL, NOT_NULL,
            TODAY, THIS_WEEK, THIS_MONTH, THIS_YEAR, CURRENT_USER, CURRENT_ORG);

    private final String id;
    private final String name;
    private final String operator;

    public CompareTypeDto(String id, String name, String operator) {
        this.id = id;
        this.name = name;
        this.operator = operator;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getOperator() {
        return operator;
    }

    /** The comparisons a column of the given property value type offers. */
    public static List<CompareTypeDto> of(Class<?> propertyType) {
        if (propertyType == String.class) {
            return new ArrayList<>(Arrays.asList(EQ, NE, LIKE, NULL, NOT_NULL));
        }
        if (propertyType == Boolean.class || propertyType == boolean.class) {
            return new ArrayList<>(Arrays.asList(EQ, NE));
        }
        if (Date.class.isAssignableFrom(propertyType)) {
            return new ArrayList<>(Arrays.asList(EQ, NE, GT, GE, LT, LE, NULL, NOT_NULL, TODAY, THIS_WEEK, THIS_MONTH, THIS_YEAR));
        }
        if (Number.class.isAssignableFrom(propertyType) || propertyType.isPrimitive()) {
            return new ArrayList<>(Arrays.asList(EQ, NE, GT, GE, LT, LE, NULL, NOT_NULL));
        }
        // references to other entities
        return new ArrayList<>(Arrays.asList(EQ, NE, IN, NULL, NOT_NULL, CURRENT_USER, CURRENT_ORG));
    }

    public static CompareTypeDto get(String id) {
        for (CompareTypeDto type : ALL) {
            if (type.id.equals(id)) {
                return type;
            }
        }
        return null;
    }
}
