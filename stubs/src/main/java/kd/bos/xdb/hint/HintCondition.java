// Stand-in for the platform's sharding hint condition; the single H2 database needs no routing.
package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.sql.FilterType;

public class HintCondition {

    public HintCondition(String field, FilterType type, Object values) {
    }
}
