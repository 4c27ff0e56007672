/*
 * Loads hand-written Images files and project folders and checks what the loaders accept, how they
 * expand lines and the exact messages of the IOException they throw. loadImages writes the text
 * into the per-test temporary folder under the TT20-HW images file name. It then loads that file
 * for ProductType.HAYLEY_WIRELESS_SENSOR with HWSBuilder's parameter types.
 */
package au.com.meltefen.tools.builder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import au.com.meltefen.model.ProductType;
import au.com.meltefen.tools.TestSupport;
import au.com.meltefen.tools.builder.impl.HWSBuilder.ConfigParamType;
import au.com.meltefen.util.Version;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules of the Images and project files that the Builder and AS1Tool load. */
class ConfigFilesTest {

    @TempDir
    Path dir;

    private List<ImageConfig<ConfigParamType>> loadImages(String text) throws IOException {
        Path f = dir.resolve("TT20-HW Images.txt");
        Files.writeString(f, text);
        return new ImageConfigLoader<>(f.toFile(), ProductType.HAYLEY_WIRELESS_SENSOR, ConfigParamType.class).load();
    }

    @Test
    void imagesFileExpandsCountsAndRejectsBadLines() throws Exception {
        // Count 3 expands AU000001 into three entries with the same parameters; the AR000001 line
        // adds no entry here, and its HARDWARE_VER value of unchecked raises no error.
        List<ImageConfig<ConfigParamType>> cfgs = loadImages("# comment\n"
                + "AU000001, 3, HARDWARE_VER = 1.1, EXT_SENSORS = 2, INT_HUMIDITY = {C, \"%RH\", 0.5, 0.25}\n"
                + "AR000001, 1, HARDWARE_VER = unchecked\n");
        assertEquals(List.of("AU000001", "AU000002", "AU000003"),
                cfgs.stream().map(c -> c.getSerialNumber().toShortString()).collect(Collectors.toList()));
        assertEquals(new Version("1.1"), cfgs.get(2).getParamValue(ConfigParamType.HARDWARE_VER));
        assertEquals(2, (int) cfgs.get(2).getParamValue(ConfigParamType.EXT_SENSORS));
        // List values keep their types: the quotes around %RH are dropped and the numbers come
        // back as doubles.
        assertEquals(List.of("C", "%RH", 0.5, 0.25), cfgs.get(2).getParamListValue(ConfigParamType.INT_HUMIDITY));

        String[][] bad = {
            {"AU000001 1, HARDWARE_VER = 1.0, EXT_SENSORS = 2", "syntax error at line 1"},
            {"\nAU000001, 1, HARDWARE_VER = 1.x, EXT_SENSORS = 2", "syntax error at line 2"},
            {"AU000001, 0, HARDWARE_VER = 1.0, EXT_SENSORS = 2", "invalid count at line 1"},
            {"AU000001, 2, HARDWARE_VER = 1.0, EXT_SENSORS = 2\nAU000002, 1, HARDWARE_VER = 1.0, EXT_SENSORS = 2",
                "repeated serial number at lines 1 and 2"},
            {"AU000001, 1, HARDWARE_VER = 1.0", "missing required parameter(s) at line 1"},
            {"AU000001, 1, HARDWARE_VER = 1.0, EXT_SENSORS = 2, NOISE", "unrecognised parameter at line 1"},
            {"AU000001, 1, HARDWARE_VER = 1.0, EXT_SENSORS = 2, BUZZER = 1", "parameter BUZZER should not have a value at line 1"},
            {"AU000001, 1, HARDWARE_VER = 1.0, EXT_SENSORS = 2, INT_HUMIDITY = {C, RH}",
                "parameter INT_HUMIDITY has the wrong number of values at line 1"},
        };
        for (String[] b : bad) {
            // The case text is passed as assertThrows' message, so a failure shows which line was
            // not rejected.
            assertEquals(b[1], assertThrows(IOException.class, () -> loadImages(b[0] + "\n"), b[0]).getMessage());
        }
    }

    @Test
    void projectsFileNeedsOneValidProjectFilePerFolder() throws Exception {
        // Projects.txt lists the project folder; lowering compatible.bootLoader to 1.1 makes the
        // project file fail to load, and deleting it leaves nothing to identify the folder by,
        // each with its own message.
        Path hws = TestSupport.copyExample("TT20-HW", dir.resolve("TT20-HW"));
        Files.writeString(dir.resolve("Projects.txt"), hws + "\n");
        Path project = hws.resolve("TT20-HW Project.txt");
        Files.writeString(project, Files.readString(project).replace("compatible.bootLoader = 1.2", "compatible.bootLoader = 1.1"));
        IOException ex = assertThrows(IOException.class, () -> new ProjectLoader(dir.resolve("Projects.txt").toFile()).load());
        assertEquals("Failed to load project: " + hws, ex.getMessage());

        Files.delete(project);
        ex = assertThrows(IOException.class, () -> new ProjectLoader(dir.resolve("Projects.txt").toFile()).load());
        assertEquals("Failed to identify project: " + hws, ex.getMessage());
    }
}
