/**
 * Callbacks for activation, deactivation and error reporting.
 */
interface Lifecycle {

    void onActivate();
    void onDeactivate();

    void onError(Exception e);

}
