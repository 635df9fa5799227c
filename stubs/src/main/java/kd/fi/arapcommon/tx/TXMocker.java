// Replacement for the shared AR/AP library's TXMocker: transaction handles from TX.
package kd.fi.arapcommon.tx;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

public class TXMocker {

    public static TXHandle required() {
        return TX.required();
    }

    public static TXHandle requiresNew(String name) {
        return TX.requiresNew(name);
    }
}
