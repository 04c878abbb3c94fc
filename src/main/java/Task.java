/**
 * Calls onStart before the work and onFinish after it. Any exception skips onFinish and
 * is passed to onError.
 */
class Task implements Runnable {

	protected final GameController controller;

	private Lifecycle listener;

	public Task(final GameController controller) {
		this.controller = controller;
	}

	public final void run() {
		try {
			if (listener != null) {
				listener.onStart();
			}
			doWork();
			if (listener != null) {
				listener.onFinish();
			}
		} catch (final Exception e) {
			if (listener != null) {
				listener.onError(e);
			}
		}
	}

	protected void doWork() {
	}

	public final void setListener(final Lifecycle listener) {
		this.listener = listener;
	}

}
