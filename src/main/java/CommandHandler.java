import javax.microedition.lcdui.Command;

final class CommandHandler implements Lifecycle {

    private final GameController owner;
    private final Command command;

    public CommandHandler(GameController owner, Command command) {
        this.owner = owner;
        this.command = command;
    }

    /**
     * Adds the command to the owner each time it becomes active; deactivation does not remove it.
     */
    public final void onActivate() {
        owner.addCommand(this.command);
    }

    public final void onDeactivate() {
    }

    public final void onError(Exception error) {
        owner.handleError(error);
    }

}
