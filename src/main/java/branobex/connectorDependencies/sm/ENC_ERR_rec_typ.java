/*
 * Pairs an error code with its message text; getErrorMsg returns the stored message unchanged.
 */
package branobex.connectorDependencies.sm;

import connector.common.logging.Untraced;

@Untraced
public class ENC_ERR_rec_typ {

	public		EncConstants.ENC_ERR_CODE_typ		err_code;
	public		String								err_msg;

	public String getErrorMsg(){
		return err_msg;
	}

}
