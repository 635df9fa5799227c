/*
 * Static pass-throughs to TX that hand back its transaction handles unchanged; the named overload
 * forwards the name to TX.required.
 */
package kd.fi.ap.util;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

/**
 * 应付事务入口：required 加入当前事务（没有则新开），requiresNew 总是新开事务
 */
public class TxInvoker {

    public static TXHandle required() {
        return TX.required();
    }

    public static TXHandle required(String name) {
        return TX.required(name);
    }

    public static TXHandle requiresNew() {
        return TX.requiresNew();
    }
}
