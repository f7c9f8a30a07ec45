/*
 * Robolectric test of the context providers. playDevice sets up a simulated device through shadows
 * for location, telephony and Bluetooth and through a launched NFC reader activity. The test then
 * reads each named provider from ContextProviders and compares its context with what was set up.
 * ContextPolicyTest reuses playDevice and the geocoder shadow, so the values set here are the ones
 * its policies check.
 */
package be.evvono.priman.androidProviders.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import be.evvono.priman.androidProviders.context.gps.GPSCoordinates;
import be.evvono.priman.androidProviders.context.nfcTag.NFCTagReaderActivity;
import be.kuleuven.cs.priman.Priman;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** NTP needs the local chronyd (.ci/chrony.conf) and src/test/hosts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ContextProvidersTest.CityGeocoder.class)
public class ContextProvidersTest {

	/** The geocoder answer for every Geocoder (ShadowGeocoder keeps one per instance, GPSCoordinates makes its own). */
	@Implements(Geocoder.class)
	public static class CityGeocoder {
		/**
		 * Static, so every Geocoder instance, including one made inside GPSCoordinates, returns
		 * the list that playDevice sets.
		 */
		static List<Address> addresses;

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			return addresses;
		}
	}

	/** Plays the device: a GPS fix in Leuven taken at fixTime, a GSM cell, a bonded device, an NFC tag read. */
	public static void playDevice(long fixTime) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Priman.getInstance().setContext(app);
		// The providers are reset on every call, since each test here and in ContextPolicyTest
		// begins with playDevice.
		ContextProviders.getInstance().reset();
		Address address = new Address(Locale.getDefault());
		address.setLocality("Leuven");
		CityGeocoder.addresses = Collections.singletonList(address);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(50.8798);
		fix.setLongitude(4.7005);
		fix.setAccuracy(10);
		// The fix time decides how old the GPS context looks; ContextPolicyTest passes a time two
		// hours back to make the fix stale.
		fix.setTime(fixTime);
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
		GsmCellLocation cell = new GsmCellLocation();
		// Location area 12, cell 4242; the CellTowerID provider is expected to report only the
		// cell id, 4242.
		cell.setLacAndCid(12, 4242);
		shadowOf(app.getSystemService(TelephonyManager.class)).setCellLocation(cell);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:AA:BB");
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		// the system sends a typed tag intent to the activity that the package manager resolves it to
		Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType("text/plain");
		// The tag id bytes 4, 17 and 42 are what the NFCTagID provider is expected to report as
		// [4, 17, 42].
		intent.putExtra(NfcAdapter.EXTRA_TAG, Tag.createMockTag(new byte[] {4, 17, 42}, new int[0], new Bundle[0], 0));
		List<ResolveInfo> readers = app.getPackageManager().queryIntentActivities(intent, 0);
		// The reader activity is looked up through the package manager rather than by class, so
		// the test also needs the manifest to route this intent; get(0) throws if no activity
		// resolves it.
		Robolectric.buildActivity(Class.forName(readers.get(0).activityInfo.name).asSubclass(Activity.class), intent).create();
	}

	@Test
	public void eachProviderGathersWhatTheDeviceShows() throws Exception {
		// A fix taken now, so the GPS context counts as fresh.
		playDevice(System.currentTimeMillis());
		ContextProviders providers = ContextProviders.getInstance();
		GPSCoordinates gps = (GPSCoordinates) providers.getProvider("GPS").getCurrentContext();
		assertEquals(50.8798, gps.getLatitude(), 1e-9);
		assertEquals("Leuven", gps.getCity());
		long ntp = providers.getProvider("NTP").getCurrentContext().getTimestamp();
		assertTrue(Math.abs(ntp - System.currentTimeMillis()) < 5000);
		assertEquals("[4, 17, 42]", providers.getProvider("NFCTagID").getCurrentContext().getData());
		assertEquals("[00:11:22:33:AA:BB]", providers.getProvider("PairedBluetooth").getCurrentContext().getData());
		assertEquals("4242", providers.getProvider("CellTowerID").getCurrentContext().getData());
		// A source name with no provider gives null rather than an exception.
		assertNull(providers.getProvider("Weather"));
	}
}
