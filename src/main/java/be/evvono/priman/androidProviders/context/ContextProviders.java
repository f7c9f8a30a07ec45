package be.evvono.priman.androidProviders.context;

import be.evvono.priman.androidProviders.context.bluetooth.BluetoothPairedDeviceProvider;
import be.evvono.priman.androidProviders.context.cellTower.CellTowerProvider;
import be.evvono.priman.androidProviders.context.gps.GPSContextProvider;
import be.evvono.priman.androidProviders.context.nfcTag.NFCTagReaderProvider;
import be.evvono.priman.androidProviders.context.ntpTime.NTPTimeProvider;
import be.kuleuven.cs.priman.spi.ContextSPI;

import java.util.HashMap;
import java.util.Map;

/**
 * A Class managing all context providers.
 * 
 */

public class ContextProviders {

	/**
	 * Filled only by reset(); getProvider never reads this map, it builds and caches providers in
	 * the fields below.
	 */
	private Map<String, ContextSPI> providers = new HashMap<String, ContextSPI>();
	private GPSContextProvider gpsContextProvider;
	private NTPTimeProvider ntpTimeProvider;
	private NFCTagReaderProvider nfcTagReaderProvider;
	private BluetoothPairedDeviceProvider bluetoothPairedDeviceProvider;
	private CellTowerProvider cellTowerProvider;
	private static ContextProviders INSTANCE;

	/**
	 * Retrieve, or if it does not yet exist, create the instance of the
	 * ContextProviders.
	 * 
	 * @return the instance of the ContextProviders
	 */
	public static ContextProviders getInstance() {
		if (INSTANCE == null)
			INSTANCE = new ContextProviders();

		return INSTANCE;
	}
	
	private ContextProviders() {
	}

	/**
	 * Get a provider based on an ID, creating it on first use.
	 * @param providerID : provider ID
	 * @return the provider, or null if the ID is unknown
	 */
	public ContextSPI getProvider(String providerID) {
		// A null ID throws NullPointerException here. Each known ID gets one provider, built on
		// first request and returned on every later call; unknown IDs fall through to null.
		if (providerID.equals("GPS")) {
			if (gpsContextProvider == null) {
				 gpsContextProvider = new GPSContextProvider();
			}

			return gpsContextProvider;
		}

		else if (providerID.equals("NTP")) {
			if (ntpTimeProvider == null) {
				ntpTimeProvider = new NTPTimeProvider();
			}
			return ntpTimeProvider;
		} else if (providerID.equals("NFCTagID")) {
			if (nfcTagReaderProvider == null) {
				// The NFC provider comes from its own shared instance rather than a new object, so
				// every holder gets the same reader.
				nfcTagReaderProvider = NFCTagReaderProvider.getInstance();
			}
			return nfcTagReaderProvider;
		} else if (providerID.equals("PairedBluetooth")) {
			if (bluetoothPairedDeviceProvider == null) {
				bluetoothPairedDeviceProvider = new BluetoothPairedDeviceProvider();
			}
			return bluetoothPairedDeviceProvider;
		} else if (providerID.equals("CellTowerID")) {
			if (cellTowerProvider == null) {
				cellTowerProvider = new CellTowerProvider();
			}
			return cellTowerProvider;
		}

		return null;
	}

	/**
	 * Removes all registered providers, then recreates and stores them again
	 */
	@Deprecated
	public void reset() {
		// Replaces every cached provider with a fresh one, so later getProvider calls return the
		// new objects, not those handed out before.
		providers.clear();
		gpsContextProvider = new GPSContextProvider();
		providers.put("GPS", gpsContextProvider);
		ntpTimeProvider = new NTPTimeProvider();
		providers.put("NTP", ntpTimeProvider);
		nfcTagReaderProvider = NFCTagReaderProvider.getInstance();
		providers.put("NFCTagID", nfcTagReaderProvider);
		bluetoothPairedDeviceProvider = new BluetoothPairedDeviceProvider();
		providers.put("PairedBluetooth", bluetoothPairedDeviceProvider);
		cellTowerProvider = new CellTowerProvider();
		providers.put("CellTowerID", cellTowerProvider);
	}
}
