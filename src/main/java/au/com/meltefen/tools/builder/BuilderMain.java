/*
 * Entry point: it installs a logging handler for uncaught exceptions, parses the one --compile
 * (-c) switch, loads projects from Projects.txt, and starts BuilderGUI with them. The static args
 * field backs isCompileMode, which the GUI reads and which is false until parsing succeeds.
 * Argument errors exit with status 1 after a one-second pause, a throw during parsing exits with
 * 2, and a printed help message exits with 0.
 */
package au.com.meltefen.tools.builder;

import au.com.meltefen.tools.VersionInfo;
import au.com.meltefen.util.ThreadUtil;

import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.Parameter;
import com.martiansoftware.jsap.SimpleJSAP;
import com.martiansoftware.jsap.Switch;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BuilderMain {

    public static final String NAME = "Builder";
    public static final String TITLE = "Hayley " + NAME;

    private static final Logger log = LoggerFactory.getLogger(BuilderMain.class);

    private static Args args;
    private static List<Project> projects;
    private static BuilderGUI gui;

    public static void main(String[] rawArgs) throws Exception {

        setDefaultUncaughtExceptionHandler();

        log.info("*** " + TITLE.toUpperCase() + " STARTED (" + VersionInfo.VERSION_AND_BUILD + ") ***");

        // The three static fields are assigned under the class lock, and gui.start runs only after
        // all of them are set.
        synchronized (BuilderMain.class) {
            args = parseArgs(rawArgs);
            // The relative name resolves against the working directory.
            projects = new ProjectLoader(new File("Projects.txt")).load();
            gui = new BuilderGUI(projects);
        }

        gui.start();
    }

    public static boolean isCompileMode() {
        // False until parseArgs has stored a result.
        return (args != null ? args.compileMode : false);
    }

    private static Args parseArgs(String[] rawArgs) {
        try {
            SimpleJSAP jsap = new SimpleJSAP(NAME, "Firmware builder for TempTrack products.",
                new Parameter[] {
                    new Switch("compile", 'c', "compile", "Enable source compilation mode"),
                }
            );

            JSAPResult config = jsap.parse(rawArgs);
            if (!config.success()) {
                // Called with no messages, so it prints only a blank line and the help hint before
                // exiting with status 1.
                fatalArgError();
            }
            // The help text has been printed: nothing more to do.
            if (jsap.messagePrinted()) {
                System.exit(0);
            }

            boolean compileMode = config.getBoolean("compile");

            return new Args(compileMode);

        } catch (Throwable e) {
            System.err.println("Failed to parse command line arguments:");
            e.printStackTrace();
            System.exit(2);
            // System.exit does not return normally; the return only satisfies the method's return
            // type.
            return null;
        }
    }

    private static void fatalArgError(String... errors) {
        try {
            for (String error : errors) {
                System.err.println("Error: " + error);
            }
            System.err.println();
            System.err.println("Try '" + NAME + " --help' for available options.");
        } finally {
            fatalError();
        }
    }

    private static void fatalError(String... errors) {
        try {
            if (errors.length > 0) {
                System.err.println();
                for (String error : errors) {
                    System.err.println("Error: " + error);
                }
            }
        } finally {
            // The finally block makes the process exit with status 1 even if printing throws,
            // after a one-second pause.
            ThreadUtil.uninterruptedSleep(1000L);
            System.exit(1);
        }
    }

    private static void setDefaultUncaughtExceptionHandler() {
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
        // This property names a class that has a public handle(Throwable) method, so exceptions on
        // the event thread reach the same logger.
        System.setProperty("sun.awt.exception.handler", UncaughtExceptionHandler.class.getName());
    }

    private static class Args {
        final boolean compileMode;
        Args(boolean compileMode) {
            this.compileMode = compileMode;
        }
    }

    public static class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

        // Implements the java.lang.Thread.UncaughtExceptionHandler interface.
        @Override public void uncaughtException(Thread t, Throwable th) {
            handleException(th);
        }

        // Mimic the sun.awt.exception.handler API.
        public void handle(Throwable th) {
            handleException(th);
        }

        /**
         * Both entry points log at error level with the stack trace; the thread itself is not
         * logged.
         */
        private void handleException(Throwable th) {
            log.error("Uncaught Exception", th);
        }
    };
}
