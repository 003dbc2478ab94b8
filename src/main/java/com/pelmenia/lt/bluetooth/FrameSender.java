/*
 * Wraps a command and its payload into one frame and splits that frame into write-sized chunks
 * queued in a static list. send fills the shared static fields in the order head, cmd, code,
 * length, data, and builds the frame with a CRC-16 trailer. It then slices the frame into 20-byte
 * chunks, or, when the primary battery's ping flag is 1, into 19-byte slices each tagged with a
 * trailer byte. A caller fetches chunks with getFromSendList(getSendIndex()), calls
 * incrementSendIndex after each write, and stops once isAllSent holds. The buffers, the list and
 * the cursor are static, so every instance shares them.
 */
package com.pelmenia.lt.bluetooth;

import com.pelmenia.lt.util.ByteUtils;
import com.pelmenia.lt.util.Logger;

import java.util.ArrayList;

public class FrameSender {

    private static byte head;
    private static byte cmd;
    private static byte code;
    private static short dataLength;
    /**
     * 132 payload bytes plus 5 header bytes and 2 CRC bytes gives exactly the 139-byte frame
     * buffer, which caps dataLength at 132.
     */
    private static byte[] data = new byte[132];
    private static byte[] frame = new byte[139];
    private static byte[] keyBuffer = new byte[16];

    private int maxPayload = 20;
    private static ArrayList<byte[]> sendList = new ArrayList<>();
    /**
     * A byte counter, so it would wrap negative after 127. A maximum-size frame yields at most 8
     * chunks, so it stays well below that.
     */
    private static byte sendIndex = 0;

    public static void setHead(byte value) {
        head = value;
    }

    public static void setCmd(byte value) {
        cmd = value;
    }

    public static void setCode(byte value) {
        code = value;
    }

    public static void setDataLength(int value) {
        dataLength = (short) value;
    }

    /**
     * Copies dataLength bytes, so setDataLength has to run first and value must be at least that
     * long.
     */
    public static void setData(byte[] value) {
        for (int i = 0; i < dataLength; i++) {
            data[i] = value[i];
        }
    }

    public static void buildFrame() {
        frame[0] = head;
        frame[1] = cmd;
        frame[2] = code;
        // The length goes out little-endian, low byte first, and so does the CRC below.
        frame[3] = (byte) dataLength;
        frame[4] = (byte) (dataLength >> 8);
        for (int i = 0; i < dataLength; i++) {
            frame[i + 5] = data[i];
        }
        // The CRC covers the header and payload, i.e. the first 5 + dataLength bytes, and is
        // written directly after them.
        int crc = ByteUtils.crc16(frame, 5 + dataLength);
        frame[dataLength + 5] = (byte) (crc & 0xFF);
        frame[dataLength + 6] = (byte) (crc >> 8 & 0xFF);
    }

    public static byte[] getFrame() {
        return frame;
    }

    public static synchronized void addToSendList(byte[] b) {
        sendList.add(b);
    }

    public static synchronized byte[] getFromSendList(int index) {
        if (sendList.size() > index)
            return sendList.get(index);
        return null;
    }

    public static void clearSendList() {
        sendList.clear();
    }

    public void enqueueIfValid(byte[] b) {
        // Accepts 1 to maxPayload (20) bytes; anything else is dropped without notice.
        if ((b != null) && (b.length < maxPayload + 1) && (b.length > 0)) {
            Logger.logDebug("addSendDataList : " + b.length);
            addToSendList(b);
        }
    }

    public void send(byte cmd, byte code, byte[] data, int len) {
        // The cursor is reset together with the list, so a new send restarts delivery from chunk
        // 0.
        sendIndex = 0;
        FrameSender.setHead((byte) 0xBA);
        FrameSender.setCmd(cmd);
        FrameSender.setCode(code);
        FrameSender.setDataLength(len);
        FrameSender.setData(data);
        FrameSender.buildFrame();
        len += 7;// 5 header bytes and 2 crc bytes
        clearSendList();
        byte[] tmp = FrameSender.getFrame();
        byte[] id;
        if (len <= maxPayload) {
            id = new byte[len];
            System.arraycopy(tmp, 0, id, 0, len);
            enqueueIfValid(id);
        } else {
            if (BatteryPair.getInstance().getPrimaryBattery().getPingFlag() == 1) {
                // the last byte of each chunk holds the chunk count (high nibble) and chunk index
                byte count = (byte) ((len - 1) / (maxPayload - 1) + 1);
                byte connect = (byte) ((byte) (count << 4) & 0xFF);
                for (int i = 0; i * (maxPayload - 1) < len; i++) {
                    id = new byte[maxPayload];
                    // A full chunk copies 20 frame bytes and the trailer then overwrites the 20th,
                    // so each chunk advances by 19. The last chunk copies only what remains and
                    // leaves the rest zero before the trailer.
                    if (len - i * (maxPayload - 1) > (maxPayload - 1))
                        System.arraycopy(tmp, i * (maxPayload - 1), id, 0, id.length);
                    else
                        System.arraycopy(tmp, i * (maxPayload - 1), id, 0, len - i * (maxPayload - 1));
                    id[maxPayload - 1] = (byte) (i + (int) connect);
                    enqueueIfValid(id);
                }
            } else {
                // Plain mode uses 20-byte chunks with the last one trimmed to the remainder, e.g.
                // a 37-byte frame becomes chunks of 20 and 17 bytes.
                for (int i = 0; i * maxPayload < len; i++) {
                    id = new byte[maxPayload];
                    if (len - i * maxPayload > maxPayload)
                        System.arraycopy(tmp, i * maxPayload, id, 0, id.length);
                    else {
                        id = new byte[len - i * maxPayload];
                        System.arraycopy(tmp, i * maxPayload, id, 0, len - i * maxPayload);
                    }
                    enqueueIfValid(id);
                }
            }
        }
    }

    public static int getSendIndex() {
        return sendIndex;
    }

    public static void setSendIndex(byte sendIndex) {
        FrameSender.sendIndex = sendIndex;
    }

    /**
     * True once the cursor has reached the list size, and also true for an empty list.
     */
    public boolean isAllSent() {
        return sendIndex == sendList.size();
    }

    public static void incrementSendIndex() {
        sendIndex++;
    }

}
