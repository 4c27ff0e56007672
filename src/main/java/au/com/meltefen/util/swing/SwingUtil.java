/*
 * Static Swing helpers, grouped by purpose. Event-dispatch-thread checks and synchronous
 * invocation come first. ButtonGroup helpers show, enable or select buttons, matching action
 * commands against "true"/"false" or enum constant names. GroupLayout builders add components in
 * collection order, while font and size helpers adjust preferred sizes. Look-and-feel colors,
 * fonts and icons are read from UIManager once, when the class initializes, so they reflect the
 * look and feel in effect at that moment.
 */
package au.com.meltefen.util.swing;

import au.com.meltefen.util.ThreadUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.GroupLayout.ParallelGroup;
import javax.swing.GroupLayout.SequentialGroup;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public final class SwingUtil {

	private SwingUtil() {
	}

	/**
	 * The caller's interrupt status is cleared for the duration of the check and then restored, so
	 * it is unchanged on return.
	 */
	public static boolean isEventDispatchThread() {
		// clear the interrupted flag for the check and restore it afterwards
		boolean interrupted = Thread.interrupted();
		try {
			return SwingUtilities.isEventDispatchThread();
		} finally {
			if (interrupted) {
				Thread.currentThread().interrupt();
			}
		}
	}

	public static void assertIsEventDispatchThread() {
		if (!isEventDispatchThread()) {
			throw new AssertionError("not swing event dispatch thread");
		}
	}

	/**
	 * Runs the task directly when already on the EDT, because SwingUtilities.invokeAndWait throws
	 * an Error if called from that thread. Otherwise it blocks until the EDT has run it, turning
	 * interruption into a RuntimeException and handing the task's own exception to
	 * ThreadUtil.throwAsUnchecked.
	 */
	public static void invokeAndWait(Runnable r) {
		if (isEventDispatchThread()) {
			r.run();
		} else {
			try {
				SwingUtilities.invokeAndWait(r);
			} catch (InterruptedException ex) {
				throw new RuntimeException("swing event dispatch thread interrupted", ex);
			} catch (InvocationTargetException ex) {
				ThreadUtil.throwAsUnchecked(ex.getCause());
			}
		}
	}

	/**
	 * Applies to each button currently in the group.
	 */
	public static void setButtonGroupVisible(ButtonGroup buttonGroup, boolean visible) {
		for (Enumeration<AbstractButton> iterator = buttonGroup.getElements(); iterator.hasMoreElements(); )
			iterator.nextElement().setVisible(visible);
	}

	public static void setButtonGroupEnabled(ButtonGroup buttonGroup, boolean enabled) {
		for (Enumeration<AbstractButton> iterator = buttonGroup.getElements(); iterator.hasMoreElements(); )
			iterator.nextElement().setEnabled(enabled);
	}

	/**
	 * Needs a selected button, since getSelection returns null otherwise. Boolean.valueOf yields
	 * true only for the text "true", ignoring case, so any other action command reads as false.
	 */
	public static boolean getButtonGroupSelection(ButtonGroup buttonGroup) {
		return Boolean.valueOf(buttonGroup.getSelection().getActionCommand());
	}

	/**
	 * Selects the button whose action command is "true" or "false" to match value; for example,
	 * true selects the button with command "true".
	 */
	public static void setButtonGroupSelection(ButtonGroup buttonGroup, boolean value) {
		for (Enumeration<AbstractButton> iterator = buttonGroup.getElements(); iterator.hasMoreElements(); ) {
			AbstractButton button = iterator.nextElement();
			button.setSelected(Boolean.toString(value).equals(button.getActionCommand()));
		}
	}

	/**
	 * The selected button's action command must equal a constant name exactly, or Enum.valueOf
	 * throws IllegalArgumentException.
	 */
	public static <T extends Enum<T>> T getButtonGroupSelection(ButtonGroup buttonGroup, Class<T> enumClass) {
		return Enum.valueOf(enumClass, buttonGroup.getSelection().getActionCommand());
	}

	/**
	 * value must be non-null; a button is selected only when its action command equals the
	 * constant's name.
	 */
	public static <T extends Enum<T>> void setButtonGroupSelection(ButtonGroup buttonGroup, T value) {
		for (Enumeration<AbstractButton> iterator = buttonGroup.getElements(); iterator.hasMoreElements(); ) {
			AbstractButton button = iterator.nextElement();
			button.setSelected(value.name().equals(button.getActionCommand()));
		}
	}

	/**
	 * The one flag controls both the gaps between components and the gaps at the container edges.
	 */
	public static JPanel newGroupLayoutPanel(boolean autoGaps) {
		JPanel panel = new JPanel();
		GroupLayout layout = new GroupLayout(panel);
		panel.setLayout(layout);
		layout.setAutoCreateGaps(autoGaps);
		layout.setAutoCreateContainerGaps(autoGaps);
		return panel;
	}

	public static <T extends JComponent> SequentialGroup createSequentialGroup(GroupLayout layout, Collection<T> components) {
		SequentialGroup group = layout.createSequentialGroup();
		for (T component : components) {
			group.addComponent(component);
		}
		return group;
	}

	/**
	 * Uses the layout's default alignment for the parallel group.
	 */
	public static <T extends JComponent> ParallelGroup createParallelGroup(GroupLayout layout, Collection<T> components) {
		ParallelGroup group = layout.createParallelGroup();
		for (T component : components) {
			group.addComponent(component);
		}
		return group;
	}

	public static <T extends JComponent> ParallelGroup createParallelGroup(GroupLayout layout, Collection<T> components,
			Alignment alignment) {
		ParallelGroup group = layout.createParallelGroup(alignment);
		for (T component : components) {
			group.addComponent(component);
		}
		return group;
	}

	/**
	 * Every component gets the same min, pref and max sizes.
	 */
	public static <T extends JComponent> ParallelGroup createParallelGroup(GroupLayout layout, Collection<T> components,
			Alignment alignment, int min, int pref, int max) {
		ParallelGroup group = layout.createParallelGroup(alignment);
		for (T component : components) {
			group.addComponent(component, min, pref, max);
		}
		return group;
	}

	/**
	 * The product is rounded to a long, which widens to float and calls deriveFont(float), the
	 * size overload; for example 13pt times 1.5 gives 19.5, which becomes 20.
	 */
	public static Font deriveScaledFont(Font font, double scale) {
		return font.deriveFont(Math.round(font.getSize2D() * scale));
	}

	/**
	 * The width is set first, with maximal height, so components whose preferred height depends on
	 * their current width compute it for that width.
	 */
	public static void setFixedWidth(Component component, int width) {
		component.setSize(new Dimension(width, Short.MAX_VALUE));
		Dimension preferredSize = component.getPreferredSize();
		component.setPreferredSize(new Dimension(width, (int) preferredSize.getHeight()));
	}

	/**
	 * Width is kept, and height is raised only if below minHeight: a preferred height of 20 with
	 * minimum 30 becomes 30, while 40 stays 40.
	 */
	public static void setMinimumHeight(Component component, int minHeight) {
		Dimension preferredSize = component.getPreferredSize();
		int width = (int) preferredSize.getWidth();
		int height = Math.max((int) preferredSize.getHeight(), minHeight);
		component.setPreferredSize(new Dimension(width, height));
	}

	public static final String MESSAGE_COLOR = "OptionPane.messageForeground";
	public static final String TEXT_FIELD_INACTIVE_FOREGROUND_COLOR = "TextField.inactiveForeground";
	public static final String TEXT_FIELD_INACTIVE_BACKGROUND_COLOR = "TextField.inactiveBackground";
	public static final String TABBED_PANE_FOREGROUND_COLOR = "TabbedPane.foreground";
	/**
	 * Each value is null if the look and feel has no entry for the key.
	 */
	public static final Color messageColor = UIManager.getColor(MESSAGE_COLOR);
	public static final Color textFieldInactiveForegroundColor = UIManager.getColor(TEXT_FIELD_INACTIVE_FOREGROUND_COLOR);
	public static final Color textFieldInactiveBackgroundColor = UIManager.getColor(TEXT_FIELD_INACTIVE_BACKGROUND_COLOR);
	public static final Color tabbedPaneForegroundColor = UIManager.getColor(TABBED_PANE_FOREGROUND_COLOR);

	public static final String LABEL_FONT = "Label.font";
	public static final String SLIDER_FONT = "Slider.font";
	public static final String TITLED_BORDER_FONT = "TitledBorder.font";
	public static final String MESSAGE_FONT = "OptionPane.messageFont";
	public static final String BUTTON_FONT = "OptionPane.buttonFont";

	public static final Font labelFont = UIManager.getFont(LABEL_FONT);
	/**
	 * Needs Label.font to be defined, or class initialization fails with a NullPointerException.
	 */
	public static final Font boldLabelFont = labelFont.deriveFont(Font.BOLD);
	public static final Font sliderFont = UIManager.getFont(SLIDER_FONT);
	public static final Font titledBorderFont = UIManager.getFont(TITLED_BORDER_FONT);
	public static final Font messageFont = UIManager.getFont(MESSAGE_FONT);
	public static final Font buttonFont = UIManager.getFont(BUTTON_FONT);

	public static final String INFORMATION_ICON = "OptionPane.informationIcon";
	public static final String QUESTION_ICON = "OptionPane.questionIcon";
	public static final String WARNING_ICON = "OptionPane.warningIcon";
	public static final String ERROR_ICON = "OptionPane.errorIcon";

	/**
	 * Cached once here and shared by ProgressUpdate.IconType.getIcon for the dialog-style types.
	 */
	public static final Icon informationIcon = UIManager.getIcon(INFORMATION_ICON);
	public static final Icon questionIcon = UIManager.getIcon(QUESTION_ICON);
	public static final Icon warningIcon = UIManager.getIcon(WARNING_ICON);
	public static final Icon errorIcon = UIManager.getIcon(ERROR_ICON);

}
