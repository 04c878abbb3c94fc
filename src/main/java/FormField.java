import javax.microedition.lcdui.TextField;

/**
 * A text field of a form that FormSubmitListener sends as name=value.
 */
final class FormField extends TextField {

	private final String name;

	public FormField(String label, String name) {
		super(label, null, 256, TextField.ANY);
		this.name = name;
	}

	public final String getName() {
		return name;
	}

	public final String getValue() {
		return getString();
	}
}
