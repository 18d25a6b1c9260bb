package branobex.connectorDependencies.sm;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connectorDependencies.sm.EncConstants.ENC_ENCR_ALGRTM;

public class SMEncrypt{

	private static Log log = LogFactory.getLog(SMEncrypt.class);
	private static ConcurrentHashMap<String,ENC_KEYS_rec_typ> _desKeyMap = null;
	
	/*
	 * Caches the key selected for each SIID, so that a reused SIID
	 * does not need a new key selection.
	 */
	private static ConcurrentHashMap<String,ENC_SYNC_DTLS_rec_typ> _keyMap;
	
	/**
	 * Create SMEncrypt instance
	 */
	public SMEncrypt(){
		synchronized(SMEncrypt.class) {
			if(_desKeyMap == null) {
				_desKeyMap = new ConcurrentHashMap<String,ENC_KEYS_rec_typ>();
			
				if(_keyMap == null) {
					_keyMap = new ConcurrentHashMap<String,ENC_SYNC_DTLS_rec_typ>();
				}
			}
		}
	}

	/**
	 * Create SMEncrypt instance and load key file
	 */
	public SMEncrypt(String desKeyFileName)throws FileNotFoundException{
		synchronized(SMEncrypt.class) {
			if(_desKeyMap == null) {
				_desKeyMap = new ConcurrentHashMap<String,ENC_KEYS_rec_typ>();
			
				if(_keyMap == null) {
					_keyMap = new ConcurrentHashMap<String,ENC_SYNC_DTLS_rec_typ>();
				}
			}
		}
		loadDesKeyFile(desKeyFileName);
	}
	
	/**
	 * loadDesKeyFile
	 * This method loads the des key file
	 * It just initializes the key structure, it does not generate any key. It is a prerequisite for key generation
	 * @param desKeyFileName
	 * @return ENC_KEYS_rec_typ
	 * @throws FileNotFoundException
	 */
	public ENC_KEYS_rec_typ loadDesKeyFile(String desKeyFileName) throws FileNotFoundException{	
		ENC_KEYS_rec_typ keyList = null;
			
		if(_desKeyMap.size() < 0)
			keyList = _desKeyMap.get(desKeyFileName);
		if(keyList != null) {
			return keyList;
		}
		else {
			try {
				if(desKeyFileName != null && !"".equals(desKeyFileName.trim())) {
					File KeyFile = new File(desKeyFileName);
					if(!KeyFile.exists()) {
						FileNotFoundException fnfe = new FileNotFoundException("The encryption key file " + desKeyFileName + " does not exists. Please check the file name");
						if(log.isErrorEnabled())
							log.error(fnfe.getMessage());
						throw fnfe;
					}
				}
				else {
					throw new FileNotFoundException("The encryption key file does not exists. Please check the file name");
				}
			}
			catch(FileNotFoundException fne) {
				if(log.isErrorEnabled())
					log.error(fne.getMessage(), fne);
				throw fne;
			}
				
			keyList = Init(desKeyFileName);
			if(keyList != null)
				addDesKeyListToMap(desKeyFileName,keyList);
			else
				if(log.isErrorEnabled())
					log.error("Error in loading deskey file");
		}
		return keyList;
	}
	
	/**
	 * addDesKeyListToMap
	 * This utility method adds the deskey list corresponding to a key 
	 * map file to the map for further retrievals
	 * @param desKeyFileName
	 * @param keyList
	 */
	public void addDesKeyListToMap(String desKeyFileName,ENC_KEYS_rec_typ keyList) {
		if(_desKeyMap != null && desKeyFileName != null) {
			synchronized(_desKeyMap) {
				_desKeyMap.put(desKeyFileName,keyList);
			}
		}
	}
	
	/**
	 * getDesKeyListFromMap
	 * This utility method returns the deskeyList corresponding to a key 
	 * map file
	 * @param desKeyFileName
	 * @return ENC_KEYS_rec_typ
	 */
	public ENC_KEYS_rec_typ getDesKeyListFromMap(String desKeyFileName) {
		ENC_KEYS_rec_typ keyList = null;
		if(_desKeyMap != null && desKeyFileName != null) {
			keyList = _desKeyMap.get(desKeyFileName);
		}
		return keyList;
	}
	
