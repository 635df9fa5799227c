// Stand-in for the platform's request context: the current user is the data file's "@userid"
// setting (0 when not set).
package kd.bos.context;

import kd.bos.host.Runner;
import kd.bos.host.Values;

public class RequestContext {

    public static RequestContext get() {
        return new RequestContext();
    }

    public long getCurrUserId() {
        Long userId = Values.toLong(Runner.setting("@userid"));
        return userId == null ? 0L : userId;
    }
}
