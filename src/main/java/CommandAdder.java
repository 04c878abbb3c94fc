/*
 * Adds the given command to the controller once an operation finishes and passes a failure to
 * handleError; the start callback does nothing.
 */
import javax.microedition.lcdui.Command;

final class CommandAdder implements ResultListener {

	private final GameController screen;
	private final Command     command;

	public CommandAdder(GameController screen, Command command) {
		this.screen  = screen;
		this.command = command;
	}

	public final void onFinish() {
		screen.addCommand(command);
	}

	public final void onStart() { }

	public final void onFailure(Exception ex) {
		screen.handleError(ex);
	}
}
