/*
 * Stand-in for the port adapter of Maxim's 1-Wire API for Java, which no registry serves. There is
 * no 1-Wire hardware here: the bus holds at most one simulated AS1 sensor (AS1Sensor), which
 * answers DS2408 channel-access reads and writes. The adapter lookup takes the machine's one port,
 * and another lookup fails until freePort gives it back. Only the members that
 * au.com.meltefen.tools.as1.DS2408 and the lookup call.
 */
package com.dalsemi.onewire.adapter;

import com.dalsemi.onewire.OneWireException;
import com.dalsemi.onewire.container.OneWireContainer29;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class DSPortAdapter {

    /** The simulated sensor's fixed 1-Wire id: family 0x29 in the low byte, CRC8 in the high byte. */
    private static final long SENSOR_ADDRESS = 0x2301000031534129L;

    private static final int CHANNEL_ACCESS_WRITE = 0x5a;
    private static final int CHANNEL_ACCESS_READ = 0xf5;

    /** Whether an adapter holds the port. */
    private static final AtomicBoolean portHeld = new AtomicBoolean();

    private final AS1Sensor sensor;
    private final OneWireContainer29 container = new OneWireContainer29(SENSOR_ADDRESS);
    private int family;
    private int selected = -1;

    /**
     * @param memoryFile the sensor's memory file, or null for an empty bus
     */
    public DSPortAdapter(String memoryFile) throws OneWireException {
        try {
            sensor = memoryFile != null ? new AS1Sensor(new File(memoryFile)) : null;
        } catch (IOException | NumberFormatException ex) {
            throw new OneWireException("cannot load sensor memory: " + ex.getMessage());
        }
    }

    /** Takes the port for the adapter lookup. */
    public static void takePort() throws OneWireException {
        if (!portHeld.compareAndSet(false, true)) {
            throw new OneWireException("port in use");
        }
    }

    public void freePort() throws OneWireException {
        portHeld.set(false);
    }

    /**
     * Always true at once, unlike the 1-Wire API, where a non-blocking call gives false while
     * another thread holds the bus.
     */
    public boolean beginExclusive(boolean blocking) {
        return true;
    }

    public void endExclusive() {
    }

    public void targetFamily(int family) {
        this.family = family;
    }

    /**
     * With no family targeted this stub finds nothing, whereas the 1-Wire API would search every
     * family.
     */
    public OneWireContainer29 getFirstDeviceContainer() {
        return sensor != null && family == (int) (SENSOR_ADDRESS & 0xff) ? container : null;
    }

    public void assertSelect(long address) throws OneWireException {
        if (sensor == null || address != SENSOR_ADDRESS) {
            throw new OneWireException("device not found");
        }
        selected = 0;
    }

    /** After select, the channel-access command. */
    public void putByte(int b) throws OneWireException {
        if (selected != 0) {
            throw new OneWireException("no device selected");
        }
        selected = b & 0xff;
    }

    /** Channel-access read: the bytes that the sensor has ready. */
    public byte[] getBlock(int length) throws OneWireException {
        if (selected != CHANNEL_ACCESS_READ) {
            throw new OneWireException("no channel-access read");
        }
        byte[] block = new byte[length];
        for (int i = 0; i < length; i++) {
            block[i] = sensor.read();
        }
        return block;
    }

    /**
     * Channel-access write of one byte: the byte and its complement go out, then the 0xAA
     * confirmation and the sensor's response come back.
     */
    public void dataBlock(byte[] buf, int offset, int length) throws OneWireException {
        if (selected != CHANNEL_ACCESS_WRITE || length != 4 || buf[offset + 1] != (byte) ~buf[offset]) {
            throw new OneWireException("invalid channel-access write");
        }
        buf[offset + 2] = (byte) 0xaa;
        buf[offset + 3] = sensor.write(buf[offset]);
    }

    public int reset() {
        selected = -1;
        return sensor != null ? 1 : 0;
    }
}
