package kd.bos.service.upgrade;

/**
 * Stand-in for the platform's upgrade result: what a hook hands back to the upgrade tool.
 */
public class UpgradeResult {
    private boolean success;
    private String log;
    private String el;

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

    public void setEl(String el) {
        this.el = el;
    }
}
