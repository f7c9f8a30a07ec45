/*
 * Supplies GPS positions as GPSCoordinates context. The first gatherContext call registers a
 * listener with the system LocationManager for GPS updates, and each fix reported after that is
 * added as context. Every gatherContext call also adds the last known GPS fix when one exists. The
 * LocationManager is obtained lazily from the Priman context and cached.
 */
package be.evvono.priman.androidProviders.context.gps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import be.kuleuven.cs.priman.Priman;
import be.kuleuven.cs.priman.Technology;
import be.kuleuven.cs.priman.context.ContextInformation;
import be.kuleuven.cs.priman.spi.ContextSPI;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * A context provider retrieving the location coordinates by using the
 * available GPS of the device.
 * 
 * 
 */
public class GPSContextProvider extends ContextSPI{

	public static Technology TECHNOLOGY = new Technology("GPSLocation", 0,0,1);
	boolean init = false;
	private LocationManager locationManager;
	/**
	 * Context history. Keys are the timestamps of the ContextInfo
	 */
	private Map<Long, ContextInformation> contextHistory = new HashMap<Long, ContextInformation>();


	/**
	 * Returns the cached manager, fetching it from the Priman context only on first use.
	 */
	private LocationManager getLocationmanager(){
		if (locationManager != null)
			return locationManager;
		Priman priman = Priman.getInstance();
		Context context = priman.getContext();
		locationManager = (LocationManager) context.getSystemService( Context.LOCATION_SERVICE );
		return locationManager;
	}

	public GPSContextProvider() {

	}

    /**
     * Each fix becomes a GPSCoordinates entry stamped with the fix's own time; the status and
     * provider callbacks do nothing.
     */
    LocationListener myListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            GPSCoordinates newGPS = new GPSCoordinates(location);
            addNewContext(newGPS);
            Log.d("PRIMAN","Recorded location " + location.toString());
        }

        public void onStatusChanged(String provider, int status, Bundle extras){

        }
        public void onProviderEnabled(String provider){

        }
        public void onProviderDisabled(String provider){

        }
    };


	@Override
	public void gatherContext() {
        // The init flag stops the listener from being registered again on later calls; updates are
        // requested at most every 2000 ms and only after moving at least 1 metre.
        if(!init) {
            getLocationmanager().requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 2000, 1, myListener);
            init = true;
        }
        if(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) != null)
        addNewContext(new GPSCoordinates(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)));
	}



    @Override
    public Technology getTechnology() {
    return TECHNOLOGY;
    }

    @Override
    public void initialize(Element item) {

    }
}
