// Stand-in for the platform's sharding filter type.
package kd.bos.xdb.sharding.sql;

public enum FilterType {
    in_range
}
