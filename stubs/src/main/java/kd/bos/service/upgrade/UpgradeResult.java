// Stand-in for the platform's upgrade result: success, log, el and info.
package kd.bos.service.upgrade;

import java.util.Map;

public class UpgradeResult {

    private boolean success = true;

    private String log;

    private String el;

    private String info;

    public UpgradeResult() {
    }

    public UpgradeResult(Map<String, Object> result) {
        this.success = Boolean.TRUE.equals(result.get("success"));
        this.log = (String) result.get("log");
        this.el = (String) result.get("el");
        this.info = (String) result.get("info");
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public String getEl() {
        return el;
    }

    public String getInfo() {
        return info;
    }
}
