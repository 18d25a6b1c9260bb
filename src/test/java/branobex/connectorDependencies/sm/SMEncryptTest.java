/*
 * Checks SMEncrypt's DES and triple-DES round trip with a key chosen from a generated key file. It
 * also checks that data encrypted under another key file does not decrypt, and how a missing or
 * corrupt key file is reported.
 */
package branobex.connectorDependencies.sm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import branobex.connectorDependencies.sm.EncConstants.ENC_ENCR_ALGRTM;

class SMEncryptTest {

	@TempDir
	Path dir;

	private final byte[] message = "00400000050300AGROUP01 with some body text".getBytes(StandardCharsets.UTF_8);

	/**
	 * Loads the key file and selects a key with the same fixed selector bytes, so keys from
	 * different files differ only by the file contents.
	 */
	private ENC_SYNC_DTLS_rec_typ key(String keyFile) throws Exception {
		SMEncrypt encrypt = new SMEncrypt(keyFile);
		return encrypt.SelectKey("123456789".getBytes(StandardCharsets.UTF_8), encrypt.getDesKeyListFromMap(keyFile));
	}

	@Test
	void encryptsAndDecryptsWithDesAndTripleDes() throws Exception {
		String keyFile = TestSupport.keyFile(dir, "keys", 5);
		ENC_SYNC_DTLS_rec_typ key = key(keyFile);
		SMEncrypt encrypt = new SMEncrypt();
		// The same key serves both algorithms.
		for (ENC_ENCR_ALGRTM algorithm : new ENC_ENCR_ALGRTM[] { ENC_ENCR_ALGRTM.ENC_DES, ENC_ENCR_ALGRTM.ENC_TDES }) {
			byte[] encrypted = encrypt.EncryptString(message, key, algorithm);
			// The plain body text must not appear in the encrypted bytes.
			assertFalse(new String(encrypted, StandardCharsets.ISO_8859_1).contains("with some body"));
			assertArrayEquals(message, encrypt.DecryptString(encrypted, key, algorithm));
		}
		// Triple-DES output length is a multiple of 16.
		assertEquals(0, encrypt.EncryptString(message, key, ENC_ENCR_ALGRTM.ENC_TDES).length % 16);
	}

	@Test
	void failsToDecryptWhatAnotherKeyFileEncrypted() throws Exception {
		SMEncrypt encrypt = new SMEncrypt();
		ENC_SYNC_DTLS_rec_typ ours = key(TestSupport.keyFile(dir, "ours", 5));
		ENC_SYNC_DTLS_rec_typ theirs = key(TestSupport.keyFile(dir, "theirs", 7));
		for (ENC_ENCR_ALGRTM algorithm : new ENC_ENCR_ALGRTM[] { ENC_ENCR_ALGRTM.ENC_DES, ENC_ENCR_ALGRTM.ENC_TDES }) {
			byte[] encrypted = encrypt.EncryptString(message, theirs, algorithm);
			// Decrypting with the other file's key throws SMException instead of returning wrong
			// bytes.
			assertThrows(SMException.class, () -> encrypt.DecryptString(encrypted, ours, algorithm));
		}
	}

	@Test
	void refusesAMissingOrCorruptKeyFile() throws Exception {
		// A missing file fails in the constructor with FileNotFoundException.
		assertThrows(FileNotFoundException.class, () -> new SMEncrypt(dir.resolve("missing").toString()));
		Path corrupt = Files.writeString(dir.resolve("corrupt"), "0003 0123456789ABCDEF");
		// A corrupt file makes loadDesKeyFile return null rather than throw.
		assertNull(new SMEncrypt().loadDesKeyFile(corrupt.toString()));
	}
}
