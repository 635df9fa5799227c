// Stand-in for the platform's web-API result.
package kd.bos.entity.api;

public class ApiResult {

    private boolean success;

    private Object data;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
