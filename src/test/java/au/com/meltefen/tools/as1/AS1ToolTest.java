package au.com.meltefen.tools.as1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.com.meltefen.tools.TestSupport;

import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** AS1Tool with the simulated sensor of the 1-Wire stand-in; a JVM of its own, as AS1Tool keeps static state. */
class AS1ToolTest {

    /**
     * Static, so all tests share one folder.
     */
    @TempDir
    static Path tmp;
    static Supplier<String> out;
    /**
     * Bytes queued by type() and taken by the replacement standard input.
     */
    static final BlockingQueue<Integer> keyboard = new LinkedBlockingQueue<>();

    @BeforeAll
    static void setUp() throws Exception {
        // AS1Tool reads standard input through a reader that it makes when it loads.
        System.setIn(new InputStream() {
            @Override public int read() throws InterruptedIOException {
                try {
                    // Blocks until a byte is typed, so AS1Tool waits as it would at a console.
                    return keyboard.take();
                } catch (InterruptedException ex) {
                    // Interrupting the tool thread ends a blocked read with
                    // InterruptedIOException.
                    throw new InterruptedIOException();
                }
            }

            @Override public int read(byte[] b, int off, int len) throws InterruptedIOException {
                // A byte at a time, so that the reader takes nothing that is typed later.
                if (len == 0) return 0;
                b[off] = (byte) read();
                return 1;
            }
        });
        TestSupport.writeProjects(TestSupport.example("TT17-AS"));
        // The simulated sensor reads this temperature, hence "21.5°C" in the expected output.
        System.setProperty("onewire.as1.temperature", "21.5");
        // Set up once for the class, so every run appends to the same capture.
        out = TestSupport.tee(false);
    }

    /** Runs AS1Tool until its output holds the expected text, then for the given time more, and gives its output. */
    private static String run(String memoryFile, String expected, long moreMillis, String... args) throws Exception {
        // Without a memory file, no sensor is connected.
        if (memoryFile != null) System.setProperty("onewire.as1.memory", memoryFile);
        else System.clearProperty("onewire.as1.memory");
        // Output from earlier runs is cut off at this length.
        int start = out.get().length();
        Thread tool = new Thread(() -> {
            try {
                AS1Tool.main(args);
            } catch (Exception ex) {
                // interrupted
            }
        });
        tool.start();
        try {
            Supplier<String> output = () -> out.get().substring(start);
            assertTrue(TestSupport.await(output, expected, 30), output.get());
            // The extra time lets the tool print more after the expected text, for tests that
            // check what follows.
            Thread.sleep(moreMillis);
            return output.get();
        } finally {
            // AS1Tool runs until interrupted; join waits up to 10 s for it to stop.
            tool.interrupt();
            tool.join(10000);
        }
    }

    private static void type(String line) {
        // One queue entry per UTF-8 byte, with the newline that ends the line.
        for (byte b : (line + "\n").getBytes(StandardCharsets.UTF_8)) keyboard.add(b & 0xff);
    }

    /** A sensor with the example's memory but another serial number, which the Images file lacks. */
    private static String unlistedSensor() throws Exception {
        Path memory = tmp.resolve("AR000003.txt");
        // Rewrites the serial number bytes 01 00 10 01 (AR000001) as 03 00 10 01 (AR000003).
        Files.writeString(memory, Files.readString(TestSupport.example("sensor.txt")).replace("01 00 10 01", "03 00 10 01"));
        return memory.toString();
    }

    @Test
    void configuresTestsAndSamplesASensor() throws Exception {
        String output = run(TestSupport.example("sensor.txt").toString(), "1: 21.5\u00b0C", 0);
        assertTrue(output.contains("\nAR000001-XA, hw=1.0, fw=1.0\n"
                + "1: Temperature, RTD (Pt100), min=-200.0, max=850.0, offsetCal=0.0, rrefCal=0.0, notchFreq=F60HZ\n"
                + "Sensor configuration updated.\n\nAR000001-XA, hw=1.0, fw=1.0\n"
                + "1: Temperature, RTD (Pt100), min=-200.0, max=850.0, offsetCal=0.5, rrefCal=2.0, notchFreq=F50HZ\n"
                + "Running self test... ok\n1: 21.5\u00b0C, raw0=006C604B, raw1=30700000\n"), output);
    }

    @Test
    void calibratesWithTheTrueTemperature() throws Exception {
        String memory = unlistedSensor();
        // Typed before the run, so the answer is already queued when the prompt appears.
        type("22.0");
        String output = run(memory, "1: rRefCal=", 0, "--calibrate");
        // Calibrating with the true temperature must not write the configuration.
        assertFalse(output.contains("Sensor configuration updated."));
        assertTrue(output.contains("1: Enter current true temperature (\u00b0C): 1: True=22.0\u00b0C, Measured=21.5\u00b0C\n"), output);
        // rRefCal is printed with four decimals and may be negative.
        assertTrue(output.matches("(?s).*\n1: rRefCal=-?[0-9]+\\.[0-9]{4}\n.*"), output);

        // Near the ends of the RTD range the fit tries resistances beyond it, and still ends.
        assertEquals(0.0, assertTimeoutPreemptively(Duration.ofSeconds(60), () -> Analyser.rRefCal(850, 850)));

        // Text that is no number and an out-of-range value are both rejected, and calibration
        // still completes.
        for (String entry : new String[] {"abc", "2000"}) {
            type(entry);
            output = run(memory, "1: 21.5\u00b0C", 0, "--calibrate");
            assertTrue(output.contains("1: Invalid temperature value.\nCalibration complete\n"), output);
        }
    }

    @Test
    void waitsForASensor() throws Exception {
        String output = run(null, "Waiting for a sensor to be connected...\n", 2500);
        // Exactly these lines: with no sensor, nothing more is printed in 2.5 s.
        assertEquals("Norvale AS1 Tool (1.0)\n\nWaiting for a sensor to be connected...\n", output);

        // Each look at the empty bus frees the port again, so that a sensor connected later is found.
        String memory = unlistedSensor();
        // The sensor appears two seconds into the run.
        CompletableFuture.runAsync(() -> System.setProperty("onewire.as1.memory", memory), CompletableFuture.delayedExecutor(2, TimeUnit.SECONDS));
        output = run(null, "Running self test... ok\n", 0);
        // The sensor connected later is found, and its serial number, AR000003, is printed.
        assertTrue(output.startsWith("Norvale AS1 Tool (1.0)\n\nWaiting for a sensor to be connected...\n\nAR000003-"), output);
    }
}
