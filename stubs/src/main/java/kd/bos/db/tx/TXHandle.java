// Stand-in for the platform's transaction handle: closing a scope marked for rollback undoes its
// SQL and its changes to the data store.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    final TX.Scope scope;

    TXHandle(TX.Scope scope) {
        this.scope = scope;
    }

    public void markRollback() {
        scope.rollback = true;
    }

    @Override
    public void close() {
        TX.close(this);
    }
}
