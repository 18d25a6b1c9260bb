/*
 * Stand-in for the host program's ConnectionFailedException.
 */
package branobex.connector;

public class ConnectionFailedException extends ConnectorException {

	public ConnectionFailedException(String messageKey, String suggestionKey, Throwable cause) {
		super(messageKey, suggestionKey, cause);
	}
}
