/*
 * A Command that also carries detail and hint strings for callers to read. Label, type and
 * priority go to Command unchanged. The four-argument constructor passes null for the tooltip and
 * hint.
 */
import javax.microedition.lcdui.Command;

final class ExtendedCommand extends Command {

	private final String tooltip = null;
	private final String hint;
	private final String detail;

	public ExtendedCommand(String tooltip, int type, int priority, String detail, String hint, String label) {
		super(label, type, priority);
		this.detail = detail;
		this.hint   = hint;
	}

	public ExtendedCommand(String detail, String label, int type, int priority) {
		this(null, type, priority, detail, null, label);
	}

	public final String getTooltip() { return tooltip; }

	public final String getHint() { return hint; }

	public final String getDetail() { return detail; }
}
