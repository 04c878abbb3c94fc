/*
 * Callback that adds its command to the controller once a task finishes, does nothing on start and
 * passes errors to the controller's handleError.
 */
import javax.microedition.lcdui.Command;

final class CommandCallback implements Callback {

    private final GameController owner;
    private final Command command;

    public CommandCallback(GameController host, Command command) {
        owner = host;
        this.command = command;
    }

    public final void onFinish() {
        owner.addCommand(command);
    }

    public final void onStart() {
    }

    public final void onError(Exception e) {
        owner.handleError(e);
    }
}
