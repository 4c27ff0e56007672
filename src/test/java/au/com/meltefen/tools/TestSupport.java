package au.com.meltefen.tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Files of the README's example, the working folder, captured output and child processes. */
public final class TestSupport {

    private TestSupport() {}

    /** A copy of an example folder, such as "TT20-HW", under the given name. */
    public static Path copyExample(String name, Path dest) throws IOException {
        // Needs the example.dir system property.
        Path src = Paths.get(System.getProperty("example.dir"), name);
        try (Stream<Path> files = Files.walk(src)) {
            // Collected before copying. Files.walk lists each folder before its contents, so a
            // folder exists before its files are copied into it.
            for (Path p : files.collect(Collectors.toList())) {
                Files.copy(p, dest.resolve(src.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return dest;
    }

    public static Path example(String name) {
        return Paths.get(System.getProperty("example.dir"), name);
    }

    /** Writes Projects.txt, listing the project folders, to the working folder. */
    public static void writeProjects(Path... dirs) throws IOException {
        List<String> lines = new ArrayList<>();
        for (Path d : dirs) lines.add(d.toAbsolutePath().toString());
        // Written to the JVM's working folder, replacing any earlier Projects.txt.
        Files.write(Paths.get("Projects.txt"), lines);
    }

    /** Keeps what is written to a stream of System.out or System.err, which still shows it. */
    public static Supplier<String> tee(boolean err) {
        PrintStream orig = err ? System.err : System.out;
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        PrintStream tee = new PrintStream(new OutputStream() {
            @Override public void write(int b) {
                copy.write(b);
                orig.write(b);
            }
        }, true, StandardCharsets.UTF_8);
        if (err) System.setErr(tee); else System.setOut(tee);
        // Decodes the whole copy on every call; callers note its length first and take the
        // substring after it.
        return () -> new String(copy.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Waits until the text holds the expected part; false after the timeout. */
    public static boolean await(Supplier<String> text, String expected, long seconds) throws InterruptedException {
        // Polls every 100 ms; the check after the loop gives one last look at the deadline.
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds); System.nanoTime() < end; Thread.sleep(100)) {
            if (text.get().contains(expected)) return true;
        }
        return text.get().contains(expected);
    }

    /** The exit status and the output of a child process. */
    public record Run(int status, String output) {}

    /** Runs a main class in a JVM of its own, with this test's class path. */
    public static Run runJava(Path dir, String mainClass, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), mainClass));
        cmd.addAll(List.of(args));
        // Error output is merged into standard output, so one read gets both.
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        // Reads to the end before waitFor, so a full pipe cannot stall the child.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Run(p.waitFor(), out);
    }
}
