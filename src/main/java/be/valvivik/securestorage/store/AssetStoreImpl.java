package be.valvivik.securestorage.store;

import android.content.Context;

import be.valvivik.securestorage.exceptions.StoreException;
import be.valvivik.securestorage.hw.KeyStorage;
import be.valvivik.securestorage.util.CopyStreamListenerImpl;
import be.valvivik.securestorage.util.Crypto;
import be.valvivik.securestorage.util.StorageInputStream;
import be.valvivik.securestorage.util.StorageProgressListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;

import org.apache.commons.lang3.Validate;
import org.apache.commons.net.io.CopyStreamListener;
import org.apache.commons.net.io.Util;

/**
 * The real implementation of an assetstore that is an {@link AssetStore}.
 * Secures assets with AES GCM encryption, where the AES key that is actually used for encryption/decryption is stored
 * in the {@link KeyStorage} provided on creation of this instance.
 * The assets are stored in the application private space, with the file name prefix asset_.
 * The nonce used for encryption is stored in a separate subfolder that is created if not yet present.
 *
 */
public class AssetStoreImpl implements AssetStore {
    private KeyStorage storage;
    private Context context;

    /**
     * Creates an AssetStore based on the given KeyStorage.
     *
     * @param context The Context of the application that will use this assetstore.
     * @param storage The KeyStorage that handles the underlying key.
     */
    public AssetStoreImpl(Context context, KeyStorage storage) {
        // Keeps the application context rather than the caller's, so the store does not hold on to
        // a short-lived component such as an activity.
        context = context.getApplicationContext();
        Validate.notNull(context);
        Validate.notNull(storage);
        this.context = context;
        this.storage = storage;
    }


    @Override
    public void initialise(KeyStore.ProtectionParameter... protectionParameter) throws StoreException {

        try {
            // Any failure while enrolling is rethrown as a StoreException, so callers only handle
            // one exception type.
            storage.enrollApp(protectionParameter);
        } catch (Exception e) {
            throw new StoreException(e);
        }

    }


    @Override
    public void store(CharSequence assetAlias, InputStream data, StorageProgressListener progressListener, KeyStore.ProtectionParameter... protectionParameter) throws StoreException {
        Validate.notNull(data, "Input stream of asset must not be null.");
        Validate.notEmpty(assetAlias, "Asset alias must be not null or empty.");


        FileOutputStream outputStream = null;
        try {
            SecretKey secretKey = storage.getKey(protectionParameter);
            Cipher symmetricEncryptCipher;

            // With a null IV the cipher is initialised without parameters, so in encrypt mode the
            // provider picks a fresh IV for every store call; that IV is read back on the next
            // lines.
            symmetricEncryptCipher = Crypto.createSymmetricCipher(Cipher.ENCRYPT_MODE, secretKey, null);

            File ivFile = getIvFileForAsset(assetAlias);
            //noinspection ResultOfMethodCallIgnored
            ivFile.createNewFile();
            outputStream = new FileOutputStream(ivFile);
            // Exactly 16 IV bytes are written, and get reads a 16-byte array back, so both sides
            // must keep the same length.
            outputStream.write(symmetricEncryptCipher.getIV(), 0, 16);
            Util.closeQuietly(outputStream);

            // The ciphertext goes to "asset_" plus the alias, while the IV goes to ivs/ under the
            // bare alias; decryption needs both files.
            outputStream = context.openFileOutput(getStorageId(assetAlias), Context.MODE_PRIVATE);


            CipherOutputStream encryptingStream = new CipherOutputStream(outputStream, symmetricEncryptCipher);

            CopyStreamListener clistener = progressListener == null ? null : new CopyStreamListenerImpl(progressListener);
            // Copies in 1024-byte chunks. The listener receives data.available() as the stream
            // size, which for many streams is only an estimate.
            Util.copyStream(data, encryptingStream, 1024, data.available(), clistener);
            // Closing the cipher stream finishes the cipher and writes the GCM tag; a file left
            // unclosed cannot be decrypted later, so a failure here fails the store.
            encryptingStream.close();


        } catch (Exception e) {
            throw new StoreException(e);
        } finally {
            // the IV file or asset file stream that an exception left open
            Util.closeQuietly(outputStream);
        }
    }

    @Override
    public InputStream get(CharSequence assetAlias, KeyStore.ProtectionParameter... protectionParameter) throws StoreException {
        Validate.notEmpty(assetAlias, "Asset alias must not be null or empty.");

        InputStream decryptingStream = null;

        try {


            byte[] iv = new byte[16];
            // The IV file is read first, so an unknown alias fails here with an exception wrapped
            // in StoreException.
            FileInputStream inFile = new FileInputStream(getIvFileForAsset(assetAlias));
            inFile.read(iv);
            Util.closeQuietly(inFile);
            SecretKey secretKey = storage.getKey(protectionParameter);
            Cipher symmetricCipher;

            symmetricCipher = Crypto.createSymmetricCipher(Cipher.DECRYPT_MODE, secretKey, iv);


            FileInputStream inputStream = context.openFileInput(getStorageId(assetAlias));

            // Decryption and GCM tag checking happen as the caller reads. The caller owns the
            // returned stream and must close it.
            decryptingStream = new StorageInputStream(inputStream, symmetricCipher);

        } catch (Exception e) {
            throw new StoreException(e);
        }

        return decryptingStream;
    }

    @Override
    public boolean delete(CharSequence assetName) {
        // Rejects null and empty names, as store and get do.
        Validate.notEmpty(assetName);
        File ivFile = getIvFileForAsset(assetName);

        if (ivFile.exists()) {
            ivFile.delete();
        }

        // The result reflects only the asset file; whether the IV file was removed is not
        // reported.
        return context.deleteFile(getStorageId(assetName));
    }

    private String getStorageId(CharSequence assetName) {
        String assetPrefix = "asset_";
        return assetPrefix + assetName;
    }


    /**
     * Creates the ivs directory as a side effect, even when called from get or delete.
     */
    private File getIvFileForAsset(CharSequence assetName) {
        String ivFolderName = "ivs";


        String appStoragePath = context.getFilesDir().getAbsolutePath();
        File ivDir = new File(appStoragePath + File.separator + ivFolderName);
        if (!ivDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            ivDir.mkdir();
        }
        return new File(appStoragePath + File.separator + ivFolderName + File.separator + assetName);
    }
}
