/*
 * Callbacks the background tasks use to report start, progress, and a final result code with an
 * untyped result object.
 */
package unnamed;

public interface TaskListener {

    public enum ResultCode {
        NETWORK_NOT_AVAILABLE,
        NETWORK_ERROR,
        TASK_ERROR,
        TASK_REMOTE_INVALID_SIGNATURE,
        TASK_CANCELLED,
        TASK_COMPLETE
    }

    public void onStarted();
    public void onProgress(int percent);
    public void onFinished(ResultCode resultCode, Object result);

}
