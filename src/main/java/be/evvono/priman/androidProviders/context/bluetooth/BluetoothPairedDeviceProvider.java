/*
 * Reads the device's bonded Bluetooth devices on each gatherContext call and, if any pass the
 * filter, records them as one timestamped BluetoothPairedDevices entry through the inherited
 * addNewContext; the adapter is looked up once and cached.
 */
package be.evvono.priman.androidProviders.context.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import be.kuleuven.cs.priman.Technology;
import be.kuleuven.cs.priman.spi.ContextSPI;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Provides bluetooth paired devices
 */
public class BluetoothPairedDeviceProvider extends ContextSPI {

	public static Technology TECHNOLOGY = new Technology("BluetoothPairedDevices", 0, 0, 1);
	private BluetoothAdapter bluetoothAdapter;


    @Override
	public void gatherContext() {
		List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();

		for (BluetoothDevice currentDevice : getBluetoothAdapter().getBondedDevices()) {
			// Keeps a device only if its state is still BOND_BONDED when it is read.
			if (currentDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
				devices.add(currentDevice);
			}
		}
		// With no bonded devices nothing is recorded, rather than an empty list.
		if (devices.isEmpty()) {
			return;
		}

		super.addNewContext(new BluetoothPairedDevices(devices, System.currentTimeMillis()));
	}

	private BluetoothAdapter getBluetoothAdapter() {
        if (bluetoothAdapter == null) {
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}
		return bluetoothAdapter;
	}

    @Override
    public void initialize(Element item) {

    }

    @Override
    public Technology getTechnology() {
        return TECHNOLOGY;
    }
}
