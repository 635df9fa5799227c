// Replacement for the shared AR/AP library's operation service base; the module calls nothing on it.
package kd.fi.arapcommon.service;

public abstract class AbstractOperationService {
}
