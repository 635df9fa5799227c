// Stand-in for the platform's operation result: success, the ids it succeeded for, a message and
// the error infos of the bills it refused.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

    private boolean success = true;

    private String message;

    private final List<Object> successPkIds = new ArrayList<>();

    private final List<IOperateInfo> allErrorOrValidateInfo = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return allErrorOrValidateInfo;
    }
}
