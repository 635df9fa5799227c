// Stand-in for the platform's open-API response: data on success, an error code and message on
// failure (a result is successful while it has no error code).
package kd.bos.openapi.common.result;

public class CustomApiResult<T> {

    private T data;

    private String errorCode;

    private String message;

    public static <T> CustomApiResult<T> success(T data) {
        CustomApiResult<T> result = new CustomApiResult<>();
        result.setData(data);
        return result;
    }

    public static <T> CustomApiResult<T> fail(String errorCode, String message) {
        CustomApiResult<T> result = new CustomApiResult<>();
        result.setErrorCode(errorCode);
        result.setMessage(message);
        return result;
    }

    public boolean isStatus() {
        return errorCode == null;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
