/*
 * Wraps one Location as context and, when it is built, tries to reverse-geocode it into a single
 * Address in the default locale. getData lists latitude, longitude, accuracy, street, house
 * number, postal code, city and country. When geocoding fails the address stays null and every
 * address getter returns an empty string.
 */
package be.evvono.priman.androidProviders.context.gps;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import be.kuleuven.cs.priman.Priman;
import be.kuleuven.cs.priman.context.ContextInformation;

import java.util.Arrays;
import java.util.Locale;

public class GPSCoordinates extends ContextInformation {

    Address address;
    Location location;

	public GPSCoordinates(Location location) {
		// The context timestamp is the fix time from the Location, not the time of creation.
		super(GPSContextProvider.TECHNOLOGY, location.getTime());
        this.location = location;
		Geocoder gcd = new Geocoder(Priman.getInstance().getContext(), Locale.getDefault());
        try{
            // Only the first result is used; any exception, including get(0) on an empty result
            // list, leaves address null.
            address =  gcd.getFromLocation(location.getLatitude(), location.getLongitude(), 1).get(0);
        }catch (Exception e){
            address = null;
        }
	}

    @Override
    public String getData() {
        // Numbers become text by concatenation, so a failed lookup gives, e.g., "[50.8, 4.7, 12.0,
        // , , , , ]".
        return Arrays.toString(new String[]{getLatitude()+"",getLongitude()+"",getAccuracy() + "",getStreet(),getNumber(),getPostalCode(),getCity(),getCountry()});
    }

    public String getPostalCode(){
        if(address == null)
            return "";
        return address.getPostalCode();
    }

    public double getLatitude(){
        return this.location.getLatitude();
    }

    public double getLongitude(){
        return this.location.getLongitude();
    }

    public double getAccuracy(){
        return this.location.getAccuracy();
    }

    public String getAddress0(){
        if(address == null)
            return "";
        return address.getAddressLine(0);
    }
    public String getAddress1(){
        if(address == null)
            return "";
        return address.getAddressLine(1);
    }
    public String getAddress2(){
        if(address == null)
            return "";
        return address.getAddressLine(2);
    }
    public String getStreet(){
        if(address == null)
            return "";
        return address.getThoroughfare();
    }
    public String getNumber(){
        if(address == null)
            return "";
        return address.getSubThoroughfare();
    }
    public String getCountry(){
        if(address == null)
            return "";
        return address.getCountryName();
    }
    public String getCity(){
        if(address == null)
            return "";
        return address.getLocality();
    }
}
