/*
 * A MIDP Command that carries a tooltip and a long description beside its label; shortLabel
 * becomes the label the platform shows.
 */
import javax.microedition.lcdui.Command;

final class NamedCommand extends Command {

	public NamedCommand(String name, int commandType, int priority, String tooltip, String longLabel, String shortLabel) {

		super(shortLabel, commandType, priority);
		this.tooltip = tooltip;
		this.description = longLabel;
	}

	public NamedCommand(String tooltip, String shortLabel, int commandType, int priority) {
		// The short form leaves the description null.
		this(null, commandType, priority, tooltip, null, shortLabel);
	}

	public final String getPlaceholder() {
		return placeholder;
	}

	public final String getDescription() {
		return description;
	}

	public final String getTooltip() {
		return tooltip;
	}

	private final String placeholder = null;
	private final String description;
	private final String tooltip;
}
