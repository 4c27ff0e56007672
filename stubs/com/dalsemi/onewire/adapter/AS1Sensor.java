/*
 * Stand-in for an AS1 analog sensor, a device this machine lacks: its memory comes from a file (hex
 * bytes from address 0x00, separated by white space, '#' comments to the end of a line), and it
 * answers the channel-access protocol that au.com.meltefen.tools.as1.DS2408 speaks. A sample puts
 * the temperature of the system property onewire.as1.temperature (degrees C) in every channel.
 */
package com.dalsemi.onewire.adapter;

import au.com.meltefen.model.SensorType;
import au.com.meltefen.tools.as1.CoeffRTD;
import au.com.meltefen.util.CRC16CCITT;
import au.com.meltefen.util.DataUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Queue;

final class AS1Sensor {

    private static final int CMD_READ_MEMORY = 0xf1;
    private static final int CMD_WRITE_MEMORY = 0xf2;
    private static final int CMD_EXECUTE_OP = 0xf4;
    private static final int RESP_SUCCESS = 0x66;
    private static final int RESP_ERROR = 0x00;
    private static final int IDLE = 0xff;

    private static final int CHANNEL_COUNT = 0x0e;
    private static final int CHANNELS = 0x0f;
    private static final int CHANNEL_SIZE = 6;
    private static final int STATUS = 0x80;
    private static final int SAMPLE_COUNT = 0x81;
    private static final int SAMPLE_VALUES = 0x82;
    private static final double R_REF = 12400.0;
    private static final int R_SCALE = 65536;

    private final byte[] memory = new byte[256];
    private final ByteArrayOutputStream command = new ByteArrayOutputStream();
    private final Queue<Byte> ready = new ArrayDeque<Byte>();

    AS1Sensor(File memoryFile) throws IOException {
        int addr = 0;
        for (String line : new String(Files.readAllBytes(memoryFile.toPath())).split("\n")) {
            String bytes = line.replaceAll("#.*", "").trim();
            if (!bytes.isEmpty()) {
                for (String b : bytes.split("\\s+")) {
                    memory[addr++] = (byte) Integer.parseInt(b, 16);
                }
            }
        }
    }

    /** The next byte that the sensor has ready for a channel-access read. */
    byte read() {
        Byte b = ready.poll();
        return b != null ? b : (byte) IDLE;
    }

    /** Takes a byte written by the master and gives the sensor's response. */
    byte write(byte b) {
        int v = b & 0xff;
        if (command.size() == 0) {
            switch (v) {
                case CMD_READ_MEMORY:
                case CMD_WRITE_MEMORY:
                case CMD_EXECUTE_OP:
                    command.write(v);
                    return (byte) (v & 0x6f);
                case IDLE:
                    return (byte) IDLE;
                default:
                    return RESP_ERROR;
            }
        }
        command.write(v);
        byte[] cmd = command.toByteArray();
        int length = cmd[0] == (byte) CMD_READ_MEMORY ? 4
                : cmd[0] == (byte) CMD_EXECUTE_OP ? 5
                : cmd.length < 3 ? Integer.MAX_VALUE : 3 + (cmd[2] & 0xff) + 3;
        if (cmd.length < length) {
            return b;
        }
        command.reset();
        if (cmd[0] == (byte) CMD_READ_MEMORY) {
            readMemory(cmd);
            return b;
        }
        // the command with its CRC, high byte first, leaves a zero CRC
        CRC16CCITT crc = new CRC16CCITT();
        crc.update(cmd, 0, cmd.length - 1);
        if (crc.getValue() != 0) {
            return RESP_ERROR;
        }
        if (cmd[0] == (byte) CMD_WRITE_MEMORY) {
            for (int i = 0; i < (cmd[2] & 0xff); i++) {
                memory[(cmd[1] + i) & 0xff] = cmd[3 + i];
            }
        } else if (cmd[1] == 1) {
            sample();
        } else if (cmd[1] != 0) {
            return RESP_ERROR;
        }
        memory[STATUS] = 0;
        return RESP_SUCCESS;
    }

    /** Readies the bytes and their CRC, high byte first, over the command's first three bytes and the bytes. */
    private void readMemory(byte[] cmd) {
        CRC16CCITT crc = new CRC16CCITT();
        crc.update(cmd, 0, 3);
        ready.clear();
        for (int i = 0; i < (cmd[2] & 0xff); i++) {
            byte b = memory[(cmd[1] + i) & 0xff];
            crc.update(b);
            ready.add(b);
        }
        ready.add((byte) (crc.getValue() >> 8));
        ready.add((byte) crc.getValue());
    }

    /**
     * Counts the sample and puts each channel's value in tenths of a degree, then each RTD
     * channel's raw words: the RTD's and the reference resistor's resistance in 1/65536 ohm.
     */
    private void sample() {
        double t = Double.parseDouble(System.getProperty("onewire.as1.temperature", "20"));
        int channels = memory[CHANNEL_COUNT] & 0xff;
        memory[SAMPLE_COUNT]++;
        int raw = SAMPLE_VALUES + channels * 2;
        for (int i = 0; i < channels; i++) {
            DataUtil.putArray(Math.round(t * 10), memory, SAMPLE_VALUES + i * 2, 2);
            if (memory[CHANNELS + i * CHANNEL_SIZE + 1] == SensorType.RTD_PT100.getId()) {
                DataUtil.putArray(Math.round(CoeffRTD.rtdResistance(t) * R_SCALE), memory, raw, 4);
                DataUtil.putArray(Math.round(R_REF * R_SCALE), memory, raw + 4, 4);
                raw += 8;
            }
        }
    }
}
