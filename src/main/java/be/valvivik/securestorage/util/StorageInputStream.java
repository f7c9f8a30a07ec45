package be.valvivik.securestorage.util;

import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

/**
 * Custom {@link CipherInputStream} that swallows the {@link NegativeArraySizeException} which can be thrown
 * when calling {@link #close()}.
 *
 */
public class StorageInputStream extends CipherInputStream {

    /**
     * Creates a CipherInputStream with a Cipher and underlying InputStream.
     *
     * @param is     the input stream
     * @param cipher the cipher
     */
    public StorageInputStream(InputStream is, Cipher cipher) {
        super(is, cipher);
    }

    @Override
    public void close() throws IOException {
        try {
            // Only NegativeArraySizeException is swallowed; any IOException from closing still
            // reaches the caller.
            super.close();
        } catch (NegativeArraySizeException nase) {
            System.out.println("Caught NegativeArraySizeException, caused by bug.");
        }
    }
}
