/*
 * Collects the package-private sizes, status numbers and enumerations shared by the encryption
 * records. ENC_KEY_DATA_LEN, ENC_AR_MSG_LEN and ENC_DES_KEY_LEN set the array sizes that
 * ENC_SYNC_DTLS_rec_typ, ENC_SYNC_MSG_typ and ENC_KEYS_rec_typ allocate.
 */
package branobex.connectorDependencies.sm;

import connector.common.logging.Untraced;

@Untraced
public class EncConstants {

	static final int ENC_KEY_DATA_LEN       = 512;
	static final int ENC_SYNC_MSG_LEN       = 300;
	static final int ENC_ERR_TXT_LEN        = 500;
	static final int ENC_ADD_MSG_LEN        = 4;			 /* length of address message */
	static final int ENC_STRNG_RNDBUF_SIZE  = 16;
	/**
	 * Bounds for a random buffer length, 1000 to 3000 in decimal.
	 */
	static final int ENC_MIN_RAND_BUF_LEN   = 0x3E8;
	static final int ENC_MAX_RAND_BUF_LEN   = 0xBB8;
	static final int ENC_AR_MSG_LEN         = 256;
	/**
	 * Key counts run from ENC_DES_MIN_KEYS to this value; 9999 fits in the four characters of
	 * ENC_NUM_KEYS_STR_LEN.
	 */
	static final int ENC_DES_MAX_KEYS	    = 9999;
	static final int ENC_DES_MIN_KEYS		= 1;
	static final int ENC_HEX_DES_KEY_LEN    = 16;
	static final int ENC_NUM_KEYS_STR_LEN   = 4;
	static final int ENC_DES_KEY_LEN	    = 8;                      // 64 bits
	static final int ENC_BUFLEN_SIZE		= 8;			 /*  allows for 64 bit length */
	static final int CHECKSUM_LEN			= 8;

	/**
	 * Status values numbered 0 to 4, kept as plain ints rather than an enum.
	 */
	static final int ESA_OK                 = 0;
	static final int ESA_SKIP               = 1;
	static final int ESA_WARN               = 2;
	static final int ESA_ERR                = 3;
	static final int ESA_FATAL              = 4;


	enum  ENC_ERR_CODE_typ {

		    ENC_OK,
			ENC_FUNC_FAIL,
			ENC_IO_OPEN_ERR,
			ENC_IO_READ_ERR,
			ENC_IO_WRITE_ERR,
			ENC_DECR_AUTH_FAIL,
			ENC_DECR_INVL_KEY,
			ENC_IN_SYNC,
			ENC_MALLOC_FAIL,
			ENC_INITKX_FAIL,
			ENC_MSGTYP_MSMTCH,
			ENC_ACTIVE_MSMTCH,
			ENC_KEYTYP_MSMTCH,
			ENC_SYNC_ABORT,
			ENC_PRTCL_RSTRT,
			ENC_KEYSET,
			ENC_FILE_CORRUPT,
			ENC_OUTBUF_SMALL,
			ENC_DECR_NOSMALLBUF,
			ENC_DECR_ORIGLEN
	}

	enum  ENC_plat_typ      { ENC_GTW, ENC_HOST, ENC_GUI }

	enum ENC_SYNC_STT_typ   { ENC_NOT_SYNCED, ENC_SYNCED }

	enum ENC_SYNC_SND_typ   { ENC_NO_SEND_BUFF, ENC_SEND_BUFF }

	enum ENC_CRYPT_ACTION_typ { ENC_ENCRYPT, ENC_DECRYPT }

	enum  ENC_ENCR_ALGRTM { ENC_DES, ENC_SMALLBUFF, ENC_TDES;
	        /**
	         * Scans the values for a matching ordinal, so 2 gives ENC_TDES. Any value outside 0 to
	         * 2, such as 7 or -1, falls back to ENC_DES instead of throwing.
	         */
	        public static ENC_ENCR_ALGRTM encTypeFromInt(int i){
	        	ENC_ENCR_ALGRTM[] currents = ENC_ENCR_ALGRTM.values();
	        	for(ENC_ENCR_ALGRTM current:currents){
	        		if (current.ordinal() == i)
	        			return current;
	        	}
	        	return ENC_ENCR_ALGRTM.ENC_DES;
	        }
	    }				 /* 0 = DES, 1 = use Short Buffers
									2 = TripleDes				 */

	enum ENC_LOCAL_REMOTE { ENC_LOCAL, ENC_REMOTE }

	/**
	 * Both sync records store this type, as next_msg and as msg_type.
	 */
	enum ENC_MSG_TYPE_typ   { ENC_NONE, ENC_MSG1, ENC_MSG2, ENC_MSG3, ENC_MSG4,
		ENC_MSG_RESTART, ENC_MSG_SYNCED }
}
