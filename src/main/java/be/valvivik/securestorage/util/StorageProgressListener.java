package be.valvivik.securestorage.util;

/**
 * Interface for a listener that is notified on the progression of a data copy operation.
 *
 */
public interface StorageProgressListener {


    /**
     * Marks an unknown stream size as -1, the same value Apache's stream copy events use when the
     * size is unknown.
     */
    public static final long UNKNOWN_SIZE = -1;

    /**
     * Method to be called on bytes transferred events.
     *
     * @param totalBytesTransferred the number of total bytes transferred at the moment of this event
     * @param bytesTransferred      the number of bytes transferred since the last event
     * @param streamSize            the size of the entire stream
     */
    void bytesTransferred(long totalBytesTransferred, int bytesTransferred,
                          long streamSize);
}
