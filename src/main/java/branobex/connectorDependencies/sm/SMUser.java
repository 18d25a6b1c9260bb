/*
 * Turns account, connection and logon-password operations into request bodies and sends them
 * through SMCommon.transaction on the given ConnectSM. Account writes go through account, which
 * encodes the account id and two fixed fields in the connection's EBCDIC charset and then appends
 * the remaining attributes as pairs. Connection writes go through connection, whose third fixed
 * field is the hot-path flag. Reads go through inquire, which turns a status of 0 or 3 into
 * ObjectNotFoundException. Writes hand the parsed status map back for the caller to judge. The
 * filtered listing drives a Download and ends it itself when reading the result fails.
 */
package branobex.connectorDependencies.sm;

import connector.common.Util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import branobex.connector.ConnectorException;
import branobex.connector.ObjectNotFoundException;
import branobex.object.Application;
import branobex.object.Schema;

/**
 * Account, connection and logon password requests. Adds, updates and deletes return the parsed
 * answer unchecked; the caller reads SP_Exist and SP_ActualMsg.
 */
public class SMUser {

	/**
	 * One backslash character. It is sent in a fixed field that an update, delete or password
	 * change leaves unset, and as the hot-path field when hot path is disabled.
	 */
	private static final String UNCHANGED = "\\";

	public Map<String, Object> addUser(String strUser, ConnectSM objConnectSM, Map<String, Object> addInfoKeys,
			Schema objSchema, Application app) throws Exception {
		// A null or empty id throws before anything is encoded or sent.
		if (Util.isNullOrEmpty(strUser)) {
			throw new SMException("Missing account identity");
		}
		// The owner and the default group travel as fixed fields, the other attributes as pairs.
		Map<String, Object> attributes = new LinkedHashMap<String, Object>(addInfoKeys);
		// Both removals work on the LinkedHashMap copy, so the caller's map keeps both keys and
		// neither value is sent a second time as a pair. An absent value becomes an empty field:
		// with no USER_OE_PR, the fields are id, empty, default group.
		Object owner = attributes.remove("USER_OE_PR");
		Object defaultGroup = attributes.remove(SMConstants.USERGRP_DEFAULT);
		return account(objConnectSM, "AA", strUser, owner == null ? "" : owner.toString(),
				defaultGroup == null ? "" : defaultGroup.toString(), attributes, objSchema, app);
	}

	public Map<String, Object> updateUser(String strUser, ConnectSM objConnectSM, Map<String, Object> addInfoKeys,
			Schema objSchema, Application app, boolean isHotpathDisabled) throws Exception {
		// The owner field stays unchanged, and the third field carries the hot-path value: a
		// backslash when isHotpathDisabled is true, otherwise SMConstants.strHotPath.
		return account(objConnectSM, "UA", strUser, UNCHANGED, hotPath(isHotpathDisabled), addInfoKeys, objSchema, app);
	}

	public Map<String, Object> deleteUser(String strUser, ConnectSM objConnectSM, Map<String, Object> addInfoKeys,
			Schema objSchema, Application app) throws Exception {
		// Both fixed fields are backslashes; addInfoKeys are still encoded as pairs after them.
		return account(objConnectSM, "DA", strUser, UNCHANGED, UNCHANGED, addInfoKeys, objSchema, app);
	}

	/** Changes the logon password; the connection logs on with the new one from then on. */
	public void updateAdminPwd(ConnectSM objConnectSM, String password) throws Exception {
		// Targets the connection's own logon account with a single USER_PWD pair, passing null for
		// both schema and application.
		Map<String, Object> response = account(objConnectSM, "UA", objConnectSM.getM_strAppUserName(), UNCHANGED,
				UNCHANGED, Map.of("USER_PWD", password), null, null);
		// Only status 1 counts as success. Anything else, including a missing status, throws with
		// the agent's message and leaves the stored password as it was.
		if (!"1".equals(response.get("SP_Exist"))) {
			throw new ConnectorException((String) response.get("SP_ActualMsg"));
		}
		// The password is stored only after success, so this connection logs on with the new
		// password from now on, while a failed change keeps the old one.
		objConnectSM.m_strAppPassword = password;
	}

