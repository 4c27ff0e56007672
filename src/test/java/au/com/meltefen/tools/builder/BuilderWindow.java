package au.com.meltefen.tools.builder;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/** Drives the Builder window that BuilderMain opened, as a person would. */
final class BuilderWindow {

    private BuilderWindow() {}

    /**
     * Runs c on the event thread and waits for it. An exception from c comes back wrapped, first
     * in IllegalStateException, then by invokeAndWait in InvocationTargetException.
     */
    static <T> T onEdt(Callable<T> c) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(c.call());
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        return result.get();
    }

    private static <T extends Component> List<T> find(Class<T> type) {
        List<T> found = new ArrayList<>();
        // Only visible frames are searched, so a hidden or disposed window is never matched.
        for (Frame f : Frame.getFrames()) if (f.isVisible()) collect(f, type, found);
        return found;
    }

    private static <T extends Component> void collect(Container c, Class<T> type, List<T> found) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) found.add(type.cast(child));
            // A match is still searched inside, so the button within a combo box is found as well.
            if (child instanceof Container) collect((Container) child, type, found);
        }
    }

    static void selectProject(int index) throws Exception {
        onEdt(() -> {
            // Takes the first combo box found to be the project selector.
            find(JComboBox.class).get(0).setSelectedIndex(index);
            return null;
        });
    }

    /** Ticks the release check box of each module, and unticks the others. */
    static void tick(Module... modules) throws Exception {
        onEdt(() -> {
            for (JCheckBox cb : find(JCheckBox.class)) {
                boolean wanted = false;
                // Release check boxes carry the action command "R" plus the module name, for
                // example "RTESTER".
                for (Module m : modules) wanted |= ("R" + m.name()).equals(cb.getActionCommand());
                // doClick fires the window's listeners as a real click would. Hidden boxes are
                // left as they are.
                if (cb.isVisible() && cb.isSelected() != wanted) cb.doClick();
            }
            return null;
        });
    }

    /** The GO button, which reads Cancel while a build runs; the combo box has a button of its own. */
    private static JButton goButton() {
        for (JButton b : find(JButton.class)) if (b.getText().equals("GO") || b.getText().equals("Cancel")) return b;
        throw new IllegalStateException("no GO button");
    }

    static String status() throws Exception {
        // Takes the first text field to be the status line.
        return onEdt(() -> find(JTextField.class).get(0).getText());
    }

    static void clickGo() throws Exception {
        onEdt(() -> {
            goButton().doClick();
            return null;
        });
    }

    /** Waits until the GO button is back, and gives the status line. */
    static String awaitResult() throws Exception {
        // At most 600 polls of 100 ms, which is about 60 seconds.
        for (int i = 0; i < 600; i++) {
            if (onEdt(() -> {
                JButton go = goButton();
                return go.getText().equals("GO") && go.isEnabled();
            })) return status();
            Thread.sleep(100);
        }
        throw new AssertionError("build did not end: " + status());
    }

    /** Clicks GO and gives the status line when the build has ended. */
    static String build() throws Exception {
        clickGo();
        return awaitResult();
    }
}
