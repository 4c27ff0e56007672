/*
 * A Swing window lets the user pick a project, tick release and debug build targets for up to four
 * of its modules, and run or cancel that project's build in the background. start builds the
 * window on the event thread: a header, the project selector, the module grid and a button with a
 * status field, then updateGui fills the grid from the selected project. A GO click wraps a
 * BuildTask in a BuildWorker, and progress updates flow through process into setBuildStatus.
 * BuildTask.complete resets the button and clears buildWorker, so the next click starts a new
 * build. The fields project and buildWorker are the state the listeners and the task share.
 */
package au.com.meltefen.tools.builder;

import au.com.meltefen.images.Images;
import au.com.meltefen.tools.VersionInfo;
import au.com.meltefen.util.swing.ProgressListener;
import au.com.meltefen.util.swing.ProgressTask;
import au.com.meltefen.util.swing.ProgressUpdate;
import au.com.meltefen.util.swing.ProgressWorker;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.Border;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BuilderGUI {

    private static final Logger log = LoggerFactory.getLogger(BuilderGUI.class);

    /**
     * Fixes the number of grid rows. updateGui loops only this many times, so a project's modules
     * past the fourth get no row.
     */
    private static final int MAX_MODULES = 4;

    private final List<Project> projects;

    /**
     * The selected project, or null when the list is empty. The combo listener replaces it;
     * updateGui, the checkbox listener and the GO button read it.
     */
    private Project project;
    private JFrame rootFrame;
    /**
     * Parallel arrays indexed by grid row: index i in each refers to the same module row.
     * createModulesPane fills them and updateGui refreshes them.
     */
    private final JLabel[] moduleLabels = new JLabel[MAX_MODULES];
    private final JCheckBox[] releaseCheckBoxes = new JCheckBox[MAX_MODULES];
    private final JCheckBox[] debugCheckBoxes = new JCheckBox[MAX_MODULES];

    private JButton goButton;
    private JTextField statusTextField;

    /**
     * Non-null while a build runs; the GO listener uses it to choose between starting and
     * cancelling.
     */
    private BuildWorker buildWorker;

    BuilderGUI(List<Project> projects) {
        this.projects = projects;
    }

    /**
     * Blocks the caller until the window is built, and picks the first project on the event
     * thread, where all later reads of the field happen.
     */
    void start() throws InvocationTargetException, InterruptedException {
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override public void run() {
                project = !projects.isEmpty() ? projects.get(0) : null;
                createAndShow();
            }
        });
    }

    private void createAndShow() {
        setLookAndFeel();

        rootFrame = new JFrame(BuilderMain.TITLE);

        rootFrame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

        URL iconUrl = Images.class.getResource("TempTrackToolsIcon_32x32.gif");
        Image iconImage = Toolkit.getDefaultToolkit().getImage(iconUrl);
        rootFrame.setIconImage(iconImage);

        Container rootPane = rootFrame.getContentPane();
        rootPane.setBackground(Color.WHITE);
        rootPane.setLayout(new GridBagLayout());
        GridBagConstraints gbc;

        JPanel pane1 = new JPanel(new GridBagLayout());
        pane1.setBackground(Color.WHITE);
        {
            gbc = new GridBagConstraints();
            gbc.insets = new Insets(4, 4, 4, 4);
            rootPane.add(pane1, gbc);

            gbc = new GridBagConstraints();
            gbc.gridx = 0;
            pane1.add(createHeaderPane(), gbc);

            gbc = new GridBagConstraints();
            gbc.gridx = 0;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.insets = new Insets(0, 20, 10, 20);
            pane1.add(createProjectPane(), gbc);

            JPanel pane2 = new JPanel(new GridLayout(1, 2));
            {
                pane2.add(createModulesPane());
            }
            gbc = new GridBagConstraints();
            gbc.gridx = 0;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.insets = new Insets(0, 20, 10, 20);
            pane1.add(pane2, gbc);

            gbc = new GridBagConstraints();
            gbc.gridx = 0;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            pane1.add(createButtonPane(), gbc);
        }

        // Needs the module arrays, goButton and statusTextField to exist, and runs before pack so
        // the frame is sized with the project's module labels shown.
        updateGui();

        rootFrame.pack();
        rootFrame.setResizable(false);
        rootFrame.setLocationRelativeTo(null);
        rootFrame.setVisible(true);
    }

    private JComponent createHeaderPane() {
        JLayeredPane pane = new JLayeredPane();
        // JLayeredPane has no layout manager, so both labels are placed by setBounds within this
        // fixed 360x75 area. The logo is centred, e.g. a 300-wide logo gets x = (360 - 300) / 2 =
        // 30. The version sits at the top-right corner at x = 360 minus its width, overlapping the
        // logo.
        pane.setPreferredSize(new Dimension(360, 75));

        URL logoUrl = Images.class.getResource("TempTrackTools_360x66.gif");
        Image logoImage = Toolkit.getDefaultToolkit().getImage(logoUrl);
        JLabel logoLabel = new JLabel(new ImageIcon(logoImage));
        Dimension logoSize = logoLabel.getPreferredSize();
        logoLabel.setBounds((pane.getPreferredSize().width - logoSize.width) / 2, 0, logoSize.width, logoSize.height);
        pane.add(logoLabel, 1);

        JLabel verLabel = new JLabel(VersionInfo.VERSION.toString());
        verLabel.setFont(new Font("Arial", Font.PLAIN, 12));
        verLabel.setForeground(Color.BLACK);
        Dimension verSize = verLabel.getPreferredSize();
        verLabel.setBounds(pane.getPreferredSize().width - verSize.width, 0, verSize.width, verSize.height);
        pane.add(verLabel, 0);

        return pane;
    }

    private JComponent createProjectPane() {
        // Items are added in the list's order, so the selected index maps straight into projects.
        JComboBox comboBox = new JComboBox(new Vector<Project>(projects));
        comboBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                project = projects.get(((JComboBox) e.getSource()).getSelectedIndex());
                updateGui();
            }
        });
        return comboBox;
    }

    private JComponent createModulesPane() {
        // One header row plus one row per module; each row is a label beside a two-column panel
        // holding the release and debug checkboxes.
        JPanel pane = new JPanel(new GridLayout(MAX_MODULES + 1, 2));
        pane.setBackground(Color.WHITE);

        pane.add(new JLabel("Module"));
        JPanel cbPane = new JPanel(new GridLayout(1, 2));
        cbPane.setBackground(Color.WHITE);
        cbPane.add(new JLabel("Release"));
        cbPane.add(new JLabel("Debug"));
        pane.add(cbPane);

        Border border = BorderFactory.createEmptyBorder(0, 10, 5, 0);
        ActionListener listener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The action command is "R" or "D" followed by the Module name, set in updateGui.
                // substring(1) recovers the name for valueOf, and a leading "D" picks the debug
                // target. The status is then reset to idle because the selection changed.
                Module m = Module.valueOf(e.getActionCommand().substring(1));
                boolean d = e.getActionCommand().startsWith("D");
                project.getTarget(m, d).setSelected(((JCheckBox) e.getSource()).isSelected());
                setBuildStatus("", ProgressUpdate.IconType.IDLE);
            }
        };

        // Row 0 holds the release boxes and row 1 the debug boxes, so the inner loop puts release
        // in the left column and debug in the right, matching the header labels.
        JCheckBox[][] cbs = new JCheckBox[][] { releaseCheckBoxes, debugCheckBoxes };
        for (int i = 0; i < MAX_MODULES; i++) {
            JLabel l = new JLabel();
            pane.add(l);
            moduleLabels[i] = l;
            cbPane = new JPanel(new GridLayout(1, 2));
            cbPane.setBackground(Color.WHITE);
            pane.add(cbPane);
            for (int j = 0; j < cbs.length; j++) {
                JCheckBox cb = new JCheckBox();
                cb.setBorder(border);
                cb.setBackground(Color.WHITE);
                // Boxes start hidden; updateGui shows only those whose module has a matching
                // target.
                cb.setVisible(false);
                cb.addActionListener(listener);
                cbPane.add(cb);
                cbs[j][i] = cb;
            }
        }

        return pane;
    }

    private JComponent createButtonPane() {
        JPanel pane = new JPanel(new BorderLayout(10, 0));
        pane.setBackground(Color.WHITE);

        goButton = new JButton("GO", ProgressUpdate.IconType.IDLE.getIcon());
        goButton.setHorizontalAlignment(SwingConstants.LEFT);
        // Sized to fit the wider of the two captions, so the button keeps its size when its text
        // switches between them.
        setPreferredSize(goButton, "GO", "Cancel");
        goButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A null worker means no build is running, so this click starts one, if a project
                // is selected. Otherwise the click cancels the running build.
                if (buildWorker == null) {
                    // With no project selected, the click does nothing.
                    if (project == null) return;
                    goButton.setText("Cancel");
                    setBuildStatus("", ProgressUpdate.IconType.BUSY);
                    buildWorker = new BuildWorker(new BuildTask(project));
                    buildWorker.execute();
                } else {
                    // The button stays disabled until BuildTask.complete re-enables it. Clearing
                    // the field here means a later click, once the button is enabled again, starts
                    // a fresh build.
                    goButton.setEnabled(false);
                    buildWorker.cancel(true);
                    buildWorker = null;
                }
            }
        });
        pane.add(goButton, BorderLayout.WEST);

        statusTextField = new JTextField();
        statusTextField.setBackground(Color.WHITE);
        statusTextField.setBorder(null);
        statusTextField.setEditable(false);
        pane.add(statusTextField, BorderLayout.CENTER);

        return pane;
    }

    private void updateGui() {
        // A box can be edited only in compile mode, with an unfrozen project and an enabled
        // target; otherwise it is shown but disabled.
        boolean compileMode = BuilderMain.isCompileMode() && project != null && !project.isProjectFrozen();
        // Modules fill rows in iteration order. Rows past the module count are hidden, and with no
        // project every row is hidden.
        Iterator<Module> iter = project != null ? project.getModules().iterator() : null;
        for (int i = 0; i < MAX_MODULES; i++) {
            JLabel l = moduleLabels[i];
            JCheckBox rcb = releaseCheckBoxes[i];
            JCheckBox dcb = debugCheckBoxes[i];
            if (iter != null && iter.hasNext()) {
                Module m = iter.next();
                Target rt = project.getReleaseTarget(m);
                Target dt = project.getDebugTarget(m);
                l.setText(m.getDescription());
                l.setVisible(true);
                if (rt != null) {
                    rcb.setVisible(true);
                    rcb.setEnabled(rt.isEnabled() && compileMode);
                    rcb.setSelected(rt.isSelected());
                    // Encodes the target kind and module for the shared listener in
                    // createModulesPane.
                    rcb.setActionCommand("R" + m.name());
                } else {
                    rcb.setVisible(false);
                }
                if (dt != null) {
                    dcb.setVisible(true);
                    dcb.setEnabled(dt.isEnabled() && compileMode);
                    dcb.setSelected(dt.isSelected());
                    dcb.setActionCommand("D" + m.name());
                } else {
                    dcb.setVisible(false);
                }
            } else {
                l.setVisible(false);
                rcb.setVisible(false);
                dcb.setVisible(false);
            }
        }
        setBuildStatus("", ProgressUpdate.IconType.IDLE);
    }

    /**
     * Callable from any thread: off the event thread it reposts itself with invokeLater, so the
     * components are touched only there. A null argument leaves that part unchanged, while an
     * empty message clears the text.
     */
    private void setBuildStatus(final String message, final ProgressUpdate.IconType iconType) {
        if (SwingUtilities.isEventDispatchThread()) {
            if (message != null) {
                statusTextField.setText(message);
            }
            if (iconType != null) {
                goButton.setIcon(iconType.getIcon());
            }
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                @Override public void run() {
                    setBuildStatus(message, iconType);
                }
            });
        }
    }

    private void setLookAndFeel() {
        try {
            // Selects the Windows look and feel by class name. If that throws, the stack trace is
            // printed, the default look and feel stays, and frame decoration is not requested.
            UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
            JFrame.setDefaultLookAndFeelDecorated(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Measures the button's preferred size with each text and keeps the largest width and height.
     * For example, 60x26 for "GO" and 80x26 for "Cancel" give 80x26. The original text is
     * restored; with no texts the size is set to null, so Swing computes it.
     */
    private void setPreferredSize(JButton button, String... texts) {
        String orig = button.getText();
        int w = 0, h = 0;
        for (String text : texts) {
            button.setText(text);
            Dimension size = button.getPreferredSize();
            w = Math.max(w, size.width);
            h = Math.max(h, size.height);
        }
        button.setText(orig);
        button.setPreferredSize(w != 0 && h != 0 ? new Dimension(w, h) : null);
    }

    /**
     * The builder is taken when the task is created, so changing the combo selection mid-build
     * does not affect the running build.
     */
    private class BuildTask extends ProgressTask<Integer> {

        private final Builder<?> builder;

        BuildTask(Project project) {
            this.builder = project.getBuilder();
        }

        @Override
        public Integer doInBackground(ProgressListener listener) throws Exception {
            listener.update(new ProgressUpdate("", ProgressUpdate.IconType.BUSY));
            builder.build(listener);
            // The marker count becomes the result: 0 shows "Success", 1 shows "Success (1 marker)"
            // and 3 shows "Success (3 markers)".
            return builder.getNumMarkers();
        }

        @Override
        public void handleResult(Integer result, ProgressListener listener) {
            listener.update(new ProgressUpdate(
                "Success" + (result == 0 ? "" : (result == 1 ? " (1 marker)" : " (" + result + " markers)")),
                ProgressUpdate.IconType.SUCCESS));
        }

        @Override
        public void handleException(Throwable t, ProgressListener listener) {
            // Prefixes the current status text, which holds the latest progress message, so the
            // step that failed stays visible.
            listener.update(new ProgressUpdate("Failed: " + statusTextField.getText(), ProgressUpdate.IconType.FAILED));
            super.handleException(t, listener);
        }

        @Override
        public void handleCancellation(ProgressListener listener) {
            listener.update(new ProgressUpdate("Cancelled", ProgressUpdate.IconType.CANCELLED));
        }

        @Override
        public void complete() {
            // Restores the start state: the caption returns to GO, the button disabled by a cancel
            // click is re-enabled, and the worker is cleared for the next click.
            goButton.setText("GO");
            goButton.setEnabled(true);
            buildWorker = null;
        }
    }

    /**
     * Each update goes to the debug log if its message is non-empty, and to setBuildStatus, which
     * moves it onto the event thread.
     */
    private class BuildWorker extends ProgressWorker<Integer> {
        BuildWorker(ProgressTask<Integer> task) {
            super(task);
        }

        @Override
        protected void process(ProgressUpdate update) {
            super.process(update);
            String msg = update.getMessage();
            if (msg != null && !msg.isEmpty()) {
                log.debug("Build> " + update.getMessage());
            }
            setBuildStatus(update.getMessage(), update.getIconType());
        }
    }
}
