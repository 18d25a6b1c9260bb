package branobex.connectorDependencies.sm;

import connector.common.Util;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.ConnectorException;
import branobex.object.Application;
import branobex.object.Schema;

/**
 * Steps that the requests share: the header, the fields and pairs of a body, one transaction
 * (start service, one request, its answer, end of transaction) and the parsing of an answer.
 */
public class SMCommon {

	private static Log log = LogFactory.getLog(SMCommon.class);

	/** The lowest agent version, dots stripped, that serves roles and sources. */
	static final int MIN_AGENT_VERSION_FOR_ROLE_AND_SOURCE = 4000;

	/** Between the values of a multi-valued pair, and between the columns of one value. */
	static final String VALUE_DELIMITER = String.valueOf((char) 1);
	static final String COLUMN_DELIMITER = String.valueOf((char) 2);

	/** An inquiry's seven one-character fields after the connections flag, then its "000". */
	private static final String INQUIRY_FIELDS = "001\\001\\001\\001\\001\\001\\000";

	public static String createCommonAndApplicationHeader(String service, String siid, int seqNo,
			boolean endOfTransaction, String encType, String msgType, int recordNo) {
		return service + siid + SMConstants.ConvertToIntString(seqNo, 6) + SMConstants.strDataCenterID
				+ (endOfTransaction ? "E" : SMConstants.strAppID) + SMConstants.strWorkstationID
				+ SMConstants.strWorkstationUserID + "T" + encType + msgType + SMConstants.ConvertToIntString(recordNo, 3);
	}

	/**
	 * Returns the application's attribute, or null where it has none. A value of another class than
	 * type's throws ConnectorException.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getAttribute(Application app, String name, T type) throws ConnectorException {
		Object value = app.getAttributeValue(name);
		if (value != null && !type.getClass().isInstance(value)) {
			throw new ConnectorException("The attribute " + name + " must be a " + type.getClass().getSimpleName()
					+ " but is a " + value.getClass().getSimpleName());
		}
		return (T) value;
	}

	public static boolean isRoleAndSourceTypeSupportedForAgent(String clientId) {
		return Util.isNotNullOrEmpty(clientId) && Integer.parseInt(clientId) >= MIN_AGENT_VERSION_FOR_ROLE_AND_SOURCE;
	}

	/**
	 * Parses an object answer: SP_SIID, SP_Exist (the status), SP_ActualMsg where there is a
	 * message, then each pair, a list where the pair is multi-valued.
	 */
	public static Map<String, Object> parseResponse(byte[] answer, Schema schema, String encoding, Application app)
			throws Exception {
		Map<String, Object> result = new HashMap<String, Object>();
		Reader reader = new Reader(answer, encoding);
		result.put(SMConstants.SP_SIID, reader.text(ConnectSM.HEADER_LENGTH).substring(1, 10));
		if (!reader.more()) {
			return result;
		}
		reader.hex(4);
		result.put("SP_Exist", reader.text(1));
		String message = reader.field();
		if (!message.isEmpty()) {
			result.put("SP_ActualMsg", message);
		}
		String separator = multiColumnSeparator(app);
		for (int count = reader.hex(3); count > 0; count--) {
			String[] pair = reader.pair();
			String value = pair[2].replace(COLUMN_DELIMITER, separator);
			if (pair[0].equals("1B") || (schema != null && schema.isMultiValued(pair[1]))) {
				result.put(pair[1], value.isEmpty() ? new ArrayList<String>()
						: new ArrayList<String>(Arrays.asList(value.split(VALUE_DELIMITER))));
			} else {
				result.put(pair[1], value);
			}
		}
		return result;
	}

	/** A field: its length in bytes as 3 hex digits, then its text. */
	static String field(String value, String encoding) throws UnsupportedEncodingException {
		return SMConstants.ConvertToHexString(value.getBytes(encoding).length, 3) + value;
	}

	/** An inquiry's fixed fields for a name or mask, asking for an account's connections or not. */
	static String inquiry(String name, boolean connections, String encoding) throws UnsupportedEncodingException {
		return field(name, encoding) + (connections ? "001Y" : "001\\") + INQUIRY_FIELDS;
	}

