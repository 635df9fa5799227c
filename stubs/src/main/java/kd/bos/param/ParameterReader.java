// Stand-in for the platform's parameter reader: a bill's parameters are the bill_parameter object
// of its form id in the data store (a blank one when there is none).
package kd.bos.param;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public class ParameterReader {

    public static DynamicObject getBillParameter(String formId) {
        List<DynamicObject> found = DataStore.load("bill_parameter", new QFilter[]{new QFilter("formid", "=", formId)});
        if (!found.isEmpty()) {
            return found.get(0);
        }
        DynamicObject blank = DataStore.newObject("bill_parameter");
        blank.set("formid", formId);
        return blank;
    }
}
