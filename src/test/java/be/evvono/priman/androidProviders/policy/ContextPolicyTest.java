/*
 * Enforces context policies through Priman's context policy manager, on the device state that
 * ContextProvidersTest.playDevice sets up. Each test builds a policy from XML. The XML is either
 * parsed directly by ContextPolicyProvider or loaded from a file through the persistence manager.
 * The listener records accept, or every deny reason in order, in results, and the assertions
 * compare that list whole.
 */
package be.evvono.priman.androidProviders.policy;

import static org.junit.Assert.assertEquals;

import be.evvono.priman.androidProviders.context.ContextProvidersTest;
import be.evvono.priman.androidProviders.policy.context.ContextPolicyProvider;
import be.kuleuven.cs.priman.Priman;
import be.kuleuven.cs.priman.policy.ContextPolicy;
import be.kuleuven.cs.priman.policy.PolicyEnforcementPointListener;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xml.sax.InputSource;

/** On the device ContextProvidersTest plays (GPS in Leuven, cell 4242, bonded 00:11:22:33:AA:BB, tag [4, 17, 42]). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ContextProvidersTest.CityGeocoder.class)
public class ContextPolicyTest {

	/**
	 * Asks for both a weekday and a weekend, so on any day exactly one of these two requirements
	 * fails.
	 */
	private static final String WEEK = "<ContextRequirement><Context source=\"NTP\"/><Operation value=\"is_weekday\"/></ContextRequirement>"
			+ "<ContextRequirement><Context source=\"NTP\"/><Operation value=\"is_weekend\"/></ContextRequirement>";

	/**
	 * JUnit makes a new instance for each test, so every test starts with an empty list.
	 */
	private final List<String> results = new ArrayList<String>();

	private void enforce(ContextPolicy policy) {
		Priman.getInstance().getContextPolicyManager().enforcePolicy(policy, new PolicyEnforcementPointListener() {
			public void onAccept(String msg) {
				results.add("accept");
			}

			public void onDeny(List<String> reasons) {
				results.addAll(reasons);
			}
		});
	}

	/**
	 * Parses the text into a DOM and hands its root element to ContextPolicyProvider.
	 */
	private void enforce(String doc) throws Exception {
		enforce(new ContextPolicyProvider().parsePolicy(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(doc))).getDocumentElement()));
	}

	@Test
	public void acceptsWhenTheMinimumHolds() throws Exception {
		ContextProvidersTest.playDevice(System.currentTimeMillis());
		// eight requirements, of which is_weekday or is_weekend fails
		String doc = "<ContextRequirements freshness=\"10min\" minimumSatisfied=\"7\">"
				+ "<ContextRequirement><Context source=\"GPS\"/><Operation value=\"is_in_city\"/><Value>leuven</Value></ContextRequirement>"
				+ "<ContextRequirement><Context source=\"GPS\"/><Operation value=\"within_meters_accuracy\" arguments=\"100 20\"/><Value>50.8801,4.7001</Value></ContextRequirement>"
				+ "<ContextRequirement><Context source=\"NTP\"/><Operation value=\"is_after\"/><Value>00h00</Value></ContextRequirement>" + WEEK
				+ "<ContextRequirement><Context source=\"PairedBluetooth\"/><Operation value=\"equals\"/><Value>00:11:22:33:AA:BB</Value></ContextRequirement>"
				+ "<ContextRequirement><Context source=\"CellTowerID\"/><Operation value=\"equals\"/><Value>4242</Value></ContextRequirement>"
				+ "<ContextRequirement><Context source=\"NFCTagID\"/><Operation value=\"has_read\"/><Value>[4, 17, 42]</Value></ContextRequirement>"
				+ "</ContextRequirements>";
		// With one of the WEEK pair failing, all other seven must hold to meet minimumSatisfied 7,
		// so the lowercase leuven has to match the geocoded Leuven, and 50.8801,4.7001 lies about
		// 44 m from the fix at 50.8798,4.7005.
		enforce(doc);
		assertEquals(List.of("accept"), results);
	}

	@Test
	public void deniesWithTheReasons() throws Exception {
		// The fix is two hours old, so the first requirement with freshness 60min fails even
		// though the city matches.
		ContextProvidersTest.playDevice(System.currentTimeMillis() - 2 * 3600 * 1000); // a two hours old fix
		File file = File.createTempFile("policy", ".xml");
		// The policy goes through a file, so loading through the persistence manager is covered
		// too; there is no minimumSatisfied, and six of the seven requirements fail.
		Files.writeString(file.toPath(), "<ContextRequirements>"
				+ "<ContextRequirement freshness=\"60min\"><Context source=\"GPS\"/><Operation value=\"is_in_city\"/><Value>Leuven</Value></ContextRequirement>"
				+ "<ContextRequirement><Context source=\"GPS\"/><Operation value=\"within_meters_accuracy\" arguments=\"1000 20\"/><Value>50.8467,4.3525</Value></ContextRequirement>"
				+ "<ContextRequirement><Context source=\"NTP\"/><Operation value=\"is_before\"/><Value>00h00</Value></ContextRequirement>" + WEEK
				+ "<ContextRequirement><Context source=\"CellTowerID\"/><Operation value=\"equals\"/><Value>999</Value></ContextRequirement>"
				+ "<ContextRequirement><Context source=\"NFCTagID\"/><Operation value=\"has_read\"/><Value>[1, 2]</Value></ContextRequirement>"
				+ "</ContextRequirements>");
		enforce((ContextPolicy) Priman.getInstance().getPersistenceManager().load(file.toURI()));
		int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		boolean weekend = day == Calendar.SATURDAY || day == Calendar.SUNDAY;
		// One reason per failing requirement, in document order; 50.8467,4.3525 lies about 25 km
		// from the fix, and the weekday reason is picked from the clock when the assertion runs.
		assertEquals(List.of("Could not verify that device is in [Leuven]",
				"Could not verify that device within 1000 meters of given coordinates",
				"Current time is not before policy time",
				weekend ? "Current day is not a weekday" : "Current day is not weekend",
				"Device context does not match policy or is not fresh", "Please read the appropriate NFC tag"), results);
		file.delete();
	}

	@Test
	public void equalsNeedsTheWholeValue() throws Exception {
		ContextProvidersTest.playDevice(System.currentTimeMillis());
		// 42 is part of the cell id 4242 yet fails, and an empty Value fails too, so equals
		// compares the whole value; with both failing, minimumSatisfied 1 is not met and both
		// reasons are recorded.
		String doc = "<ContextRequirements minimumSatisfied=\"1\">"
				+ "<ContextRequirement><Context source=\"CellTowerID\"/><Operation value=\"equals\"/><Value>42</Value></ContextRequirement>"
				+ "<ContextRequirement><Context source=\"CellTowerID\"/><Operation value=\"equals\"/><Value/></ContextRequirement>"
				+ "</ContextRequirements>";
		enforce(doc);
		assertEquals(List.of("Device context does not match policy or is not fresh", "Device context does not match policy or is not fresh"), results);
	}

	@Test
	public void acceptsWhenALaterClauseHolds() throws Exception {
		ContextProvidersTest.playDevice(System.currentTimeMillis());
		String doc = "<ContextRequirements>"
				+ "<Clause><ContextRequirement><Context source=\"CellTowerID\"/><Operation value=\"equals\"/><Value>999</Value></ContextRequirement></Clause>"
				+ "<Clause><ContextRequirement><Context source=\"CellTowerID\"/><Operation value=\"equals\"/><Value>4242</Value></ContextRequirement></Clause>"
				+ "</ContextRequirements>";
		// The first clause fails on 999 and the second holds on 4242; results must hold only
		// accept, so the failed clause leaves no deny reason once a later clause holds.
		enforce(doc);
		assertEquals(List.of("accept"), results);
	}
}