	/**
	 * The pair count and the pairs. Values of keys that the schema calls multi-valued are joined,
	 * and their columns split by the application's multiColumnSeperator, except for keys in
	 * withoutColumns.
	 */
	static String pairs(Map<String, ?> attributes, Schema schema, Application app, String encoding,
			List<String> withoutColumns) throws Exception {
		StringBuilder pairs = new StringBuilder(SMConstants.ConvertToHexString(attributes.size(), 3));
		String separator = multiColumnSeparator(app);
		for (Map.Entry<String, ?> entry : attributes.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			if (schema != null && schema.isMultiValued(key)) {
				List<?> values = value instanceof List ? (List<?>) value
						: Arrays.asList(value == null ? new String[0] : String.valueOf(value).split("\n"));
				List<String> joined = new ArrayList<String>();
				for (Object each : values) {
					String text = (String) each;
					if (Util.isNotNullOrEmpty(text)) {
						joined.add(withoutColumns.contains(key) ? text : text.replace(separator, COLUMN_DELIMITER));
					}
				}
				pairs.append(pair("1B", key, String.join(VALUE_DELIMITER, joined), encoding));
			} else {
				pairs.append(pair("1A", key, value == null ? "" : String.valueOf(value), encoding));
			}
		}
		return pairs.toString();
	}

	static String pair(String tag, String key, String value, String encoding) throws UnsupportedEncodingException {
		return tag + SMConstants.ConvertToHexString(key.getBytes(encoding).length, 2) + key
				+ SMConstants.ConvertToHexString(value.getBytes(encoding).length, SMConstants.GetAddInfoLength()) + value;
	}

	/** A message with its body length in front of the body, framed. */
	static String frame(String header, String body, String encoding) throws UnsupportedEncodingException {
		String msg = header + SMConstants.ConvertToHexString(body.getBytes(encoding).length + 4, 4) + body;
		return "a " + SMConstants.ConvertToHexString(msg.getBytes(encoding).length, 8) + msg;
	}

	/** Sends a request of the transaction; body is what follows the object type length. */
	static void sendRequest(ConnectSM objConnectSM, String service, String siid, int seqNo, String msgType,
			String body) throws Exception {
		String header = createCommonAndApplicationHeader(service, siid, seqNo, false, objConnectSM.GetEncryptionType(),
				msgType, 1);
		objConnectSM.Send(frame(header, "0000" + "0503" + body, objConnectSM.getEbcdicCharset()));
	}

	/**
	 * Starts a service and waits for its confirmation; answers of other transactions are logged
	 * and dropped. Returns the transaction's SIID.
	 */
	static String startTransaction(ConnectSM objConnectSM, String service) throws Exception {
		String strSIID = SMConstants.GenerateSIID();
		SMConstants.sendStartService(objConnectSM, strSIID, service, false);
		String expected = "T" + objConnectSM.GetEncryptionType() + "CC";
		String response = objConnectSM.Receive();
		while (!response.substring(29, 33).equals(expected) || !response.substring(1, 10).equals(strSIID)) {
			log.error("Incorrect transaction received on this connection for expecting SIID :" + strSIID
					+ " received transaction with SIID: " + response.substring(1, 10));
			response = objConnectSM.Receive();
		}
		return strSIID;
	}

	/**
	 * One transaction: start service, the request at sequence number 2, its answer, parsed. The
	 * transaction is ended also when the request or its answer fails.
	 */
	static Map<String, Object> transaction(ConnectSM objConnectSM, String service, String msgType, String body,
			Schema schema, Application app) throws Exception {
		String strSIID = startTransaction(objConnectSM, service);
		String response;
		try {
			sendRequest(objConnectSM, service, strSIID, 2, msgType, body);
			response = objConnectSM.Receive();
		} finally {
			SMConstants.endTransaction(objConnectSM, service, strSIID, 3);
		}
		return parseResponse(response.getBytes(objConnectSM.getEbcdicCharset()), schema,
				objConnectSM.getEbcdicCharset(), app);
	}

	private static String multiColumnSeparator(Application app) throws ConnectorException {
		String separator = app == null ? null : getAttribute(app, "multiColumnSeperator", new String());
		return separator == null ? "#" : separator;
	}

	/** Reads the fields and pairs of a message in order. */
	static class Reader {
		private final byte[] data;
		private final String encoding;
		private int pos;

		Reader(byte[] data, String encoding) {
			this.data = data;
			this.encoding = encoding;
		}

		boolean more() {
			return pos < data.length;
		}

		String text(int length) throws UnsupportedEncodingException {
			String text = new String(data, pos, length, encoding);
			pos += length;
			return text;
		}

		int hex(int digits) throws UnsupportedEncodingException {
			return Integer.parseInt(text(digits), 16);
		}

		String field() throws UnsupportedEncodingException {
			return text(hex(3));
		}

		/** Tag, key and value of the next pair. */
		String[] pair() throws UnsupportedEncodingException {
			String tag = text(2);
			String key = text(hex(2));
			return new String[] { tag, key, text(hex(SMConstants.GetAddInfoLength())) };
		}
	}
}
