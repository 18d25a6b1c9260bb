/*
 * Checks that SMExceptionHandler.checkException turns known failures, matched by message text or
 * by exception type, into a ConnectorException subtype whose message is a key. Anything else is
 * wrapped in a plain ConnectorException.
 */
package branobex.connectorDependencies.sm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;

import branobex.connector.ConnectionFailedException;
import branobex.connector.ConnectorException;
import branobex.connector.InvalidConfigurationException;
import branobex.tools.GeneralException;

class SMExceptionHandlerTest {

	/**
	 * The helper expects checkException to throw; a normal return fails the test.
	 */
	private static ConnectorException mapped(Exception e) {
		return assertThrows(ConnectorException.class, () -> SMExceptionHandler.checkException(e));
	}

	private static void assertMapped(Class<?> type, String key, Exception e) {
		ConnectorException mapped = mapped(e);
		// Compares exact classes, so a subclass of the expected type would fail.
		assertEquals(type, mapped.getClass());
		assertEquals(key, mapped.getMessage());
	}

	@Test
	void mapsKnownFailuresToTheirTypeAndKey() {
		assertMapped(ConnectionFailedException.class, "err_msg_pe2_connection_broken",
				new IOException("Connection with Connector Gateway broken"));
		assertMapped(InvalidConfigurationException.class, "err_msg_pe2_invalid_wildcard",
				new SMException("Invalid wild card specified"));
		assertMapped(InvalidConfigurationException.class, "err_msg_pe2_invalid_mscs_name",
				new SMException("CTS1301E Managed System name is invalid"));
		assertMapped(InvalidConfigurationException.class, "err_msg_pe2_inavlid_administrator_or_password",
				new SMException("CTS1081E Invalid administrator or password"));
		// A GeneralException is mapped too, not only SMException and IOException.
		assertMapped(InvalidConfigurationException.class, "err_msg_pe2_empty_host", new GeneralException("host value was null"));
		assertMapped(InvalidConfigurationException.class, "err_msg_pe2_ssl_handshake_exception",
				new IOException("peer not authenticated"));
		// A TimeoutException here has no message, so this mapping goes by type.
		assertMapped(ConnectionFailedException.class, "err_msg_pe2_timeout_exception", new TimeoutException());
		assertMapped(InvalidConfigurationException.class, "err_msg_pe2_empty_USER_ID", new SMException("Missing account identity"));
	}

	@Test
	void checksTheFirstMatchOnlyAndWrapsTheRest() {
		// The host name text also holds the port text; the host mapping comes first.
		assertMapped(InvalidConfigurationException.class, "err_msg_pe2_invalid_host_or_port",
				new IOException("Please check the host name and port configured"));
		// A message with code CTS4553I maps to the revoked-user key.
		assertMapped(InvalidConfigurationException.class, "err_msg_pe2_tss_user_revoked", new SMException("CTS4553I TSS revoked"));
		Exception other = new IllegalStateException("something else");
		// An unknown failure becomes a plain ConnectorException with the original as its cause.
		ConnectorException mapped = mapped(other);
		assertEquals(ConnectorException.class, mapped.getClass());
		assertEquals(other, mapped.getCause());
	}
}
