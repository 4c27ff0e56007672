/*
 * Immutable, serializable value carrying an optional message, an optional percentage and an
 * optional icon type, any of which may be null. The constructors all funnel into the
 * three-argument one, which checks the progress range. IconType turns a type into an Icon: the
 * four dialog-style types use look-and-feel icons cached in SwingUtil, and the rest load a GIF
 * resource. toString joins whichever parts are present with ", ".
 */
package au.com.meltefen.util.swing;

import java.awt.Toolkit;
import java.io.Serializable;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class ProgressUpdate implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Sentinel progress value, the only accepted value outside 0 to 100; toString prints it as
	 * INDETERMINATE rather than as a percentage.
	 */
	public static final int INDETERMINATE = -1;

	private final String message;

	private final Integer progress; // 0 - 100, or INDETERMINATE

	private final IconType iconType;

	public enum IconType {

		ERROR, INFORMATION, WARNING, QUESTION, IDLE, BUSY, SUCCESS, FAILED, CANCELLED;

		/**
		 * Resource-backed types build a new ImageIcon on every call, while the first four return
		 * shared instances.
		 */
		public Icon getIcon() {
			switch (this) {
				case ERROR:
					return SwingUtil.errorIcon;
				case INFORMATION:
					return SwingUtil.informationIcon;
				case WARNING:
					return SwingUtil.warningIcon;
				case QUESTION:
					return SwingUtil.questionIcon;
				case IDLE:
				case BUSY:
				case SUCCESS:
				case FAILED:
				case CANCELLED:
					// The path is relative to this class's package, so BUSY resolves to
					// images/BUSY.gif beside ProgressUpdate.class.
					return new ImageIcon(Toolkit.getDefaultToolkit().getImage(
							ProgressUpdate.class.getResource("images/" + name() + ".gif")));
				default:
					// Unreachable for the constants listed; it fires if a constant is added
					// without a case.
					throw new AssertionError(this);
			}
		}

	}

	public ProgressUpdate(String message) {
		this(message, null, null);
	}

	public ProgressUpdate(Integer progress) {
		this(null, progress, null);
	}

	public ProgressUpdate(String message, Integer progress) {
		this(message, progress, null);
	}

	public ProgressUpdate(String message, IconType iconType) {
		this(message, null, iconType);
	}

	public ProgressUpdate(String message, Integer progress, IconType iconType) {
		super();
		// Accepts null, -1 and 0 to 100 inclusive; for example 101 or -2 throws
		// IllegalArgumentException.
		if (!(progress == null || progress == INDETERMINATE || (progress >= 0 && progress <= 100))) {
			throw new IllegalArgumentException("progress=" + progress);
		}
		this.message = message;
		this.progress = progress;
		this.iconType = iconType;
	}

	public String getMessage() {
		return message;
	}

	public Integer getProgress() {
		return progress;
	}

	public IconType getIconType() {
		return iconType;
	}

	/**
	 * Returns null when no icon type was given.
	 */
	public Icon getIcon() {
		return iconType != null ? iconType.getIcon() : null;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		if (message != null) {
			sb.append(message).append(", ");
		}
		if (progress != null) {
			if (progress == INDETERMINATE) {
				sb.append("INDETERMINATE, ");
			} else {
				sb.append(progress).append("%, ");
			}
		}
		if (iconType != null) {
			sb.append(iconType).append(", ");
		}
		// Every part is appended with a trailing ", ", so the last two characters are cut: message
		// "Saving" with progress 40 gives "Saving, 40%", and all-null fields give "".
		return sb.length() > 0 ? sb.substring(0, sb.length() - 2) : "";
	}

}
