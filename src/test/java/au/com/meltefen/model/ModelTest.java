/*
 * Checks the model's value types by parsing, formatting and packing them and comparing the round
 * trips: serial numbers, data values in several units and 1-Wire ids with a CRC.
 */
package au.com.meltefen.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class ModelTest {

    @Test
    void serialNumbersParseFormatAndPack() {
        SerialNumber sn = new SerialNumber(ProductType.ANALOG_SENSOR, 1);
        assertEquals("AR000001-XA", sn.toString());
        // Parsing ignores surrounding spaces and letter case, and with false the constructor takes
        // the text without its suffix.
        assertEquals(sn, new SerialNumber(" ar000001-xa "));
        assertEquals(sn, new SerialNumber("AR000001", false));
        assertArrayEquals(new byte[] {0x01, 0x00, 0x10, 0x01}, sn.getBytes());
        // Packing then unpacking the four bytes gives an equal serial number.
        assertEquals(sn, new SerialNumber(sn.getBytes()));
        assertNull(SerialNumber.valueOf(new byte[4]));

        SerialNumber v1 = new SerialNumber("1203030001");
        assertEquals("1203030001", v1.toString());
        assertEquals(v1, new SerialNumber(v1.getBytes(), true));

        // A wrong suffix and a missing one fail with different messages, so the one-argument
        // constructor demands the suffix.
        assertEquals("invalid crc", assertThrows(IllegalArgumentException.class, () -> new SerialNumber("AR000001-XB")).getMessage());
        assertEquals("missing crc", assertThrows(IllegalArgumentException.class, () -> new SerialNumber("AR000001")).getMessage());
        assertThrows(IllegalArgumentException.class, () -> new SerialNumber(ProductType.LOGGER_SERIAL, 1));
    }

    @Test
    void dataValuesFormatWithUnitAndSymbol() {
        assertEquals("21.5\u00b0C", DataValues.format(21500, DataType.TEMPERATURE, TemperatureUnit.CELSIUS, true, false));
        assertEquals("70.8", DataValues.format(21500, DataType.TEMPERATURE, TemperatureUnit.FAHRENHEIT, false, false));
        assertEquals("HIGH", DataValues.format(DataValues.PEGGED_HIGH, DataType.TEMPERATURE, TemperatureUnit.CELSIUS, true, false));
        // A value of 1,000,001 is rejected rather than formatted.
        assertThrows(IllegalArgumentException.class,
                () -> DataValues.format(1_000_001, DataType.TEMPERATURE, TemperatureUnit.CELSIUS, true, false));

        // A difference in kelvin is the same difference in degrees Celsius.
        assertEquals(1500, TemperatureUnit.KELVIN.toRelativeSystemValue(1.5));
        assertEquals("1.5K", DataValues.format(1500, DataType.TEMPERATURE, TemperatureUnit.KELVIN, true, true));
        // 10000 ppm is one percent.
        assertEquals(4500, Co2ConcUnit.PPM_VOL.toSystemValue(45000));
        // 4500 is the system value of 45000 ppm, so formatting it in ppm gives 45000.00 with the
        // ppmv symbol.
        assertEquals("45000.00ppmv", DataValues.format(4500, DataType.CO2_CONC, Co2ConcUnit.PPM_VOL, true, false));
    }

    @Test
    void dallas1WireIdsCheckTheirCrc() {
        Dallas1WireId id = new Dallas1WireId("23 01 00 00 31 53 41 29");
        assertEquals("2301000031534129", id.toString());
        // The byte form holds the eight bytes in the reverse order of the text, 0x29 first and
        // 0x23 last.
        assertEquals(id, new Dallas1WireId(new byte[] {0x29, 0x41, 0x53, 0x31, 0x00, 0x00, 0x01, 0x23}));
        // Changing the first byte from 23 to 24 leaves the CRC byte wrong.
        assertEquals("Invalid CRC", assertThrows(IllegalArgumentException.class, () -> new Dallas1WireId("2401000031534129")).getMessage());
    }
}
