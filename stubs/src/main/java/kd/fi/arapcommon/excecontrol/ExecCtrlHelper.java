// Replacement for the shared AR/AP library's execution control. Controls are ap_execcontrol
// objects of the data store: number, entity, operation, ctrltype ("normal" or "custom"), enable,
// plugin (an IOthersExecCtrlService class) and datafilterjson_tag.
package kd.fi.arapcommon.excecontrol;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.dev.BeanFactory;

public class ExecCtrlHelper {

    private static final String ENTITY = "ap_execcontrol";

    public static DynamicObject[] getNormalExecControl(String entityKey, String opName) {
        return BusinessDataServiceHelper.load(ENTITY, null, new QFilter[]{new QFilter("entity", "=", entityKey),
                new QFilter("operation", "=", opName), new QFilter("ctrltype", "=", "normal"), new QFilter("enable", "=", Boolean.TRUE)});
    }

    /** Runs the enabled custom controls of a number on the bills; any failing bill stops the operation. */
    public static void execCustomizeCtrlService(String ctrlNumber, Object operation, Set<Long> billIds) {
        Map<Long, String> failures = new TreeMap<>();
        for (DynamicObject control : BusinessDataServiceHelper.load(ENTITY, null, new QFilter[]{new QFilter("number", "=", ctrlNumber),
                new QFilter("ctrltype", "=", "custom"), new QFilter("enable", "=", Boolean.TRUE)})) {
            IOthersExecCtrlService validator;
            try {
                validator = (IOthersExecCtrlService) BeanFactory.getBean(Class.forName(control.getString("plugin")));
            } catch (ClassNotFoundException e) {
                throw new KDBizException("Execution control " + ctrlNumber + ": no plug-in " + control.getString("plugin"));
            }
            failures.putAll(validator.validate(BusinessDataServiceHelper.load(control.getString("entity"), null,
                    new QFilter[]{new QFilter("id", "in", billIds)})));
        }
        if (!failures.isEmpty()) {
            throw new KDBizException(String.join("\n", failures.values()));
        }
    }
}
