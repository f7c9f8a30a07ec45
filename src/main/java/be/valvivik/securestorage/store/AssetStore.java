package be.valvivik.securestorage.store;

import be.valvivik.securestorage.exceptions.StoreException;
import be.valvivik.securestorage.util.StorageProgressListener;

import java.io.InputStream;
import java.security.KeyStore;

/**
 * Interface for a secure way to store assets.
 * An asset is a piece of data that should be stored securely
 * Via this interface you can store, retrieve or delete those assets.
 */
public interface AssetStore {


    /**
     * Initialize the store for the application.
     *
     * @param protectionParameters The optional parameters that will be fed to the protector of the store.
     * @throws StoreException.
     */
    public void initialise(KeyStore.ProtectionParameter... protectionParameters) throws StoreException;


    /**
     * Store an asset in the store.
     * The asset's name must be at least 1 character long.
     *
     * @param assetAlias          The name that will be associated in the store for this asset.
     * @param data                An InputStream for the asset to store.
     * @param progressListener    An optional object that will receive progression events of the operation.
     * @param protectionParameter The optional parameters that will be fed to the protector of the store.
     * @throws StoreException
     */
    public void store(CharSequence assetAlias, InputStream data, StorageProgressListener progressListener, KeyStore.ProtectionParameter... protectionParameter) throws StoreException;


    /**
     * Retrieve an asset from the store.
     *
     * @param AssetAlias          The name that is associated in the store for the asset.
     * @param protectionParameter The optional parameters that will be fed to the protector of the store.
     * @return An InputStream for the asset.
     * @throws StoreException
     */
    public InputStream get(CharSequence AssetAlias, KeyStore.ProtectionParameter... protectionParameter) throws StoreException;


    /**
     * Remove an asset from the store.
     *
     * @param assetName The name that is associated in the store for the asset.
     * @return True if the asset was removed successfully and false otherwise.
     * @throws StoreException
     */
    public boolean delete(CharSequence assetName) throws StoreException;

}
