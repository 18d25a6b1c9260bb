package branobex.connectorDependencies.sm;

import connector.common.logging.Untraced;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import branobex.connectorDependencies.sm.EncConstants.ENC_ENCR_ALGRTM;
import branobex.connectorDependencies.sm.EncConstants.ENC_ERR_CODE_typ;

/**
 * DES and triple-DES encryption of message bodies with the keys of a key file. Each method returns
 * 0, or a non-zero code with err.err_code and err.err_msg set.
 */
@Untraced
public class Encryption {

	private static final byte[] ZERO_IV = new byte[EncConstants.ENC_DES_KEY_LEN];

	/**
	 * Reads the key file: the number of keys as 4 decimal digits, then that many keys of 16 hex
	 * digits each. White space between the items is skipped.
	 */
	public long ENC_init_keys(String fileName, ENC_KEYS_rec_typ keyList, ENC_ERR_rec_typ err) {
		String text;
		try {
			text = new String(Files.readAllBytes(Paths.get(fileName)), StandardCharsets.US_ASCII).replaceAll("\\s", "");
		} catch (IOException e) {
			return fail(err, ENC_ERR_CODE_typ.ENC_IO_OPEN_ERR, "Cannot read the key file " + fileName + ": " + e);
		}
		try {
			int numKeys = Integer.parseInt(text.substring(0, EncConstants.ENC_NUM_KEYS_STR_LEN));
			if (numKeys < EncConstants.ENC_DES_MIN_KEYS || numKeys > EncConstants.ENC_DES_MAX_KEYS
					|| text.length() != EncConstants.ENC_NUM_KEYS_STR_LEN + numKeys * EncConstants.ENC_HEX_DES_KEY_LEN) {
				return fail(err, ENC_ERR_CODE_typ.ENC_FILE_CORRUPT, "The key file " + fileName + " is corrupt");
			}
			keyList.initializeKeyHolder(numKeys);
			int pos = EncConstants.ENC_NUM_KEYS_STR_LEN;
			for (int i = 0; i < numKeys; i++) {
				for (int j = 0; j < EncConstants.ENC_DES_KEY_LEN; j++, pos += 2) {
					keyList.des_key[i][j] = Integer.parseInt(text.substring(pos, pos + 2), 16);
				}
			}
		} catch (RuntimeException e) {
			return fail(err, ENC_ERR_CODE_typ.ENC_FILE_CORRUPT, "The key file " + fileName + " is corrupt: " + e);
		}
		return EncConstants.ESA_OK;
	}

	/**
	 * Selects the key of a SIID: key number (sum of the SIID's unsigned bytes) mod the number of
	 * keys, and the two keys after it, for 24 bytes of key data.
	 */
	public long ENC_init_key(byte[] siid, int len, boolean internal, ENC_KEYS_rec_typ keyList,
			ENC_SYNC_DTLS_rec_typ key, ENC_ERR_rec_typ err) {
		if (keyList == null || keyList.num_keys < EncConstants.ENC_DES_MIN_KEYS) {
			return fail(err, ENC_ERR_CODE_typ.ENC_INITKX_FAIL, "No keys are loaded");
		}
		int sum = 0;
		for (int i = 0; i < len; i++) {
			sum += siid[i] & 0xFF;
		}
		key.kid = sum % keyList.num_keys;
		for (int k = 0; k < 3; k++) {
			int[] desKey = keyList.des_key[(key.kid + k) % keyList.num_keys];
			for (int j = 0; j < EncConstants.ENC_DES_KEY_LEN; j++) {
				key.key_data[k * EncConstants.ENC_DES_KEY_LEN + j] = (byte) desKey[j];
			}
		}
		key.internal_key = internal;
		key.is_des = true;
		key.active = true;
		return EncConstants.ESA_OK;
	}

