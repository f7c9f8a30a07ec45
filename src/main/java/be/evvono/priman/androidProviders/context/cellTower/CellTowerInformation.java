/*
 * Holds the GSM cell ID copied out of a GsmCellLocation when the object is built.
 */
package be.evvono.priman.androidProviders.context.cellTower;

import android.telephony.gsm.GsmCellLocation;

import be.kuleuven.cs.priman.Technology;
import be.kuleuven.cs.priman.context.ContextInformation;

/**
 * Class to store ContextInformation from the CellTowerProvider
 * 
 */
public class CellTowerInformation extends ContextInformation {

	public int cID;

	public CellTowerInformation(Technology tech, long timeStamp, GsmCellLocation loc) {
		super(tech, timeStamp);
		cID = loc.getCid();
	}

	@Override
	public String getData() {

		// Returns the ID as decimal text, e.g. a cID of 4711 gives "4711".
		return "" + cID + "";
	}

}
