/*
 * Opens the Builder window once in compile mode over three copied example projects, then drives it
 * as a user would. Each test picks a project in the combo box, ticks release modules, clicks GO,
 * and checks the status line and the files left in that project's Build folder. The window, the
 * temporary folder, the project paths and the captured log are static and shared by every test. So
 * each test selects its project and module set again rather than relying on an earlier one. Combo
 * indices 0, 1 and 2 are taken as hws, other and as1, the order in which they are passed to
 * writeProjects.
 */
package au.com.meltefen.tools.builder;

import static au.com.meltefen.tools.TestSupport.copyExample;
import static au.com.meltefen.tools.builder.BuilderWindow.build;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.com.meltefen.firmware.UpgradeData;
import au.com.meltefen.firmware.UpgradeDataLoader;
import au.com.meltefen.model.ProductType;
import au.com.meltefen.model.SerialNumber;
import au.com.meltefen.tools.TestSupport;
import au.com.meltefen.util.IntelHexFile;
import au.com.meltefen.util.IntelHexRegion;
import au.com.meltefen.util.PICDeviceType;
import au.com.meltefen.util.Version;
import au.com.meltefen.util.XTEA;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Supplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Builder window in compile mode, with the compiler stand-in; one JVM, as BuilderMain keeps static state. */
class BuilderMainCompileTest {

    @TempDir
    static Path tmp;
    static Path hws, other, as1;
    /**
     * Reads back the output captured by TestSupport.tee; reportsFailuresAndCancellation searches
     * it for the builder's "Build failed" messages.
     */
    static Supplier<String> log;

    @BeforeAll
    static void startWindow() throws Exception {
        hws = copyExample("TT20-HW", tmp.resolve("TT20-HW"));
        // A second copy of TT20-HW becomes project TT20-ER by renaming its project and images
        // files; its outputs then carry the TT20-ER name, as buildsWithoutTheTester checks.
        other = copyExample("TT20-HW", tmp.resolve("TT20-ER"));
        Files.move(other.resolve("TT20-HW Project.txt"), other.resolve("TT20-ER Project.txt"));
        Files.move(other.resolve("TT20-HW Images.txt"), other.resolve("TT20-ER Images.txt"));
        as1 = copyExample("TT17-AS", tmp.resolve("TT17-AS"));
        TestSupport.writeProjects(hws, other, as1);
        log = TestSupport.tee(true);
        // Runs after writeProjects so that the window lists the three copies; with --compile the
        // ticked modules are compiled before images are built, which is why a compile error can
        // fail a build.
        BuilderMain.main(new String[] {"--compile"});
    }

    /**
     * A fresh PIC18F2525 image filled from the file, so bytes can be read by address in program
     * memory and EEPROM alike.
     */
    private static IntelHexFile loadHex(Path file) throws Exception {
        IntelHexFile hex = PICDeviceType.PIC18F2525.newIntelHexFile();
        hex.loadIntelHex(file.toFile());
        return hex;
    }

    @Test
    void buildsProductUpgradeTesterAndDeltas() throws Exception {
        BuilderWindow.selectProject(0);
        BuilderWindow.tick(Module.BOOT_LOADER, Module.APPLICATION, Module.INSTALLER, Module.TESTER);
        // The status line must match exactly, marker count included.
        assertEquals("Success (1 marker)", build());

        Path buildDir = hws.resolve("Build");
        IntelHexFile product = loadHex(buildDir.resolve("TT20-HW.hex"));
        // Spot checks of the merged product image: four bytes at 0x0000, and identical four-byte
        // runs at 0x0800 and 0xBD7A.
        assertArrayEquals(new byte[] {0x00, (byte) 0xEF, 0x04, (byte) 0xF0}, product.getData(0x0000, 4));
        assertArrayEquals(new byte[] {0x55, (byte) 0xAA, 0x01, 0x00}, product.getData(0x0800, 4));
        assertArrayEquals(new byte[] {0x55, (byte) 0xAA, 0x01, 0x00}, product.getData(0xBD7A, 4));

        // Exactly one application firmware must be listed for this product and the two versions
        // given.
        List<UpgradeData.Firmware> fws = new UpgradeDataLoader(buildDir.toFile()).getCompatibleFirmware(
                UpgradeData.Firmware.Type.APPLICATION, ProductType.HAYLEY_WIRELESS_SENSOR, new Version("1.1"), new Version("1.2"));
        assertEquals(1, fws.size());
        UpgradeData.Firmware.Block block = fws.get(0).getBlocks().get(0);
        // The upgrade file's first block, at 0x0800, must equal the product's 64 bytes from that
        // address after XTEA encryption under this key with the same 32 that UtilTest passes; the
        // copy is encrypted here and compared.
        byte[] app = product.getData(0x0800, 64);
        new XTEA(new int[] {0x01234567, 0x89ABCDEF, 0xFEDCBA98, 0x76543210}, 32).encrypt(app);
        assertEquals(0x0800, block.getAddress());
        assertArrayEquals(app, block.getData());

        // The tester image's EEPROM starts with the serial number AU999999 in the product's byte
        // form, then holds the four bytes 1, 1, 0, 0 at 0xF00004.
        IntelHexRegion testerEeprom = loadHex(buildDir.resolve("TT20-HW Tester.hex")).getRegion(IntelHexRegion.Type.EEPROM);
        assertArrayEquals(new SerialNumber(ProductType.HAYLEY_WIRELESS_SENSOR, 999999).getBytes(), testerEeprom.getData(0xF00000, new byte[4]));
        assertArrayEquals(new byte[] {1, 1, 0, 0}, testerEeprom.getData(0xF00004, new byte[4]));

        // One delta line per serial number from the Images file, each "serial: E.address bytes,
        // ...; parameters"; the first is checked whole, the third only up to its leading bytes,
        // which differ from the first's (03 and 04 against 01 and 02).
        List<String> deltas = Files.readAllLines(buildDir.resolve("TT20-HW.sn"));
        assertEquals(3, deltas.size());
        assertEquals("AU000001: E.0000 01 00 40 01 01 00 00 00, E.000C 02 09" + " 00".repeat(14)
                + "; HARDWARE_VER = 1.0, EXT_SENSORS = 2, INT_TEMPERATURE, BUZZER", deltas.get(0));
        assertTrue(deltas.get(2).startsWith("AU000003: E.0000 03 00 40 01 01 01 00 00, E.000C 04 00 "), deltas.get(2));
        List<String> serials = Files.readAllLines(buildDir.resolve("TT20-HW Serial Numbers.txt"));
        // The serial list adds the tester's AU999999 after the three product units; only the first
        // eight characters of each line are compared.
        assertEquals(List.of("AU000001", "AU000002", "AU000003", "AU999999"), serials.stream().map(s -> s.substring(0, 8)).toList());
    }

