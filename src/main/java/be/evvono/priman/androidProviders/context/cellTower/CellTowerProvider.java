/*
 * Reports the current GSM cell ID in two ways: gatherContext polls the telephony service on
 * demand, and a listener registered in the constructor adds a new CellTowerInformation whenever
 * the cell location changes. Both paths record only GSM locations and ignore other location types.
 * The TelephonyManager is taken from the Priman context when the object is created, so that
 * context must already be available.
 */
package be.evvono.priman.androidProviders.context.cellTower;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import be.kuleuven.cs.priman.Priman;
import be.kuleuven.cs.priman.Technology;
import be.kuleuven.cs.priman.spi.ContextSPI;

import org.w3c.dom.Element;

/**
 * Provides the ID of the current GSM cell tower
 */
public class CellTowerProvider extends ContextSPI {

	public static final Technology TECHNOLOGY = new Technology("CellTowerID", 0, 0, 1);
	TelephonyManager tm = (TelephonyManager) Priman.getInstance().getContext().getSystemService(Context.TELEPHONY_SERVICE);

	public CellTowerProvider() {
		// Registering here starts updates as soon as the provider exists, without waiting for
		// gatherContext.
		tm.listen(setupPhoneStateListener(), PhoneStateListener.LISTEN_CELL_LOCATION);

	}

	@Override
	public void gatherContext() {
		// A null or non-GSM location adds nothing.
		if (tm.getCellLocation() instanceof GsmCellLocation) {
			addNewContext(new CellTowerInformation(getTechnology(), System
					.currentTimeMillis(), (GsmCellLocation) tm.getCellLocation()));
		}

	}

	@Override
	public Technology getTechnology() {
		return TECHNOLOGY;
	}

	@Override
	public void initialize(Element item) {

	}

	/**
	 * Sets up listener for phone state
	 */
	public PhoneStateListener setupPhoneStateListener() {

		return new PhoneStateListener() {

			@SuppressLint("NewApi")
			@Override
			public void onCellLocationChanged(CellLocation location) {

				if (location instanceof GsmCellLocation) {
					addNewContext(new CellTowerInformation(TECHNOLOGY,
							System.currentTimeMillis(), (GsmCellLocation) location));

					Log.d(TECHNOLOGY.toString(), "registered: " + ((GsmCellLocation)location).getCid());
				}
			}

			// Only LISTEN_CELL_LOCATION is requested, so this registration does not subscribe this
			// callback or the signal-strength one; they only log.
			@Override
			public void onDataConnectionStateChanged(int state, int networkType) {
				Log.d("cellp", "registered: " + networkType);
			}

			@Override
			public void onSignalStrengthsChanged(SignalStrength signalStrength) {
				Log.d("cellp", "registered: " + signalStrength.getGsmSignalStrength());
			}

		};
	}

}
