// Stand-in for the platform's algo DataSet: a forward-only list of rows; hasNext and isEmpty read
// nothing away, copy gives the rows not yet read.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSet implements Iterable<Row>, AutoCloseable {

    private final List<Row> rows;

    private int position;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    public static DataSet of(List<Map<String, Object>> maps) {
        List<Row> rows = new ArrayList<>();
        maps.forEach(m -> rows.add(new Row(m)));
        return new DataSet(rows);
    }

    public boolean hasNext() {
        return position < rows.size();
    }

    public Row next() {
        return rows.get(position++);
    }

    public boolean isEmpty() {
        return !hasNext();
    }

    public DataSet copy() {
        return new DataSet(new ArrayList<>(rows.subList(position, rows.size())));
    }

    public GroupbyDataSet groupBy(String[] groupFields) {
        return new GroupbyDataSet(groupFields);
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return DataSet.this.next();
            }
        };
    }

    /**
     * Closing only moves the read position to the end, so hasNext gives false afterwards and
     * nothing is released, unlike the platform, which frees the query's resources.
     */
    @Override
    public void close() {
        position = rows.size();
    }

    /** The grouping step: finish gives one row per distinct value of the group fields. */
    public class GroupbyDataSet {

        private final String[] fields;

        GroupbyDataSet(String[] fields) {
            this.fields = fields;
        }

        /**
         * Only the group fields reach the result: this stub offers no sum, count or other
         * aggregate, which the platform's grouping adds as columns before finish.
         */
        public DataSet finish() {
            Map<List<Object>, Row> groups = new LinkedHashMap<>();
            while (hasNext()) {
                Row row = next();
                List<Object> key = new ArrayList<>();
                Map<String, Object> values = new LinkedHashMap<>();
                for (String field : fields) {
                    key.add(row.get(field));
                    values.put(field, row.get(field));
                }
                groups.putIfAbsent(key, new Row(values));
            }
            return new DataSet(new ArrayList<>(groups.values()));
        }
    }
}
