// Replacement for the shared AR/AP library's initial settings of an org: its object of the init
// entity (ap_init) in the data store, with exratetable, currentdate and startdate.
package kd.fi.arapcommon.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class InitHelper {

    private final DynamicObject init;

    public InitHelper(long orgId, String initEntity) {
        DynamicObject found = BusinessDataServiceHelper.loadSingleFromCache(initEntity, new QFilter[]{new QFilter("org", "=", orgId)});
        this.init = found == null ? BusinessDataServiceHelper.newDynamicObject(initEntity) : found;
    }

    public DynamicObject getExrateTable() {
        return init.getDynamicObject("exratetable");
    }

    public Date getCurrentDate() {
        return init.getDate("currentdate");
    }

    public Date getStartDate() {
        return init.getDate("startdate") == null ? new Date() : init.getDate("startdate");
    }
}
