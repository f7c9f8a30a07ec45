/*
 * Persists objects as encrypted files. store turns an object into XML, or into Java serialization
 * when the XML serializer yields no document, encrypts it with a symmetric key from the platform
 * key chain, and writes the ciphertext to the URI's file. The IV goes to a per-asset file under
 * the app's files/ivs folder. load reverses this: it decrypts into memory, tries the XML parser
 * first and Java deserialization second. The key comes from retrieveKey, which enrolls the app
 * once through checkOrInitialize and then caches the key in the instance; subclasses swap the
 * hardware by overriding getStorage.
 */
package be.evvono.priman.androidProviders.secure;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import be.kuleuven.cs.priman.Priman;
import be.kuleuven.cs.priman.Technology;
import be.kuleuven.cs.priman.spi.PersistenceSPI;
import be.kuleuven.cs.primanprovider.persistence.xml.PrimanXMLParser;
import be.kuleuven.cs.primanprovider.persistence.xml.PrimanXMLSerializer;
import be.valvivik.securestorage.exceptions.CardException;
import be.valvivik.securestorage.exceptions.StoreException;
import be.valvivik.securestorage.hw.KeyStorage;
import be.valvivik.securestorage.hw.keychain.KeyChainStorage;
import be.valvivik.securestorage.util.CopyStreamListenerImpl;
import be.valvivik.securestorage.util.Crypto;
import be.valvivik.securestorage.util.StorageInputStream;
import be.valvivik.securestorage.util.StorageProgressListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.net.URI;
import java.security.KeyStore;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.net.io.CopyStreamException;
import org.apache.commons.net.io.CopyStreamListener;
import org.apache.commons.net.io.Util;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class KeyChainProvider implements PersistenceSPI {
    private final String TAG = "KeyChainStorage";
    /**
     * Identifies this provider by the name keychain with version numbers 0, 0, 1, which Technology
     * prints as keychain V. 0.0.1.
     */
    public static final Technology TECHNOLOGY = new Technology("keychain", 0, 0, 1);

    /**
     * Static, so one enrollment flag is shared by every instance and by subclasses such as
     * SEProvider; it turns true only after enrollApp succeeds.
     */
    protected static boolean initialized = false;
    protected KeyStorage keyStorage;
    /**
     * Cached after the first successful lookup; once set, the secrets passed to later store or
     * load calls are not consulted.
     */
    protected SecretKey key;

    public KeyChainProvider() {
        // Registers the SpongyCastle JCE provider on each construction; Security.addProvider
        // leaves an already installed provider of the same name in place.
        Security.addProvider(new BouncyCastleProvider());
    }

    private StorageProgressListener progressListener = new StorageProgressListener() {
        @Override
        public void bytesTransferred(long totalBytesTransferred, int
                bytesTransferred, long streamSize) {
            // Logs only when the running total is a multiple of 100 bytes, e.g. a total of 2000
            // logs 1.953125 kByte while 2048 does not.
            if (totalBytesTransferred % 100 == 0) {
                String msg = (totalBytesTransferred / 1024.0) + " kByte of " + (streamSize / 1024.0) + " copied.";
                Log.d(TAG, msg);
            }
        }
    };

    /**
     * Returns the cached key if present; otherwise enrolls the app, wraps each secret's toString
     * as a password protection in argument order, and asks the storage for the key. A
     * CardException is printed and the method returns whatever key holds, which is null if no
     * earlier lookup succeeded.
     */
    protected SecretKey retrieveKey(Object... secret) {
        if (key != null) {
            return key;
        }
        // Enrollment has to happen before the key lookup.
        checkOrInitialize();
        KeyStore.ProtectionParameter[] protections = new KeyStore.ProtectionParameter[secret.length];
        for (int i = 0; i < secret.length; i++) {
            protections[i] = new KeyStore.PasswordProtection(secret[i].toString().toCharArray());
        }
        try {
            // load the secret key protected by the given secrets
            key = getStorage().getKey(protections);
        } catch (CardException e) {
            e.printStackTrace();
        }
        return key;
    }

    @Override
    public boolean store(Object o, URI uri, Object... secret) {
        PrimanXMLSerializer serializer = new PrimanXMLSerializer();
        // A null document selects the Java serialization branch below.
        Document doc = serializer.createDOM(o);

        //extract file name given the uri
        String tmp[] = uri.toString().split(File.separator);
        // The alias is the last path segment, e.g. file:/data/files/creds.xml gives creds.xml, and
        // it names this asset's IV file; URIs ending in the same name share one IV file.
        String assetAlias = tmp[tmp.length - 1];

        //prepare the input stream
        InputStream is = null;

        //if the serialization to XML is not successful, we use java serialization
        if (doc != null) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            Source xmlSource = new DOMSource(doc);
            Result outputTarget = new StreamResult(outputStream);
            try {
                // Writes the DOM as XML bytes into memory; a transform failure ends the store with
                // false before anything is written to disk.
                TransformerFactory.newInstance().newTransformer().transform(xmlSource, outputTarget);
            } catch (TransformerException e) {
                e.printStackTrace();
                return false;
            }
            is = new ByteArrayInputStream(outputStream.toByteArray());
        } else {
            //use java serialization
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = null;
            try {
                oos = new ObjectOutputStream(baos);
                oos.writeObject(o);
                oos.flush();
                // Closing flushes the object stream's buffered data into baos before its bytes are
                // copied out.
                oos.close();
                is = new ByteArrayInputStream(baos.toByteArray());
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        try {
            // encrypt
            // create the symmetric cipher with the secret key.
            // A new Initialization Vector (IV) is generated when
            // the cipher is initialized here.
            if (key == null) {
                key = retrieveKey(secret);
            }
            Cipher encryptor = Crypto.createSymmetricCipher(Cipher.ENCRYPT_MODE, key, null);
            File ivFile = getIvFileForAsset(assetAlias);
            // createNewFile only ensures the file exists; the FileOutputStream then truncates any
            // earlier IV for this asset.
            ivFile.createNewFile();
            FileOutputStream ivStream = new FileOutputStream(ivFile);
            // store the 16-byte IV in a separate file for this asset
            ivStream.write(encryptor.getIV(), 0, 16);
            Util.closeQuietly(ivStream);
            // The ciphertext replaces the file at the URI itself, so the URI must denote a file
            // for new File(uri) to accept it.
            FileOutputStream fileOut = new FileOutputStream(new File(uri));
            CipherOutputStream out = new CipherOutputStream(fileOut, encryptor);
            CopyStreamListener apacheProgressListener = new CopyStreamListenerImpl(progressListener);
            // For the in-memory stream, available() is the full plaintext length, which the
            // listener receives as the stream size.
            Util.copyStream(is, out, Util.DEFAULT_COPY_BUFFER_SIZE, is.available(), apacheProgressListener);
            // Closing the CipherOutputStream finalizes the cipher and writes the last padded
            // block; without it the tail of the ciphertext is lost, so a failure here fails the
            // store.
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (CopyStreamException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // I/O failures during encryption are logged and return false, like serialization
        // failures.
        Util.closeQuietly(is);
        return true;
    }

    @Override
    public Object load(URI uri, Object... secret) {
        StorageInputStream in = null;
        ByteArrayInputStream plain = null;
        // fails early if the uri does not denote a file
        new File(uri);
        //extract file name given the uri
        String tmp[] = uri.toString().split(File.separator);
        // Same alias rule as store, so load finds the IV file that store wrote for this name.
        String assetAlias = tmp[tmp.length - 1];
        try {
            try {
                // read the IV stored for this asset
                byte[] iv = new byte[16];
                // The IV must be read before the cipher is built, since decryption needs the same
                // 16 bytes store saved.
                FileInputStream ivStream = new FileInputStream(getIvFileForAsset(assetAlias));
                ivStream.read(iv);
                Util.closeQuietly(ivStream);
                if (key == null) {
                    key = retrieveKey(secret);
                }
                Cipher decryptor = Crypto.createSymmetricCipher(Cipher.DECRYPT_MODE, key, iv);
                FileInputStream fileIn = new FileInputStream(new File(uri));
                in = new StorageInputStream(fileIn, decryptor);
                // decrypted into memory, so the Java fallback can read it again after the XML parser
                ByteArrayOutputStream plainOut = new ByteArrayOutputStream();
                Util.copyStream(in, plainOut);
                Util.closeQuietly(in);
                plain = new ByteArrayInputStream(plainOut.toByteArray());
            } catch (Exception e) {
                // Any failure while reading the IV, getting the key or decrypting is wrapped here
                // and turned into a null result below.
                throw new StoreException(e);
            }
        } catch (StoreException e) {
            return null;
        }
        PrimanXMLParser parser = new PrimanXMLParser();
        // The parser consumes the decrypted stream; a null result sends control on to Java
        // deserialization.
        Object ret = parser.parse(new InputSource(plain));

        // if the deserialization from XML is not successful, we use java serialization
        if (ret != null) {
            return ret;
        }

        //some exception handling for java (de-)serialization
        try {
            // Rewinds to the start of the decrypted bytes the XML parser has already read; a
            // ByteArrayInputStream's default mark is position 0.
            plain.reset();
            ObjectInputStream ois = new ObjectInputStream(plain);
            // Deserialization errors below are printed and leave ret null, so the caller then
            // receives null.
            ret = ois.readObject();
            Util.closeQuietly(ois);
        } catch (OptionalDataException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (StreamCorruptedException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            Util.closeQuietly(in);
        }
        return ret;
    }

    @Override
    public Technology getTechnology() {
        return TECHNOLOGY;
    }

    @Override
    public void initialize(Element item) {
    }

    /**
     * Enrolls the app once. On a CardException it prints it, shows the message in a long toast on
     * the Priman context, and leaves the flag false so the next call tries again.
     */
    public void checkOrInitialize() {
        if (initialized) {
            return;
        }
        try {
            getStorage().enrollApp();
            initialized = true;
        } catch (CardException e) {
            e.printStackTrace();
            Toast.makeText(Priman.getInstance().getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    protected String getStorageId(CharSequence assetName) {
        // For example the asset name creds gives asset_creds.
        String assetPrefix = "asset_";
        return assetPrefix + assetName;
    }

    /**
     * Creates the ivs folder under the app's private files directory if absent and returns this
     * asset's IV path inside it; mkdir creates only that one level.
     */
    protected File getIvFileForAsset(CharSequence assetName) {
        String ivFolderName = "ivs";
        String appStoragePath = Priman.getInstance().getContext().getFilesDir().getAbsolutePath();
        File ivDir = new File(appStoragePath + File.separator + ivFolderName);
        if (!ivDir.exists()) {
            ivDir.mkdir();
        }
        return new File(appStoragePath + File.separator + ivFolderName + File.separator + assetName);
    }

    protected KeyStorage getStorage() {
        if (keyStorage == null) {
            // Priman's context must be an Activity or the cast throws ClassCastException; the
            // storage is cached for later calls.
            keyStorage = KeyChainStorage.getInstance((Activity) Priman.getInstance().getContext());
        }
        return keyStorage;
    }
}
