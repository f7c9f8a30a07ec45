/*
 * Keeps a copy of the card's response bytes and splits them into data and the trailing status
 * word.
 */
package be.valvivik.securestorage.hw.sc;

import java.util.Arrays;

/**
 * A response APDU from the card: the data followed by the two-byte status word.
 */
public class ResponseAPDU
{
    private final byte[] apdu;

    public ResponseAPDU(byte[] apdu)
    {
        if(apdu.length < 2)
            throw new IllegalArgumentException("A response APDU holds at least the status word.");
        this.apdu = apdu.clone();
    }

    public int getSW()
    {
        // Example: a response ending 0x90 0x00 gives 0x9000; masking with 0xFF keeps negative
        // bytes from sign-extending.
        return ((apdu[apdu.length - 2] & 0xFF) << 8) | (apdu[apdu.length - 1] & 0xFF);
    }

    public byte[] getData()
    {
        // A response of exactly two bytes yields an empty array.
        return Arrays.copyOf(apdu, apdu.length - 2);
    }
}
