// Stand-in for the platform's transaction manager. requiresNew opens a scope of its own, required
// joins the open one (or opens one). A scope keeps a savepoint per database it touches and a
// snapshot of the data store; when it closes marked for rollback both are restored.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;

public class TX {

    private static final Deque<Scope> SCOPES = new ArrayDeque<>();

    static final class Scope {
        boolean rollback;
        int handles = 1;
        final Map<String, List<DynamicObject>> store = DataStore.snapshot();
        final Map<Connection, Savepoint> savepoints = new HashMap<>();
    }

    public static TXHandle required() {
        return required(null);
    }

    public static synchronized TXHandle required(String name) {
        if (SCOPES.isEmpty()) {
            return requiresNew(name);
        }
        SCOPES.peek().handles++;
        return new TXHandle(SCOPES.peek());
    }

    public static TXHandle requiresNew() {
        return requiresNew(null);
    }

    public static synchronized TXHandle requiresNew(String name) {
        Scope scope = new Scope();
        SCOPES.push(scope);
        return new TXHandle(scope);
    }

    /** Called before SQL runs on a database: every open scope gets its savepoint there. */
    public static synchronized void touch(String route, Connection conn) {
        try {
            for (Scope scope : SCOPES) {
                if (!scope.savepoints.containsKey(conn)) {
                    scope.savepoints.put(conn, conn.setSavepoint());
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    static synchronized void close(TXHandle handle) {
        Scope scope = handle.scope;
        if (--scope.handles > 0) {
            return;
        }
        SCOPES.remove(scope);
        if (!scope.rollback) {
            return;
        }
        try {
            for (Map.Entry<Connection, Savepoint> e : scope.savepoints.entrySet()) {
                e.getKey().rollback(e.getValue());
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        DataStore.restore(scope.store);
    }
}
