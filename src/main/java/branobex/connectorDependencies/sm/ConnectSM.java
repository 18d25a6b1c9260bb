/*
 * Carries agent messages over one socket that is opened lazily, optionally wrapped in TLS and
 * optionally counted against a permit pool shared by every instance. Send splits a message into
 * header and body, encrypts the body with the key chosen by the header's SIID, connects if needed
 * and writes the frame. Receive reads a frame, decrypts its body and turns an ER message into
 * SMException. Send, Receive and closeSockets share the socket, streams and permit flag, so
 * closeSockets must run for the permit to return to the pool and for the next Send to reconnect.
 */
package branobex.connectorDependencies.sm;

import connector.common.Util;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.concurrent.Semaphore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.security.auth.x500.X500Principal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connectorDependencies.sm.EncConstants.ENC_ENCR_ALGRTM;
import branobex.tools.GeneralException;

/**
 * The connection to the agent. A message travels as "a ", its length in bytes as 8 hex digits and
 * the message; the 36 characters of the header are never encrypted, the body is where the header
 * says so. The socket is opened by the first Send after construction or closeSockets.
 */
public class ConnectSM {

	private static Log log = LogFactory.getLog(ConnectSM.class);

	/**
	 * Inside the header, characters 1 to 9 are the SIID, character 30 is the encryption type ('-',
	 * 'D' or 'T') and characters 31 and 32 are the message type, such as ER or FF.
	 */
	static final int HEADER_LENGTH = 36;
	/**
	 * The two characters "a " plus the 8 hex length digits.
	 */
	private static final int FRAME_PREFIX_LENGTH = 10;

	/** Connections open at once across all ConnectSMs, where limitNoOftrans is set. */
	private static Semaphore activeTrans;

	/**
	 * Read by Download.download: when true, an account inquiry does not ask for the account's
	 * connections.
	 */
	public boolean disableOnePhaseAggregation;

	private final String m_strHost;
	private final int m_nPort;
	private final String m_strMSCSName;
	private final String m_strMSCSType;
	private final String m_strMSCSAdmin;
	private final String m_strEncryptionType;
	private final String m_strDesKeyFileName;
	private final int m_nTimeout;
	private final boolean m_limitNoOftrans;
	private final String m_strCharset;
	private final boolean m_isSSLEnabled;
	private final int m_nConnectRetry;
	private final String m_strMaxActiveTrans;
	private final String m_strAppUserName;
	String m_strAppPassword;
	private final boolean m_disableHostnameVerification;
	private final String m_strCGCertSubject;

	private SMEncrypt m_objEncrypt;
	private Socket m_socket;
	private InputStream m_in;
	private OutputStream m_out;
	/**
	 * True only between the permit taken in connect and its release in closeSockets, so repeated
	 * closeSockets calls release at most once.
	 */
	private boolean m_holdsTrans;

	public ConnectSM(String appName, String strHost, int nPort, String strMSCSName, String strMSCSType,
			String strMSCSAdmin, String strEncrypt, String desKeyFileName, int sm_timeout, boolean limitNoOftrans,
			String ebcdicCharset, boolean isSSLEnabled, boolean disableOnePhaseAggregation,
			String smSocketConnectRetry, String strMaxActiveTrans, String appUserName, String password,
			boolean disableHostnameVerification, String cgCertSubject) throws GeneralException {
		if (Util.isNullOrEmpty(strHost)) {
			throw new GeneralException("host value was null");
		}
		// Only zero is rejected here; a port outside 0 to 65535 passes and fails later in connect
		// as "Invalid port".
		if (nPort == 0) {
			throw new GeneralException("port value was null");
		}
		if (Util.isNullOrEmpty(strMSCSName)) {
			throw new GeneralException("MscsName value was null");
		}
		if (Util.isNullOrEmpty(appUserName)) {
			throw new GeneralException("user value was null");
		}
		m_strHost = strHost;
		m_nPort = nPort;
		m_strMSCSName = strMSCSName;
		m_strMSCSType = strMSCSType;
		m_strMSCSAdmin = strMSCSAdmin;
		// Case-insensitive: "TDES" becomes 'T' and "DES" becomes 'D'. Anything else, null or
		// "None" included, becomes '-', which turns encryption off and skips the key file.
		if ("DES".equalsIgnoreCase(strEncrypt)) {
			m_strEncryptionType = "D";
		} else if ("TDES".equalsIgnoreCase(strEncrypt)) {
			m_strEncryptionType = "T";
		} else {
			m_strEncryptionType = "-";
		}
		m_strDesKeyFileName = desKeyFileName;
		// Loading the key file here makes a missing or unreadable file fail the constructor
		// instead of the first Send.
		if (!m_strEncryptionType.equals("-")) {
			try {
				m_objEncrypt = new SMEncrypt(desKeyFileName);
			} catch (IOException e) {
				throw new GeneralException(e);
			}
			if (m_objEncrypt.getDesKeyListFromMap(desKeyFileName) == null) {
				throw new GeneralException("Error in loading deskey file " + desKeyFileName);
			}
		}
		// Seconds to milliseconds, e.g. 30 gives 30000. It is used as both the connect and the
		// read timeout, where 0 means waiting without limit.
		m_nTimeout = sm_timeout * 1000;
		m_limitNoOftrans = limitNoOftrans;
		// An unknown charset name throws from Charset.forName here; a known one is stored by its
		// canonical name.
		m_strCharset = Util.isNullOrEmpty(ebcdicCharset) ? "UTF-8" : Charset.forName(ebcdicCharset).name();
		m_isSSLEnabled = isSSLEnabled;
		this.disableOnePhaseAggregation = disableOnePhaseAggregation;
		// Extra attempts after the first: "1" gives two connect attempts, and a non-numeric value
		// throws NumberFormatException.
		m_nConnectRetry = Util.isNullOrEmpty(smSocketConnectRetry) ? 0 : Integer.parseInt(smSocketConnectRetry.trim());
		m_strMaxActiveTrans = strMaxActiveTrans;
		m_strAppUserName = appUserName;
		m_strAppPassword = password;
		m_disableHostnameVerification = disableHostnameVerification;
		m_strCGCertSubject = cgCertSubject;
	}