	/** The account, with its groups under strGroupAttr where getConnection is set. */
	public Map<String, Object> getUser(String strUser, ConnectSM objConnectSM, Schema objSchema, Application app,
			String strGroupAttr, boolean getConnection) throws Exception {
		// For an account that does not exist, inquire throws before the group step is reached.
		Map<String, Object> user = inquire(objConnectSM, strUser, getConnection, objSchema, app);
		if (getConnection) {
			// Moves the group list from GROUP_ID to the caller's attribute name, for example
			// groups. If the answer has no GROUP_ID, the new key holds null.
			user.put(strGroupAttr, user.remove("GROUP_ID"));
		}
		return user;
	}

	/** The groups of the account, empty where it has none. */
	@SuppressWarnings("unchecked")
	public List<String> getConnections(ConnectSM objConnectSM, String strUser) throws Exception {
		// Asks with connections set and no schema. A missing GROUP_ID yields a new empty list;
		// otherwise the value is cast unchecked to a list of strings.
		Object groups = inquire(objConnectSM, strUser, true, null, null).get("GROUP_ID");
		return groups == null ? new ArrayList<String>() : (List<String>) groups;
	}

	/** Every account that the mask matches, each with its groups under strGroupAttr. */
	public List<Map<String, Object>> getUsersUsingFilter(String strUser, ConnectSM objConnectSM, Schema objSchema,
			Application app, String strGroupAttr) throws Exception {
		// Block size Integer.MAX_VALUE lets a single next call return every matching account.
		Download list = new Download(SMConstants.USER, Integer.MAX_VALUE);
		// Starts the user listing with strUser as the mask and an empty map of extra filters.
		list.start(objConnectSM, "A", strUser, true, Map.of(), app);
		try {
			return list.next(objConnectSM, objSchema, strGroupAttr, app);
		} catch (Exception e) {
			// next ends the transaction at ED; one that fails before is ended here.
			list.DownloadEnd(objConnectSM);
			// The original exception is rethrown after the download is ended, so the caller still
			// sees the failure.
			throw e;
		}
	}

	public Map<String, Object> addConnection(ConnectSM objConnectSM, String strGroup, String strUser,
			Map<String, Object> addInfoKeys, Map<String, String> connectionKwds, Application app,
			Boolean isConnectionHotpathDisabled) throws Exception {
		// Connection keywords and attributes are merged by connectionPairs before encoding. A null
		// isConnectionHotpathDisabled counts as not disabled.
		return connection(objConnectSM, "AC", strUser, strGroup, connectionPairs(addInfoKeys, connectionKwds), app,
				isConnectionHotpathDisabled);
	}

	public Map<String, Object> updateConnection(String strUser, ConnectSM objConnectSM, Map<String, Object> addInfoKeys,
			Application app, String group, Boolean isConnectionHotpathDisabled) throws Exception {
		// Unlike add and delete, addInfoKeys go out as given, with no connection keywords and no
		// owner renaming.
		return connection(objConnectSM, "UC", strUser, group, addInfoKeys, app, isConnectionHotpathDisabled);
	}

	public Map<String, Object> deleteConnection(ConnectSM objConnectSM, String strGroup, String strUser,
			Map<String, Object> addInfoKeys, Map<String, String> connectionKwds, Application app,
			Boolean isConnectionHotpathDisabled) throws Exception {
		// Same field layout as the add, with message type DC.
		return connection(objConnectSM, "DC", strUser, strGroup, connectionPairs(addInfoKeys, connectionKwds), app,
				isConnectionHotpathDisabled);
	}

