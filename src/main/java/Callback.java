/**
 * Lifecycle hooks a BackgroundTask calls around its execute step.
 */
interface Callback {

    void onStart();

    void onFinish();

    void onError(Exception e);
}
