// Replacement for the shared AR/AP library's mutual-exclusion control: a bill id of an entity is
// held for an operation by one thread; another thread asking for it is refused.
package kd.fi.arapcommon.service.concurrency;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;

public class ConcurrencyCtrlUtil {

    private static final Map<String, Thread> HOLDERS = new ConcurrentHashMap<>();

    public static void addCtrlInTX(String entity, String operation, Set<Long> ids, boolean mutex) {
        for (Long id : ids) {
            Thread holder = HOLDERS.putIfAbsent(entity + "/" + operation + "/" + id, Thread.currentThread());
            if (mutex && holder != null && holder != Thread.currentThread() && holder.isAlive()) {
                throw new KDBizException(String.format("%s %s is being handled by another operation (%s).", entity, id, operation));
            }
        }
    }
}