	/**
	 * Sends a frame as the callers build it: "a ", 8 hex digits and the message. The length is
	 * counted again in bytes after the body is encrypted.
	 */
	public void Send(String strFrame) throws IOException {
		// The frame's own length digits are dropped and recounted below. msg must hold at least 31
		// characters for the encryption type to be read.
		String msg = strFrame.substring(FRAME_PREFIX_LENGTH);
		String siid = msg.substring(1, 10);
		char encType = msg.charAt(30);
		byte[] header = msg.substring(0, Math.min(HEADER_LENGTH, msg.length())).getBytes(m_strCharset);
		byte[] body = msg.length() > HEADER_LENGTH ? msg.substring(HEADER_LENGTH).getBytes(m_strCharset) : new byte[0];
		// A message with no body beyond the header goes out in clear, whatever its encryption
		// type.
		if (encType != '-' && body.length > 0) {
			body = m_objEncrypt.EncryptString(body, getKey(siid), algorithm(encType));
			if (body == null) {
				throw new IOException("Failed to encrypt the message of SIID " + siid);
			}
		}
		// Connecting after encryption means a failed encryption neither opens a socket nor takes a
		// permit.
		if (m_socket == null) {
			connect();
		}
		// Counts bytes after encryption: a 36-byte header and a 24-byte encrypted body give 60,
		// hex 3C, padded to 8 digits.
		byte[] prefix = ("a " + SMConstants.ConvertToHexString(header.length + body.length, 8)).getBytes(m_strCharset);
		// The buffered stream lets the prefix, header and body leave together at the flush.
		m_out.write(prefix);
		m_out.write(header);
		m_out.write(body);
		m_out.flush();
		// Once an FF message of a SIID is written, that SIID's key is removed from the encryption
		// map.
		if (msg.startsWith("FF", 31) && m_objEncrypt != null) {
			m_objEncrypt.removeKeyFromMap(siid);
		}
	}

	/**
	 * Reads the next frame and returns its message, decrypted. An error message of the agent is
	 * thrown as SMException with its text.
	 */
	public String Receive() throws IOException, SMException {
		if (m_in == null) {
			throw new IOException("Connection with Connector Gateway broken");
		}
		// Drops the "a " of the 10-byte prefix and reads the remaining 8 characters as hex, e.g.
		// "a 0000003C" gives 60 bytes to read.
		int length = Integer.parseInt(new String(readFully(FRAME_PREFIX_LENGTH), m_strCharset).substring(2), 16);
		byte[] data = readFully(length);
		// A message shorter than 36 bytes is all header, with an empty body.
		String header = new String(data, 0, Math.min(HEADER_LENGTH, length), m_strCharset);
		byte[] body = Arrays.copyOfRange(data, Math.min(HEADER_LENGTH, length), length);
		char encType = header.charAt(30);
		if (encType != '-' && body.length > 0) {
			body = m_objEncrypt.DecryptString(body, getKey(header.substring(1, 10)), algorithm(encType));
		}
		String strBody = new String(body, m_strCharset);
		// The ER check comes after decryption so the SMException carries the readable text.
		if (header.startsWith("ER", 31)) {
			throw new SMException(strBody);
		}
		// Callers index into the returned string by header position, as at 31 for the message
		// type.
		return header + strBody;
	}

	/**
	 * Leaves the object ready to reconnect on the next Send; a close error is only logged.
	 */
	public void closeSockets() {
		try {
			if (m_socket != null) {
				m_socket.close();
			}
		} catch (IOException e) {
			log.warn("Closing the socket failed: " + e.getMessage(), e);
		} finally {
			m_socket = null;
			m_in = null;
			m_out = null;
			if (m_holdsTrans) {
				m_holdsTrans = false;
				activeTrans.release();
			}
		}
	}

