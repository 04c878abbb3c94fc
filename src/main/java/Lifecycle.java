/**
 * Callbacks for a task: start, then either finish or error.
 */
interface Lifecycle {

    void onFinish();
    void onStart();

    void onError(Exception e);

}
