/*
 * Context reading for a scanned NFC tag; the id bytes are kept as their Arrays.toString text, e.g.
 * [4, -12], which getData returns.
 */
package be.evvono.priman.androidProviders.context.nfcTag;

import be.kuleuven.cs.priman.context.ContextInformation;

import java.util.Arrays;

public class NFCTagInfo extends ContextInformation {
	private String id;
	public NFCTagInfo(byte[] id, long timeStamp){
		super(NFCTagReaderProvider.TECHNOLOGY,timeStamp);
			this.id = Arrays.toString(id);
	}
	@Override
	public String getData() {
		return this.id;
	}

}
