/**
 * Wraps another callback with progress display; the progress indicator is hidden before next is
 * called, and errors are reported by the host when there is no next.
 */
final class ChainedCallback implements Callback {

    private final GameMidlet owner;
    private final Callback next;

    public ChainedCallback(GameMidlet host, Callback next) {
        owner = host;
        this.next = next;
    }

    public final void onFinish() {
        owner.hideProgress();
        if (next != null) {
            next.onFinish();
        }
    }

    public final void onError(Exception e) {
        owner.hideProgress();
        if (next != null) {
            next.onError(e);
        } else {
            owner.reportError(e);
        }
    }

    public final void onStart() {
        owner.showProgress();
        if (next != null) {
            next.onStart();
        }
    }
}
