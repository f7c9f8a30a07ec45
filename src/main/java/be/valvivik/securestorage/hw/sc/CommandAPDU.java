/*
 * Builds the raw bytes of a command APDU for the card. getBytes hands out a copy, so the stored
 * bytes never change after construction.
 */
package be.valvivik.securestorage.hw.sc;

/**
 * A command APDU for the card: CLA, INS, P1, P2 and, when there is data, Lc followed by the data.
 */
public class CommandAPDU
{
    private final byte[] apdu;

    public CommandAPDU(int cla, int ins, int p1, int p2)
    {
        apdu = new byte[]{(byte) cla, (byte) ins, (byte) p1, (byte) p2};
    }

    public CommandAPDU(int cla, int ins, int p1, int p2, byte[] data)
    {
        apdu = new byte[5 + data.length];
        apdu[0] = (byte) cla;
        apdu[1] = (byte) ins;
        apdu[2] = (byte) p1;
        apdu[3] = (byte) p2;
        // Lc is a single byte, so it holds data lengths up to 255; three data bytes give apdu[4] =
        // 3 and an 8-byte APDU.
        apdu[4] = (byte) data.length;
        System.arraycopy(data, 0, apdu, 5, data.length);
    }

    public byte[] getBytes()
    {
        return apdu.clone();
    }
}
