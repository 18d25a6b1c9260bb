/*
 * Stand-in for the host program's InvalidConfigurationException.
 */
package branobex.connector;

public class InvalidConfigurationException extends ConnectorException {

	public InvalidConfigurationException() {
		super((String) null);
	}

	public InvalidConfigurationException(Throwable cause) {
		super(cause);
	}

	public InvalidConfigurationException(String messageKey, String suggestionKey, Throwable cause) {
		super(messageKey, suggestionKey, cause);
	}
}
