package it.gear.mobilereplica.utils;

import java.util.zip.Checksum;

/**
 * Table-driven checksum. The running value is a short, but only its low 8 bits are reported.
 */
public class CRC8 implements Checksum {

    /**
     * All 16 bits are set, so a fresh or reset instance reports 255.
     */
    private final static short init = (short) 0xFFFF;

    private final short[] crcTable = new short[256];

    private short value = init;


    {

        // Builds the 256-entry table LSB-first: shift right, and XOR in 0x9C whenever the bit
        // shifted out was 1.
        for (int i = 0; i < 256; i++) {
            int currentByte = i;
            for (int j = 0; j < 8; j++) {
                if ((currentByte & 0b01) != 0) {
                    currentByte = (currentByte >>> 1) ^ 0x9C;
                } else {
                    currentByte = currentByte >>> 1;
                }
            }
            crcTable[i] = (short) currentByte;
        }

    }

    /**
     * Update the current CRC-8 checksum with a single byte.
     *
     * @param b the byte which updates the checksum
     */
    @Override
    public void update(int b) {
        this.update(new byte[]{(byte) b}, 0, 1);
    }

    /**
     * Update the current CRC-8 checksum with a number of bytes in a subarray of bytes.
     */
    @Override
    public void update(byte[] bytes, int start, int length) {
        for (int i = 0; i < length; i++) {
            byte currentByte = bytes[start + i];
            // Java evaluates the left operand first, so the table index uses the unshifted value.
            // The inner assignment is then overwritten by the outer one.
            this.value = (short) (this.crcTable[(currentByte ^ this.value) & 0x00FF] ^ (this.value = (short) (this.value << 8)));
        }
    }

    /**
     * Chainable whole-array update. The array must not be null.
     */
    public CRC8 update_2(byte[] bytes){
        this.update(bytes, 0, bytes.length);
        return this;
    }

    /**
     * Gives the current (up-to-this) value of the CRC-8 checksum.
     *
     * @return the current value of the checksum.
     */
    @Override
    public long getValue() {
        // The mask keeps the result in 0..255.
        return this.value & 0xFF;
    }

    /**
     * Reset the current CRC-8 checksum.
     */
    @Override
    public void reset() {
        this.value = init;
    }
}
