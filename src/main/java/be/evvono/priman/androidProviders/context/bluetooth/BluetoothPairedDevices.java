package be.evvono.priman.androidProviders.context.bluetooth;

import android.bluetooth.BluetoothDevice;

import be.kuleuven.cs.priman.context.ContextInformation;

import java.util.ArrayList;
import java.util.List;

public class BluetoothPairedDevices extends ContextInformation {

	private final List<BluetoothDevice> pairedDevices;

	public BluetoothPairedDevices(List<BluetoothDevice> pairedDevices, long timeStamp) {
		super(BluetoothPairedDeviceProvider.TECHNOLOGY, timeStamp);
		// The list is stored as passed, not copied; getData prints their addresses in List.toString
		// form, e.g. "[00:11:22:33:AA:BB, ...]".
		this.pairedDevices = pairedDevices;
	}

	@Override
	public String getData() {
		// BluetoothDevice.toString masks the address on newer Android, so the addresses are read.
		List<String> addresses = new ArrayList<String>();
		for (BluetoothDevice device : pairedDevices)
			addresses.add(device.getAddress());
		return addresses.toString();
	}
}
