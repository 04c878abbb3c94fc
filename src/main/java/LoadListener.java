/**
 * Receives show and hide notifications and any Exception reported as an error.
 */
interface LoadListener {

    void onShow();

    void onHide();

    void onError(Exception e);
}
