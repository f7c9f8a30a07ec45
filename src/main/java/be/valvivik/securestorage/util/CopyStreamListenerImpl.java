package be.valvivik.securestorage.util;

import org.apache.commons.net.io.CopyStreamEvent;
import org.apache.commons.net.io.CopyStreamListener;

/**
 * This class bridges between a Apache {@link CopyStreamListener} and a {@link StorageProgressListener}.
 * It can be passed to the apache util to copy a stream from one to another, and then events will be forwarded to the
 * StorageProgressListener.
 *
 */
public class CopyStreamListenerImpl implements CopyStreamListener {
    private StorageProgressListener copyListener;

    /**
     * Create a {@link CopyStreamListenerImpl} that forwards all events to the given {@link StorageProgressListener}
     *
     * @param copyListener the Listener to which all event will be forwarded;
     */
    public CopyStreamListenerImpl(StorageProgressListener copyListener) {
        this.copyListener = copyListener;
    }

    @Override
    public void bytesTransferred(CopyStreamEvent e) {
        // Unpacks the event into the three-value overload, so both callbacks share one forwarding
        // path.
        bytesTransferred(e.getTotalBytesTransferred(), e.getBytesTransferred(), e.getStreamSize());
    }

    @Override
    public void bytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize) {
        // copyListener is not null-checked; AssetStoreImpl only builds this class when a progress
        // listener was given.
        copyListener.bytesTransferred(totalBytesTransferred, bytesTransferred, streamSize);
    }

}
