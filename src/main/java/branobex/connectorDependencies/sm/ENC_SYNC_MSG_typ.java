package branobex.connectorDependencies.sm;

public class ENC_SYNC_MSG_typ {
    public  ENC_SYNC_MSG_typ() {
        ar_msg		= new byte[EncConstants.ENC_AR_MSG_LEN];
    }

	EncConstants.ENC_MSG_TYPE_typ     msg_type;
	int			   session_id;
	boolean       active;	          //* Did the last crypt use des
    boolean       is_des;			  //* use des encryption
	byte[]        ar_msg;
}
