package be.kuleuven.cs.primanprovider.credential.x509.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import org.spongycastle.openssl.PEMReader;
import org.spongycastle.openssl.PEMWriter;

/**
 * This class provides methods for loading and storing various objects in the PEM format.
 */
public class X509PEMStorage
{  
	
	/**
	 * Reads only the first PEM object from the reader. Returns null on any I/O error instead of
	 * throwing.
	 */
	public static Object loadPEM(Reader is){
		try (PEMReader reader = new PEMReader (is)) {
			return reader.readObject();
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	//TODO: is this the behavior we want? E.g. what to do when the file already exists?
	public static Boolean storePEM(Writer os, Object o){
		try (PEMWriter writer = new PEMWriter (os)) {
			
			writer.writeObject(o);
			return true;
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
}
