/*
 * Writes serialized upgrade data and unrelated files into a temporary folder, then checks which
 * application firmware the loader reports as compatible with a wireless sensor, and in what order.
 */
package au.com.meltefen.firmware;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.com.meltefen.model.ProductType;
import au.com.meltefen.util.Version;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpgradeDataLoaderTest {

    @TempDir
    Path dir;

    private void write(String file, Object data) throws IOException {
        try (ObjectOutputStream os = new ObjectOutputStream(Files.newOutputStream(dir.resolve(file)))) {
            os.writeObject(data);
        }
    }

    /**
     * One application firmware of the given version for one product, with the sets {1.0, 1.1} and
     * {1.2} and one zeroed 64-byte block at 0x800.
     */
    private static UpgradeData upgrade(String version, ProductType productType) {
        return new UpgradeData(List.of(new UpgradeData.Firmware(UpgradeData.Firmware.Type.APPLICATION, version,
                Set.of(productType.getId()), Set.of("1.0", "1.1"), Set.of("1.2"),
                List.of(new UpgradeData.Firmware.Block(0x800, new byte[64])))));
    }

    private List<String> compatible(Version hardwareVersion) {
        return new UpgradeDataLoader(dir.toFile()).getCompatibleFirmware(UpgradeData.Firmware.Type.APPLICATION,
                ProductType.HAYLEY_WIRELESS_SENSOR, hardwareVersion, new Version("1.2"))
                .stream().map(UpgradeData.Firmware::getVersion).collect(Collectors.toList());
    }

    @Test
    void givesCompatibleFirmwareNewestFirstAndSkipsOtherFiles() throws Exception {
        write("TT20-HW-1.2.dat", upgrade("1.2", ProductType.HAYLEY_WIRELESS_SENSOR));
        write("TT20-HW-1.10.dat", upgrade("1.10", ProductType.HAYLEY_WIRELESS_SENSOR));
        write("TT17-AS-1.11.dat", upgrade("1.11", ProductType.ANALOG_SENSOR));
        // A serialized object of another class and a plain text file sit in the folder too and
        // must be skipped.
        write("other.dat", new Date());
        Files.writeString(dir.resolve("notes.txt"), "not upgrade data");

        // Hardware 1.1 matches both wireless-sensor files, and 1.10 comes first because its minor
        // part 10 beats 2; the analog-sensor file is left out, and hardware 2.0, in neither set,
        // matches nothing.
        assertEquals(List.of("1.10", "1.2"), compatible(new Version("1.1")));
        assertTrue(compatible(new Version("2.0")).isEmpty());
    }
}
