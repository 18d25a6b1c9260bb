package branobex.connectorDependencies.sm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import branobex.connector.ConnectorException;
import branobex.connector.InvalidConfigurationException;
import branobex.tools.GeneralException;

class SMWrapperConstructorTest {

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
		GeneralException user = assertThrows(GeneralException.class,
				() -> new SMWrapper("app", "localhost", 4000, "MSCS", "RACF", "ADMIN", null, null, 5, false, null,
						false, false, null, "5", "", "secret", false, null));
		ConnectorException mapped = assertThrows(ConnectorException.class, () -> SMExceptionHandler.checkException(user));
		assertEquals(InvalidConfigurationException.class, mapped.getClass());
		assertEquals("err_msg_pe2_empty_username", mapped.getMessage());
	}

	@Test
	void refusesAMissingKeyFileWhenEncrypting() {
		assertTrue(refusal("localhost", 4000, "MSCS", "ADMIN", "DES", "/no/such/keyfile").contains("does not exists"));
	}
}
