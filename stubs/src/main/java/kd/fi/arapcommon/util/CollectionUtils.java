// Replacement for the shared AR/AP library's CollectionUtils: consecutive batches of a collection.
package kd.fi.arapcommon.util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class CollectionUtils {

    public static <T> void batchHandleCollection(Iterable<T> source, int batchSize, Consumer<List<T>> handler) {
        List<T> batch = new ArrayList<>(batchSize);
        for (T item : source) {
            batch.add(item);
            if (batch.size() >= batchSize) {
                handler.accept(batch);
                batch = new ArrayList<>(batchSize);
            }
        }
        if (!batch.isEmpty()) {
            handler.accept(batch);
        }
    }
}
