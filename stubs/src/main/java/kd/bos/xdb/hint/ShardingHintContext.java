// Stand-in for the platform's sharding hint scope; the single H2 database needs no routing.
package kd.bos.xdb.hint;

public class ShardingHintContext implements AutoCloseable {

    public static ShardingHintContext createAndSet(String table, HintCondition... conditions) {
        return new ShardingHintContext();
    }

    @Override
    public void close() {
    }
}
