/**
 * Shows the controller's busy indicator on start and hides it on finish or error, then forwards
 * each event to the next callback. An error with no next callback goes to the controller's
 * showError.
 */
final class ChainedCallback implements Callback {

    private final GameController owner;
    private final Callback next;

    public ChainedCallback(GameController host, Callback next) {
        owner = host;
        this.next = next;
    }

    public final void onFinish() {
        owner.hideBusy();
        if (next != null) {
            next.onFinish();
        }
    }

    public final void onError(Exception e) {
        owner.hideBusy();
        if (next != null) {
            next.onError(e);
        } else {
            owner.showError(e);
        }
    }

    public final void onStart() {
        owner.showBusy();
        if (next != null) {
            next.onStart();
        }
    }
}
