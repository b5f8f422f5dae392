// Stand-in for the host platform's operation result: success flag, message, and whether the operation log is still to be written.
package kd.bos.entity.operate.result;

public class OperationResult {
    private boolean success = true;
    private String message;
    private boolean cancelWriteLog;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isCancelWriteLog() {
        return cancelWriteLog;
    }

    public void setCancelWriteLog(boolean cancelWriteLog) {
        this.cancelWriteLog = cancelWriteLog;
    }
}
