package com.aldevo.appcontrol.util;

/**
 * Builds the manufacturer data of a BLE advertisement so that the car's 2.4 GHz receiver, which
 * reads each byte most significant bit first, finds in it a frame of its own radio protocol.
 */
public class BLEUtil {
    /** The bytes that open every frame: preamble and the receiver's pipe address prefix. */
    private static final byte[] FRAME_HEAD = {0x71, 0x0F, 0x55};
    /** BLE advertising channel whose whitening the payload undoes. */
    private static final int CHANNEL = 37;
    /** Bytes whitened before the manufacturer data: PDU header 2, address 6, flags 3, field head 4. */
    private static final int WHITENED_BEFORE = 15;

    /**
     * Writes into out (addressLength + dataLength + 5 bytes) the frame 71 0F 55, the address in
     * reverse order, the data and its CRC-16/CCITT, each byte bit-reversed and whitened for channel
     * 37.
     */
    public static void getRfPayload(byte[] address, int addressLength, byte[] data, int dataLength, byte[] out) {
        int length = FRAME_HEAD.length + addressLength + dataLength + 2;
        byte[] frame = new byte[length];
        System.arraycopy(FRAME_HEAD, 0, frame, 0, FRAME_HEAD.length);
        int pos = FRAME_HEAD.length;
        for (int i = addressLength - 1; i >= 0; i--) {
            frame[pos++] = address[i];
        }
        System.arraycopy(data, 0, frame, pos, dataLength);
        pos += dataLength;
        int crc = crc16(frame, FRAME_HEAD.length, addressLength + dataLength);
        frame[pos++] = (byte) (crc >> 8);
        frame[pos] = (byte) crc;

        byte[] whitening = whitening(CHANNEL, WHITENED_BEFORE + length);
        for (int i = 0; i < length; i++) {
            out[i] = (byte) (Integer.reverse(frame[i] & 0xFF) >>> 24 ^ whitening[WHITENED_BEFORE + i]);
        }
    }

    /** CRC-16/CCITT: polynomial 0x1021, initial value 0xFFFF, no reflection, no final xor. */
    private static int crc16(byte[] bytes, int offset, int length) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + length; i++) {
            crc ^= (bytes[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    /**
     * BLE's whitening stream: a 7-bit LFSR (x^7 + x^4 + 1), position 0 set to 1 and positions 1 to 6
     * to the channel index, most significant bit first; each byte gathers 8 output bits, least
     * significant first.
     */
    private static byte[] whitening(int channel, int length) {
        int[] reg = new int[7];
        reg[0] = 1;
        for (int i = 1; i < 7; i++) {
            reg[i] = (channel >> (6 - i)) & 1;
        }
        byte[] stream = new byte[length];
        for (int n = 0; n < length; n++) {
            int b = 0;
            for (int bit = 0; bit < 8; bit++) {
                int out = reg[6];
                b |= out << bit;
                for (int i = 6; i > 0; i--) {
                    reg[i] = reg[i - 1];
                }
                reg[4] ^= out;
                reg[0] = out;
            }
            stream[n] = (byte) b;
        }
        return stream;
    }
}