    @Test
    void buildsWithoutTheTester() throws Exception {
        // Project 1, the TT20-ER copy, with the Tester unticked: the product image, the upgrade
        // .dat named with version 1.2, the deltas and the serial list are still written, but no
        // Tester image.
        BuilderWindow.selectProject(1);
        BuilderWindow.tick(Module.BOOT_LOADER, Module.APPLICATION, Module.INSTALLER);
        assertEquals("Success (1 marker)", build());

        Path buildDir = other.resolve("Build");
        for (String name : new String[] {"TT20-ER.hex", "TT20-ER-1.2.dat", "TT20-ER.sn", "TT20-ER Serial Numbers.txt"}) {
            assertTrue(Files.isRegularFile(buildDir.resolve(name)), name);
        }
        assertFalse(Files.exists(buildDir.resolve("TT20-ER Tester.hex")));
    }

    @Test
    void buildsModuleImageAndDeltas() throws Exception {
        // Project 2 is the TT17-AS module project; only RTD_PT100 is built, its outputs go to a
        // subfolder named "RTD Pt100", and the status carries no marker count.
        BuilderWindow.selectProject(2);
        BuilderWindow.tick(Module.RTD_PT100);
        assertEquals("Success", build());

        Path moduleDir = as1.resolve("Build").resolve("RTD Pt100");
        assertTrue(new File(moduleDir.toFile(), "TT17-AS.hex").isFile());
        List<String> deltas = Files.readAllLines(moduleDir.resolve("TT17-AS.sn"));
        assertEquals(2, deltas.size());
        // The first of the two deltas in full, with the RTD_PT100 range and the RTD_PT100_CFG
        // values echoed after the semicolon as decimals.
        assertEquals("AR000001: E.0000 01 00 10 01 01 00 00 00, E.000C 00 06 01 01 04 30 F8 34 21" + " 00".repeat(43)
                + " 00 01 05 00 40 00" + " 00".repeat(56) + " 58 1C; HARDWARE_VER = 1.0, MODULE = RTD Pt100,"
                + " RTD_PT100 = {-200.0, 850.0}, RTD_PT100_CFG = {0.5, 2.0, F50HZ}", deltas.get(0));
    }

    @Test
    void reportsFailuresAndCancellation() throws Exception {
        // Each case edits a TT20-ER file and restores it in finally, so later builds see the
        // copied content again.
        BuilderWindow.selectProject(1);
        Path images = other.resolve("TT20-ER Images.txt");
        String original = Files.readString(images);
        try {
            // Without a comma after the serial, the build fails while the images configuration
            // loads, before any module is built, so even an empty tick set gets this status.
            Files.writeString(images, "AU000001 1, HARDWARE_VER = 1.0\n");
            BuilderWindow.tick();
            assertEquals("Failed: Loading images configuration", build());
            assertTrue(log.get().contains("Build failed: syntax error at line 1"));

            Files.writeString(images, "# rejected by the builder\nAU000001, 1, HARDWARE_VER = 1.0, EXT_SENSORS = 3\n");
            BuilderWindow.tick(Module.BOOT_LOADER, Module.APPLICATION, Module.INSTALLER);
            assertEquals("Failed: Building images", build());
            assertTrue(log.get().contains("Build failed: unsupported configuration at line 2"));
        } finally {
            Files.writeString(images, original);
        }

        Path installer = other.resolve("Installer").resolve("Main.c");
        String source = Files.readString(installer);
        // An #error directive makes the Installer's release compile fail with one error, and the
        // status names that step.
        Files.writeString(installer, source + "#error missing sensor driver\n");
        try {
            BuilderWindow.tick(Module.INSTALLER);
            assertEquals("Failed: Compiling Installer (release)", build());
            assertTrue(log.get().contains("Build failed: Compile error(s): 1"));
        } finally {
            Files.writeString(installer, source);
        }

        // Cancellation: the first click starts a build, the wait polls the status until it reads
        // Compiling within the limit of 60 given to TestSupport.await, and the second click hits
        // the same button, which now reads Cancel.
        BuilderWindow.tick(Module.BOOT_LOADER, Module.APPLICATION, Module.INSTALLER);
        BuilderWindow.clickGo();
        assertTrue(TestSupport.await(() -> {
            // The supplier cannot throw checked exceptions, so a failure reading the status is
            // rethrown unchecked.
            try {
                return BuilderWindow.status();
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        }, "Compiling", 60));
        BuilderWindow.clickGo();
        // awaitResult waits for the button to read GO and be enabled again before it reads the
        // status.
        assertEquals("Cancelled", BuilderWindow.awaitResult());
    }
}
