package kd.bos.algo;

import java.util.Date;
import java.util.Map;

/**
 * Stand-in for the platform's data set row: the values of one row by column name.
 */
public class Row {
    private final Map<String, Object> values;

    Row(Map<String, Object> values) {
        this.values = values;
    }

    public Long getLong(String field) {
        Object value = values.get(field);
        return value == null ? null : ((Number) value).longValue();
    }

    public Date getDate(String field) {
        return (Date) values.get(field);
    }

    public String getString(String field) {
        Object value = values.get(field);
        return value == null ? null : value.toString();
    }

    public Boolean getBoolean(String field) {
        return (Boolean) values.get(field);
    }
}