	/**
	 * DES: the key number as 4 ASCII digits, then the data in DES/CFB8. TDES: in DESede/CBC, the
	 * data's length and CRC32 (8 bytes each), the data, and zeros up to outLen.
	 */
	public long ENC_encr(ENC_SYNC_DTLS_rec_typ key, byte[] in, int inLen, ENC_ENCR_ALGRTM algorithm, byte[] out,
			int outLen, ENC_ERR_rec_typ err) {
		try {
			if (algorithm == ENC_ENCR_ALGRTM.ENC_DES) {
				if (outLen < inLen + EncConstants.ENC_NUM_KEYS_STR_LEN || out.length < outLen) {
					return fail(err, ENC_ERR_CODE_typ.ENC_OUTBUF_SMALL, "Output buffer too small");
				}
				byte[] kid = SMConstants.ConvertToIntString(key.kid, EncConstants.ENC_NUM_KEYS_STR_LEN)
						.getBytes(StandardCharsets.US_ASCII);
				System.arraycopy(kid, 0, out, 0, kid.length);
				cipher(Cipher.ENCRYPT_MODE, key, algorithm).doFinal(in, 0, inLen, out, kid.length);
			} else {
				int plainLen = EncConstants.ENC_BUFLEN_SIZE + EncConstants.CHECKSUM_LEN + inLen;
				if (outLen < plainLen || outLen % 16 != 0 || out.length < outLen) {
					return fail(err, ENC_ERR_CODE_typ.ENC_OUTBUF_SMALL, "Output buffer too small");
				}
				ByteBuffer plain = ByteBuffer.allocate(outLen);
				plain.putLong(inLen).putLong(crc(in, inLen)).put(in, 0, inLen);
				cipher(Cipher.ENCRYPT_MODE, key, algorithm).doFinal(plain.array(), 0, outLen, out, 0);
			}
		} catch (Exception e) {
			return fail(err, ENC_ERR_CODE_typ.ENC_FUNC_FAIL, "Encryption failed: " + e);
		}
		return EncConstants.ESA_OK;
	}

	/**
	 * Reverses ENC_encr. DES checks the key number, TDES the length against maxLen and the CRC32.
	 */
	public long ENC_decr(ENC_SYNC_DTLS_rec_typ key, byte[] in, int inLen, ENC_ENCR_ALGRTM algorithm, MsgObject out,
			int maxLen, ENC_ERR_rec_typ err) {
		try {
			if (algorithm == ENC_ENCR_ALGRTM.ENC_DES) {
				String kid = new String(in, 0, EncConstants.ENC_NUM_KEYS_STR_LEN, StandardCharsets.US_ASCII);
				if (!kid.equals(SMConstants.ConvertToIntString(key.kid, EncConstants.ENC_NUM_KEYS_STR_LEN))) {
					return fail(err, ENC_ERR_CODE_typ.ENC_DECR_INVL_KEY, "The data was encrypted with key " + kid);
				}
				out.data = cipher(Cipher.DECRYPT_MODE, key, algorithm).doFinal(in, EncConstants.ENC_NUM_KEYS_STR_LEN,
						inLen - EncConstants.ENC_NUM_KEYS_STR_LEN);
			} else {
				ByteBuffer plain = ByteBuffer.wrap(cipher(Cipher.DECRYPT_MODE, key, algorithm).doFinal(in, 0, inLen));
				long len = plain.getLong();
				long checksum = plain.getLong();
				if (len < 0 || len > maxLen) {
					return fail(err, ENC_ERR_CODE_typ.ENC_DECR_ORIGLEN, "The decrypted length " + len + " is invalid");
				}
				byte[] data = Arrays.copyOfRange(plain.array(), plain.position(), plain.position() + (int) len);
				if (crc(data, data.length) != checksum) {
					return fail(err, ENC_ERR_CODE_typ.ENC_DECR_AUTH_FAIL, "The checksum of the decrypted data does not match");
				}
				out.data = data;
			}
		} catch (Exception e) {
			return fail(err, ENC_ERR_CODE_typ.ENC_FUNC_FAIL, "Decryption failed: " + e);
		}
		return EncConstants.ESA_OK;
	}

	private static Cipher cipher(int mode, ENC_SYNC_DTLS_rec_typ key, ENC_ENCR_ALGRTM algorithm) throws Exception {
		boolean des = algorithm == ENC_ENCR_ALGRTM.ENC_DES;
		Cipher cipher = Cipher.getInstance(des ? "DES/CFB8/NoPadding" : "DESede/CBC/NoPadding");
		int keyLen = des ? EncConstants.ENC_DES_KEY_LEN : 3 * EncConstants.ENC_DES_KEY_LEN;
		cipher.init(mode, new SecretKeySpec(key.key_data, 0, keyLen, des ? "DES" : "DESede"), new IvParameterSpec(ZERO_IV));
		return cipher;
	}

	private static long crc(byte[] data, int len) {
		CRC32 crc = new CRC32();
		crc.update(data, 0, len);
		return crc.getValue();
	}

	private static long fail(ENC_ERR_rec_typ err, ENC_ERR_CODE_typ code, String msg) {
		err.err_code = code;
		err.err_msg = msg;
		return code.ordinal();
	}
}
