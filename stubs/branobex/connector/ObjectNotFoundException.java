/*
 * Stand-in for the host program's ObjectNotFoundException.
 */
package branobex.connector;

public class ObjectNotFoundException extends ConnectorException {

	public ObjectNotFoundException() {
		super((String) null);
	}

	public ObjectNotFoundException(String message) {
		super(message);
	}
}
