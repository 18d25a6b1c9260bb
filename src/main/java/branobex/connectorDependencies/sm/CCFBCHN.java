/*
 * Holds two int arrays of eight entries each, allocated when the object is built and left
 * zero-filled.
 */
package branobex.connectorDependencies.sm;

import connector.common.logging.Untraced;

@Untraced
class CCFBCHN {

	int		i0[] = new int[8];
	int		o0[] = new int[8];

	public CCFBCHN(){

	}

}
