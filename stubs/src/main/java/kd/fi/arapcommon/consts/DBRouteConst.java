// Replacement for the shared AR/AP library's database routes.
package kd.fi.arapcommon.consts;

import kd.bos.db.DBRoute;

public class DBRouteConst {

    public static final DBRoute AP = new DBRoute("ap");
}