	/**
	 * getKeyFromMap
	 * This utility method returns the ENC_SYNC_DTLS structure which contains
	 * the specific key that is used to encrypt/decrypt the specifed SIID
	 * @param SIID
	 * @return ENC_SYNC_DTLS_rec_typ
	 */
	public ENC_SYNC_DTLS_rec_typ getKeyFromMap(String SIID, ENC_KEYS_rec_typ keyList,String encoding) {
		byte[] bSIID = null;
		Charset ch = Charset.availableCharsets().get(encoding);
		ENC_SYNC_DTLS_rec_typ key = null;
		
		if(_keyMap != null && keyList != null) {
			
			if(isSIIDInMap(SIID)) {
				key = _keyMap.get(SIID);
			}
			else {
				try {
					bSIID = SIID.getBytes(ch.name());
				} catch (UnsupportedEncodingException e) {
					
					if(log.isWarnEnabled()) {
						log.warn(e.getMessage(), e);
					}
				}
				if(bSIID != null) {
					key = SelectKey(bSIID,keyList);
					if (log.isDebugEnabled()) {
						log.debug("Key returned is "+key);
					}
					if(key != null) {
						synchronized(_keyMap) {
							_keyMap.put(SIID,key);
						}
					}
				}
			}
		}
		return key;
	}
	
	/**
	 * isSIIDInMap
	 * This method returns true if the Key specific to SIID is available in the map
	 * @param SIID
	 * @return boolean
	 */
	public boolean isSIIDInMap(String SIID) {
		boolean result = false;
		
		if(_keyMap != null && SIID != null)
			result = _keyMap.containsKey(SIID);
		
		return result;
	}
	
	/**
	 * removeKeyFromMap
	 * This method removes the key corresponding to the  SIID from the map
	 * @param SIID
	 * @return boolean
	 */
	public boolean removeKeyFromMap(String SIID) {
		boolean result = false;
		
		if(_keyMap != null)
			if(isSIIDInMap(SIID)) {
				synchronized(_keyMap) {
					_keyMap.remove(SIID);
					result = true;
				}
			}
		return result;
	}
	
	/**
	 * Init
	 * This function initializes keylist structure by using des key file
	 * This does not generate any keys
	 * @param fileName - It is the name of the key file
	 * @return ENC_KEYS_rec_typ 
	 */
	public ENC_KEYS_rec_typ  Init(String fileName)
	{
	 Encryption enc;
	 ENC_KEYS_rec_typ keyList;
	 ENC_ERR_rec_typ err;
	 long retCode;
	 
	 enc = new   Encryption();
	 keyList = new ENC_KEYS_rec_typ();
	 err = new ENC_ERR_rec_typ();
	 
	retCode = enc.ENC_init_keys(fileName,
			keyList, err);
	
	if(retCode != 0)
	{
		if(log.isErrorEnabled())
			log.error(err.getErrorMsg());
		
	// In case of error, send null for the next operation(s)
		keyList = null;
	}
	return keyList;
	
	}
	
	/**
	 * SelectKey
	 * This function selects the key for the given SIID from the key list.
	 * @param SIID - The SIID bytes
	 * @param keyList - The key list loaded from the key file
	 * @return ENC_SYNC_DTLS_rec_typ 
	 */
	public ENC_SYNC_DTLS_rec_typ  SelectKey(byte[] SIID, ENC_KEYS_rec_typ keyList)
	{
	 Encryption enc;
	 ENC_ERR_rec_typ err;
	 ENC_SYNC_DTLS_rec_typ key;
	 long retCode;

	enc = new Encryption();
		err = new ENC_ERR_rec_typ();
		key = new ENC_SYNC_DTLS_rec_typ();

		retCode = enc.ENC_init_key(SIID, SIID.length, true, keyList,
				key, err);

		if (retCode != 0) {
			if(log.isErrorEnabled())
				log.error(err.getErrorMsg());
			// In case of error, send null for the next operation(s)
			key = null;
		}

		return key;
	 
   }
	
