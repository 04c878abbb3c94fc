/**
 * Wraps a subclass's execute body with Callback notifications: run sends onStart, runs execute,
 * then sends onFinish, and any Exception from these steps goes to onError. With no callback set,
 * failures are dropped silently.
 */
class BackgroundTask implements Runnable {

    protected final GameController owner;
    private Callback callback;

    public BackgroundTask(GameController host) {
        owner = host;
    }

    public final void run() {
        try {
            if (callback != null) {
                callback.onStart();
            }
            execute();
            if (callback != null) {
                callback.onFinish();
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.onError(e);
            }
        }
    }

    protected void execute() {
    }

    public final void setCallback(Callback callback) {
        this.callback = callback;
    }
}
