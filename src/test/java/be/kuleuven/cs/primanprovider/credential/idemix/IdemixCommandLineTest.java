/*
 * Runs the two Idemix `main` programs as child JVMs from Data/idemix and checks their printed
 * output. `run` reuses the test's own java binary and classpath, demands exit code 0 and output
 * with no "Exception", and returns the output.
 */
package be.kuleuven.cs.primanprovider.credential.idemix;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The two Idemix mains started from Data/idemix (README), printing their result. */
public class IdemixCommandLineTest {

	private static String run(String main) throws Exception {
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), main).directory(new File("Data/idemix"))
				.redirectErrorStream(true).start();
		// All output is read before `waitFor`, so the child never blocks on a full pipe.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(out, 0, p.waitFor());
		assertFalse(out, out.contains("Exception"));
		return out;
	}

	@Test
	public void vencUtilMainPrintsAProofWithAnEncryption() throws Exception {
		File home = new File("Data/idemix/priman2/priman2_DesktopLayer/trunk/priman2_DesktopLayer");
		try {
			String out = run("be.kuleuven.cs.primanprovider.credential.idemix.VencUtil");
			assertTrue(out, out.trim().endsWith("</IdmxProof>") && out.contains("<VerifiableEncryption "));
		} finally {
			new File(home, "vep.xml").delete();
			new File(home, "vepriv.xml").delete();
		}
	}

	@Test
	public void proofSpecMainPrintsTheLoyaltyProofSpec() throws Exception {
		String out = run("be.kuleuven.cs.primanprovider.credential.idemix.utils.PrimanXMLSerializer");
		assertTrue(out, out.startsWith("<ProofSpecification") && out.contains(">Loyalty check-in</Message>"));
	}
}
