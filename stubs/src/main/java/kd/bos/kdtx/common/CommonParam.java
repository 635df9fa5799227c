// Stand-in for the platform's distributed-transaction parameter: a map of named values.
package kd.bos.kdtx.common;

import java.util.HashMap;

public class CommonParam extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;
}