	private void connect() throws IOException {
		// The first instance to connect with the limit on creates the fair semaphore from its own
		// maximum, e.g. "5" allows five open connections at once; later instances' maximum is not
		// read. acquireUninterruptibly blocks until a permit is free.
		if (m_limitNoOftrans) {
			synchronized (ConnectSM.class) {
				if (activeTrans == null) {
					activeTrans = new Semaphore(Integer.parseInt(m_strMaxActiveTrans.trim()), true);
				}
			}
			activeTrans.acquireUninterruptibly();
			m_holdsTrans = true;
		}
		IOException lastError = null;
		// Runs at most m_nConnectRetry + 1 attempts and stops at the first success, since m_socket
		// is then set.
		for (int attempt = 0; attempt <= m_nConnectRetry && m_socket == null; attempt++) {
			Socket socket = new Socket();
			try {
				socket.connect(new InetSocketAddress(m_strHost, m_nPort), m_nTimeout);
				socket.setSoTimeout(m_nTimeout);
				if (m_isSSLEnabled) {
					socket = startTLS(socket);
				}
				m_in = socket.getInputStream();
				m_out = new BufferedOutputStream(socket.getOutputStream());
				m_socket = socket;
			} catch (IllegalArgumentException e) {
				socket.close();
				closeSockets();
				throw new IOException("Invalid port " + m_nPort + ". Please check the port configured", e);
			} catch (UnknownHostException e) {
				lastError = new IOException("Unknown host " + m_strHost + ". Please check the host name and port configured", e);
				socket.close();
			} catch (IOException e) {
				lastError = e;
				socket.close();
			}
		}
		// After the last failed attempt the permit is returned and the last error is thrown.
		if (m_socket == null) {
			closeSockets();
			throw lastError;
		}
	}

	/**
	 * Layers TLS over the already connected socket; autoClose true means closing the TLS socket
	 * also closes the plain one.
	 */
	private Socket startTLS(Socket plain) throws IOException {
		SSLContext context;
		try {
			context = SSLContext.getDefault();
		} catch (Exception e) {
			throw new IOException("No TLS context: " + e.getMessage(), e);
		}
		SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(plain, m_strHost, m_nPort, true);
		// HTTPS endpoint identification checks the host name against the server certificate during
		// the handshake.
		if (!m_disableHostnameVerification) {
			SSLParameters params = socket.getSSLParameters();
			params.setEndpointIdentificationAlgorithm("HTTPS");
			socket.setSSLParameters(params);
		}
		socket.startHandshake();
		// When a subject is configured, the leaf certificate's subject must equal it, compared as
		// X500Principal names rather than as strings.
		if (Util.isNotNullOrEmpty(m_strCGCertSubject)) {
			X509Certificate cert = (X509Certificate) socket.getSession().getPeerCertificates()[0];
			if (!cert.getSubjectX500Principal().equals(new X500Principal(m_strCGCertSubject))) {
				socket.close();
				throw new SSLPeerUnverifiedException("peer not authenticated");
			}
		}
		return socket;
	}

	/**
	 * A single read may return fewer bytes than asked, so it loops; end of stream before length
	 * bytes is reported as a broken connection.
	 */
	private byte[] readFully(int length) throws IOException {
		byte[] data = new byte[length];
		int read = 0;
		while (read < length) {
			int n = m_in.read(data, read, length - read);
			if (n < 0) {
				throw new IOException("Connection with Connector Gateway broken");
			}
			read += n;
		}
		return data;
	}

	/**
	 * Picks the SIID's key using the key list of the file given to the constructor.
	 */
	private ENC_SYNC_DTLS_rec_typ getKey(String siid) {
		return m_objEncrypt.getKeyFromMap(siid, m_objEncrypt.getDesKeyListFromMap(m_strDesKeyFileName), m_strCharset);
	}

	/**
	 * 'T' selects triple DES; every other type, 'D' included, selects DES.
	 */
	static ENC_ENCR_ALGRTM algorithm(char encType) {
		return encType == 'T' ? ENC_ENCR_ALGRTM.ENC_TDES : ENC_ENCR_ALGRTM.ENC_DES;
	}

	public String GetEncryptionType() {
		return m_strEncryptionType;
	}

	public String GetMSCSName() {
		return m_strMSCSName;
	}

	public String GetMSCSType() {
		return m_strMSCSType;
	}

	public String GetMSCSAdmin() {
		return m_strMSCSAdmin;
	}

	public String getM_strAppUserName() {
		return m_strAppUserName;
	}

	public String getM_strAppPassword() {
		return m_strAppPassword;
	}

	public String getEbcdicCharset() {
		return m_strCharset;
	}
}
