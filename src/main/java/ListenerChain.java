/**
 * Wraps another listener, showing the busy indicator on start and hiding it on finish or failure
 * before forwarding the call. With no next listener, a failure goes to showError instead.
 */
final class ListenerChain implements ResultListener {

	private final GameController screen;
	private final ResultListener next;

	public ListenerChain(GameController screen, ResultListener next) {
		this.screen = screen;
		this.next   = next;
	}

	public final void onFinish() {
		screen.hideBusy();
		if (next != null) {
			next.onFinish();
		}
	}

	public final void onFailure(Exception ex) {
		screen.hideBusy();
		if (next != null) {
			next.onFailure(ex);
		} else {
			screen.showError(ex);
		}
	}

	public final void onStart() {
		screen.showBusy();
		if (next != null) {
			next.onStart();
		}
	}
}
