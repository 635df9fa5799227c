// Replacement for the shared AR/AP library's operation helper: a failed operation becomes a
// business exception carrying its messages.
package kd.fi.arapcommon.helper;

import java.util.stream.Collectors;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;

public class OperationHelper {

    public static void assertResult(OperationResult result) {
        if (!result.isSuccess()) {
            String message = result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.joining("\n"));
            throw new KDBizException(message.isEmpty() ? String.valueOf(result.getMessage()) : message);
        }
    }
}
