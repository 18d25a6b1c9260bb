package branobex.connectorDependencies.sm;

public class ENC_SYNC_DTLS_rec_typ {
	public  ENC_SYNC_DTLS_rec_typ() {
		key_data    = new byte[EncConstants.ENC_KEY_DATA_LEN];
		ar_key_data = new byte[EncConstants.ENC_KEY_DATA_LEN];
		des_tbl		= new long[64];
		des_tbl2	= new long[64];
		des_decr_tbl	= new long[64];
		des_decr_tbl2	= new long[64];
	}

	EncConstants.ENC_plat_typ            platform_type;
	boolean           active;			// Did the last crypt use des
	boolean           is_des;			// use des encryption
	EncConstants.ENC_MSG_TYPE_typ        next_msg;
	int      		  session_id;
	byte[]            key_data;
	byte[]            ar_key_data;
	long              os_handle;                /* file handle */
	int               kid;                      /* index into key file */
	char[]            name;		            	/* KeyRing file name buffer */
    boolean           internal_key;
	long[]            des_tbl;
	long[]            des_tbl2;
	long[]            des_decr_tbl;
	long[]            des_decr_tbl2;
}
