package au.com.meltefen.util;

import java.util.zip.Checksum;

/**
 * Computes a binary cyclic redundancy check value from a message using the CRC16-CCITT algorithm
 * with an initial value of {@code 0x1d0f} and generator {@code 0x1021}.
 */
public final class CRC16CCITT implements Checksum {

    /** The current state of the CRC. */
    private int crc = 0x1d0f;


    /**
     * Initialises the state of the CRC to the initial value.
     */
    public void reset() {
        crc = 0x1d0f;
    }


    /**
     * Table-free byte update; only the low 8 bits of value are used, and the state is masked back
     * to 16 bits on each step.
     */
    public void update(int value) {
        int a = (crc >> 8) ^ (value & 0xff);
        a ^= (a >> 4);
        crc = ((crc << 8) ^ (a << 12) ^ (a << 5) ^ a) & 0xffff;
    }


    /**
     * Updates the CRC calculation to include the given bytes.
     *
     * @param data  the data with which to update the CRC
     */
    public void update(byte... data) {
        update(data, 0, data.length);
    }


    /**
     * No bounds checks are made here; an offset or length outside the array throws
     * ArrayIndexOutOfBoundsException.
     */
    public void update(byte[] data, int offset, int length) {
        for (int i = 0; i < length; i++) {
            update(data[offset + i]);
        }
    }


    /**
     * The result always lies between 0 and 0xffff.
     */
    public long getValue() {
        return crc;
    }

}
