/*
 * Context provider for NFC tag ids that gathers nothing itself. Instead, the tag-reading activity
 * pushes each scanned tag through the shared instance's addContext, which hands it to the base
 * class's addNewContext.
 */
package be.evvono.priman.androidProviders.context.nfcTag;

import be.kuleuven.cs.priman.Technology;
import be.kuleuven.cs.priman.context.ContextInformation;
import be.kuleuven.cs.priman.spi.ContextSPI;

import org.w3c.dom.Element;

public class NFCTagReaderProvider extends ContextSPI {
    public static Technology TECHNOLOGY = new Technology("NFCTagID", 0,
                                            0, 1);
	private static NFCTagReaderProvider INSTANCE;
	/**
	 * Creates the single instance on the first call and reuses it afterwards; the private
	 * constructor leaves getInstance as the only way to obtain one.
	 */
	public static NFCTagReaderProvider getInstance(){
		if(INSTANCE == null){
			INSTANCE = new NFCTagReaderProvider();
		}
		return INSTANCE;
	}
	
	private NFCTagReaderProvider(){
		
	}
	
	@Override
	public Technology getTechnology() {
		return TECHNOLOGY;
	}

	@Override
	public void initialize(Element item) {
		
	}

	@Override
	public void gatherContext() {
		
		
	}
	public void addContext(ContextInformation ci){
		super.addNewContext(ci);
	}

}
