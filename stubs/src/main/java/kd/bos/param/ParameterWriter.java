// Stand-in for the platform's parameter writer: the values go into the bill_parameter object of the
// form id in the data store.
package kd.bos.param;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;

public class ParameterWriter {

    public static void saveBillParameter(String formId, Map<String, Object> params) {
        DynamicObject parameter = ParameterReader.getBillParameter(formId);
        params.forEach(parameter::set);
        DataStore.save(parameter);
    }
}
