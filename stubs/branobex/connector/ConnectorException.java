/*
 * Stand-in for the host program's ConnectorException. A message key given to the constructor or to
 * setDetailedError is what getMessage returns, so a caller can tell the mapped errors apart; the
 * suggestion keys are taken and not kept.
 */
package branobex.connector;

import branobex.tools.GeneralException;

public class ConnectorException extends GeneralException {

	private String detailedError;

	public ConnectorException(String message) {
		super(message);
	}

	public ConnectorException(Throwable cause) {
		super(cause);
	}

	public ConnectorException(String messageKey, String suggestionKey, Throwable cause) {
		super(cause);
		detailedError = messageKey;
	}

	public void setDetailedError(String messageKey, Object[] args) {
		detailedError = messageKey;
	}

	public void setPossibleSuggestion(String suggestionKey, Object[] args) {
	}

	@Override
	public String getMessage() {
		return detailedError != null ? detailedError : super.getMessage();
	}
}
