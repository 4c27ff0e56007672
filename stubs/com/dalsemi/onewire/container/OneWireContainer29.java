/*
 * Stand-in for the DS2408 container of Maxim's 1-Wire API for Java, which no registry serves: the
 * simulated sensor's 1-Wire id and its control register, only as au.com.meltefen.tools.as1.DS2408
 * uses them.
 */
package com.dalsemi.onewire.container;

public class OneWireContainer29 {

    /** The control register bit of the reset mode. */
    private static final int RESET_MODE_BIT = 0x04;

    private final long address;
    private byte[] register = new byte[1];

    public OneWireContainer29(long address) {
        this.address = address;
    }

    public long getAddressAsLong() {
        return address;
    }

    /**
     * Returns a stored copy, where the real container reads the device.
     */
    public byte[] readRegister() {
        return register.clone();
    }

    public void setResetMode(byte[] register, boolean set) {
        register[0] = (byte) (set ? register[0] | RESET_MODE_BIT : register[0] & ~RESET_MODE_BIT);
    }

    public void writeRegister(byte[] register) {
        this.register = register.clone();
    }
}
