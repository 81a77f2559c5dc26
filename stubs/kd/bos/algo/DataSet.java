package kd.bos.algo;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the platform's data set: the rows of a query, read once from the start; copy()
 * reads them again. filter() takes the one form that the upgrade writes, "COLUMN = number".
 */
public class DataSet {
    private static final Pattern EQUALS_NUMBER = Pattern.compile("(\\w+)\\s*=\\s*(-?\\d+)");

    private final List<Row> rows;
    private int position;

    public DataSet(ResultSet rs) throws SQLException {
        this(new ArrayList<>());
        ResultSetMetaData meta = rs.getMetaData();
        while (rs.next()) {
            Map<String, Object> values = new HashMap<>();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                values.put(meta.getColumnLabel(i).toUpperCase(), rs.getObject(i));
            }
            rows.add(new Row(values));
        }
    }

    private DataSet(List<Row> rows) {
        this.rows = rows;
    }

    public DataSet copy() {
        return new DataSet(rows);
    }

    public DataSet filter(String expression) {
        Matcher matcher = EQUALS_NUMBER.matcher(expression.trim());
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Unsupported filter: " + expression);
        }
        long value = Long.parseLong(matcher.group(2));
        List<Row> kept = new ArrayList<>();
        for (Row row : rows.subList(position, rows.size())) {
            Long field = row.getLong(matcher.group(1));
            if (field != null && field == value) {
                kept.add(row);
            }
        }
        return new DataSet(kept);
    }

    public boolean hasNext() {
        return position < rows.size();
    }

    public Row next() {
        return rows.get(position++);
    }

    /** The rows are held in memory, so there is nothing to release. */
    public void close() {
    }
}
