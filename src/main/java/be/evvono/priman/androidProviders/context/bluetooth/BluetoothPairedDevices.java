package be.evvono.priman.androidProviders.context.bluetooth;

import android.bluetooth.BluetoothDevice;

import be.kuleuven.cs.priman.context.ContextInformation;

import java.util.List;

public class BluetoothPairedDevices extends ContextInformation {

	private final List<BluetoothDevice> pairedDevices;

	public BluetoothPairedDevices(List<BluetoothDevice> pairedDevices, long timeStamp) {
		super(BluetoothPairedDeviceProvider.TECHNOLOGY, timeStamp);
		// The list is stored as passed, not copied; getData prints it in List.toString form, e.g.
		// "[dev1, dev2]".
		this.pairedDevices = pairedDevices;
	}

	@Override
	public String getData() {
		return pairedDevices.toString();
	}
}
