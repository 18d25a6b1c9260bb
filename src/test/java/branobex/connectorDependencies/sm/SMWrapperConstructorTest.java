/*
 * Checks how SMWrapper refuses bad settings and how a connection limit makes a second wrapper
 * wait. Each refusal is read from the GeneralException message, or passed through
 * SMExceptionHandler.checkException to see which ConnectorException and message key it maps to.
 * The waiting test runs an SMAgentStandIn on a free loopback port with two wrappers from
 * TestSupport, the second on its own thread.
 */
package branobex.connectorDependencies.sm;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import branobex.connector.ConnectorException;
import branobex.connector.InvalidConfigurationException;
import branobex.tools.GeneralException;

class SMWrapperConstructorTest {

	/**
	 * Fixes every other constructor argument and returns the refusal text, failing the test if no
	 * GeneralException is thrown.
	 */
	private static String refusal(String host, int port, String mscsName, String user, String encrypt, String keyFile) {
		return assertThrows(GeneralException.class,
				() -> new SMWrapper("app", host, port, mscsName, "RACF", "ADMIN", encrypt, keyFile, 5, false, null,
						false, false, "0", "5", user, "secret", false, null)).getMessage();
	}

	@Test
	void refusesEmptySettingsWithTheTextsThatCheckExceptionMaps() {
		assertEquals("host value was null", refusal("", 4000, "MSCS", "ADMIN", "None", null));
		assertEquals("port value was null", refusal("localhost", 0, "MSCS", "ADMIN", "None", null));
		assertEquals("MscsName value was null", refusal("localhost", 4000, null, "ADMIN", "None", null));
		// An empty user is judged after mapping: the ConnectorException in stubs returns the
		// message key from getMessage.
		GeneralException user = assertThrows(GeneralException.class,
				() -> new SMWrapper("app", "localhost", 4000, "MSCS", "RACF", "ADMIN", null, null, 5, false, null,
						false, false, null, "5", "", "secret", false, null));
		ConnectorException mapped = assertThrows(ConnectorException.class, () -> SMExceptionHandler.checkException(user));
		assertEquals(InvalidConfigurationException.class, mapped.getClass());
		assertEquals("err_msg_pe2_empty_username", mapped.getMessage());
	}

	@Test
	void refusesAPortOutOfRangeWhenConnecting() throws Exception {
		// 70000 is above the highest port, 65535; the lambda covers both construction and
		// getCGDetails, so either step may refuse.
		Exception e = assertThrows(Exception.class, () -> TestSupport.wrapper(70000).getCGDetails());
		ConnectorException mapped = assertThrows(ConnectorException.class, () -> SMExceptionHandler.checkException(e));
		assertEquals("err_msg_pe2_invalid_port", mapped.getMessage());
	}

	@Test
	void waitsForAFreeConnectionWhereTheyAreLimited() throws Exception {
		SMAgentStandIn agent = TestSupport.agent();
		// The limit setting turns the connection limit on; the role download holds the connection
		// until downLoadEnd.
		SMWrapper downloading = TestSupport.wrapper(agent.getPort(), "limit");
		downloading.download("role", 1, TestSupport.app("RACF - Full").getSchema("role"), TestSupport.app("RACF - Full"));
		CompletableFuture<Map<String, Object>> waiting = CompletableFuture
				.supplyAsync(() -> assertDoesNotThrow(() -> TestSupport.wrapper(agent.getPort(), "limit").getCGDetails()));
		// Half a second on, the second getCGDetails must still be waiting; after downLoadEnd it
		// has ten seconds to finish.
		Thread.sleep(500);
		assertFalse(waiting.isDone());
		downloading.downLoadEnd();
		assertEquals("Running", waiting.get(10, TimeUnit.SECONDS).get("Connector Gateway Status"));
		agent.stop();
	}

	@Test
	void refusesAMissingKeyFileWhenEncrypting() {
		assertTrue(refusal("localhost", 4000, "MSCS", "ADMIN", "DES", "/no/such/keyfile").contains("does not exists"));
	}
}
