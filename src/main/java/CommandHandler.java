import javax.microedition.lcdui.Command;

final class CommandHandler implements Lifecycle {

    private final GameController owner;
    private final Command command;

    public CommandHandler(GameController owner, Command command) {
        this.owner = owner;
        this.command = command;
    }

    /**
     * Adds the command to the owner each time a task finishes; a start does not remove it.
     */
    public final void onFinish() {
        owner.addCommand(this.command);
    }

    public final void onStart() {
    }

    public final void onError(Exception error) {
        owner.handleError(error);
    }

}
