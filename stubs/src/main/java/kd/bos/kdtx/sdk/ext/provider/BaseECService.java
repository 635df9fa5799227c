// Stand-in for the platform's distributed-transaction EC service base: the framework calls
// doExecute as the execute step.
package kd.bos.kdtx.sdk.ext.provider;

import kd.bos.kdtx.common.invoke.DtxResponse;

public abstract class BaseECService {

    protected abstract DtxResponse doExecute(Object param, Object context);
}
