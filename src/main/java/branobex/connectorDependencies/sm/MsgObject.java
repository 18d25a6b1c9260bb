package branobex.connectorDependencies.sm;

import connector.common.logging.Untraced;

/**
 * Holds the data that a decryption hands back.
 */
@Untraced
public class MsgObject {

	byte[] data;
}