	private static Map<String, Object> account(ConnectSM objConnectSM, String msgType, String strUser, String second,
			String third, Map<String, Object> attributes, Schema objSchema, Application app) throws Exception {
		// Every fixed field and the pairs are encoded in the connection's EBCDIC charset.
		String encoding = objConnectSM.getEbcdicCharset();
		// Body layout: account id, second field, third field, then the attribute pairs. Here pairs
		// gets the schema and SMConstants.accAttributesWOMultipleColumns; connection requests pass
		// null for both.
		String body = SMCommon.field(strUser, encoding) + SMCommon.field(second, encoding) + SMCommon.field(third, encoding)
				+ SMCommon.pairs(attributes, objSchema, app, encoding, SMConstants.accAttributesWOMultipleColumns);
		// Sent as transaction kind T; the parsed answer is returned without checking SP_Exist.
		return SMCommon.transaction(objConnectSM, "T", msgType, body, objSchema, app);
	}

	private static Map<String, Object> connection(ConnectSM objConnectSM, String msgType, String strUser,
			String strGroup, Map<String, Object> attributes, Application app, Boolean isHotpathDisabled) throws Exception {
		String encoding = objConnectSM.getEbcdicCharset();
		// The third field is the hot-path value. Boolean.TRUE.equals treats a null flag like
		// false, so null gives SMConstants.strHotPath.
		String body = SMCommon.field(strUser, encoding) + SMCommon.field(strGroup, encoding)
				+ SMCommon.field(hotPath(Boolean.TRUE.equals(isHotpathDisabled)), encoding)
				+ SMCommon.pairs(attributes, null, app, encoding, null);
		return SMCommon.transaction(objConnectSM, "T", msgType, body, null, app);
	}

	/** The connection keywords, CONNECTION_OWNER sent as OWNER, then the other attributes. */
	private static Map<String, Object> connectionPairs(Map<String, Object> addInfoKeys, Map<String, String> connectionKwds) {
		// Insertion order is kept: keywords first, then attributes.
		Map<String, Object> attributes = new LinkedHashMap<String, Object>();
		if (connectionKwds != null) {
			for (Map.Entry<String, String> keyword : connectionKwds.entrySet()) {
				// Only the CONNECTION_OWNER key is renamed, to SMConstants.KEY_OWNER; its value is
				// unchanged.
				attributes.put(keyword.getKey().equals(SMConstants.CONNECTION_OWNER) ? SMConstants.KEY_OWNER
						: keyword.getKey(), keyword.getValue());
			}
		}
		if (addInfoKeys != null) {
			// Added after the keywords, so an attribute with the same key as a keyword replaces
			// that keyword's value while keeping its position.
			attributes.putAll(addInfoKeys);
		}
		return attributes;
	}

	private static String hotPath(boolean isHotpathDisabled) {
		return isHotpathDisabled ? UNCHANGED : SMConstants.strHotPath;
	}

	/** Reads one account; status 0 or 3 throws ObjectNotFoundException, as getObject does. */
	private static Map<String, Object> inquire(ConnectSM objConnectSM, String strUser, boolean connections,
			Schema objSchema, Application app) throws Exception {
		// Inquiry is transaction kind F with message IA. The encoded id and connection flag from
		// SMCommon.inquiry are followed by the fixed text 000.
		Map<String, Object> user = SMCommon.transaction(objConnectSM, "F", "IA",
				SMCommon.inquiry(strUser, connections, objConnectSM.getEbcdicCharset()) + "000", objSchema, app);
		// Status 0 throws without a message and status 3 throws with the agent's message. Any
		// other status, including none, returns the map as read.
		if ("0".equals(user.get("SP_Exist"))) {
			throw new ObjectNotFoundException();
		} else if ("3".equals(user.get("SP_Exist"))) {
			throw new ObjectNotFoundException((String) user.get("SP_ActualMsg"));
		}
		return user;
	}
}
