/*
 * Defines an LCDUI Command that also carries a key and an optional hint string, exposed through
 * getters alongside a fallback accessor.
 */
import javax.microedition.lcdui.Command;

final class LabeledCommand extends Command {

  private final String fallback = null;
  private final String hint;
  private final String key;

  public LabeledCommand(String tag, int type, int priority, String key, String hint, String label) {
    super(label, type, priority);
    this.key = key;
    this.hint = hint;
  }

  public LabeledCommand(String key, String label, int type, int priority) {
    // Short form: maps key and label into the full constructor, leaving hint null.
    this(null, type, priority, key, null, label);
  }

  public final String getFallback() {
    return fallback;
  }

  public final String getHint() {
    return hint;
  }

  public final String getKey() {
    return key;
  }
}
