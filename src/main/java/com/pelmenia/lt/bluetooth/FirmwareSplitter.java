/*
 * Splits a firmware image into numbered packets for transfer. The first 16 bytes are kept apart as
 * a header, whose first two 4-byte words getFirstWord and getSecondWord return, and the rest is
 * cut into 18-byte slices. load resets state and computes the packet count. nextPacket then
 * advances a cursor through buildPacket until hasNext turns false, and clear drops the image.
 */
package com.pelmenia.lt.bluetooth;

public class FirmwareSplitter {

    private byte[] data;
    private int packetCount;
    private int progress;
    private int currentIndex = -1;

    public void load(byte[] b) {
        clear();
        // The cursor starts at 0, so the first nextPacket builds packet 1. Packet 0 comes from
        // calling buildPacket(0) directly.
        currentIndex = 0;
        data = b;
        // the first 16 bytes are a header, the rest is sent in 18-byte packets
        int d = data.length - 16;
        // Example: a 56-byte image leaves 40 payload bytes, which is not a multiple of 18, so 40 /
        // 18 + 1 gives 3 packets of 18, 18 and 4 bytes.
        if (d % 18 == 0)
            packetCount = d / 18;
        else
            packetCount = (int) Math.floor(d / 18 + 1);
    }

    public void clear() {
        progress = 0;
        packetCount = 0;
        currentIndex = -1;
        data = null;
    }

    public int getPacketCount() {
        return packetCount;
    }

    public boolean hasNext() {
        return packetCount > 0 && currentIndex + 1 < packetCount;
    }

    public int getNextIndex() {
        return currentIndex + 1;
    }

    public byte[] nextPacket() {
        byte[] temp;
        int index = getNextIndex();
        temp = buildPacket(index);
        currentIndex = index;
        return temp;
    }

    public byte[] buildPacket(int index) {
        byte[] temp;
        int i;
        int len = data.length - 16;
        // The last packet takes what remains after index full slices, e.g. 40 - 2 * 18 = 4 for
        // index 2. A payload of 18 bytes or less is sent whole.
        if (len > 18) {
            if (index + 1 == packetCount)
                len -= index * 18;
            else
                len = 18;
        }
        temp = new byte[len + 2];
        for (i = 0; i < temp.length; i++) {
            temp[i] = (byte) 0xFF;
        }
        // two-byte little-endian packet index followed by the payload
        temp[0] = (byte) (index & 0xFF);
        temp[1] = (byte) ((index >> 8) & 0xFF);
        System.arraycopy(data, index * 18 + 16, temp, 2, len);
        return temp;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public byte[] getFirstWord() {
        byte[] temp = new byte[4];
        System.arraycopy(data, 0, temp, 0, 4);
        return temp;
    }

    public byte[] getSecondWord() {
        byte[] temp = new byte[4];
        System.arraycopy(data, 4, temp, 0, 4);
        return temp;
    }
}
