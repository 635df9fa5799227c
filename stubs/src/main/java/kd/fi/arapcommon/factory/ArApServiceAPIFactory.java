// Replacement for the shared AR/AP library's service factory: a new instance of the class a
// service key names.
package kd.fi.arapcommon.factory;

import kd.bos.exception.KDBizException;
import kd.fi.arapcommon.dev.BeanFactory;

public class ArApServiceAPIFactory {

    public static Object getService(String key) {
        try {
            return BeanFactory.getBean(Class.forName(key));
        } catch (ClassNotFoundException e) {
            throw new KDBizException("No service " + key);
        }
    }
}
