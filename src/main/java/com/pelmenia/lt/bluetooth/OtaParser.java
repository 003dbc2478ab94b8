package com.pelmenia.lt.bluetooth;

import com.pelmenia.lt.util.ByteUtils;

/**
 * Cuts a BLE module firmware image into 20-byte packets: a two-byte little-endian index, 16 bytes
 * of the image (0xFF past its end) and a CRC-16 of the first 18 bytes, low byte first.
 */
public class OtaParser {
    private static final int DATA_SIZE = 16;
    private byte[] firmware;
    private int index = -1;

    public void load(byte[] data) {
        firmware = data;
        index = -1;
    }

    /**
     * The next packet, or null when every packet has been given.
     */
    public byte[] nextPacket() {
        if (firmware == null || isLast()) {
            return null;
        }
        index++;
        byte[] packet = new byte[DATA_SIZE + 4];
        java.util.Arrays.fill(packet, (byte) 0xFF);
        packet[0] = (byte) (index & 0xFF);
        packet[1] = (byte) ((index >> 8) & 0xFF);
        int offset = index * DATA_SIZE;
        System.arraycopy(firmware, offset, packet, 2, Math.min(DATA_SIZE, firmware.length - offset));
        fillCrc(packet, computeCrc(packet));
        return packet;
    }

    public boolean isLast() {
        return index + 1 >= getPacketCount();
    }

    public int getIndex() {
        return index;
    }

    public int getPacketCount() {
        return firmware == null ? 1 : Math.max(1, (firmware.length + DATA_SIZE - 1) / DATA_SIZE);
    }

    /**
     * CRC-16 over all but the last two bytes of the packet.
     */
    public int computeCrc(byte[] packet) {
        return ByteUtils.crc16(packet, packet.length - 2);
    }

    public void fillCrc(byte[] packet, int crc) {
        packet[packet.length - 2] = (byte) (crc & 0xFF);
        packet[packet.length - 1] = (byte) ((crc >> 8) & 0xFF);
    }

    public void clear() {
        firmware = null;
        index = -1;
    }
}
