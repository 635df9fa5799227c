// Replacement for the shared AR/AP library's idempotency helper: each write-back row gets a key
// of its own, so a repeated send of the same row can be recognised.
package kd.fi.arapcommon.helper;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public class IdempotentParamHelper {

    public static void addIdempotentParam(List<Map<String, Object>> rows) {
        rows.forEach(row -> row.putIfAbsent("idempotentkey", UUID.randomUUID().toString()));
    }
}
