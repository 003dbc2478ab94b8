/*
 * Unit tests for ByteUtils' checksum, hex and BCD conversions, temperature lookup,
 * advertising-record parsing and date check, each compared with fixed expected values.
 */
package com.pelmenia.lt.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ByteUtilsTest {
    @Test
    public void crc16IsModbusOverTheGivenLength() {
        byte[] data = "123456789".getBytes();
        // 123456789 is the usual CRC check input, and 0x4B37 is the CRC-16/MODBUS result for it; a
        // length of 0 leaves the 0xFFFF start value untouched.
        assertEquals(0x4B37, ByteUtils.crc16(data, data.length));
        assertEquals(0xFFFF, ByteUtils.crc16(data, 0));
    }

    @Test
    public void hexTextRoundTripsAndPadsOneDigit() {
        byte[] bytes = ByteUtils.hexToBytes("0AFF80");
        assertArrayEquals(new byte[]{0x0A, (byte) 0xFF, (byte) 0x80}, bytes);
        assertEquals("0A:FF:80", ByteUtils.toHexString(bytes, ":"));
        // The range includes the start index and excludes the end index, so indexes 1 and 2 give
        // FF80.
        assertEquals("FF80", ByteUtils.toHexRange(bytes, 1, 3));
        assertEquals("FF80", ByteUtils.toHexStringRange(new byte[]{0x0A, (byte) 0xFF, (byte) 0x80, 0x01}, 1, 3, ""));
        // A lone digit is read as the low nibble of one byte, giving 0x07.
        assertArrayEquals(new byte[]{0x07}, ByteUtils.hexToBytes("7"));
    }

    @Test
    public void bcdAndTemperatureConversions() {
        // BCD puts the tens digit in the high nibble, so decimal 45 becomes 0x45 and decodes back
        // to 45.
        assertEquals(0x45, ByteUtils.bcdEncode((byte) 45));
        assertEquals(45, ByteUtils.bcdDecode((byte) 0x45));
        assertEquals(85, ByteUtils.bcdDecode((byte) 0x85));
        assertEquals(25, ByteUtils.adcToTemperature(2048));
        assertEquals(110, ByteUtils.adcToTemperature(60));
    }

    @Test
    public void recordStringSkipsOtherRecordsToTheName() {
        // Each record is a length byte, counting the type byte plus its data, followed by the
        // type: 2,01,06 is skipped, 5,09 holds the four name bytes, and the record after it is
        // never read.
        byte[] record = {2, 0x01, 0x06, 5, 0x09, 'R', 'D', 'G', '_', 3, (byte) 0xFF, 1, 2};
        assertEquals("RDG_", ByteUtils.parseRecordString(record));
        // A zero length ends the scan before any name record is found, which gives null.
        assertNull(ByteUtils.parseRecordString(new byte[]{2, 0x01, 0x06, 0}));
    }

    @Test
    public void datesAreCheckedAsBcd() {
        assertEquals(true, ByteUtils.isValidDate(new byte[]{0x26, 0x12, 0x16}));
        assertEquals(false, ByteUtils.isValidDate(new byte[]{0x26, 0x13, 0x16}));
        assertEquals(false, ByteUtils.isValidDate(new byte[]{0x26, 0x00, 0x16}));
    }
}
