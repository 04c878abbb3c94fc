/**
 * Wraps a StepListener, showing or hiding the owner's busy indicator on each callback before
 * forwarding the event when a next listener exists.
 */
final class ChainedStep implements StepListener {

  private final GameController owner;
  private final StepListener next;

  public ChainedStep(GameController owner, StepListener next) {
    this.owner = owner;
    this.next = next;
  }

  public final void onFinish() {
    owner.hideBusy();
    if (next != null) {
      next.onFinish();
    }
  }

  public final void onError(Exception error) {
    owner.hideBusy();
    if (next != null) {
      next.onError(error);
    } else {
      // Without a next listener the owner displays the error, so it is not lost.
      owner.showError(error);
    }
  }

  public final void onStart() {
    owner.showBusy();
    if (next != null) {
      next.onStart();
    }
  }
}
