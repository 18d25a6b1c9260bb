/*
 * Stand-in for the host program's GeneralException: a plain checked exception.
 */
package branobex.tools;

public class GeneralException extends Exception {

	public GeneralException(String message) {
		super(message);
	}

	public GeneralException(Throwable cause) {
		super(cause);
	}
}