	/** This function encrypts the given byte array and returns a newly allocated buffer
	 *  with the encrypted data, or null on error.
	 * @param origStr = Buffer which has the data to be encrypted
	 * @param key = The key to be used for encryption. This can be obtained by callng SelectKey
	 * @param encType = The type of encryption to be used - TDES or DES */
	public byte[] EncryptString(byte[] origStr,ENC_SYNC_DTLS_rec_typ key, ENC_ENCR_ALGRTM encType)
	{
	 Encryption enc;
	 ENC_ERR_rec_typ err;
	 long retCode;
	 byte[] encryptedData = null;
	 
	   enc = new Encryption();
	   err = new ENC_ERR_rec_typ();
	   
	   int len = getRequiredEncryptedBufferLen(origStr, encType);
	   
		if (len == -1) {
			if(log.isErrorEnabled())
				log.error("Invalid encryption type. Stopping encryption");
		} else {
			encryptedData = new byte[len];
			retCode = enc.ENC_encr(key, origStr, origStr.length, encType,
					encryptedData, encryptedData.length, err);

			if (retCode != 0) {
			// In case of error, send null for the next operation(s)
				encryptedData = null;
				if(log.isErrorEnabled())
					log.error(err.getErrorMsg());
			}
		}
		return encryptedData;
	 
	}
	
/** This function decrypts the given byte array and returns the decrypted data.
 * @param encBytes = Buffer which has the data to be decrypted
 * @param key = The key to be used for decryption. This SHOULD BE THE SAME KEY USED TO ENCRYPT THE ORIGINAL DATA
 * @param encType = The type of encryption originally used for this data - TDES or DES
 * @throws SMException if the decryption fails */
	public byte[] DecryptString(byte[] encBytes,ENC_SYNC_DTLS_rec_typ key, ENC_ENCR_ALGRTM encType) throws SMException
	{
	 Encryption enc;
	 ENC_ERR_rec_typ err;
	 long retCode;
	 byte[] encryptedData = null;
	 
	    enc = new Encryption();
	    err = new ENC_ERR_rec_typ();
	    
	   int len = getRequiredDecryptedBufferLen(encBytes, encType);
	   
		if (len == -1) {
			if(log.isErrorEnabled())
				log.error("Invalid encryption type. Stopping decryption");
		} else {

			MsgObject decryptedData = new MsgObject();
			retCode = enc.ENC_decr(key, encBytes, encBytes.length, encType,
					decryptedData, len, err);

			if (retCode != 0) {
			// In case of error, send null for the next operation(s)
				decryptedData = null;
				String errorMsg = "Failed to decrypt data. Check the encryption settings before retrying the operation. One possible reason could be that there is a mismatch in the encryption key file used";
				SMException smex = new SMException(errorMsg);
				if(log.isErrorEnabled())
					log.error(smex.getMessage());
				throw smex;
			}

			encryptedData = decryptedData.data;
		}
		return encryptedData;
	 
	}

	/** Helper functions which tells the caller the buffer size needed for the encrypted buf */
	private int getRequiredEncryptedBufferLen(byte[] inputBuffer, ENC_ENCR_ALGRTM encType)
	{
		int len;
		if(encType == ENC_ENCR_ALGRTM.ENC_DES)
			len = inputBuffer.length + EncConstants.ENC_NUM_KEYS_STR_LEN;
		else if(encType == ENC_ENCR_ALGRTM.ENC_TDES)
		{
			if( ((inputBuffer.length + EncConstants.ENC_BUFLEN_SIZE + EncConstants.CHECKSUM_LEN)%16) == 0)
				// don't pad if already a multiple of blocksize
				len =  inputBuffer.length + EncConstants.ENC_BUFLEN_SIZE + EncConstants.CHECKSUM_LEN;
			else
			{
				int padLen = (16 -  ((inputBuffer.length + EncConstants.ENC_BUFLEN_SIZE + EncConstants.CHECKSUM_LEN)%16) );
				len = inputBuffer.length + EncConstants.ENC_BUFLEN_SIZE + EncConstants.CHECKSUM_LEN + padLen;
			}				
		}
		else
			len = -1;
		return len;
	}
	
	/** Helper function which tells the caller the buffer size needed for the decrypted buf */
	private int getRequiredDecryptedBufferLen(byte[] inputBuffer, ENC_ENCR_ALGRTM encType)
	{
		 int len;
		 if(encType == ENC_ENCR_ALGRTM.ENC_DES)
				len = inputBuffer.length - EncConstants.ENC_NUM_KEYS_STR_LEN;
		 else if(encType == ENC_ENCR_ALGRTM.ENC_TDES)
				len = inputBuffer.length - EncConstants.ENC_BUFLEN_SIZE - EncConstants.CHECKSUM_LEN;
		 else
			 	len = -1;
		 return len;
				
	}

}
