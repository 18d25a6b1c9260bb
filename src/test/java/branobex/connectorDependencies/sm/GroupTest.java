/*
 * Covers the handshake, gateway details, group round trips, seeded role and source reads,
 * certificate subject checks and logon error mapping against an SMAgentStandIn. Once per class, a
 * self-signed RSA key pair for localhost is generated with the running JDK's keytool into a PKCS12
 * store in a temp directory. The agent serves TLS with that store, and the JVM trusts it through
 * system properties. Each test starts its own agent, often with options such as a version, key
 * file or mode, and stopAgent ends it. The group round trip repeats in the clear, with DES and
 * triple DES, over TLS and with the IBM037 charset.
 */
package branobex.connectorDependencies.sm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import branobex.connector.ConnectorException;
import branobex.connector.InvalidConfigurationException;
import branobex.connector.ObjectNotFoundException;
import branobex.object.Application;

/** Handshake, gateway details and the group transactions, in the clear, encrypted and over TLS. */
class GroupTest {

	/**
	 * Static, so BeforeAll can write the keystore into it and the keystore and key files outlive
	 * single tests.
	 */
	@TempDir
	static Path dir;
	static String keyStore;
	SMAgentStandIn agent;

	@BeforeAll
	static void trustTheAgentsCertificate() throws Exception {
		keyStore = dir.resolve("agent.p12").toString();
		// The certificate has subject CN=localhost and a localhost SAN, so host checks pass for
		// localhost; it is valid for two days.
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "agent", "-keyalg", "RSA", "-validity", "2", "-dname", "CN=localhost, O=Stand-in",
				"-ext", "SAN=dns:localhost", "-storetype", "PKCS12", "-keystore", keyStore, "-storepass", "changeit")
				.inheritIO().start();
		// A non-zero keytool exit fails the class setup, and with it every test here.
		assertEquals(0, keytool.waitFor());
		// Sets the JVM-wide default trust store to the generated keystore, so TLS clients using
		// the default setup trust the agent's certificate.
		System.setProperty("javax.net.ssl.trustStore", keyStore);
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
	}

	@AfterEach
	void stopAgent() throws Exception {
		agent.stop();
	}

	/**
	 * Picks the recorded lines that start with K AR and keeps the two-character message type after
	 * it; for example, K AR AA INSTDATA,... gives AA.
	 */
	private List<String> keywordRequests() {
		List<String> lines = new ArrayList<String>();
		for (String line : agent.requests) {
			if (line.startsWith("K AR ")) {
				lines.add(line.substring(5, 7));
			}
		}
		return lines;
	}

	@Test
	void handshakeSendsTheKeywordsOfEverySchema() throws Exception {
		agent = TestSupport.agent();
		Application app = TestSupport.app("RACF - Full");
		// Special resource and connection attributes are set before the handshake; the AC keyword
		// line below still lists OWNER.
		app.setAttribute("splResourceAttributes", new HashMap<String, String>(Map.of("RES_OWNER", "false")));
		app.setAttribute("splConnectionAttributes", new HashMap<String, String>(Map.of("CONNECTION_OWNER", "false")));
		TestSupport.wrapper(agent.getPort()).handshake(app);
		// Keyword lines are sent per message type, in this order.
		assertEquals(List.of("AA", "AB", "AI", "AU", "UD", "AC"), keywordRequests());
		// Each line lists that schema's keywords sorted and comma-separated, including groups.
		assertTrue(agent.requests.contains("K AR AA INSTDATA,NAME,PWD_LIFE,UG_DEF,USER_ID,USER_OE_PR,USER_PWD,USER_STA,groups"));
		assertTrue(agent.requests.contains("K AR AC GROUP_ID,OWNER,U2UG_ATR,U2UG_DEFUG,U2UG_MSC,USER_ID"));
		// The handshake leaves the application with four schemas.
		assertEquals(4, app.getSchemas().size());
		app.setAttribute("splAceAttributes", "ACE_OWNER");
		// With ACE_OWNER set as a special ACE attribute, the handshake fails with
		// ConnectorException.
		assertThrows(ConnectorException.class, () -> TestSupport.wrapper(agent.getPort()).handshake(app));
	}

	@Test
	void handshakeLeavesRolesAndSourcesOutForAnOldAcf2Agent() throws Exception {
		// An agent reporting version 00.39.00 under the other profile gets keyword lines for AA
		// and AB only, yet the schema count stays four.
		agent = TestSupport.agent("version=00.39.00");
		Application app = TestSupport.app("ACF2 - Full");
		TestSupport.wrapper(agent.getPort()).handshake(app);
		assertEquals(List.of("AA", "AB"), keywordRequests());
		assertEquals(4, app.getSchemas().size());
	}

	@Test
	void getCGDetailsReturnsTheGatewaysDetails() throws Exception {
		agent = TestSupport.agent("version=07.40.01");
		Map<String, Object> details = TestSupport.wrapper(agent.getPort()).getCGDetails();
		assertEquals("Running", details.get("Connector Gateway Status"));
		// The agent's version option comes back as Agent Version.
		assertEquals("07.40.01", details.get("Agent Version"));
	}

	@ParameterizedTest
	@ValueSource(strings = { "", "encrypt=DES", "encrypt=TDES", "ssl", "charset=IBM037" })
	void addsReadsUpdatesAndDeletesAGroup(String mode) throws Exception {
		String keys = TestSupport.keyFile(dir, "keys", 5);
		// Both sides get the same key file. In ssl mode the agent gets the keystore instead of the
		// mode text.
		agent = TestSupport.agent("keys=" + keys, mode.equals("ssl") ? "keystore=" + keyStore : mode);
		SMWrapper wrapper = TestSupport.wrapper(agent.getPort(), mode, "keys=" + keys);
		Application app = TestSupport.app("RACF - Full");
		// With | as separator, multi-column values such as ADMIN|FULL round trip unchanged.
		app.setAttribute("multiColumnSeperator", "|");
		Map<String, Object> attributes = new LinkedHashMap<String, Object>();
		attributes.put("DESCRIPTION", "Payroll team");
		attributes.put("OWNERS", List.of("ADMIN|FULL", "CLERK1|READ"));

		Map<String, Object> added = wrapper.AddGroup("PAYGRP", attributes, "", "SYS1", app.getSchema("group"), app);
		assertEquals("1", added.get("SP_Exist"));
		Map<String, Object> read = wrapper.getEntitlementObject("PAYGRP", app.getSchema("group"), app);
		assertEquals("PAYGRP", read.get("GROUP_ID"));
		// The fourth AddGroup argument comes back as GROUP_PR.
		assertEquals("SYS1", read.get("GROUP_PR"));
		assertEquals("Payroll team", read.get("DESCRIPTION"));
		assertEquals(List.of("ADMIN|FULL", "CLERK1|READ"), read.get("OWNERS"));

		wrapper.UpdateGroup("PAYGRP", Map.of("DESCRIPTION", "Payroll clerks"), "", app.getSchema("group"), app);
		assertEquals("Payroll clerks", wrapper.getEntitlementObject("PAYGRP", app.getSchema("group"), app).get("DESCRIPTION"));

		wrapper.DeleteGroup("PAYGRP", new HashMap<String, Object>(), app.getSchema("group"), app);
		assertThrows(ObjectNotFoundException.class, () -> wrapper.getEntitlementObject("PAYGRP", app.getSchema("group"), app));
		// In encryption modes only, a wrapper with a different key file cannot talk to the agent
		// and fails with the broken-connection message.
		if (mode.startsWith("encrypt")) {
			SMWrapper otherKeys = TestSupport.wrapper(agent.getPort(), mode, "keys=" + TestSupport.keyFile(dir, "other", 7));
			Exception e = assertThrows(Exception.class, () -> otherKeys.getEntitlementObject("PAYROLL", app.getSchema("role"), app));
			assertTrue(e.getMessage().contains("Connection with Connector Gateway broken"));
		}
	}

	@Test
	void readsSeededRolesAndSources() throws Exception {
		agent = TestSupport.agent();
		SMWrapper wrapper = TestSupport.wrapper(agent.getPort());
		Application app = TestSupport.app("RACF - Full");
		Map<String, Object> role = wrapper.getEntitlementObject("PAYROLL", app.getSchema("role"), app);
		assertEquals("Payroll clerks", role.get("DESCRIPTION"));
		assertEquals(List.of("PAYSRC"), role.get("Sources"));
		assertEquals("Payroll terminals", wrapper.getEntitlementObject("PAYSRC", app.getSchema("source"), app).get("DESCRIPTION"));
		// An unknown role reads as not found.
		assertThrows(ObjectNotFoundException.class, () -> wrapper.getEntitlementObject("NOROLE", app.getSchema("role"), app));
	}

	@Test
	void refusesACertificateOfAnotherSubject() throws Exception {
		agent = TestSupport.agent("keystore=" + keyStore);
		Application app = TestSupport.app("RACF - Full");
		// A required subject of CN=other does not match the certificate and maps to the TLS
		// handshake key. The matching subject, written without a space after the comma, is
		// accepted.
		Exception e = assertThrows(Exception.class, () -> TestSupport.wrapper(agent.getPort(), "ssl", "subject=CN=other")
				.getEntitlementObject("PAYROLL", app.getSchema("role"), app));
		assertEquals("err_msg_pe2_ssl_handshake_exception", mapped(e).getMessage());
		assertEquals("Payroll clerks", TestSupport.wrapper(agent.getPort(), "ssl", "subject=CN=localhost,O=Stand-in")
				.getEntitlementObject("PAYROLL", app.getSchema("role"), app).get("DESCRIPTION"));
	}

	@Test
	void aWrongManagedSystemOrPasswordEndsInTheAgentsError() throws Exception {
		agent = TestSupport.agent();
		Application app = TestSupport.app("RACF - Full");
		// A wrong managed system name maps to the invalid-name key.
		Exception name = assertThrows(SMException.class, () -> TestSupport.wrapper(agent.getPort(), "name=OTHER").handshake(app));
		assertEquals("err_msg_pe2_invalid_mscs_name", mapped(name).getMessage());
		// A wrong password keeps the agent's CTS1081E text and maps to the
		// administrator-or-password key.
		Exception password = assertThrows(SMException.class, () -> TestSupport.wrapper(agent.getPort(), "password=wrong").handshake(app));
		assertTrue(password.getMessage().startsWith("CTS1081E"));
		assertEquals("err_msg_pe2_inavlid_administrator_or_password", mapped(password).getMessage());
	}

	/**
	 * Shared with AccountTest: checkException must throw, and the thrown exception must be exactly
	 * InvalidConfigurationException.
	 */
	static ConnectorException mapped(Exception e) {
		ConnectorException mapped = assertThrows(ConnectorException.class, () -> SMExceptionHandler.checkException(e));
		assertEquals(InvalidConfigurationException.class, mapped.getClass());
		return mapped;
	}
}
