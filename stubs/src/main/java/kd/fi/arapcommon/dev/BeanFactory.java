// Replacement for the shared AR/AP library's bean factory: a new instance of exactly the class asked for.
package kd.fi.arapcommon.dev;

import kd.bos.exception.KDBizException;

public class BeanFactory {

    public static <T> T getBean(Class<T> cls) {
        try {
            return cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("Cannot create " + cls.getName() + ": " + e.getMessage());
        }
    }
}
