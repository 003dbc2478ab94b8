// Stand-in for the battery pack, a device: it advertises as RDG_<mac without colons>, takes the app's
// frames (BA | cmdHi | cmdLo | lenLo | lenHi | payload | CRC-16/MODBUS low byte first) and answers
// each from a state that a run gives it in a properties file (stubs/battery.properties is one). It
// refuses the 0x0393 codes, as the battery's own licence check would, and keeps what it was sent.
package standin;

import com.pelmenia.lt.util.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class BatteryStandIn {
    public static final UUID COMMAND_SERVICE = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d1910");
    public static final UUID COMMAND_WRITE = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d2b11");
    public static final UUID COMMAND_NOTIFY = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d2b10");
    public static final UUID MODULE_WRITE = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d2b12");
    public static final UUID PAN_DATA = UUID.fromString("0000fd01-0000-1000-8000-00805f9b34fb");
    public static final UUID PAN_CONTROL = UUID.fromString("0000fd02-0000-1000-8000-00805f9b34fb");
    private static final byte DONE = 0, REFUSED = 1;

    /** Where a battery's notifications go: the stand-in radio. */
    public interface Air {
        void notify(UUID characteristic, byte[] value);
    }

    private static final List<BatteryStandIn> batteries = new ArrayList<>();

    private final Properties state;
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private boolean passwordChecked;
    /** The last payload written under each command word. */
    public final Map<Integer, byte[]> written = new LinkedHashMap<>();
    /** The battery upgrade's packets by index, and the module's and the PAN upgrade's in order. */
    public final Map<Integer, byte[]> upgradePackets = new LinkedHashMap<>();
    public final List<byte[]> modulePackets = new ArrayList<>();
    /** A noisy link: each reply's CRC arrives wrong. */
    public boolean garbleReplies;

    public BatteryStandIn(Properties state) {
        this.state = state;
    }

    /** Puts a battery with the state in this file in range, in place of any other. */
    public static synchronized BatteryStandIn place(File stateFile) throws IOException {
        batteries.clear();
        return placeBeside(stateFile);
    }

    /** Puts a battery with the state in this file in range, beside those already there. */
    public static synchronized BatteryStandIn placeBeside(File stateFile) throws IOException {
        Properties state = new Properties();
        try (InputStream in = new FileInputStream(stateFile)) {
            state.load(in);
        }
        BatteryStandIn battery = new BatteryStandIn(state);
        batteries.add(battery);
        return battery;
    }

    /** Takes this battery out of range, or brings it back. */
    public void inRange(boolean near) {
        synchronized (BatteryStandIn.class) {
            batteries.remove(this);
            if (near) {
                batteries.add(this);
            }
        }
    }

    public static synchronized List<BatteryStandIn> inRange() {
        return new ArrayList<>(batteries);
    }

    public static synchronized BatteryStandIn find(String mac) {
        for (BatteryStandIn battery : inRange()) {
            if (battery.getMac().equalsIgnoreCase(mac)) {
                return battery;
            }
        }
        return null;
    }

    public String get(String key) {
        return state.getProperty(key, "").trim();
    }

    public void set(String key, String value) {
        state.setProperty(key, value);
    }

    private int number(String key) {
        return get(key).isEmpty() ? 0 : Integer.decode(get(key));
    }

    public String getMac() {
        return get("mac");
    }

    public String getName() {
        return "RDG_" + getMac().replace(":", "");
    }

    public int getRssi() {
        return number("rssi");
    }

    /** Flags, then the complete local name (AD type 0x09), zero-padded to the 62 bytes Android gives. */
    public byte[] advertisement() {
        byte[] name = getName().getBytes();
        byte[] out = new byte[62];
        System.arraycopy(new byte[]{2, 0x01, 0x06, (byte) (name.length + 1), 0x09}, 0, out, 0, 5);
        System.arraycopy(name, 0, out, 5, name.length);
        return out;
    }

    /** A new connection: the password is to be checked again. */
    public synchronized void connect() {
        passwordChecked = false;
        frame.reset();
    }

    public synchronized void receive(UUID service, UUID characteristic, byte[] data, Air air) {
        if (characteristic.equals(COMMAND_WRITE)) {
            frame.write(data, 0, data.length);
            byte[] bytes = frame.toByteArray();
            if ((bytes[0] & 0xFF) != 0xBA) {
                frame.reset();
                return;
            }
            if (bytes.length < 7 || bytes.length < 7 + (bytes[3] & 0xFF) + ((bytes[4] & 0xFF) << 8)) {
                return;
            }
            frame.reset();
            int length = (bytes[3] & 0xFF) + ((bytes[4] & 0xFF) << 8);
            int crc = ByteUtils.crc16(bytes, 5 + length);
            if ((bytes[5 + length] & 0xFF) != (crc & 0xFF) || (bytes[6 + length] & 0xFF) != (crc >> 8 & 0xFF)) {
                return;
            }
            int command = ((bytes[1] & 0xFF) << 8) + (bytes[2] & 0xFF);
            byte[] payload = new byte[length];
            System.arraycopy(bytes, 5, payload, 0, length);
            byte[] reply = answer(command, payload);
            if (reply != null) {
                byte[] out = frame(command, reply);
                out[out.length - 1] ^= garbleReplies ? 0x55 : 0;
                air.notify(COMMAND_NOTIFY, out);
            }
        } else if (characteristic.equals(MODULE_WRITE)) {
            modulePackets.add(data);
        } else if (characteristic.equals(PAN_CONTROL)) {
            if (data[0] == 0x02) {
                air.notify(PAN_CONTROL, new byte[]{(byte) 0x80, 0x02});
            } else if (data[0] == 0x03) {
                air.notify(PAN_CONTROL, new byte[]{(byte) 0x80, 0x03, DONE});
            }
        } else if (characteristic.equals(PAN_DATA)) {
            modulePackets.add(data);
            air.notify(PAN_CONTROL, new byte[]{(byte) 0x80, 0x04, data[0], data[1]});
        }
    }

    public static byte[] frame(int command, byte[] payload) {
        byte[] out = new byte[payload.length + 7];
        out[0] = (byte) 0xBA;
        out[1] = (byte) (command >> 8);
        out[2] = (byte) command;
        out[3] = (byte) payload.length;
        out[4] = (byte) (payload.length >> 8);
        System.arraycopy(payload, 0, out, 5, payload.length);
        int crc = ByteUtils.crc16(out, payload.length + 5);
        out[payload.length + 5] = (byte) crc;
        out[payload.length + 6] = (byte) (crc >> 8);
        return out;
    }

    /** The reply payload to one command, or null for a command this battery does not answer. */
    private byte[] answer(int command, byte[] payload) {
        if (payload.length > 0) {
            written.put(command, payload);
        }
        switch (command) {
            case 0x0101:
                return new byte[]{DONE, 0x01};
            case 0x0102: {
                int width = (payload.length - 128) / 2;
                int index = width == 1 ? payload[1] & 0xFF : (payload[2] & 0xFF) + ((payload[3] & 0xFF) << 8);
                byte[] data = new byte[payload.length - width * 2];
                System.arraycopy(payload, width * 2, data, 0, data.length);
                upgradePackets.put(index, data);
                int total = width == 1 ? payload[0] & 0xFF : (payload[0] & 0xFF) + ((payload[1] & 0xFF) << 8);
                if (index == total) {
                    set("version", imageVersion());
                }
                return width == 1 ? new byte[]{DONE, (byte) index} : new byte[]{DONE, (byte) index, (byte) (index >> 8)};
            }
            case 0x0202: {
                byte[] serial = ByteUtils.hexToBytes(get("serial"));
                return new byte[]{(byte) number("shape"), (byte) number("type"), (byte) number("vol"), (byte) number("cur"),
                        serial[3], serial[2], serial[1], serial[0]};
            }
            case 0x0203:
                return text(get("version"));
            case 0x0211:
                set("tryout", String.valueOf(little(payload, 0)));
                return new byte[]{DONE};
            case 0x0213:
                set("curRatio", String.valueOf(little(payload, 0)));
                return new byte[]{DONE};
            case 0x0214:
                set("tempRatio", String.valueOf(little(payload, 0)));
                return new byte[]{DONE};
            case 0x0216:
                keepEeprom(payload);
                return new byte[]{DONE};
            case 0x0217:
                return eeprom();
            case 0x021D:
                set("curOverTimer", ByteUtils.toHexString(payload, ""));
                return new byte[]{DONE};
            case 0x021E:
                return ByteUtils.hexToBytes(get("curOverTimer"));
            case 0x0231:
                return ByteUtils.hexToBytes(get("imei"));
            case 0x0383: {
                int high = adcCount("high"), low = adcCount("low");
                return new byte[]{(byte) number("mos"), (byte) high, (byte) (high >> 8), (byte) (high >> 16), (byte) (high >> 24),
                        (byte) low, (byte) (low >> 8), (byte) (low >> 16), (byte) (low >> 24)};
            }
            case 0x0398:
                return new byte[]{(byte) (number("tryout") >> 8), (byte) number("tryout")};
            case 0x03A0:
                return ByteUtils.hexToBytes(get("codes"));
            case 0x03A3:
                return new byte[]{(byte) (number("curRatio") >> 8), (byte) number("curRatio")};
            case 0x03A4:
                return new byte[]{(byte) (number("tempRatio") >> 8), (byte) number("tempRatio")};
            case 0x03A6:
                return ByteUtils.hexToBytes(get("hwVersion"));
            case 0x03AC:
                set("warranty", String.valueOf(payload[0] & 0xFF));
                return new byte[]{DONE};
            case 0x03B3:
                set("hwVersion", ByteUtils.toHexString(payload, ""));
                return new byte[]{DONE};
            case 0x03B4:
                return new byte[]{(byte) number("useType")};
            case 0x03B5:
                set("useType", String.valueOf(payload[0]));
                return new byte[]{DONE};
            case 0x03B6: {
                // the lower level first, then the higher
                int high = adcCount("fcHigh"), low = adcCount("fcLow");
                return new byte[]{(byte) (low >> 8), (byte) low, (byte) (high >> 8), (byte) high};
            }
            case 0x03B9:
                set("tamper", String.valueOf(payload[0] & 0xFF));
                return new byte[]{DONE};
            case 0x03BA:
                return new byte[]{(byte) number("tamper")};
            case 0x03BE: {
                long stop = number("stopMinutes") * 60000L, now = number("stopNowMinutes") * 60000L;
                return new byte[]{(byte) stop, (byte) (stop >> 8), (byte) (stop >> 16), (byte) (stop >> 24), 0,
                        (byte) now, (byte) (now >> 8), (byte) (now >> 16), (byte) (now >> 24)};
            }
            case 0x0381:
                return cells();
            case 0x0382: {
                int milliamps = Math.round(Float.parseFloat(get("current")) * 1000);
                return new byte[]{(byte) (milliamps >> 24), (byte) (milliamps >> 16), (byte) (milliamps >> 8), (byte) milliamps, 1, 0};
            }
            case 0x0385:
                return temperatures();
            case 0x0386:
                return ByteUtils.hexToBytes(get("startDate"));
            case 0x0388:
                return ByteUtils.hexToBytes(get("rtc").isEmpty() ? new SimpleDateFormat("yyMMdd").format(new Date()) : get("rtc"));
            case 0x038C:
                return ByteUtils.hexToBytes(get("district"));
            case 0x038D:
                set("district", ByteUtils.toHexString(payload, ""));
                return new byte[]{DONE};
            case 0x0393:
                return new byte[]{REFUSED};
            case 0x0396:
                return ByteUtils.hexToBytes(get("serial"));
            case 0x0397:
                return new byte[]{(byte) number("activation")};
            case 0x039A:
                return new byte[]{(byte) number("mode")};
            case 0x039B:
                return ByteUtils.hexToBytes(get("endDate"));
            case 0x03A5:
                return ByteUtils.hexToBytes(get("lock"));
            case 0x039D:
                if (payload.length > 0) {
                    set("onOff", String.valueOf(payload[0] & 0xFF));
                }
                return new byte[]{(byte) number("onOff")};
            case 0x039E:
            case 0x049E: {
                byte[] version = text(get("bleVersion"));
                byte[] reply = new byte[version.length + 1];
                System.arraycopy(version, 0, reply, 0, version.length);
                reply[version.length] = (byte) (getRssi() + 110);
                return reply;
            }
            case 0x03A2:
                // The time frame spreads its dates over the bytes, each field times a small factor.
                set("rtc", bcd(payload[13] / 2, payload[7] / 5, payload[12] / 2));
                set("startDate", bcd(payload[5] / 2, payload[10] / 4, (payload[2] & 0xFF) / 5));
                set("endDate", bcd(payload[8] / 2, payload[6] / 3, (payload[4] & 0xFF) / 4));
                return new byte[]{DONE};
            case 0x03AD:
                return new byte[]{(byte) number("warranty")};
            case 0x03AE:
                return new byte[]{password(payload), 0};
            case 0x03B7:
                set("theftDays", String.valueOf(payload[0] & 0xFF));
                set("theft", String.valueOf(payload[1]));
                return new byte[]{DONE};
            case 0x03B8:
                return new byte[]{(byte) number("theftRunDays"), (byte) number("theftDays"), (byte) number("theft")};
            // commands that the battery carries out and acknowledges: reset, power off, clear
            // codes, the send mode and a TC command, and two writes whose values no read returns
            case 0x0394:
            case 0x039F:
            case 0x021C:
            case 0x007F:
            case 0x0220:
            case 0x0212:
            case 0x0215:
                return new byte[]{DONE};
            default:
                return null;
        }
    }

    /** A level in volts as the count that the app scales by 0.0008056 V. */
    private int adcCount(String key) {
        return Math.round(Float.parseFloat(get(key)) / 0.0008056f);
    }

    private static int little(byte[] bytes, int at) {
        return (bytes[at] & 0xFF) + ((bytes[at + 1] & 0xFF) << 8);
    }

    /**
     * The 66-byte EEPROM copy: shape, type, volts, amps, serial (low byte first), current and
     * temperature ratios (low byte first), mode, months paid ahead, trial count (low byte first),
     * hardware version, random months, production date (BCD yyMM) and five bytes of remarks.
     */
    private byte[] eeprom() {
        byte[] out = new byte[66];
        byte[] serial = ByteUtils.hexToBytes(get("serial"));
        int[] values = {number("shape"), number("type"), number("vol"), number("cur"), serial[3], serial[2], serial[1], serial[0],
                number("curRatio"), number("curRatio") >> 8, number("tempRatio"), number("tempRatio") >> 8, number("mode"),
                number("prestoreMonth"), number("tryout"), number("tryout") >> 8};
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        System.arraycopy(ByteUtils.hexToBytes(get("hwVersion")), 0, out, 16, 2);
        out[18] = (byte) number("randomMonth");
        System.arraycopy(ByteUtils.hexToBytes(get("genDate")), 0, out, 19, 2);
        System.arraycopy(ByteUtils.hexToBytes(get("remarks")), 0, out, 21, 5);
        return out;
    }

    /** Keeps a written EEPROM copy, laid out as eeprom() reads it. */
    private void keepEeprom(byte[] e) {
        String[] keys = {"shape", "type", "vol", "cur"};
        for (int i = 0; i < keys.length; i++) {
            set(keys[i], String.valueOf(e[i] & 0xFF));
        }
        set("serial", ByteUtils.toHexString(new byte[]{e[7], e[6], e[5], e[4]}, ""));
        set("curRatio", String.valueOf(little(e, 8)));
        set("tempRatio", String.valueOf(little(e, 10)));
        set("mode", String.valueOf(e[12]));
        set("prestoreMonth", String.valueOf(e[13] & 0xFF));
        set("tryout", String.valueOf(little(e, 14)));
        set("hwVersion", ByteUtils.toHexRange(e, 16, 18));
        set("randomMonth", String.valueOf(e[18] & 0xFF));
        set("genDate", ByteUtils.toHexRange(e, 19, 21));
        set("remarks", ByteUtils.toHexRange(e, 21, 26));
    }

    /** The version that the image written by the upgrade carries: its last "RDG" text. */
    private String imageVersion() {
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        for (int i = 0; upgradePackets.containsKey(i); i++) {
            image.write(upgradePackets.get(i), 0, upgradePackets.get(i).length);
        }
        String text = new String(image.toByteArray(), java.nio.charset.StandardCharsets.ISO_8859_1);
        int start = text.lastIndexOf("RDG"), end = start;
        while (start >= 0 && end < text.length() && text.charAt(end) != 0 && text.charAt(end) != 0xFF) {
            end++;
        }
        return start < 0 ? get("version") : text.substring(start, end);
    }

    private static String bcd(int year, int month, int day) {
        return String.format("%02d%02d%02d", year, month, day);
    }

    private static byte[] text(String value) {
        byte[] bytes = value.getBytes();
        byte[] out = new byte[bytes.length + 1];
        System.arraycopy(bytes, 0, out, 0, bytes.length);
        return out;
    }

    /** Ten cell slots (big-endian, volts * 40960 / 60), then the first slot used and the count. */
    private byte[] cells() {
        String[] volts = get("cells").split(",");
        byte[] out = new byte[22];
        for (int i = 0; i < volts.length; i++) {
            int raw = Math.round(Float.parseFloat(volts[i].trim()) * 40960 / 60);
            out[i * 2] = (byte) (raw >> 8);
            out[i * 2 + 1] = (byte) raw;
        }
        out[21] = (byte) volts.length;
        return out;
    }

    /**
     * Battery and MOS thermistors as ADC counts, then the two internal sensors (0.17 K a count);
     * a battery without a second sensor sends 0 for it.
     */
    private byte[] temperatures() {
        int battery = adc(number("batTemp")), mos = adc(number("mosTemp"));
        int inside = Math.round((number("batTemp") + 270) / 0.17f);
        int second = get("inTemp2").isEmpty() ? 0 : Math.round((number("inTemp2") + 270) / 0.17f);
        return new byte[]{(byte) (battery >> 8), (byte) battery, (byte) (mos >> 8), (byte) mos,
                (byte) (inside >> 8), (byte) inside, (byte) (second >> 8), (byte) second};
    }

    /** The ADC count at which the thermistor reads this temperature. */
    private static int adc(int celsius) {
        for (int count = 1; count < 4093; count++) {
            if (ByteUtils.adcToTemperature(count) == celsius) {
                return count;
            }
        }
        return 0;
    }

    /**
     * Checks a password frame against this battery's own 4-digit password: an odd key asks for a
     * check, an even key sets a new password after a check. The digits are coded as the app codes
     * them, each (digit * key + key + 15) * 2 with nibbles spread over bytes 1 to 6.
     */
    private byte password(byte[] code) {
        if (code.length != 9) {
            return REFUSED;
        }
        int key = code[0] & 0x0F;
        if (key % 2 == 1) {
            passwordChecked = java.util.Arrays.equals(code, encode(code[0], get("password")));
            return passwordChecked ? DONE : REFUSED;
        }
        if (!passwordChecked) {
            return REFUSED;
        }
        for (int value = 0; value < 10000; value++) {
            String candidate = String.format("%04d", value);
            if (java.util.Arrays.equals(code, encode(code[0], candidate))) {
                set("password", candidate);
                return DONE;
            }
        }
        return REFUSED;
    }

    private static byte[] encode(byte first, String password) {
        int key = first & 0x0F;
        int code = Integer.parseInt(password);
        byte[] c = new byte[4];
        for (int i = 0, scale = 1; i < 4; i++, scale *= 10) {
            c[i] = (byte) (((code / scale % 10) * key + key + 15) * 2);
        }
        byte[] out = new byte[9];
        out[0] = first;
        out[1] = (byte) (c[0] & 0xF0 | c[1] & 0x0F);
        out[2] = (byte) (c[1] & 0xF0 | c[2] & 0x0F);
        out[3] = (byte) (c[2] & 0xF0 | c[0] & 0x0F);
        out[4] = (byte) (c[2] & 0xF0 | c[3] & 0x0F);
        out[5] = (byte) (c[1] & 0xF0 | c[3] & 0x0F);
        out[6] = (byte) (c[3] & 0xF0 | c[2] & 0x0F);
        byte[] sum = ByteUtils.checksum(password.getBytes(), 0, 4);
        out[7] = (byte) ((sum[0] & 0xFF) + first);
        out[8] = (byte) ((sum[0] & 0xFF) + (sum[1] & 0xFF) + first);
        return out;
    }
}
