/*
 * Checks BLEUtil.getRfPayload against a fixed example, then decodes a second frame by undoing the
 * per-position whitening and bit order, and checks its layout and CRC.
 */
package com.aldevo.appcontrol.util;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class BLEUtilTest {
    private static final byte[] ADDRESS = bytes(0xC0, 0xC1, 0xC2, 0xC3, 0xC4);
    private static final byte[] DATA = bytes(0x01, 0x02, 0x03, 0x04, 0x05, 0x10);
    /**
     * As the test reads it, the frame holds three fixed leading bytes, then the address in reverse
     * byte order, then the data, then two CRC bytes.
     */
    private static final byte[] FRAME = bytes(0x71, 0x0F, 0x55, 0xC4, 0xC3, 0xC2, 0xC1, 0xC0, 0x01, 0x02, 0x03, 0x04, 0x05, 0x10, 0xD8, 0xB6);
    private static final byte[] PAYLOAD = bytes(0x6D, 0xB6, 0x43, 0x88, 0x13, 0xDD, 0xD0, 0x30, 0x58, 0xFA, 0x58, 0x28, 0x84, 0xC3, 0x20, 0x91);

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    private static int reverse(int b) {
        // Reverses the bit order within one byte: the low 8 bits move to the top of the int, and
        // the shift brings them back down, so 0x01 becomes 0x80.
        return Integer.reverse(b & 0xFF) >>> 24;
    }

    @Test
    public void encodesTheProtocolExample() {
        byte[] out = new byte[16];
        BLEUtil.getRfPayload(ADDRESS, 5, DATA, 6, out);
        assertArrayEquals(PAYLOAD, out);
    }

    /** Another frame read back as the receiver reads it: de-whitened, bits reversed, CRC checked. */
    @Test
    public void frameReadsBackWithValidCrc() {
        byte[] address = bytes(0x12, 0x34, 0x56, 0x78, 0x9A);
        byte[] data = bytes(0xAA, 0xBB, 0xCC, 0xDD, 0xEE, 0x80);
        byte[] out = new byte[16];
        BLEUtil.getRfPayload(address, 5, data, 6, out);

        byte[] frame = new byte[16];
        for (int i = 0; i < 16; i++) {
            // the whitening at each position, as the example shows it
            int whitening = (PAYLOAD[i] ^ reverse(FRAME[i])) & 0xFF;
            frame[i] = (byte) reverse((out[i] ^ whitening) & 0xFF);
        }
        // Only the first 14 bytes are compared, because the two CRC bytes are checked by the loop
        // below instead.
        assertArrayEquals(bytes(0x71, 0x0F, 0x55, 0x9A, 0x78, 0x56, 0x34, 0x12, 0xAA, 0xBB, 0xCC, 0xDD, 0xEE, 0x80),
                java.util.Arrays.copyOf(frame, 14));
        // CRC-16/CCITT over the body and its own CRC leaves no remainder
        int crc = 0xFFFF;
        for (int i = 3; i < 16; i++) {
            crc ^= (frame[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        // crc grows past 16 bits as it shifts, but those higher bits never reach the 0x8000 test,
        // so masking once here is enough.
        assertEquals(0, crc & 0xFFFF);
    }
}
