/*
 * Command subclass carrying an action string, which the menu matches to pick row icons, and an
 * optional value. The text passed to Command comes from the name argument, and the short
 * constructor leaves value null.
 */
import javax.microedition.lcdui.Command;

final class MenuCommand extends Command {

    private final String extra = null;
    private final String value;
    private final String action;

    public MenuCommand(String label, int type, int priority, String action, String value, String name) {
        super(name, type, priority);
        this.action = action;
        this.value = value;
    }

    public MenuCommand(String action, String name, int type, int priority) {
        this(null, type, priority, action, null, name);
    }

    public final String getExtra() {
        return extra;
    }

    public final String getValue() {
        return value;
    }

    public final String getAction() {
        return action;
    }
}
