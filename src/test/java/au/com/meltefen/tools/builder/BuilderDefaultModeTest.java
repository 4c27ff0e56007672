package au.com.meltefen.tools.builder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.com.meltefen.tools.TestSupport;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Builder window without --compile, in a JVM of its own. */
class BuilderDefaultModeTest {

    @TempDir
    static Path tmp;

    @Test
    void rebuildsDeltasFromTheBuiltImage() throws Exception {
        // The compiler's listing names its month in English, whatever the machine's language.
        Locale.setDefault(Locale.GERMANY);
        Path as1 = TestSupport.copyExample("TT17-AS", tmp.resolve("TT17-AS"));
        // Hardware version 1.0 in the firmware's own EEPROM, so the delta leaves it out.
        Path source = as1.resolve("Application").resolve("Main.c");
        Files.writeString(source, Files.readString(source) + "#rom 0x4204 = {0x0001, 0x0000}\n");
        // Comes before the ProjectLoader below, which opens Projects.txt from the working
        // directory.
        TestSupport.writeProjects(as1);

        // The module compiled and its image built, as a compile-mode build leaves them.
        Project project = new ProjectLoader(new File("Projects.txt")).load().get(0);
        Target t = project.getReleaseTarget(Module.RTD_PT100);
        Files.createDirectories(t.getCompileDir().toPath());
        new Compiler(t.getSourceDir(), t.getCompileDir(), project.getCompilerVersion(), Compiler.Type.PCM).compile("Main.c");
        new PCMImageBuilder(project).buildProduct();
        // Kept so the check below can show that the default mode leaves the built image alone.
        long built = t.getImageFile().lastModified();
        // Cleaning the build folder deletes its old files, but not its subfolders.
        Path stale = Files.writeString(t.getBuildDir().toPath().resolve("old.txt"), "old");
        Path kept = Files.createDirectories(t.getBuildDir().toPath().resolve("Notes")).resolve("keep.txt");
        Files.writeString(kept, "kept");

        // One serial number, so the delta file must end up holding exactly one line.
        Files.writeString(as1.resolve("TT17-AS Images.txt"),
                "AR000001, 1, HARDWARE_VER = 1.0, MODULE = RTD_PT100, RTD_PT100 = {-50, 250}\n");
        // No --compile argument, so the window opens in its default mode.
        BuilderMain.main(new String[0]);
        assertEquals("Success", BuilderWindow.build());

        // An unchanged timestamp means the image was not rewritten.
        assertEquals(built, t.getImageFile().lastModified());
        assertFalse(Files.exists(stale));
        assertTrue(Files.exists(kept));
        assertEquals(List.of("AR000001: E.0000 01 00 10 01, E.000C 00 06 01 01 04 0C FE C4 09" + " 00".repeat(43)
                + " 00".repeat(62) + " D6 DA; HARDWARE_VER = 1.0, MODULE = RTD Pt100, RTD_PT100 = {-50.0, 250.0}"),
                Files.readAllLines(t.getImageDeltaFile().toPath()));
    }
}
