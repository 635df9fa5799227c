// Replacement for the shared AR/AP library's execution-control validator contract: the fields it
// needs, and the ids of failing bills mapped to their messages.
package kd.fi.arapcommon.excecontrol;

import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface IOthersExecCtrlService {

    Collection<String> preparePropertys();

    Map<Long, String> validate(DynamicObject[] bills);
}
