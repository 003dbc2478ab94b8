/*
 * Keeps one instance per battery device and carries all BLE traffic with it. Outgoing commands are
 * split into frames by FrameSender, queued in commandQueue and written one per tick by WriteTask
 * on a main-looper handler. Notifications are reassembled and checked in parseResponse, which
 * switches on the 16-bit command id, stores decoded values in BatteryPair and reports them through
 * OtaCallback.onEvent codes. Three firmware upgrade flows share the instance: a framed one
 * (enterUpgradeMode, the 0x101 reply, selectOffset, then sendNextPacket for each 0x102
 * acknowledgement, retried by TimeoutTask), a staged direct write driven by OtaTask, and a
 * control/data characteristic exchange driven by PanStepTask. otaState stays 0xFF while idle, and
 * every user command refuses to queue anything while it holds another value.
 */
package com.pelmenia.lt.bluetooth;

import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.pelmenia.lt.bean.NamedItem;
import com.pelmenia.lt.config.ConfigConstants;
import com.pelmenia.lt.util.ByteUtils;
import com.pelmenia.lt.util.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class BleOtaManager {

    /**
     * Replaced by getInstance whenever the requested device has a different MAC, so an instance
     * must not be reused across devices.
     */
    private static BleOtaManager instance = null;
    /**
     * Static, so setDevice swaps the target of the current instance without building a new one;
     * every write, notify and isConnected check reads it.
     */
    private static BleDevice device;
    /**
     * Framed command channel: WriteTask writes to the write characteristic and enableNotifyRead
     * subscribes to the read one.
     */
    public static final UUID SEND_CMD_SERVICE_UUID = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d1910");
    public static final UUID SEND_CMD_CHARACTERISTIC_UUID_WRITE = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d2b11");
    public static final UUID SEND_CMD_CHARACTERISTIC_UUID_READ = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d2b10");
    /**
     * Service and characteristic that OtaTask writes the staged direct-upgrade frames to.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d1912");
    public static final UUID CHARACTERISTIC_UUID_WRITE = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d2b12");
    /**
     * Firmware start offset used when the device's 0x101 reply selects state 1.
     */
    private static int baseOffset;
    /**
     * Start offsets for state 2: 0x7800 (30720) when addrWidth is 1, 0x19000 (102400) when it is
     * 2.
     */
    private static int offsetSmall = 0x7800;
    private static int offsetLarge = 0x19000;
    /**
     * Firmware bytes per data packet; mOffset advances by this amount for each acknowledged
     * packet.
     */
    private static int chunkSize = 128;

    /**
     * PAN flow: data packets go to PAN_DATA_UUID, while requests, confirmations and notifications
     * use PAN_CONTROL_UUID.
     */
    public static final UUID PAN_SERVICE_UUID = UUID.fromString("0000fd00-0000-1000-8000-00805f9b34fb");
    public static final UUID PAN_DATA_UUID = UUID.fromString("0000fd01-0000-1000-8000-00805f9b34fb");
    public static final UUID PAN_CONTROL_UUID = UUID.fromString("0000fd02-0000-1000-8000-00805f9b34fb");

    private byte[] tmpBuffer = new byte[64];


    private byte[] firmware;
    private OtaCallback callback;
    //下一个数据包地址的偏移
    private int mOffset = 0;

    /**
     * Start of the firmware region being sent; mOffset is always recomputed from it, so
     * selectOffset must run before the first data packet.
     */
    private int offset = baseOffset;
    //包的总数
    private int totalPackets = 0;
    //包序号
    private int packetIndex = 0;
    /**
     * Width in bytes, 1 or 2, of the packet-count and packet-index fields in each data header;
     * with 1 only index values up to 255 can match an acknowledgement.
     */
    private int addrWidth = 1;


    /**
     * All handlers post to the main looper, so timeouts, write ticks and upgrade steps run one at
     * a time on the main thread.
     */
    protected final Handler mDelayHandler = new Handler(Looper.getMainLooper());
    protected final Handler timeoutHandler = new Handler(Looper.getMainLooper());
    protected final Handler notifyHandler = new Handler(Looper.getMainLooper());
    /**
     * Counts rejected acknowledgements whose status byte is 1; reset to 0 on each accepted packet.
     */
    private int mErrorNum = 0;
    /**
     * 0xFF means idle, 1 means waiting for the enter-upgrade reply, 2 means a data packet is in
     * flight; TimeoutTask uses it to choose between resending the request and resending the
     * packet.
     */
    private int otaState = 0xFF;
    private final FirmwareSplitter mPanOtaParser = new FirmwareSplitter();
    /**
     * Id of a command whose next reply is reported raw as event 115; set through setCmd and reset
     * to 0 after the first matching frame.
     */
    private int cmd = 0;

    /**
     * Status byte from the last 0x383 reply; parseCurrent reads bits 7, 1 and 0 of it.
     */
    private byte flags = 0;

    /**
     * Consecutive timeouts without an accepted reply; TimeoutTask fails the upgrade once it passes
     * 6.
     */
    private int retryCount = 0;
    protected final Runnable timeoutTask = new TimeoutTask();

    /**
     * Reassembly buffer for frames split across notifications; parseState 2 waits for a 0xBA start
     * byte, 1 means a frame is being collected.
     */
    private byte[] recvBuffer = new byte[256];
    private int recvLength = 0;
    private int parseState = 2;

    private boolean logEnabled = false;

    /**
     * Set to 1 when TimeoutTask gives up after its retries.
     */
    private int timedOut = 0;

    /**
     * While 0, a 0x101 reply is read as the answer to enterUpgradeMode; otherwise it is a plain
     * init reply and state returns to 0.
     */
    private int state = 0;


    /**
     * When true, writes are rescheduled after 40 ms instead of writeInterval.
     */
    private boolean fastMode = false;


    /**
     * Delay in milliseconds between WriteTask ticks; each tick writes at most one queued frame.
     */
    private int writeInterval = ConfigConstants.limitS;

    /**
     * Each completed write on this path cancels any pending WriteTask tick and posts a fresh one,
     * so only one tick waits at a time.
     */
    private Device.Listener bleListener = new Device.Listener() {
        @Override
        public void onWrite(BlePacket packet, Object data) {
            Logger.logDebug("BLE # onWrite");
            // Outgoing frames are traced as event 54 only when logging is on and no upgrade is
            // running, which keeps upgrade traffic out of the trace.
            if (logEnabled) {
                if (otaState == 0xFF) {
                    notifyCallback(54, "==>" + ByteUtils.toHexRange(packet.data, 1, packet.data.length - 2) + "\r\n");
                }
            }
            notifyCallback(57, data);
            writeHandler.removeCallbacks(writeTask);

            if (fastMode) {
                writeHandler.postDelayed(writeTask, 10 * 4);
            } else {
                writeHandler.postDelayed(writeTask, writeInterval);
            }
        }

        @Override
        public void onEnableNotify() {
        }

        @Override
        public void onRead(BlePacket packet, Object data) {
        }

        @Override
        public void onNotify(byte[] value, UUID serviceUUID, UUID charUUID, Object data) {
            Logger.logDebug("BLE # onNotify");
            Logger.logDebug("BLE" + ByteUtils.toHexString(value, ""));
            notifyCallback(54, ByteUtils.toHexRange(value, 1, value.length - 2) + "\r\n");
            Logger.logDebug("数据返回：" + parseResponse(value));
        }

        @Override
        public void onDisableNotify() {

        }
    };

    private int year = 0, month = 0, spareCounter = 0;
    private byte[] bufferSix = new byte[6];

    private byte[] bufferSixB = new byte[6];
    private byte[] bufferFour = new byte[4];
    private byte[] bufferThree = new byte[3];

    /**
     * Current scale used by parseCurrent; a 4-byte frame sets it only while it is 0, and 2- or
     * 6-byte frames overwrite it.
     */
    private int shuntFactor = 0;

    private final int stepNotify;
    private final int stepRequest;
    private final int stepData;
    private final int stepConfirm;

    /**
     * Starts the write loop 2 ms after construction; WriteTask reposts itself on every run, so
     * from here on queued frames are drained continuously.
     */
    private BleOtaManager() {
        stepNotify = 1;
        stepRequest = 2;
        stepData = 3;
        stepConfirm = 4;
        setWriteInterval(80);
        Logger.logWarn("启动循环！");
        writeHandler.postDelayed(writeTask, (long) 2);
    }

    /**
     * 获取单例
     */
    public static BleOtaManager getInstance(BleDevice device) {
        // A new instance is built when none exists, when no device is stored, or when the MAC
        // differs; the same MAC returns the existing instance with all its state, upgrade progress
        // included.
        if (instance == null || BleOtaManager.device == null || !BleOtaManager.device.getMac().equals(device.getMac())) {
            BleOtaManager.device = device;
            instance = new BleOtaManager();
        }
        return instance;
    }

    protected final Handler otaHandler = new Handler(Looper.getMainLooper());
    protected final Runnable otaTask = new OtaTask();
    private final OtaParser mOtaParser = new OtaParser();
    private int otaStage = 0;
    private int panOtaStep = 0;

    /**
     * Marks the command id whose next reply parseResponse reports raw as event 115.
     */
    public void setCmd(int cmd) {
        this.cmd = cmd;
    }

    /**
     * Direct override of the upgrade gate; any value other than 0xFF blocks every user command.
     */
    public void setOtaState(int otaState) {
        this.otaState = otaState;
    }

    /**
     * Must be called before startOta: the 0x101 handler only starts sending when totalPackets is
     * nonzero, and addrWidth fixes the header layout and offset.
     */
    public void setPacketInfo(int totalPackets, int addrWidth) {
        packetIndex = 0;
        this.totalPackets = totalPackets;
        this.addrWidth = addrWidth;
    }

    public void setFirmware(byte[] firmware) {
        this.firmware = firmware;
    }

    /**
     * Called with byte 6 of a successful 0x101 reply. Any value other than 1 or 2 is logged and
     * nothing is sent, and since the caller has already removed the timeout, no retry follows.
     */
    private void selectOffset(int state) {
        if (state == 1) {
            offset = baseOffset;
        } else if (state == 2) {

            if (addrWidth == 2) {
                offset = offsetLarge;
            } else {
                offset = offsetSmall;
            }
        } else {
            Logger.logDebug("offset error");
            return;
        }

        // packetIndex restarts at 0 so the first packet carries index 0 and reads from the start
        // of the chosen region.
        mOffset = offset;
        packetIndex = 0;
        notifyCallback(12, "升级中...");
        sendNextPacket();
    }

    /**
     * Queues the enter-upgrade request (frame type 0x01, command 0x01, empty payload) and arms a
     * 5-second timeout; while otaState is 1, TimeoutTask answers a missing reply with resendInit.
     * Nothing happens without a FrameSender or device.
     */
    public void enterUpgradeMode() {
        byte[] pack = {0x00, 0x00};
        if (mFrameSender != null && device != null) {
            otaState = 1;
            // Pending commands are dropped first so the request is written on the next tick
            // instead of behind older frames.
            clearCommandQueue();
            synchronized (mFrameSender) {
                mFrameSender.send((byte) 0x01, (byte) 0x01, pack, 0);
                // Only the frame at the current send index is queued here, unlike sendNextPacket,
                // which loops until isAllSent.
                sendCommand(mFrameSender.getFromSendList(mFrameSender.getSendIndex()));

            }
            timeoutHandler.postDelayed(timeoutTask, 5000);
            if (callback != null) {
                notifyCallback(12, "进入升级模式");
            }
        }
    }

    /**
     * Builds and queues the packet at packetIndex: a header of totalPackets and packetIndex, each
     * addrWidth bytes, then chunkSize firmware bytes from mOffset, so with addrWidth 2 a packet is
     * 132 bytes. Success is reported once the index passes totalPackets, so indexes 0 through
     * totalPackets are sent, totalPackets + 1 packets in all.
     */
    public void sendNextPacket() {
        // Prefilled with 0xFF so a final chunk shorter than chunkSize is padded with 0xFF rather
        // than zeros.
        byte[] offset = new byte[chunkSize + addrWidth * 2];
        for (int i = 0; i < offset.length; i++) {
            offset[i] = (byte) 0xFF;
        }

        if (mFrameSender != null && device != null) {
            if (packetIndex == totalPackets + 1) {
                {

                    firmware = null;
                    totalPackets = 0;
                    packetIndex = 0;
                    otaState = 0xFF;

                    if (callback != null) {
                        callback.onSuccess();
                    }
                    return;
                }
            }
            // When mOffset is already past the image nothing is queued and no timeout is armed.
            if (firmware.length <= mOffset) {
                return;
            }

            // One-byte fields keep only the low byte of each counter; two-byte fields are
            // little-endian, so totalPackets 300 is sent as 0x2C, 0x01.
            if (addrWidth == 1) {

                offset[0] = (byte) (totalPackets);
                offset[1] = (byte) (packetIndex);

            } else {
                offset[0] = (byte) (totalPackets & 0xFF);
                offset[1] = (byte) ((totalPackets >> 8) & 0xFF);
                offset[2] = (byte) (packetIndex & 0xFF);
                offset[3] = (byte) ((packetIndex >> 8) & 0xFF);
            }

            // Example: a 1000-byte image at mOffset 896 copies the last 104 bytes and leaves 24
            // bytes of 0xFF padding.
            if (firmware.length < mOffset + chunkSize) {
                System.arraycopy(firmware, mOffset, offset, addrWidth * 2, this.firmware.length - mOffset);
            } else {
                System.arraycopy(firmware, mOffset, offset, addrWidth * 2, chunkSize);
            }

            synchronized (mFrameSender) {
                mFrameSender.send((byte) 0x01, (byte) 0x02, offset, offset.length);
                // All frames of the packet are queued at once, then a 2.5-second timeout is armed;
                // TimeoutTask resends the same packet if no matching 0x102 arrives.
                while (!mFrameSender.isAllSent()) {
                    sendCommand(mFrameSender.getFromSendList(mFrameSender.getSendIndex()));
                    mFrameSender.incrementSendIndex();
                }
                timeoutHandler.postDelayed(timeoutTask, 2500);
                otaState = 2;
            }
        }
    }

    /**
     * 开始升级
     */
    public void startOta(byte[] data) {
        // Picks the write interval from the primary battery's ping flag, stores the image and
        // starts the enter-upgrade handshake; setPacketInfo and setCallback must already have been
        // called.
        if (BatteryPair.getInstance().getPrimaryBattery().getPingFlag() == 1) {
            writeInterval = ConfigConstants.limitV;
        } else {
            writeInterval = ConfigConstants.limitS;
        }
        setFirmware(data);
        enterUpgradeMode();
    }

    public void setCallback(OtaCallback mCallback) {
        this.callback = mCallback;
    }

    public static void setDevice(BleDevice bleDevice) {
        device = bleDevice;
    }

    /**
     * Rewinds FrameSender to its first frame and queues it again, repeating the last built
     * request, then arms another 5-second timeout.
     */
    private void resendInit() {
        synchronized (mFrameSender) {
            mFrameSender.setSendIndex((byte) 0x00);
            sendCommand(mFrameSender.getFromSendList(mFrameSender.getSendIndex()));
            mFrameSender.incrementSendIndex();
            timeoutHandler.postDelayed(timeoutTask, 5000);
        }
    }

    public int isTimedOut() {
        return timedOut;
    }


    /**
     * Zeroing matters because parseResponse reads the length at bytes 3-4 before five bytes have
     * arrived; cleared bytes make that length 0 until the real header is in.
     */
    private void clearRecvBuffer() {
        for (int i = 0; i < recvBuffer.length; i++) {
            recvBuffer[i] = 0;
        }
        recvLength = 0;
    }

    public void setLogEnabled(boolean logEnabled) {
        this.logEnabled = logEnabled;
    }

    private FrameSender mFrameSender = new FrameSender();

    public void setState(int state) {
        this.state = state;
    }

    private void notifyCallback(int what, Object obj) {
        if (callback != null) {
            callback.onEvent(what, obj);
        }
    }

    /**
     * Reassembles and decodes one frame: 0xBA at byte 0, command id big-endian at 1-2, payload
     * length little-endian at 3-4, payload from 5, then a two-byte little-endian CRC, so a frame
     * is length + 7 bytes. Returns 0 when handled, 1 when more bytes are needed, 2 for empty input
     * or input that does not start a frame, 3 for a CRC or length failure or unknown id, and 4
     * when the buffer would overflow.
     */
    private int parseResponse(byte[] data) {
        // Locked on the instance because both notification paths feed the same recvBuffer and
        // parse state.
        synchronized (this) {
            int cmd, len, sys;

            if (data == null || data.length == 0) {
                return 2;
            }

            // Outside a frame, anything not starting with 0xBA is dropped, so a lost fragment
            // costs only the frame it belonged to.
            if (2 == parseState && (data[0] & 0xFF) != 0xBA) {
                clearRecvBuffer();
                return 2;
            }

            parseState = 1;

            // A fragment that would run past the 256-byte buffer discards everything collected and
            // waits for a new start byte.
            if (data.length + recvLength > recvBuffer.length) {
                clearRecvBuffer();
                parseState = 2;
                return 4;
            }

            System.arraycopy(data, 0, recvBuffer, recvLength, data.length);
            recvLength += data.length;

            len = (recvBuffer[3] & 0xFF) + ((recvBuffer[4] & 0xFF) << 8);

            if (len > recvBuffer.length) {
                clearRecvBuffer();
                parseState = 2;
                return 4;
            }

            // Example: a header announcing 3 payload bytes needs 10 bytes; with 6 received the
            // method returns 1 and waits for the next notification.
            if (len + 7 > recvLength) {
                return 1;
            }

            parseState = 2;

            cmd = ((recvBuffer[1] & 0xFF) << 8) + ((recvBuffer[2] & 0xFF));
            len = (recvBuffer[3] & 0xFF) + ((recvBuffer[4] & 0xFF) << 8);

            // A reply to the command set by setCmd is reported as hex through event 115 before the
            // CRC check and skips the switch below.
            if (cmd == this.cmd) {
                byte[] response = new byte[len];
                System.arraycopy(recvBuffer, 5, response, 0, response.length);
                notifyCallback(115, "CMD:" + Integer.toHexString(cmd) + "   RES : " + ByteUtils.toHexString(response, ""));
                clearRecvBuffer();
                this.cmd = 0;
                return 0;
            }

            // The CRC covers every received byte except the last two, start byte and header
            // included, and is compared with those two bytes read little-endian.
            sys = ByteUtils.crc16(recvBuffer, recvLength - 2);

            if (sys != ((recvBuffer[recvLength - 1] & 0xFF) << 8 | (recvBuffer[recvLength - 2] & 0xFF))) {
                Logger.logDebug(ByteUtils.toHexString(recvBuffer, ""));
                clearRecvBuffer();
                parseState = 2;
                return 3;
            }
            Logger.logDebug("BLE READ:" + ByteUtils.toHexString(data, ""));
            if (this.recvBuffer[5] > this.recvBuffer.length - 7) {
                clearRecvBuffer();
                parseState = 2;
                return 3;
            }
            Logger.logDebug("结束超时");
            byte[] temp;
            switch (cmd) {
                case 0x101:
                    // Only an upgrade in progress (state 0, image loaded, totalPackets set) takes
                    // this branch; a nonzero status leaves the timeout armed, so the request is
                    // sent again.
                    if (state == 0 && firmware != null && totalPackets != 0) {
                        if (recvBuffer[5] == 0) {
                            timeoutHandler.removeCallbacks(timeoutTask);
                            mErrorNum = 0;
                            retryCount = 0;
                            selectOffset(recvBuffer[6]);
                        }
                        break;
                    }
                    // Outside an upgrade the reply only resets state and, when no battery version
                    // is known yet, raises event 257.
                    state = 0;
                    if (BatteryPair.getInstance().getPrimaryBattery().getBatVersion() == null) {
                        notifyCallback(257, 1);
                    }
                    break;

                case 0x102:
                    // The timeout is cancelled for every acknowledgement and re-armed below only
                    // when the reply is rejected.
                    timeoutHandler.removeCallbacks(timeoutTask);
                    if (totalPackets == 0) {
                        clearRecvBuffer();
                        return 0;
                    }
                    // Accepted only with status 0 and an echoed index equal to packetIndex;
                    // mOffset then moves to offset + chunkSize × (packetIndex + 1). Example with
                    // addrWidth 2: packetIndex 300 is echoed as 0x2C 0x01 (44 + 256), and the next
                    // chunk starts at offset + 38528.
                    if (addrWidth == 1 && recvBuffer[5] == 0 && packetIndex == (recvBuffer[6] & 0xFF)) {
                        mErrorNum = 0;
                        retryCount = 0;
                        packetIndex++;
                        mOffset = offset + chunkSize * packetIndex;
                        notifyCallback(11, new NamedItem("batter ota", packetIndex, totalPackets, "update"));
                    } else if (addrWidth == 2 && recvBuffer[5] == 0
                            && packetIndex == (recvBuffer[6] & 0xFF) + ((recvBuffer[7] & 0xFF) << 8)) {
                        Logger.logWarn("第" + packetIndex + "包， 总共：" + totalPackets + "包");
                        mErrorNum = 0;
                        retryCount = 0;
                        packetIndex++;
                        mOffset = offset + chunkSize * packetIndex;
                        notifyCallback(11, new NamedItem("batter ota", packetIndex, totalPackets, "update"));
                    } else {
                        // A rejected reply counts as an error only when its status is 1; the
                        // 1.5-second timeout then resends the current packet through TimeoutTask.
                        if (recvBuffer[5] == 1) {
                            mErrorNum++;
                        }
                        timeoutHandler.postDelayed(timeoutTask, 1500);
                        clearRecvBuffer();
                        return 0;
                    }
                    // Sends the next packet, or reports success when packetIndex has just passed
                    // totalPackets.
                    sendNextPacket();
                    break;

                case 0x202: {
                    // Eight payload bytes: shape at 0, type at 1, voltage at 2, current at 3, and
                    // a serial number at 4-7 reversed before hex encoding, so 01 02 03 04 becomes
                    // "04030201".
                    temp = new byte[8];
                    System.arraycopy(recvBuffer, 5, temp, 0, temp.length);

                    byte sn[] = new byte[]{temp[7], temp[6], temp[5], temp[4]};
                    BatteryPair.getInstance().setSerialNumber(ByteUtils.toHexString(sn, ""));

                    BatteryPair.getInstance().setBatSN(ByteUtils.toHexString(temp, ""));

                    BatteryPair.getInstance().setBatVol(temp[2] & 0xff);

                    BatteryPair.getInstance().setBatCur(temp[3] & 0xff);
                    BatteryPair.getInstance().setBatType(temp[1] & 0xff);

                    BatteryPair.getInstance().setBatShape(temp[0] & 0xff);
                }
                break;

                case 0x203: {
                    temp = new byte[64];
                    // At most 64 bytes are copied, and the version string ends where
                    // ByteUtils.getStringLength stops.
                    System.arraycopy(recvBuffer, 5, temp, 0, Math.min(len, temp.length));
                    int tempLen = ByteUtils.getStringLength(temp);

                    BatteryPair.getInstance().setBatVersion(new String(temp, 0, tempLen));

                    // The three bytes just after the string's terminator form the middle of
                    // paraNo, taken only when they fit in temp and were actually received;
                    // otherwise paraNo is cleared.
                    if (tempLen + 4 <= temp.length && tempLen + 5 < recvLength - 5 - 2) {
                        BatteryPair.getInstance().setParaNo("524447" +
                                new String(temp, ByteUtils.getStringLength(temp) + 1, 3) + "726467");
                    } else {
                        BatteryPair.getInstance().setParaNo(null);
                    }

                    notifyCallback(13, new String(temp, 0, ByteUtils.getStringLength(temp)));
                }
                break;

                case 0x213:
                    // Cached ratios are cleared on these replies, and the status byte is forwarded
                    // as the event value.
                    BatteryPair.getInstance().setCurRatio(null);
                    notifyCallback(531, recvBuffer[5]);
                    break;

                case 0x214:
                    BatteryPair.getInstance().setTempRatio(null);
                    notifyCallback(532, recvBuffer[5]);
                    break;

                case 0x215:
                    notifyCallback(533, recvBuffer[5]);
                    break;

                case 0x216:
                    notifyCallback(534, recvBuffer[5]);
                    break;

                case 0x217: {
                    // Replies shorter than 26 bytes are dropped without touching stored data,
                    // since the fields below read up to byte 25.
                    if (len < 26) {
                        clearRecvBuffer();
                        return 0;
                    }
                    temp = new byte[len];
                    System.arraycopy(recvBuffer, 5, temp, 0, temp.length);

                    BatteryPair.getInstance().setEppromData(temp);
                    byte[] hwVersion = new byte[2];
                    System.arraycopy(temp, 16, hwVersion, 0, hwVersion.length);
                    BatteryPair.getInstance().setHwVersion(ByteUtils.toHexString(hwVersion, ""));
                    BatteryPair.getInstance().setBatVol(temp[2] & 0xff);

                    BatteryPair.getInstance().setBatCur(temp[3] & 0xff);

                    byte[] sn = new byte[]{temp[7], temp[6], temp[5], temp[4]};
                    BatteryPair.getInstance().setSerialNumber(ByteUtils.toHexString(sn, ""));

                    // The ratios at 8-9 and 10-11 and the value at 14-15 are little-endian; bytes
                    // 16-17 give the hardware version and byte 18 the random month.
                    int cur = (temp[9] & 0xFF) << 8;
                    cur = cur + (temp[8] & 0xFF);
                    BatteryPair.getInstance().setCurRatio(cur + "");
                    int temperature = (temp[11] & 0xFF) << 8;
                    temperature = temperature + (temp[10] & 0xFF);
                    BatteryPair.getInstance().setTempRatio(temperature + "");
                    BatteryPair.getInstance().setMode(temp[12]);
                    BatteryPair.getInstance().setBatType(temp[1] & 0xff);
                    BatteryPair.getInstance().setBatShape(temp[0] & 0xff);
                    //预存月数
                    BatteryPair.getInstance().setPrestoreMonth(temp[13] & 0xff);
                    int lowPower = (temp[15] & 0xFF) << 8;
                    lowPower = lowPower + (temp[14] & 0xFF);
                    BatteryPair.getInstance().setTryout(lowPower + "");

                    //随机使用月份
                    BatteryPair.getInstance().setRandomMonth(temp[18] & 0xff);
                    //产生日期年月日
                    BatteryPair.getInstance().setGenDate(ByteUtils.toHexRange(temp, 19, 21));
                    BatteryPair.getInstance().setRemarksData(ByteUtils.toHexRange(temp, 21, 26));
                    notifyCallback(535, "");
                }
                break;

                case 0x21C:
                    notifyCallback(540, recvBuffer[5]);
                    break;

                case 0x21D:
                    BatteryPair.getInstance().setBatCurOverTimer(null);
                    notifyCallback(541, recvBuffer[5]);
                    break;

                case 0x21E:
                    temp = new byte[len];
                    System.arraycopy(recvBuffer, 5, temp, 0, temp.length);
                    BatteryPair.getInstance().setBatCurOverTimer(ByteUtils.toHexString(temp, ""));
                    break;

                case 0x381:
                    temp = new byte[len];
                    System.arraycopy(recvBuffer, 5, temp, 0, len);
                    BatteryPair.getInstance().setEachBatVol(ByteUtils.toHexString(temp, ""));
                    // Per-cell parsing is skipped while the battery is reported off, but the raw
                    // hex is still stored.
                    if (BatteryPair.getInstance().getPrimaryBattery().getBatOnOff() != 0) {
                        parseCellVoltages(temp, len);
                    }
                    break;

                case 0x382:
                    temp = new byte[len];
                    // The warning only logs; the payload still goes to parseCurrent, which reads
                    // lengths 2 to 6 and treats longer payloads as zero current.
                    if (len > 6) {
                        Logger.logDebug("电流数据异常！！！！");
                    }
                    System.arraycopy(recvBuffer, 5, temp, 0, len);
                    parseCurrent(temp);
                    break;

                case 0x383:
                    flags = recvBuffer[5];
                    // recvBuffer[3] is the low length byte; above 8 it carries two little-endian
                    // 32-bit values at bytes 6-9 and 10-13, because + binds tighter than <<.
                    // Example: E8 03 00 00 is 1000, stored as "0.81" after scaling by 0.0008056.
                    if (recvBuffer[3] > 8) {
                        int vol1 = ((((recvBuffer[9] & 0xFF) << 8) + (recvBuffer[8] & 0xFF) << 8)
                                + (recvBuffer[7] & 0xFF) << 8) + (recvBuffer[6] & 0xFF);
                        int vol2 = ((((recvBuffer[13] & 0xFF) << 8) + (recvBuffer[12] & 0xFF) << 8)
                                + (recvBuffer[11] & 0xFF) << 8) + (recvBuffer[10] & 0xFF);
                        BatteryPair.getInstance().setParaVol1(String.format("%.2f", vol1 * 0.0008056));
                        BatteryPair.getInstance().setParaVol2(String.format("%.2f", vol2 * 0.0008056));
                    }
                    applyBatteryFlag(flags);
                    break;

                case 0x385:
                    temp = new byte[len];
                    System.arraycopy(recvBuffer, 5, temp, 0, temp.length);
                    parseTemperature(temp);
                    break;

                // Versions ending in MX keep the raw three bytes; others are corrected and
                // validated below.
                case 0x386: {
                    temp = new byte[3];
                    System.arraycopy(recvBuffer, 5, temp, 0, temp.length);
                    String batVersion = BatteryPair.getInstance().getPrimaryBattery().getBatVersion();
                    if (batVersion != null && batVersion.endsWith("MX")) {
                        BatteryPair.getInstance().setStartDate(ByteUtils.toHexString(temp, ""));
                        break;
                    }
                    // 月份为 0 时按上一年 12 月处理
                    if (temp[1] == 0 && temp[0] != 0 && temp[2] != 0) {
                        // 18 is 0x12, the BCD form of 12, and the year byte is decoded,
                        // decremented and re-encoded in BCD.
                        temp[1] = 18;
                        temp[0] = (byte) (ByteUtils.bcdEncode((byte) (ByteUtils.bcdDecode(temp[0]) - 1)) & 0xFF);
                    }
                    BatteryPair.getInstance().setStartDate(ByteUtils.toHexString(temp, ""));
                    // The value is kept only when it is a valid date and either it parsed
                    // (getStDate non-null) or two reads have already failed; otherwise it is
                    // cleared and the failure count grows.
                    if (ByteUtils.isValidDate(temp)
                            && (BatteryPair.getInstance().getPrimaryBattery().getStDate() != null
                            || BatteryPair.getInstance().getPrimaryBattery().getReadStartError() >= 2)) {
                        break;
                    }
                    BatteryPair.getInstance().setStartDate(null);
                    BatteryPair.getInstance().getPrimaryBattery()
                            .setReadStartError(BatteryPair.getInstance().getPrimaryBattery().getReadStartError() + 1);
                }
                break;

                case 0x388: {
                    temp = new byte[3];
                    System.arraycopy(recvBuffer, 5, temp, 0, temp.length);
                    BatteryPair.getInstance().setRtc(ByteUtils.toHexString(temp, ""));
                    String batVersion = BatteryPair.getInstance().getPrimaryBattery().getBatVersion();
                    // Kept for MX versions, for a valid date that parsed, or after two failed
                    // reads, since && binds tighter than ||; otherwise cleared and counted.
                    if (batVersion != null && batVersion.endsWith("MX")
                            || ByteUtils.isValidDate(temp) && BatteryPair.getInstance().getPrimaryBattery().getRtcDate() != null
                            || BatteryPair.getInstance().getPrimaryBattery().getReadRtcError() >= 2) {
                        break;
                    }
                    BatteryPair.getInstance().setRtc(null);
                    BatteryPair.getInstance().getPrimaryBattery()
                            .setReadRtcError(BatteryPair.getInstance().getPrimaryBattery().getReadRtcError() + 1);
                }
                break;

                case 0x389:
                    // A one-byte payload is a status reply rather than a version, so the RTC cache
                    // is cleared and the status forwarded as event 905.
                    if (len == 1) {
                        BatteryPair.getInstance().setRtc(null);
                        notifyCallback(905, recvBuffer[5]);
                        break;
                    }
                    temp = new byte[32];
                    System.arraycopy(recvBuffer, 5, temp, 0, Math.min(recvLength - 5 - 2, temp.length));
                    BatteryPair.getInstance().setBatVersion(new String(temp, 0, ByteUtils.getStringLength(temp)));
                    notifyCallback(13, new String(temp, 0, ByteUtils.getStringLength(temp)));
                    break;

                case 0x38C:
                    temp = new byte[7];
                    System.arraycopy(recvBuffer, 5, temp, 0, temp.length);
                    BatteryPair.getInstance().setDistrictCode(ByteUtils.toHexString(temp, ""));
                    notifyCallback(908, BatteryPair.getInstance().getPrimaryBattery().getDistrictCode());
                    break;

                case 0x38D:
                    notifyCallback(909, recvBuffer[5]);
                    break;

                case 0x393:
                    if (recvBuffer[5] == 0) {
                        temp = new byte[3];
                        // With status 0 the secondary battery's current start and end dates are
                        // copied aside as the pre-recharge values; each is skipped when unset.
                        if (BatteryPair.getInstance().getSecondaryBattery().getStartDate() != null) {
                            System.arraycopy(BatteryPair.getInstance().getSecondaryBattery().getStartDate(), 0, temp, 0, 3);
                            BatteryPair.getInstance().getSecondaryBattery().setBeforeRechargeStartDate(temp);
                        }
                        if (BatteryPair.getInstance().getSecondaryBattery().getEndDate() != null) {
                            temp = new byte[3];
                            System.arraycopy(BatteryPair.getInstance().getSecondaryBattery().getEndDate(), 0, temp, 0, 3);
                            BatteryPair.getInstance().getSecondaryBattery().setBeforeRechargeEndDate(temp);
                        }
                    }
                    notifyCallback(915, recvBuffer[5]);
                    break;

                case 0x394:
                    notifyCallback(916, "");
                    break;

                case 0x396:
                    temp = new byte[4];
                    System.arraycopy(recvBuffer, 5, temp, 0, temp.length);
                    // Unlike 0x202, these four serial bytes are hex-encoded in received order.
                    BatteryPair.getInstance().setSerialNumber(ByteUtils.toHexString(temp, ""));
                    break;

                case 0x397:
                    // A change from state 0 to 1 clears the RTC, start and end dates stored for
                    // the battery.
                    if (BatteryPair.getInstance().getPrimaryBattery().getAtivationState() == 0) {
                        if (recvBuffer[5] == 1) {
                            BatteryPair.getInstance().setRtc(null);
                            BatteryPair.getInstance().setStartDate(null);
                            BatteryPair.getInstance().setEndDate(null);
                        }
                    }
                    BatteryPair.getInstance().setAtivationState(recvBuffer[5]);
                    callback.onEvent(919, recvBuffer[5]);
                    break;

                case 0x398: {
                    // Big-endian here, while the same field in 0x217 is little-endian.
                    int tryout = (recvBuffer[5] & 0xFF) << 8;
                    tryout = tryout + (recvBuffer[6] & 0xFF);
                    BatteryPair.getInstance().setTryout(tryout + "");
                }
                break;

                case 0x39A:
                    BatteryPair.getInstance().setMode(recvBuffer[5]);
                    break;

                case 0x39B: {
                    temp = new byte[3];
                    System.arraycopy(recvBuffer, 5, temp, 0, temp.length);
                    String batVersion = BatteryPair.getInstance().getPrimaryBattery().getBatVersion();
                    if (batVersion != null && batVersion.endsWith("MX")) {
                        BatteryPair.getInstance().setEndDate(ByteUtils.toHexString(temp, ""));
                        break;
                    }
                    // 月份为 0 时按上一年 12 月处理
                    if (temp[1] == 0 && temp[0] != 0 && temp[2] != 0) {
                        temp[1] = 18;
                        BatteryPair.getInstance().getPrimaryBattery().setEndDateMonthError(1);
                        temp[0] = (byte) (ByteUtils.bcdEncode((byte) (ByteUtils.bcdDecode(temp[0]) - 1)) & 0xFF);
                        BatteryPair.getInstance().getPrimaryBattery().setEndDateError(1);
                    }
                    BatteryPair.getInstance().setEndDate(ByteUtils.toHexString(temp, ""));
                    if (ByteUtils.isValidDate(temp) && BatteryPair.getInstance().getPrimaryBattery().geteDate() != null
                            || BatteryPair.getInstance().getPrimaryBattery().getReadEndError() >= 2) {
                        break;
                    }
                    BatteryPair.getInstance().setEndDate(null);
                    BatteryPair.getInstance().getPrimaryBattery()
                            .setReadEndError(BatteryPair.getInstance().getPrimaryBattery().getReadEndError() + 1);
                }
                break;

                case 0x39D:
                    // An empty reply, low length byte 0, changes nothing.
                    if (recvBuffer[3] == 0) {
                        clearRecvBuffer();
                        return 0;
                    }
                    BatteryPair.getInstance().setBatOnOff(recvBuffer[5] & 0xFF);
                    if (recvBuffer[5] == 0) {
                        BatteryPair.getInstance().setBatTotalCur("0");
                        BatteryPair.getInstance().setBatTotalCur1("0");
                    }
                    break;

                case 0x39E:
                case 0x49E: {
                    temp = new byte[32];
                    if (len == 0) {
                        break;
                    }
                    System.arraycopy(recvBuffer, 5, temp, 0, Math.min(len, temp.length));
                    Logger.logWarn("蓝牙版本：" + new String(temp));
                    String bleVersion = new String(temp, 0, ByteUtils.getStringLength(temp));
                    BatteryPair.getInstance().setBleVersion(bleVersion);
                    // The last payload byte, at payload offset len - 1, minus 110 gives the RSSI;
                    // a byte of 50 gives -60.
                    int rssi = recvBuffer[len + 4] - 110;
                    Logger.logDebug("rssi:" + rssi);
                    BatteryPair.getInstance().getPrimaryBattery().setRssi(rssi);
                    notifyCallback(17, bleVersion);
                }
                break;

                case 0x39F:
                    notifyCallback(927, recvBuffer[5]);
                    break;

                case 0x3A0:
                    temp = new byte[len];
                    System.arraycopy(recvBuffer, 5, temp, 0, temp.length);
                    parseBatteryInfo(temp);
                    break;

                case 0x3A1:
                    break;

                case 0x3A2:
                    if (BatteryPair.getInstance().getSecondaryBattery().getStartDate() != null) {
                        temp = new byte[3];
                        System.arraycopy(BatteryPair.getInstance().getSecondaryBattery().getStartDate(), 0, temp, 0, 3);
                        BatteryPair.getInstance().getSecondaryBattery().setBeforeCalibrationStartDate(temp);
                    }

                    if (BatteryPair.getInstance().getSecondaryBattery().getEndDate() != null) {
                        temp = new byte[3];
                        System.arraycopy(BatteryPair.getInstance().getSecondaryBattery().getEndDate(), 0, temp, 0, 3);
                        BatteryPair.getInstance().getSecondaryBattery().setBeforeCalibrationEndDate(temp);
                    }
                    notifyCallback(930, recvBuffer[5]);
                    break;

                case 0x3A3: {
                    // Both ratios here are big-endian, unlike the little-endian copies in 0x217.
                    int ration = (recvBuffer[5] & 0xFF) << 8;
                    ration = ration + (recvBuffer[6] & 0xFF);
                    BatteryPair.getInstance().setCurRatio(ration + "");
                    Logger.logDebug("curRatio:" + ration);
                }
                break;

                case 0x3A4: {
                    temp = new byte[2];
                    System.arraycopy(recvBuffer, 5, temp, 0, temp.length);
                    int ratio = (temp[0] & 0xFF) << 8;
                    ratio = ratio + (temp[1] & 0xFF);
                    BatteryPair.getInstance().setTempRatio(ratio + "");
                }
                break;

                case 0x3A5:
                    temp = new byte[3];
                    System.arraycopy(recvBuffer, 5, temp, 0, temp.length);
                    BatteryPair.getInstance().setLockData(ByteUtils.toHexString(temp, ""));
                    break;

                case 0x3A6:
                    temp = new byte[2];
                    System.arraycopy(recvBuffer, 5, temp, 0, temp.length);
                    BatteryPair.getInstance().setHwVersion(ByteUtils.toHexString(temp, ""));
                    break;

                case 0x3A7:
                    notifyCallback(935, recvBuffer[5]);
                    break;

                //随机使用月份
                case 0x3A8:
                    BatteryPair.getInstance().setRandomMonth(recvBuffer[5]);
                    notifyCallback(936, recvBuffer[5]);
                    break;

                case 0x3A9:
                    notifyCallback(937, recvBuffer[5]);
                    break;

                case 0x3AC:
                    notifyCallback(940, recvBuffer[5]);
                    break;

                case 0x3AD:
                    BatteryPair.getInstance().setBatChangBaoTime(recvBuffer[5] & 0xff);
                    notifyCallback(941, recvBuffer[5]);
                    break;

                case 0x3AE:
                    temp = new byte[len];
                    // At most the first two payload bytes are copied and the rest stays zero; an
                    // empty payload gives an empty string.
                    if (temp.length == 1) {
                        temp[0] = recvBuffer[5];
                    } else if (temp.length > 1) {
                        temp[0] = recvBuffer[5];
                        temp[1] = recvBuffer[6];
                    }
                    notifyCallback(942, ByteUtils.toHexString(temp, ""));
                    break;

                case 0x3B1:
                    notifyCallback(945, recvBuffer[5]);
                    break;

                case 0x3B2:
                    temp = new byte[8];
                    System.arraycopy(recvBuffer, 5, temp, 0, Math.min(len, temp.length));
                    BatteryPair.getInstance().setReserveDate(ByteUtils.toHexString(temp, ""));
                    break;

                case 0x3B3:
                    notifyCallback(947, recvBuffer[5]);
                    break;

                case 0x3B4:
                    BatteryPair.getInstance().setUseType(recvBuffer[5]);
                    break;

                case 0x3B5:
                    BatteryPair.getInstance().setUseType(-1);
                    notifyCallback(949, recvBuffer[5]);
                    break;

                case 0x3B6: {
                    temp = new byte[len];
                    System.arraycopy(recvBuffer, 5, temp, 0, len);
                    // Thresholds: min at 0-1 and max at 2-3, big-endian, scaled by 0.0008056; from
                    // 16 bytes on come charge and lock voltages at 4-7 scaled by 0.001465, a lock
                    // current at 8-9 and two three-byte date parts.
                    if (temp.length > 3) {
                        int max = ((temp[2] & 0xFF) << 8) + (temp[3] & 0xFF);
                        int min = ((temp[0] & 0xFF) << 8) + (temp[1] & 0xFF);
                        BatteryPair.getInstance().setBasisMax(String.format("%.2f", max * 0.0008056));
                        BatteryPair.getInstance().setBasisMin(String.format("%.2f", min * 0.0008056));
                    }
                    if (temp.length > 15) {
                        int chargeVol = ((temp[4] & 0xFF) << 8) + (temp[5] & 0xFF);
                        BatteryPair.getInstance().setChargeVol(String.format("%.2f", chargeVol * 0.001465));
                        int lockVol = ((temp[6] & 0xFF) << 8) + (temp[7] & 0xFF);
                        BatteryPair.getInstance().setLockVol(String.format("%.2f", lockVol * 0.001465));
                        int lockCur = ((temp[8] & 0xFF) << 8) + (temp[9] & 0xFF);
                        // 13-bit sign rule: with bit 12 set the value is lockCur - 8191, so 0x1FF5
                        // (8181) gives -10 and "-3.05" after × 0.305.
                        double lockCurValue = (lockCur & 0x1000) == 0x1000 ? lockCur - 8191 : lockCur;
                        BatteryPair.getInstance().setLockCur(String.format("%.2f", lockCurValue * 0.305));
                        BatteryPair.getInstance().setLockDate(ByteUtils.toHexRange(temp, 10, 13) + "-"
                                + ByteUtils.toHexRange(temp, 13, 16));
                    }
                    // History block: eight little-endian high voltages from byte 16, eight low
                    // voltages from byte 32, the peak current at 48-49 with the same sign rule,
                    // then battery and MOS temperatures at 50-53.
                    if (temp.length > 53) {
                        String highVol = "";
                        for (int i = 0; i < 8; i++) {
                            int pos = i * 2 + 16;
                            int vol = ((temp[pos + 1] & 0xFF) << 8) + (temp[pos] & 0xFF);
                            highVol = highVol + String.format("%.2f", vol * 0.001465) + ", ";
                        }
                        BatteryPair.getInstance().setHistoryHighVol(highVol);
                        String lowVol = "";
                        for (int i = 0; i < 8; i++) {
                            int pos = i * 2 + 32;
                            int vol = ((temp[pos + 1] & 0xFF) << 8) + (temp[pos] & 0xFF);
                            lowVol = lowVol + String.format("%.2f", vol * 0.001465) + ", ";
                        }
                        BatteryPair.getInstance().setHistoryLowVol(lowVol);
                        int maxCur = ((temp[49] & 0xFF) << 8) + (temp[48] & 0xFF);
                        if ((maxCur & 0x1000) == 0x1000) {
                            maxCur -= 8191;
                        }
                        BatteryPair.getInstance().setHistoryMaxCur(String.format("%.2f", maxCur * 0.305));
                        int batTemp = (temp[50] & 0xFF) + ((temp[51] & 0xFF) << 8);
                        BatteryPair.getInstance().setHistoryBatTemp("" + ByteUtils.adcToTemperature(batTemp));
                        int mosTemp = (temp[52] & 0xFF) + ((temp[53] & 0xFF) << 8);
                        BatteryPair.getInstance().setHistoryMosTemp("" + ByteUtils.adcToTemperature(mosTemp));
                    }
                    // Longer payloads also give big-endian words at 52-53, 54-55 and 56-57.
                    if (temp.length > 57) {
                        int batMaxVol = ((temp[52] & 0xFF) << 8) + (temp[53] & 0xFF);
                        BatteryPair.getInstance().setBatMaxVol(String.format("%.2f", batMaxVol * 0.001465));
                        int lastBatMaxVol = ((temp[54] & 0xFF) << 8) + (temp[55] & 0xFF);
                        BatteryPair.getInstance().setLastBatMaxVol(String.format("%.2f", lastBatMaxVol * 0.001465));
                        int lastChargeVol = ((temp[56] & 0xFF) << 8) + (temp[57] & 0xFF);
                        BatteryPair.getInstance().setLastChargeVol(String.format("%.2f", lastChargeVol * 0.001465));
                    }
                }
                break;

                case 0x3B7:
                    BatteryPair.getInstance().setTpCycle(-1);
                    notifyCallback(951, recvBuffer[5]);
                    break;

                case 0x3B8:
                    temp = new byte[3];
                    System.arraycopy(recvBuffer, 5, temp, 0, temp.length);
                    notifyCallback(952, ByteUtils.toHexString(temp, ""));
                    break;

                case 0x3B9:
                    notifyCallback(953, recvBuffer[5]);
                    break;

                case 0x3BA:
                    BatteryPair.getInstance().setTamper(recvBuffer[5] & 0xff);
                    break;

                case 0x3BE: {
                    int halfValue = 0;
                    // All 0xFF in bytes 5-9 means no stop time and shows "0:00(h)"; otherwise
                    // bytes 5-8 are a little-endian millisecond count.
                    if ((recvBuffer[8] & 0xff) == 0xff && (recvBuffer[7] & 0xff) == 0xff && (recvBuffer[6] & 0xff) == 0xff && (recvBuffer[5] & 0xff) == 0xff && (recvBuffer[9] & 0xff) == 0xff) {
                        halfValue = 0;
                        sys = 0;
                    } else {
                        long value = (recvBuffer[8] & 0xff);
                        value = (value << 8) + (recvBuffer[7] & 0xff);
                        value = (value << 8) + (recvBuffer[6] & 0xff);
                        value = (value << 8) + (recvBuffer[5] & 0xff);

                        // Milliseconds become hours and minutes, with minutes padded to two
                        // digits: 5 400 000 ms is 5400 s, 90 min, shown as "1:30(h)"; sys is
                        // reused to hold the minutes.
                        int second = (int) (value / 1000);
                        int minute = second / 60;
                        sys = minute % 60;
                        halfValue = minute / 60;
                    }
                    if (sys < 10) {
                        BatteryPair.getInstance().setStopTime(halfValue + ":" + "0" + sys + "(h)");
                    } else {
                        BatteryPair.getInstance().setStopTime(halfValue + ":" + sys + "(h)");
                    }
                    // The second counter, at bytes 10-13, is formatted the same way.
                    long halfTime = (recvBuffer[13] & 0xff);
                    halfTime = (halfTime << 8) + (recvBuffer[12] & 0xff);
                    halfTime = (halfTime << 8) + (recvBuffer[11] & 0xff);
                    halfTime = (halfTime << 8) + (recvBuffer[10] & 0xff);

                    int second = (int) (halfTime / 1000);
                    int minute = second / 60;
                    int nowMinute = minute % 60;
                    int nowHalfValue = (int) (minute / 60);
                    if (nowMinute < 10) {
                        BatteryPair.getInstance().setStopNowTime(nowHalfValue + ":" + "0" + nowMinute + "(h)");
                    } else {
                        BatteryPair.getInstance().setStopNowTime(nowHalfValue + ":" + nowMinute + "(h)");
                    }

                    notifyCallback(958, "");
                }
                break;

                case 0x3BF:
                    notifyCallback(959, recvBuffer[5]);
                    break;

                case 0x3C0:
                    if (len > 0) {
                        temp = new byte[len];
                        System.arraycopy(recvBuffer, 5, temp, 0, temp.length);
                        BatteryPair.getInstance().setLinkState(temp);
                        BatteryPair.getInstance().getPrimaryBattery().setNetState(ByteUtils.toHexString(temp, ""));
                    }
                    break;

                case 0x404:
                    BatteryPair.getInstance().setBleSaveBatPara(ByteUtils.toHexRange(recvBuffer, 5, 5 + len));
                    break;

                case 0x405:
                    BatteryPair.getInstance().setPingFlag(recvBuffer[5] & 0xff);
                    break;

                case 0x211:
                    notifyCallback(529, recvBuffer[5]);
                    break;

                case 0x226:
                    if (recvBuffer[3] >= 2) {
                        temp = new byte[2];
                        System.arraycopy(recvBuffer, 5, temp, 0, 2);
                        BatteryPair.getInstance().setBatLockVol(ByteUtils.toHexString(temp, ""));
                    }
                    break;

                case 0x231:
                    if (len > 5) {
                        temp = new byte[len];
                        System.arraycopy(recvBuffer, 5, temp, 0, temp.length);
                        BatteryPair.getInstance().setImei(ByteUtils.toHexString(temp, ""));
                    }
                    break;

                case 0x355:
                    break;

                case 0x3BC:
                    temp = new byte[len];
                    System.arraycopy(recvBuffer, 5, temp, 0, temp.length);
                    BatteryPair.getInstance().setRecMarker(temp);
                    break;

                case 0x3C2:
                    // Two big-endian 32-bit values at bytes 5-8 and 9-12, read only when the low
                    // length byte exceeds 7.
                    if (recvBuffer[3] > 7) {
                        int high = (recvBuffer[5] & 0xFF) << 24;
                        int cup = (recvBuffer[6] & 0xFF) << 16 | high
                                | (recvBuffer[7] & 0xFF) << 8 | recvBuffer[8] & 0xFF;
                        BatteryPair.getInstance().getPrimaryBattery().setBatCup(cup);
                        int totalCup = (recvBuffer[9] & 0xFF) << 24
                                | (recvBuffer[10] & 0xFF) << 16
                                | (recvBuffer[11] & 0xFF) << 8 | recvBuffer[12] & 0xFF;
                        BatteryPair.getInstance().getPrimaryBattery().setBatTotalCup(totalCup);
                    }
                    break;

                case 0x402:
                    notifyCallback(1026, recvBuffer[5]);
                    break;

                case 0x407:
                    if (len > 0) {
                        temp = new byte[len];
                        System.arraycopy(recvBuffer, 5, temp, 0, temp.length);
                        BatteryPair.getInstance().setSensorPara(ByteUtils.toHexString(temp, ""));
                    }
                    break;

                case 0x49C: {
                    // 小端序拼接结果值
                    int result = 0;
                    // Example: payload 01 02 gives 0x0201, 513.
                    for (int i = 0; i < len; i++) {
                        result += (recvBuffer[i + 5] & 0xFF) << i * 8;
                    }
                    handleTimeSettingResult(result);
                }
                break;

                default:
                    // Unknown ids clear the buffer and return 3 without raising an event.
                    clearRecvBuffer();
                    return 3;
            }
            // Every handled case ends here, leaving the buffer empty for the next frame.
            clearRecvBuffer();
        }
        return 0;
    }

    /**
     * 解析 btteryinfo 的信息
     */
    private void parseBatteryInfo(byte[] data) {
        // Each field is read only when the payload is long enough for its offset, and the whole
        // payload is also stored as hex. Versions ending in MX, or an unknown version, get "0" for
        // the temperatures and the over-current count.
        String bat = BatteryPair.getInstance().getPrimaryBattery().getBatVersion();

        if (data.length > 4) {
            BatteryPair.getInstance().setChangState(data[4] & 0xFF);
        }

        if (data.length > 3) {
            BatteryPair.getInstance().setHighVol(data[3] & 0xFF);
        }

        if (data.length > 6 && bat != null && !bat.endsWith("MX")) {
            BatteryPair.getInstance().setAnodeTemp((data[5] & 0xFF) + "");
            BatteryPair.getInstance().setCathodeTemp((data[6] & 0xFF) + "");
        } else {
            BatteryPair.getInstance().setAnodeTemp("0");
            BatteryPair.getInstance().setCathodeTemp("0");
        }

        if (data.length > 7) {
            BatteryPair.getInstance().setMosNum((data[7] & 0xFF) + "");
        }

        if (data.length > 8) {
            // Adding 0x100 and dropping the leading 1 always gives eight binary digits, so the
            // split always applies: 0x05 becomes "0000 0101".
            String vol = Integer.toBinaryString((data[8] & 0xFF) + 0x100).substring(1);
            if (vol.length() > 4) {
                BatteryPair.getInstance().setBalanceError(vol.substring(0, 4) + " " + vol.substring(4));
            }
        }

        if (data.length > 9 && bat != null && !bat.endsWith("MX")) {
            BatteryPair.getInstance().setOverCurTimes((data[9] & 0xFF) + "");
        } else {
            BatteryPair.getInstance().setOverCurTimes("0");
        }

        if (data.length > 14) {
            // Both MOS voltages are big-endian, base at 13-14 and the other at 11-12, scaled by
            // 0.0008056.
            int vols = (data[13] & 0xFF) << 8;
            vols = vols + (data[14] & 0xFF);
            BatteryPair.getInstance().setMosBaseVol(String.format("%.2f", vols * 0.0008056));

            vols = (data[11] & 0xFF) << 8;
            vols = vols + (data[12] & 0xFF);
            BatteryPair.getInstance().setMosVol(String.format("%.2f", vols * 0.0008056));
        }

        if (data.length > 15) {
            BatteryPair.getInstance().setBalanceState((data[15] & 0xFF) + "");
        }

        if (data.length > 23) {
            // From 24 bytes on, byte 4 is the low byte of a 32-bit state with bytes 21-23 above
            // it, stored on the primary battery where parseCellVoltages reads its bits; byte 4 =
            // 0x01 and byte 21 = 0x02 with 22-23 zero give 513.
            int stats = (data[4] & 0xFF) + ((data[21] & 0xFF) << 8) + ((data[22] & 0xFF) << 16) + ((data[23] & 0xFF) << 24);
            BatteryPair.getInstance().getPrimaryBattery().setChangState(stats);
        }
        BatteryPair.getInstance().setCodes(ByteUtils.toHexString(data, ""));
    }

    public void setWriteInterval(int interval) {
        this.writeInterval = interval;
    }

    /**
     * Decides how to shift the battery's clock, start date and end date to the phone time
     * batteryTime and sends the result through writeTime. Nothing is sent unless the RTC, start,
     * end and generation dates are stored and the RTC, start and end dates parsed.
     */
    public void syncTime(Date batteryTime) {
        if (device == null) {
            return;
        }
        if (!BleManager.getInstance().isConnected(device)) {
            notifyCallback(12, "蓝牙未连接，请连接后重试！");
            return;
        }
        if (otaState != 0xFF) {
            notifyCallback(12, "升级中，请稍后操作！！");
            return;
        }

        Battery battery = BatteryPair.getInstance().getPrimaryBattery();
        Date nowDate = battery.getRtcDate();
        byte[] nowTime = battery.getRtc();
        // The parsed dates come from the raw bytes read beside them; the checks below need both
        // forms.
        Date difDate = battery.getStDate();
        byte[] startDate = battery.getStartDate();
        Date endDate = battery.geteDate();
        byte[] eDate = battery.getEndDate();
        if (nowTime == null || startDate == null || eDate == null || battery.getGenDate() == null) {
            return;
        }

        // A parsed clock and end with an unparsed start is logged separately from the other
        // missing-date cases; both return without sending.
        if (nowDate != null && difDate == null && endDate != null) {
            Logger.logDebug("校时  起始时间异常！");
            return;
        }
        if (nowDate == null || difDate == null || endDate == null) {
            Logger.logDebug("时间异常！");
            return;
        }

        long start = difDate.getTime();
        long end = endDate.getTime();
        long now = batteryTime.getTime();
        long old = nowDate.getTime();
        long bat = 0;
        // The generation date takes part only when it parsed; otherwise bat stays 0 and the
        // one-year test below is skipped.
        if (battery.getGenDate1() != null) {
            bat = battery.getGenDate1().getTime();
        }

        // First case: the battery clock is past the start, the phone time lies beyond both end and
        // battery clock or before both start and battery clock, the high nibble of the first start
        // byte is 0 or 7, and the period spans under five years; all dates move by phone time
        // minus battery clock.
        if (old > start && (now > end && now > old || now < start && now < old)
                && ((startDate[0] & 0xF0) == 0 || (startDate[0] & 0xF0) == 0x70)
                && Math.abs(end - start) < ConfigConstants.millisPerYear * 5L) {
            writeTime(batteryTime, difDate, endDate, nowDate, true);
            return;
        }
        // Second case: any other high nibble, or a known generation date a year or more from the
        // phone time. Byte 14 becomes 0 only when the phone is more than ten days ahead of a
        // battery clock that has reached the start date.
        if ((startDate[0] & 0xF0) != 0 && (startDate[0] & 0xF0) != 0x70
                || bat != 0 && Math.abs(bat - now) >= ConfigConstants.millisPerYear) {
            if (now - old > ConfigConstants.millisPerDay * 10L && old >= start) {
                writeTime(batteryTime, difDate, endDate, nowDate, true);
            } else {
                writeTime(batteryTime, difDate, endDate, nowDate, false);
            }
            return;
        }
        // Otherwise the start date is the reference, so the new start equals the phone time and
        // the end moves by the same amount.
        writeTime(batteryTime, difDate, endDate, difDate, true);

    }

    /**
     * Shifts batTime and eTime by bTime - nowTime and encodes them with bTime into a 15-byte
     * payload sent as frame 0x03 0xA2. Example: a battery clock three days behind the phone moves
     * start and end three days later.
     */
    public void writeTime(Date bTime, Date batTime, Date eTime, Date nowTime, boolean isDou) {
        if (device == null) {
            return;
        }
        if (bTime == null || batTime == null || eTime == null || nowTime == null) {
            Logger.logDebug("数据异常");
            return;
        }
        if (!BleManager.getInstance().isConnected(device)) {
            notifyCallback(12, "蓝牙未连接，请连接后重试！");
            return;
        }
        if (otaState != 0xFF) {
            notifyCallback(12, "升级中，请稍后操作！！");
            return;
        }

        byte[] time = new byte[15];
        Date newDate;
        Date enDate;
        // The formatters use the default time zone, so every field is the phone's local time.
        SimpleDateFormat year = new SimpleDateFormat("yy");
        SimpleDateFormat month = new SimpleDateFormat("MM");
        SimpleDateFormat day = new SimpleDateFormat("dd");
        SimpleDateFormat hour = new SimpleDateFormat("HH");
        SimpleDateFormat min = new SimpleDateFormat("mm");
        SimpleDateFormat sec = new SimpleDateFormat("ss");

        long dif = bTime.getTime() - nowTime.getTime();
        long stt = batTime.getTime() + dif;
        long end = eTime.getTime() + dif;

        newDate = new Date(stt);
        enDate = new Date(end);

        // Bytes 2-13 each hold one two-digit field times a fixed factor, truncated to a byte: a
        // minute of 45 becomes 180 (0xB4) in byte 11.
        time[2] = (byte) (Integer.parseInt(day.format(newDate)) * 5);
        time[3] = (byte) (Integer.parseInt(hour.format(bTime)) * 5);
        time[4] = (byte) (Integer.parseInt(day.format(enDate)) * 4);
        time[5] = (byte) (Integer.parseInt(year.format(newDate)) * 2);
        time[6] = (byte) (Integer.parseInt(month.format(enDate)) * 3);
        time[7] = (byte) (Integer.parseInt(month.format(bTime)) * 5);
        time[8] = (byte) (Integer.parseInt(year.format(enDate)) * 2);
        time[9] = (byte) (Integer.parseInt(sec.format(bTime)) * 3);
        time[10] = (byte) (Integer.parseInt(month.format(newDate)) * 4);
        time[11] = (byte) (Integer.parseInt(min.format(bTime)) * 4);
        time[12] = (byte) (Integer.parseInt(day.format(bTime)) * 2);
        time[13] = (byte) (Integer.parseInt(year.format(bTime)) * 2);
        // isDou true writes 0 in byte 14, false writes 1.
        if (isDou) {
            time[14] = 0;
        } else {
            time[14] = 1;
        }
        // The checksum covers bytes 2 to 14 and fills bytes 0-1, so it must come after every field
        // is set.
        byte[] checkSumBytes = ByteUtils.checksum(time, 2, time.length);
        time[0] = checkSumBytes[0];
        time[1] = checkSumBytes[1];

        synchronized (mFrameSender) {
            mFrameSender.send((byte) 0x03, (byte) 0xA2, time, time.length);
            while (!mFrameSender.isAllSent()) {
                sendCommand(mFrameSender.getFromSendList(mFrameSender.getSendIndex()));
                mFrameSender.incrementSendIndex();
            }
        }
    }

    /**
     * Queues frame 0x03 0x9D with the one-byte setting; its reply is decoded under 0x39D.
     */
    public void writeBatOnOff(byte onOff) {
        byte[] payload = new byte[8];
        if (device == null) {
            return;
        }
        if (!BleManager.getInstance().isConnected(device)) {
            notifyCallback(12, "蓝牙未连接，请连接后重试！");
            return;
        }
        if (otaState != 0xFF) {
            notifyCallback(12, "升级中，请稍后操作！！");
            return;
        }

        // 0xFF 表示不带数据
        int length = 0;
        if ((onOff & 0xff) != 0xff) {
            payload[0] = onOff;
            length = 1;
        }
        synchronized (mFrameSender) {
            mFrameSender.send((byte) 0x03, (byte) 0x9D, payload, length);
            // Only the first frame is queued, as with the other single-frame requests.
            sendCommand(mFrameSender.getFromSendList(mFrameSender.getSendIndex()));
        }
    }

    /**
     * Queues the parameterless 0x03 0x94 request; its reply raises event 916.
     */
    public void sendStatusQuery() {
        if (device == null) {
            return;
        }
        if (!BleManager.getInstance().isConnected(device)) {
            notifyCallback(12, "蓝牙未连接，请连接后重试！");
            return;
        }
        if (otaState != 0xFF) {
            notifyCallback(12, "升级中，请稍后操作！！");
            return;
        }
        synchronized (mFrameSender) {
            mFrameSender.send((byte) 0x03, (byte) 0x94, null, 0);
            sendCommand(mFrameSender.getFromSendList(mFrameSender.getSendIndex()));
        }
    }

    /**
     * The high byte of cmd is the frame type and the low byte the command, so 0x0394 goes out as
     * 0x03, 0x94; every frame FrameSender produces is queued.
     */
    public void sendRaw(int cmd, byte[] payload, int length) {
        if (device == null) {
            return;
        }
        if (!BleManager.getInstance().isConnected(device)) {
            notifyCallback(12, "蓝牙未连接，请连接后重试！");
            return;
        }
        if (otaState != 0xFF) {
            notifyCallback(12, "升级中，请稍后操作！！");
            return;
        }
        synchronized (mFrameSender) {
            mFrameSender.send((byte) ((cmd >> 8) & 0xFF), (byte) (cmd & 0xFF), payload, length);
            while (!mFrameSender.isAllSent()) {
                sendCommand(mFrameSender.getFromSendList(mFrameSender.getSendIndex()));
                mFrameSender.incrementSendIndex();
            }
        }
    }


    /**
     * Asks for the version through both 0x04 0x9E and 0x03 0x9E; replies to either land in the
     * same parse case.
     */
    public void readBleVersion() {
        if (device == null) {
            Logger.logWarn("mDevice is null");
            return;
        }
        if (!BleManager.getInstance().isConnected(device)) {
            notifyCallback(12, "蓝牙未连接，请连接后重试！");
            return;
        }
        if (otaState != 0xFF) {
            notifyCallback(12, "升级中，请稍后操作！！");
            return;
        }
        Logger.logWarn("获取蓝牙版本");
        synchronized (mFrameSender) {
            mFrameSender.send((byte) 0x04, (byte) 0x9E, null, 0);
            sendCommand(mFrameSender.getFromSendList(mFrameSender.getSendIndex()));

            mFrameSender.send((byte) 0x03, (byte) 0x9E, null, 0);
            sendCommand(mFrameSender.getFromSendList(mFrameSender.getSendIndex()));
        }
    }

    /**
     * Stores the MOS status byte and forwards it as event 20.
     */
    private void applyBatteryFlag(byte bit) {
        BatteryPair.getInstance().setMosStatus(bit);
        notifyCallback(20, bit);
    }

    /**
     * A null argument sends the command without payload, which handleTimeSettingResult uses to
     * read the setting back.
     */
    public void sendTimeSetting(byte[] data) {
        if (device == null) {
            Logger.logWarn("mDevice is null");
            return;
        }
        if (!BleManager.getInstance().isConnected(device)) {
            notifyCallback(12, "蓝牙未连接，请连接后重试！");
            return;
        }
        if (otaState != 0xFF) {
            notifyCallback(12, "升级中，请稍后操作！！");
            return;
        }
        synchronized (mFrameSender) {
            if (data == null) {
                mFrameSender.send((byte) 0x04, (byte) 0x9C, null, 0);
            } else {
                mFrameSender.send((byte) 0x04, (byte) 0x9C, data, data.length);
            }
            sendCommand(mFrameSender.getFromSendList(mFrameSender.getSendIndex()));
        }
    }

    /**
     * Result 0 reports success and re-sends the request without payload; 1 reports failure; any
     * other value is shown as the current setting.
     */
    private void handleTimeSettingResult(int result) {
        if (result == 0) {
            notifyCallback(12, "设置成功");
            sendTimeSetting(null);
        } else if (result == 1) {
            notifyCallback(12, "设置失败");
        } else {
            notifyCallback(12, "当前设置时间为：" + result);
        }
    }

    /**
     * Decodes big-endian 16-bit cell readings as raw × scale / 40960 volts, so raw 2048 with scale
     * 60 gives "3.00". By length: under 20 is ignored; 20-21 means 8 cells from slot 2, scale 60;
     * exactly 22 takes start and count from the last two bytes; longer payloads also carry scale
     * and a capacity word and use 20 slots.
     */
    public void parseCellVoltages(byte[] data, int length) {
        if (length < 20) {
            return;
        }
        byte count;
        int size;
        byte start;
        byte scale;
        if (length < 22) {
            count = 8;
            size = 10;
            start = 2;
            scale = 60;
        } else if (length != 22) {
            // Capacity is big-endian in the fifth- and fourth-last bytes; scale, start and count
            // are the last three bytes, read as signed bytes.
            BatteryPair.getInstance().setBatCupP(data[length - 4] & 0xFF | (data[length - 5] & 0xFF) << 8);
            scale = data[length - 3];
            start = data[length - 2];
            count = data[length - 1];
            size = 20;
        } else {
            start = data[length - 2];
            count = data[length - 1];
            size = 10;
            scale = 60;
        }
        // A layout that would read past the payload, start below zero or exceed the slot count is
        // rejected before anything changes; a count of 0 or less passes and leaves every cell
        // cleared.
        if (count > 0 && (start < 0 || count > size || (count + start) * 2 > length)) {
            return;
        }
        // All twenty cell values are cleared first so cells absent from this frame keep no old
        // readings.
        BatteryPair.getInstance().setBatNum("" + (int) count);
        BatteryPair.getInstance().setBatVol1(null);
        BatteryPair.getInstance().setBatVol2(null);
        BatteryPair.getInstance().setBatVol3(null);
        BatteryPair.getInstance().setBatVol4(null);
        BatteryPair.getInstance().setBatVol5(null);
        BatteryPair.getInstance().setBatVol6(null);
        BatteryPair.getInstance().setBatVol7(null);
        BatteryPair.getInstance().setBatVol8(null);
        BatteryPair.getInstance().setBatVol9(null);
        BatteryPair.getInstance().setBatVol10(null);
        BatteryPair.getInstance().setBatVol11(null);
        BatteryPair.getInstance().setBatVol12(null);
        BatteryPair.getInstance().setBatVol13(null);
        BatteryPair.getInstance().setBatVol14(null);
        BatteryPair.getInstance().setBatVol15(null);
        BatteryPair.getInstance().setBatVol16(null);
        BatteryPair.getInstance().setBatVol17(null);
        BatteryPair.getInstance().setBatVol18(null);
        BatteryPair.getInstance().setBatVol19(null);
        BatteryPair.getInstance().setBatVol20(null);
        String[] vols = new String[size];
        double total = 0.0;
        boolean hasError = false;
        if (size == 10) {
            boolean allFull = true;
            for (int i = start * 2; i < (count + start) * 2; i += 2) {
                double vol = (((data[i] & 0xFF) << 8) + (data[i + 1] & 0xFF)) * scale / 40960.0;
                // Thresholds depend on the count: 5 or 10 cells use 2.84 V (below 2.65 V clears
                // the full flag at once), other counts use 3.55 V (below 3.3 V); the flag is set
                // true only when no cell fell below its threshold.
                if (count != 5 && count != 10) {
                    if (vol < 3.55) {
                        if (vol < 3.3) {
                            BatteryPair.getInstance().setChgFull(false);
                        }
                        allFull = false;
                    }
                } else if (vol < 2.84) {
                    if (vol < 2.65) {
                        BatteryPair.getInstance().setChgFull(false);
                    }
                    allFull = false;
                }
                total += vol;
                // Readings above 15 V are shown as "异常" and make the pack total "异常" too.
                if (vol > 15.0) {
                    vols[i / 2 - start] = "异常";
                    hasError = true;
                } else {
                    // a decimal point in every locale: Home reads the cells back as numbers
                    vols[i / 2 - start] = String.format(Locale.US, "%.2f", vol);
                }
            }
            if (allFull) {
                BatteryPair.getInstance().setChgFull(true);
            }
            for (int i = 0; i < count; i++) {
                // Codes 130-139 map to BatVol1-10: count 8 with start 2 gives 130 + i, count 8
                // with start 0 gives 132 + i.
                int what = size - count + 130 - start + i;
                // Bit count - i - 1 of the primary battery's state marks a cell, so the first cell
                // uses the highest of the count bits; a marked cell's value gets a trailing "0".
                boolean stateBit = (BatteryPair.getInstance().getPrimaryBattery().getChangState() >> count - i - 1 & 1) == 1;
                String vol = stateBit ? vols[i] + "0" : vols[i];
                switch (what) {
                    case 130:
                        BatteryPair.getInstance().setBatVol1(vol);
                        break;
                    case 131:
                        BatteryPair.getInstance().setBatVol2(vol);
                        break;
                    case 132:
                        BatteryPair.getInstance().setBatVol3(vol);
                        break;
                    case 133:
                        BatteryPair.getInstance().setBatVol4(vol);
                        break;
                    case 134:
                        BatteryPair.getInstance().setBatVol5(vol);
                        break;
                    case 135:
                        BatteryPair.getInstance().setBatVol6(vol);
                        break;
                    case 136:
                        BatteryPair.getInstance().setBatVol7(vol);
                        break;
                    case 137:
                        BatteryPair.getInstance().setBatVol8(vol);
                        break;
                    case 138:
                        BatteryPair.getInstance().setBatVol9(vol);
                        break;
                    case 139:
                        BatteryPair.getInstance().setBatVol10(vol);
                        break;
                    default:
                        break;
                }
                // Each cell raises two events with the same code: first its flag as "1" or "0",
                // then the value.
                if (stateBit) {
                    notifyCallback(what, "1");
                    notifyCallback(what, vols[i] + "0");
                } else {
                    notifyCallback(what, "0");
                    notifyCallback(what, vols[i]);
                }
            }
        } else if (size == 20) {
            for (int i = start * 2; i < (count + start) * 2; i += 2) {
                double vol = (((data[i] & 0xFF) << 8) + (data[i + 1] & 0xFF)) * scale / 40960.0;
                total += vol;
                if (vol > 15.0) {
                    vols[i / 2 - start] = "异常";
                    hasError = true;
                } else {
                    // a decimal point in every locale: Home reads the cells back as numbers
                    vols[i / 2 - start] = String.format(Locale.US, "%.2f", vol);
                }
            }
            for (int i = 0; i < count; i++) {
                // 20-slot layout: codes 130-139 fill BatVol10 down to BatVol1 and 140-149 fill
                // BatVol11-20; the stored value uses bit i of the state, while the events use bit
                // count - i - 1.
                int what = start + 130 + i;
                int changState = BatteryPair.getInstance().getPrimaryBattery().getChangState();
                boolean lowBit = (changState >> i & 1) == 1;
                boolean highBit = (changState >> count - i - 1 & 1) == 1;
                String vol = lowBit ? vols[i] + "0" : vols[i];
                switch (what) {
                    case 130:
                        BatteryPair.getInstance().setBatVol10(vol);
                        break;
                    case 131:
                        BatteryPair.getInstance().setBatVol9(vol);
                        break;
                    case 132:
                        BatteryPair.getInstance().setBatVol8(vol);
                        break;
                    case 133:
                        BatteryPair.getInstance().setBatVol7(vol);
                        break;
                    case 134:
                        BatteryPair.getInstance().setBatVol6(vol);
                        break;
                    case 135:
                        BatteryPair.getInstance().setBatVol5(vol);
                        break;
                    case 136:
                        BatteryPair.getInstance().setBatVol4(vol);
                        break;
                    case 137:
                        BatteryPair.getInstance().setBatVol3(vol);
                        break;
                    case 138:
                        BatteryPair.getInstance().setBatVol2(vol);
                        break;
                    case 139:
                        BatteryPair.getInstance().setBatVol1(vol);
                        break;
                    case 140:
                        BatteryPair.getInstance().setBatVol11(vol);
                        break;
                    case 141:
                        BatteryPair.getInstance().setBatVol12(vol);
                        break;
                    case 142:
                        BatteryPair.getInstance().setBatVol13(vol);
                        break;
                    case 143:
                        BatteryPair.getInstance().setBatVol14(vol);
                        break;
                    case 144:
                        BatteryPair.getInstance().setBatVol15(vol);
                        break;
                    case 145:
                        BatteryPair.getInstance().setBatVol16(vol);
                        break;
                    case 146:
                        BatteryPair.getInstance().setBatVol17(vol);
                        break;
                    case 147:
                        BatteryPair.getInstance().setBatVol18(vol);
                        break;
                    case 148:
                        BatteryPair.getInstance().setBatVol19(vol);
                        break;
                    case 149:
                        BatteryPair.getInstance().setBatVol20(vol);
                        break;
                    default:
                        break;
                }
                if (highBit) {
                    notifyCallback(what, "1");
                    notifyCallback(what, vols[i] + "0");
                } else {
                    notifyCallback(what, "0");
                    notifyCallback(what, vols[i]);
                }
            }
        }
        // Event 63 fires only when every cell was in range; the total uses the default locale,
        // unlike the per-cell values.
        if (hasError) {
            BatteryPair.getInstance().setBatTotalVol("异常");
        } else {
            BatteryPair.getInstance().setBatTotalVol(String.format("%.2f", total));
            notifyCallback(63, String.format("%.2f", total));
        }
    }

    /**
     * Converts a current payload to amps as raw × shuntFactor / 1000, stored with three and with
     * two decimals and sent as event 31. Two- to five-byte payloads hold a 16-bit big-endian
     * reading with bit 12 as sign, six-byte ones a signed 32-bit reading plus the factor, longer
     * ones give zero.
     */
    private void parseCurrent(byte[] data) {
        int current;
        if (data.length < 2) {
            return;
        }
        if (data.length < 6) {
            if (data.length == 2) {
                shuntFactor = 305;
            } else if (data.length == 4) {
                // The factor at bytes 2-3 is little-endian and applied only while no factor is
                // set; 0 or anything above 2000 falls back to 305.
                int factor = data[2] & 0xFF | (data[3] & 0xFF) << 8;
                if (shuntFactor == 0) {
                    if (factor == 0) {
                        shuntFactor = 305;
                    } else if (factor > 2000) {
                        shuntFactor = 305;
                    } else {
                        shuntFactor = factor;
                    }
                }
            }
            current = ((data[0] & 0xFF) << 8) + (data[1] & 0xFF);
            // Bit 12 set means negative: raw 0x1FF5 (8181) becomes -10, or -3.05 A at factor 305;
            // raw 8191 and above reads as 0, and so does 0x0FFF.
            if ((data[0] & 0x10) == 0x10) {
                if (current < 8191) {
                    current = -(8191 - current);
                    if (shuntFactor == 305 && data.length > 3 && data.length == 4) {
                        current -= ((data[2] & 0xFF) << 8) + (data[3] & 0xFF);
                    }
                } else {
                    current = 0;
                }
            } else if ((data[0] & 0xFF) == 0x0F && (data[1] & 0xFF) == 0xFF) {
                current = 0;
            }
        } else if (data.length == 6) {
            shuntFactor = data[4] & 0xFF;
            shuntFactor |= (data[5] & 0xFF) << 8;
            // data[0] keeps its sign, so the four bytes form a signed big-endian 32-bit value; the
            // factor comes little-endian from bytes 4-5.
            int high = data[0] << 24 | (data[1] & 0xFF) << 16 | (data[2] & 0xFF) << 8;
            current = data[3] & 0xFF | high;
        } else {
            current = 0;
        }
        // When bit 7 of the last 0x383 flags is set, bit 0 or bit 1 replaces the reading with 1 or
        // 2; otherwise readings from -6 to 6 become 0.
        if ((flags & 0x80) == 0x80) {
            if ((flags & 1) == 1) {
                current = 1;
            } else if ((flags & 2) == 2) {
                current = 2;
            }
        } else if (current < 7 && current > -7) {
            current = 0;
        }
        double value = (double) current * shuntFactor / 1000.0;
        String cur1 = String.format("%.3f", value);
        // With the battery reported off both strings are "0", whatever the reading.
        if (BatteryPair.getInstance().getPrimaryBattery().getBatOnOff() == 0) {
            cur1 = "0";
        }
        BatteryPair.getInstance().setBatTotalCur1(cur1);
        String cur = String.format("%.2f", value);
        if (BatteryPair.getInstance().getPrimaryBattery().getBatOnOff() == 0) {
            cur = "0";
        }
        BatteryPair.getInstance().setBatTotalCur(cur);
        notifyCallback(31, cur);
    }

    /**
     * Stores the raw hex, then decodes one of two layouts: eight bytes of big-endian ADC readings,
     * or eighteen bytes whose byte 16 is 1, carrying a reference and ratio readings. Any other
     * payload only updates the hex.
     */
    public void parseTemperature(byte[] data) {
        BatteryPair.getInstance().setTempCode(ByteUtils.toHexString(data, ""));
        if (data.length == 8) {
            int batTemp = ((data[0] & 0xFF) << 8) + (data[1] & 0xFF);
            // Battery and MOS readings count only when nonzero and below 4093; otherwise event 32
            // or 33 carries 4095 and the value becomes "异常".
            if (4093 > batTemp && batTemp != 0) {
                BatteryPair.getInstance().setBatTemp("" + ByteUtils.adcToTemperature(batTemp));
            } else {
                notifyCallback(32, 4095);
                BatteryPair.getInstance().setBatTemp("异常");
            }
            int mosTemp = ((data[2] & 0xFF) << 8) + (data[3] & 0xFF);
            if (4093 > mosTemp && mosTemp != 0) {
                BatteryPair.getInstance().setMosTemp("" + ByteUtils.adcToTemperature(mosTemp));
            } else {
                notifyCallback(33, 4095);
                BatteryPair.getInstance().setMosTemp("异常");
            }
            int inTemp1 = ((data[4] & 0xFF) << 8) + (data[5] & 0xFF);
            if (inTemp1 < 4093) {
                // Internal sensors convert as raw × 0.17 - 270, so 1800 reads "36.00"; zero means
                // "异常" for the first sensor and "未使用" for the second.
                String value = String.format(Locale.US, "%.2f", inTemp1 * 0.17 - 270.0);
                if (inTemp1 != 0) {
                    notifyCallback(34, value);
                    BatteryPair.getInstance().setInTemp1(value);
                } else {
                    BatteryPair.getInstance().setInTemp1("异常");
                }
            } else {
                BatteryPair.getInstance().setInTemp1("异常");
            }
            int inTemp2 = ((data[6] & 0xFF) << 8) + (data[7] & 0xFF);
            if (inTemp2 < 4093) {
                String value = String.format("%.2f", inTemp2 * 0.17 - 270.0);
                if (inTemp2 != 0) {
                    notifyCallback(35, value);
                    BatteryPair.getInstance().setInTemp2(value);
                } else {
                    BatteryPair.getInstance().setInTemp2("未使用");
                }
            } else {
                BatteryPair.getInstance().setInTemp2("异常");
            }
        } else if (data.length == 18 && data[16] == 1) {
            int reference = ((data[0] & 0xFF) << 8) + (data[1] & 0xFF);
            // The reference is capped at 5000, and a reading counts only when it is at most the
            // reference and at least 25 below it.
            if (reference > 5000) {
                reference = 5000;
            }
            int batTemp = ((data[4] & 0xFF) << 8) + (data[5] & 0xFF);
            if (batTemp <= reference && reference - batTemp >= 25) {
                BatteryPair.getInstance().setBatTemp("" + ByteUtils.ratioToTemperature(batTemp, reference));
            } else {
                BatteryPair.getInstance().setBatTemp("异常");
            }
            int mosTemp = ((data[6] & 0xFF) << 8) + (data[7] & 0xFF);
            if (mosTemp <= reference && reference - mosTemp >= 25) {
                BatteryPair.getInstance().setMosTemp("" + ByteUtils.ratioToTemperature(mosTemp, reference));
            } else {
                BatteryPair.getInstance().setMosTemp("异常");
            }
        }
    }

    /**
     * Drops queued commands so the 0x04 0x01 request goes out on the next write tick.
     */
    public void sendInitCommand() {
        if (device == null) {
            Logger.logWarn("mDevice is null");
            return;
        }
        if (!BleManager.getInstance().isConnected(device)) {
            notifyCallback(12, "蓝牙未连接，请连接后重试！");
            return;
        }
        if (otaState != 0xFF) {
            notifyCallback(12, "升级中，请稍后操作！！");
            return;
        }
        commandQueue.clear();
        synchronized (mFrameSender) {
            mFrameSender.send((byte) 0x04, (byte) 0x01, null, 0);
            sendCommand(mFrameSender.getFromSendList(mFrameSender.getSendIndex()));
        }
    }

    /**
     * 定时器
     */
    private final class TimeoutTask implements Runnable {

        /**
         * Runs when a request or packet went unanswered. A lost connection fails the upgrade at
         * once; otherwise seven resends are made, each incrementing retryCount, and the eighth
         * timeout reports onFailed with timedOut set.
         */
        @Override
        public void run() {
            Logger.logDebug("超时 mErrorNum: " + mErrorNum);
            if (!BleManager.getInstance().isConnected(device)) {
                commandQueue.clear();
                otaState = 0xFF;
                if (callback != null) {
                    callback.onFailed();
                }
                mErrorNum = 0;
                retryCount = 0;
                return;
            }

            if (retryCount > 3) {

                // After more than three retries, an index already past totalPackets counts as
                // success instead of another resend.
                if (packetIndex == totalPackets + 1) {
                    {
                        firmware = null;
                        totalPackets = 0;
                        packetIndex = 0;
                        otaState = 0xFF;

                        if (callback != null) {
                            callback.onSuccess();

                        }
                        return;
                    }
                }
            }

            if (retryCount > 6) {
                timedOut = 1;
                otaState = 0xFF;
                if (callback != null) {
                    callback.onFailed();
                }
            } else {
                retryCount++;
                // otaState 1 repeats the enter-upgrade request; any other state resends the packet
                // at packetIndex.
                if (otaState == 1) {
                    resendInit();
                } else {
                    sendNextPacket();
                }
            }
        }
    }

    private int mQueueCounter = 0;
    /**
     * FIFO of ready frames: sendCommand appends and WriteTask removes one per tick.
     */
    protected final Queue<byte[]> commandQueue = new ConcurrentLinkedQueue<byte[]>();


    /**
     * Sends at most one queued frame per run to the command write characteristic, then reposts
     * itself after writeInterval; while disconnected the queue is kept and the loop keeps ticking.
     */
    private class WriteTask implements Runnable {
        @Override
        public void run() {
            synchronized (commandQueue) {
                if (BleManager.getInstance().isConnected(device)) {
                    byte[] temp = commandQueue.poll();
                    if (temp != null) {
                        Logger.logWarn("SEND DATA ==>" + ByteUtils.toHexString(temp, ""));
                        BleManager.getInstance().write(device, SEND_CMD_SERVICE_UUID.toString(), SEND_CMD_CHARACTERISTIC_UUID_WRITE.toString(), temp, new BleWriteCallback() {
                            @Override
                            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                if (logEnabled) {
                                    if (otaState == 0xFF) {
                                        notifyCallback(54, "==>" + ByteUtils.toHexRange(temp, 1, temp.length - 2) + "\r\n");
                                    }
                                }
                                notifyCallback(57, 1);
                                // In fast mode a successful write also posts an extra tick after
                                // 40 ms, so frames drain faster than the interval.
                                if (fastMode) {
                                    writeHandler.postDelayed(writeTask, 40);
                                }
                            }

                            @Override
                            public void onWriteFailure(BleException exception) {
                                Logger.logDebug("onWriteFailure");
                            }
                        });
                    }
                }
            }
            writeHandler.postDelayed(writeTask, writeInterval);
        }
    }

    protected final Handler writeHandler = new Handler(Looper.getMainLooper());
    protected final Runnable writeTask = new WriteTask();

    /**
     * When more than 100 frames are waiting the whole queue is dropped before adding, so the
     * newest command survives.
     */
    private void sendCommand(byte[] command) {
        Logger.logWarn("sendCommandsize" + commandQueue.size() + ByteUtils.toHexString(command, ""));
        synchronized (commandQueue) {
            if (commandQueue.size() > 100) {
                commandQueue.clear();
            }
            boolean result = commandQueue.add(command);
            if (!result) Logger.logWarn("offer error");
        }
    }

    public void clearCommandQueue() {
        commandQueue.clear();
    }

    /**
     * 开始升级操作
     */
    public void startBleOta(byte[] firmwareLoad) {
        // Starts the direct upgrade at stage 1, skipping the stage 0 frame; a null image, or an
        // upgrade already running (otaStage nonzero), is ignored.
        if (firmwareLoad == null) {
            return;
        }

        if (otaStage != 0) {
            return;
        }
        mOtaParser.load(firmwareLoad);
        otaStage = 1;
        notifyCallback(11, new NamedItem("ble update", mOtaParser.getIndex(), mOtaParser.getPacketCount(), "11"));
        otaHandler.postDelayed(otaTask, 0);
    }


    /**
     * DES in ECB mode with PKCS5 padding, keyed from the first eight key bytes; any exception,
     * such as a key shorter than eight bytes, returns data unchanged.
     */
    public static byte[] encryptDes(byte[] key, byte[] data) {
        if (data == null)
            return null;
        try {
            DESKeySpec dks = new DESKeySpec(key);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey securekey = keyFactory.generateSecret(dks);
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, securekey);
            return cipher.doFinal(data);

        } catch (Exception e) {
            e.printStackTrace();
            return data;
        }
    }

    /**
     * Same setup in decrypt mode; a wrong key or bad padding also returns data unchanged.
     */
    public static byte[] decryptDes(byte[] key, byte[] data) {
        if (data == null)
            return null;
        try {
            DESKeySpec dks = new DESKeySpec(key);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey securekey = keyFactory.generateSecret(dks);
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, securekey);
            return cipher.doFinal(data);

        } catch (Exception e) {
            e.printStackTrace();
            return data;
        }
    }

    /**
     * 接收到数据进行解析
     */
    public void enableNotifyRead() {
        // Subscribes to the command read characteristic; each notification is traced as event 54
        // and fed to parseResponse, which may need several notifications for one frame.
        BleManager.getInstance().notify(device, SEND_CMD_SERVICE_UUID.toString(),
                SEND_CMD_CHARACTERISTIC_UUID_READ.toString(), new BleNotifyCallback() {
                    @Override
                    public void onNotifySuccess() {
                        Logger.logDebug("onNotifySuccess");
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        Logger.logDebug("onNotifyFailure" + exception.toString());
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        notifyCallback(54, ByteUtils.toHexRange(data, 1, data.length - 2) + "\r\n");
                        Logger.logDebug("数据返回：" + parseResponse(data));
                    }
                });
    }

    /**
     * Subscribes to the PAN control characteristic and steers the flow from its notifications.
     * Subscription success moves to step 2 and restarts the step timer after one second.
     */
    public void enablePanOtaNotify() {
        Logger.logDebug("pan ota notify");
        BleManager.getInstance().notify(device, PAN_SERVICE_UUID.toString()
                , PAN_CONTROL_UUID.toString()
                , new BleNotifyCallback() {
                    @Override
                    public void onNotifySuccess() {
                        Logger.logDebug("pan ota onNotifySuccess");
                        panOtaStep = 2;
                        panFailCount = 0;
                        panHandler.removeCallbacks(panTask);
                        panHandler.postDelayed(panTask, 1000);
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        Logger.logDebug("pan ota onNotifyFailure" + exception.toString());
                        panFailCount++;
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        panFailCount = 0;
                        Logger.logDebug("pan ota onCharacteristicChanged" + ByteUtils.toHexString(data, ""));

                        // A first byte of 0x80 marks a response: 0x01 repeats the start request,
                        // 0x02 moves to sending data, 0x03 carries the final result in byte 2 (0
                        // is success) and stops the timer, and 0x04 acknowledges a packet.
                        if ((data[0] & 0xFF) == 0x80) {
                            if (data[1] == 0x01) {
                                startOtaRequest();
                            } else if (data[1] == 0x02) {
                                panOtaStep = 3;
                            } else if (data[1] == 0x03) {
                                if (data[2] == 0) {
                                    callback.onSuccess();
                                } else {
                                    callback.onFailed();
                                }
                                panOtaStep = 0;
                                panHandler.removeCallbacks(panTask);
                            } else if (data[1] == 0x04) {
                                // The acknowledged index is little-endian at bytes 2-3; only a
                                // match with the current index sends the next packet and pushes
                                // the timer back a second, and a match on the last packet moves to
                                // step 4 so the timer sends the confirmation.
                                if (((data[2] & 0xFF) + ((data[3] & 0xFF) << 8)) == mPanOtaParser.getCurrentIndex()) {
                                    if (mPanOtaParser.hasNext()) {
                                        panHandler.removeCallbacks(panTask);
                                        sendOTAData(mPanOtaParser.nextPacket());
                                        panHandler.postDelayed(panTask, 1000);
                                    } else {
                                        panOtaStep = 4;
                                    }
                                }
                                notifyCallback(11, new NamedItem("battery update", mPanOtaParser.getCurrentIndex(), mPanOtaParser.getPacketCount(), "11"));
                            }
                        }
                    }
                });
    }

    /**
     * Six-byte control write: 0x02, 0x01, then the four bytes of the image's first word from the
     * parser.
     */
    private void startOtaRequest() {
        Logger.logDebug("pan ota startOtaRequest");
        byte[] dd = new byte[6];
        dd[0] = 0x02;
        dd[1] = 0x01;
        System.arraycopy(mPanOtaParser.getFirstWord(), 0, dd, 2, 4);
        sendPanPara(dd);
    }

    /**
     * Every write result feeds panFailCount, so a success keeps PanStepTask from giving up.
     */
    private void sendOTAData(byte[] data) {
        Logger.logDebug("pan ota sendOTAData " + ByteUtils.toHexString(data, ""));
        BleManager.getInstance().write(device, PAN_SERVICE_UUID.toString(), PAN_DATA_UUID.toString(), data
                , new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        panFailCount = 0;
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {

                        panFailCount++;
                    }
                });
    }

    private void sendPanPara(byte[] dd) {
        Logger.logDebug("pan ota sendPanPara " + ByteUtils.toHexString(dd, ""));
        BleManager.getInstance().write(device, PAN_SERVICE_UUID.toString(), PAN_CONTROL_UUID.toString(), dd
                , new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        panFailCount = 0;
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        Logger.logDebug("pan ota sendPanPara" + exception.toString());
                        panFailCount++;
                    }
                });


    }

    /**
     * Five-byte control write: 0x03, then the image's second word.
     */
    private void confirmRequest() {

        Logger.logDebug("pan ota confirmRequest");
        byte[] dd = new byte[5];
        dd[0] = 0x03;
        System.arraycopy(mPanOtaParser.getSecondWord(), 0, dd, 1, 4);
        sendPanPara(dd);
    }

    /**
     * Loads the image and starts the step timer at step 1 after 80 ms, which first subscribes to
     * notifications.
     */
    public void startPanOta(byte[] firmwareLoad) {


        Logger.logDebug("Start OTA");
        mPanOtaParser.load(firmwareLoad);
        panFailCount = 0;
        panOtaStep = 1;
        panHandler.removeCallbacks(panTask);
        panHandler.postDelayed(panTask, 80);
    }

    /**
     * Each tick counts as a failure unless a write or notification reset panFailCount since the
     * last one; more than ten in a row report onFailed and end the loop. Otherwise it repeats the
     * current step's action and ticks again after two seconds; step 0 ends the loop.
     */
    private class PanStepTask implements Runnable {

        @Override
        public void run() {
            panFailCount++;

            if (panFailCount > 10) {
                callback.onFailed();
                return;
            }
            int delay = 2000;

            if (panOtaStep == 0) {
                return;
            }
            switch (panOtaStep) {
                case 1:
                    enablePanOtaNotify();
                    break;
                case 2:
                    startOtaRequest();
                    notifyCallback(11, new NamedItem("batter ota", mPanOtaParser.getCurrentIndex(), mPanOtaParser.getPacketCount(), "image"));
                    break;
                case 3:
                    if (mPanOtaParser.hasNext()) {
                        // Resends the packet at the current index without advancing; only an 0x04
                        // notification moves the parser forward.
                        sendOTAData(mPanOtaParser.buildPacket(mPanOtaParser.getCurrentIndex()));
                    }
                    notifyCallback(11, new NamedItem("batter ota", mPanOtaParser.getCurrentIndex(), mPanOtaParser.getPacketCount(), "update"));
                    break;
                case 4:
                    confirmRequest();
                    break;
                default:
                    break;
            }
            panHandler.postDelayed(panTask, delay);
        }
    }

    private int panFailCount = 0;
    protected final Handler panHandler = new Handler(Looper.getMainLooper());
    protected final Runnable panTask = new PanStepTask();


    /**
     * Sends one frame for the current otaStage and advances on write success: 0x00 0xFF at stage
     * 0, 0x01 0xFF at stage 1, parser packets at stage 2 until the last, then an end frame at
     * stage 3. Each success schedules the next run after 2 ms; a write failure resets the stage
     * and reports onError.
     */
    private class OtaTask implements Runnable {

        @Override
        public void run() {
            synchronized (mOtaParser) {
                final byte[] data;

                if (otaStage == 0) {
                    data = new byte[]{0x00, (byte) 0xFF};
                } else if (otaStage == 1) {
                    data = new byte[]{0x01, (byte) 0xFF};
                } else if (otaStage == 2) {
                    data = mOtaParser.nextPacket();
                    if (data == null && callback != null) {
                        callback.onError();
                    }
                } else {
                    // End frame: 0x02 0xFF, the index little-endian, its bitwise complement
                    // little-endian, then the parser's CRC; index 0x0123 gives 23 01 DC FE.
                    int index = mOtaParser.getIndex();
                    data = new byte[8];
                    data[0] = 0x02;
                    data[1] = (byte) 0xFF;
                    data[2] = (byte) (index & 0xFF);
                    data[3] = (byte) ((index >> 8) & 0xFF);
                    data[4] = (byte) (~index & 0xFF);
                    data[5] = (byte) ((~index >> 8) & 0xFF);
                    int sum = mOtaParser.computeCrc(data);
                    mOtaParser.fillCrc(data, sum);
                }

                BleManager.getInstance().write(device, SERVICE_UUID.toString()
                        , CHARACTERISTIC_UUID_WRITE.toString()
                        , data
                        , new BleWriteCallback() {
                            @Override
                            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                Logger.logDebug("telink ota" + ByteUtils.toHexString(justWrite, ""));
                                switch (otaStage) {
                                    case 0:
                                        otaStage++;
                                        break;
                                    case 1:
                                        otaStage++;
                                        break;
                                    case 2:
                                        notifyCallback(11, new NamedItem("ble update", mOtaParser.getIndex(), mOtaParser.getPacketCount(), "11"));
                                        if (mOtaParser.isLast()) {
                                            otaStage++;
                                        }
                                        break;
                                    case 3:
                                        // Finishing resets the stage and parser and returns
                                        // without rescheduling, so a new startBleOta can begin.
                                        otaStage = 0;
                                        mOtaParser.clear();
                                        if (callback != null) {
                                            callback.onOtaFinished();
                                        }
                                        return;
                                    default:
                                        break;
                                }
                                otaHandler.postDelayed(otaTask, 2);
                            }

                            @Override
                            public void onWriteFailure(BleException exception) {
                                Logger.logDebug(exception.toString());
                                otaStage = 0;
                                mOtaParser.clear();
                                if (callback != null) {
                                    callback.onError();
                                }
                            }
                        });
            }
        }
    }

    /**
     * onOtaFinished and onError serve the direct upgrade, onSuccess and onFailed the framed and
     * PAN upgrades, and onEvent carries progress (11), status text (12), hex traces (54) and
     * parsed values.
     */
    public interface OtaCallback {
        void onOtaFinished();

        void onSuccess();

        void onFailed();

        void onError();

        void onEvent(int what, Object obj);
    }
}
