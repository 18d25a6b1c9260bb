/*
 * Reads one entitlement object and adds, updates or deletes a group by exchanging text requests
 * over a ConnectSM connection. Each method follows the same order. It generates an SIID, opens a
 * transaction with sendStartService, and discards replies until the confirmation for that SIID
 * arrives. It then builds a request from a general header and a resource header of length-prefixed
 * fields, and sends it framed by "a " and the total byte length. It reads one reply, closes the
 * transaction with endTransaction in a finally block, and turns the reply into a map with
 * SMCommon.parseResponse. The only shared state is the static logger, so calls depend on the
 * caller keeping one exchange at a time on a connection.
 */
package branobex.connectorDependencies.sm;

import connector.common.Util;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.InvalidConfigurationException;
import branobex.connector.ObjectNotFoundException;
import branobex.object.Application;
import branobex.object.Schema;

/**
 * Holds no per-instance state; every method opens, uses and closes its own transaction on the
 * connection it is given.
 */
public class SMEntitlementObject {
	
	/** Logging */
	private static Log log = LogFactory.getLog(SMEntitlementObject.class);

	/**
	 * Looks up one object by name and returns the parsed attribute map. A reply flagged SP_Exist
	 * "0" or "3" is turned into ObjectNotFoundException instead of a map.
	 */
	public Map<String, Object> getObject(String strObjectName, ConnectSM objConnectSM, Schema objSchema,
			Application app) throws Exception {
		
		// An empty or null name stops the call before any traffic is sent, so no transaction is
		// opened for it.
		if (Util.isNullOrEmpty(strObjectName)) {
			InvalidConfigurationException ex = new InvalidConfigurationException();
			ex.setDetailedError("err_msg_pe2_empty_IdentityAttribute",
					new Object[] { objSchema.getObjectType(), objSchema.getIdentityAttribute() });
			ex.setPossibleSuggestion("sugg_msg_pe2_empty_IdentityAttribute",
					new Object[] { objSchema.getIdentityAttribute() });
			throw ex;
		}

		String strRequest;
		String strResponse;
		// The start-service exchange is taken as sequence 1 here, so the request carries 2. After
		// a successful Send the value becomes 3, and that is the number passed to endTransaction.
		short shortSeqNo = 2;
		String strTemp;
		String strResponseSIID;
		String strResponseConf;
		String encoding = objConnectSM.getEbcdicCharset();

		String strSIID = SMConstants.GenerateSIID();

		// Opened with flag "F", and endTransaction below is given the same flag so that the close
		// matches the open.
		SMConstants.sendStartService(objConnectSM, strSIID, "F", false);

		try {
			strResponse = objConnectSM.Receive();
			strTemp = "T" + objConnectSM.GetEncryptionType() + "CC";

			boolean cont = true;

			while (cont) {
				// Only a reply whose characters 1 to 9 equal the SIID and whose characters 29 to
				// 32 equal "T" plus the encryption type plus "CC" ends the wait. The loop has no
				// retry limit, so it ends only on a match or when Receive throws. A reply shorter
				// than 33 characters makes substring throw.
				strResponseSIID = strResponse.substring(1, 10);
				strResponseConf = strResponse.substring(29, 33);

				if (strResponseConf.equals(strTemp) && strResponseSIID.equals(strSIID)) {
					cont = false;

				}

				else {
					// Incorrect transaction received on this connection,
					// received transaction with SIID other then expected, log
					// error and receive again.

					log.error("Incorrect transaction received on this connection for expecting SIID :" + strSIID
							+ " received transaction with SIID: " + strResponseSIID);

					strResponse = objConnectSM.Receive();
				}
			}

			// Prefixes "I" to the record type, so an object type of "group" gives "IB", "role"
			// gives "II" and "source" gives "IU".
			String msgTypeRecrdType = "I" + getRecordType(objSchema.getObjectType());

			StringBuilder strReqGeneralHeader = new StringBuilder(
					SMCommon.createCommonAndApplicationHeader("F", strSIID, shortSeqNo, false,
							objConnectSM.GetEncryptionType(), msgTypeRecrdType, 1));

			// The resource header is built separately so that its encoded byte count can be
			// written into the general header before it is appended.
			StringBuilder strReqRSHeader = new StringBuilder("0000");

			strReqRSHeader.append("0503");

			// The length counts bytes in the connection's charset, not Java characters, so it
			// matches what is actually sent.
			strReqRSHeader.append(SMConstants.ConvertToHexString(strObjectName.getBytes(encoding).length, 3));
			strReqRSHeader.append(strObjectName);

			// Fixed fields follow the name, and they are sent unchanged for every lookup.
			strReqRSHeader.append(
					"001\\" + "001\\" + "001\\" + "001\\" + "001\\" + "001\\" + "001" + "\\" + "000000");

			// Adds 4 to the resource-header byte count, which equals the width of the length field
			// written here.
			strReqGeneralHeader.append(
					SMConstants.ConvertToHexString((strReqRSHeader.toString().getBytes(encoding).length + 4), 4));
			strReqGeneralHeader.append(strReqRSHeader);

			// The frame starts with "a " followed by the general header's byte count, written by
			// ConvertToHexString with width 8.
			strRequest = ("a " + SMConstants
					.ConvertToHexString(strReqGeneralHeader.toString().getBytes(encoding).length, 8))
					+ strReqGeneralHeader;

			try {
				objConnectSM.Send(strRequest);
				// Incremented only after Send returns, so endTransaction gets 3 after a sent
				// request and 2 if Send threw.
				shortSeqNo++;

				strResponse = objConnectSM.Receive();
			} finally {
				// The transaction is ended before the reply is parsed, so it is closed even when the
				// reply reports a missing object, and also when the request or its reply fails.
				SMConstants.endTransaction(objConnectSM, "F", strSIID, shortSeqNo);
			}

		} catch (Exception e) {
			// Logs and rethrows the same exception, so callers see the original failure, including
			// one from endTransaction in the finally block.
			if (log.isErrorEnabled()) {
				log.error("Exception in getEntitlementObject:" + e.getMessage(), e);
			}
			throw e;
		}

		// Parsing happens outside the try, so a parse failure is not logged here.
		Map<String, Object> mapTemp = SMCommon.parseResponse(strResponse.getBytes(encoding), objSchema, encoding, app);

		// Only the exact strings "0" and "3" are treated as failures. Any other value, or a
		// missing SP_Exist, returns the map unchanged.
		if (mapTemp.get("SP_Exist") != null && mapTemp.get("SP_Exist").equals("0")) {
			log.debug("Object does not exist");
			throw new ObjectNotFoundException();
		}
		else if (mapTemp.get("SP_Exist") != null && mapTemp.get("SP_Exist").equals("3")) {
			log.debug("Error occured while getObject.");
			// Carries the text from SP_ActualMsg, which is null when the reply lacks it.
			throw new ObjectNotFoundException((String)mapTemp.get("SP_ActualMsg"));
		}
		else {
		
			return mapTemp;
		}
	}
	
	/**
	 * Creates a group with the given name, strOE, strPG and extra attributes, and returns the
	 * parsed reply map without checking any status flag in it. strGroup, strOE, strPG and
	 * addInfoKeys must be non-null, because getBytes or size is called on each.
	 */
	public Map<String, Object> AddGroup(String strGroup, ConnectSM objConnectSM, Map<String, Object> addInfoKeys, 
			String strOE, String strPG, Schema objSchema, Application app) throws Exception {
		String strRequest;
		String strRequestGenHeader;
		String strRequestResourceHeader;
		String strResponse;
		short shortSeqNo = 2;
		String strTemp;
		String strResponseSIID;
		String strResponseConf;
		String serviceType = SMConstants.strDataCenterID;
		String encoding = objConnectSM.getEbcdicCharset();
		String multiColumnSeperator;
		
		String strSIID = SMConstants.GenerateSIID();

		// Opened with flag "T", which is also passed to endTransaction at the end of this method.
		SMConstants.sendStartService(objConnectSM, strSIID, "T", false);			
		strResponse = objConnectSM.Receive();
		strTemp = "T" + objConnectSM.GetEncryptionType() + "CC";

		boolean cont = true;

		// Same wait as in getObject: replies with another SIID or confirmation code are logged and
		// skipped until the matching one arrives.
		while (cont) {
			strResponseSIID = strResponse.substring(1, 10);
			strResponseConf = strResponse.substring(29, 33);

			if (strResponseConf.equals(strTemp) && strResponseSIID.equals(strSIID)) {
				cont = false;

			}

			else {
				// Incorrect transaction received on this connection, received
				// transaction with SIID other then expected, log error and
				// receive again.

				log.error("Incorrect transaction received on this connection for expecting SIID :" + strSIID
						+ " received transaction with SIID: " + strResponseSIID);

				strResponse = objConnectSM.Receive();
			}
		}

		// The general header is assembled inline here rather than through
		// SMCommon.createCommonAndApplicationHeader. Its record identifier "AB001" is what
		// distinguishes this request from the update ("UB001") and delete ("DB001") requests.
		strRequestGenHeader = "T";
		strRequestGenHeader = strRequestGenHeader + strSIID;
		// Sequence Number
		strRequestGenHeader = strRequestGenHeader + SMConstants.ConvertToIntString(shortSeqNo, 6);
		// Service Type
		strRequestGenHeader = strRequestGenHeader + serviceType;
		// Message Data Transfer Type
		strRequestGenHeader = strRequestGenHeader + SMConstants.strAppID;
		// Request/Reply Flag
		strRequestGenHeader = strRequestGenHeader + SMConstants.strWorkstationID;
		// Source AgentId
		strRequestGenHeader = strRequestGenHeader + SMConstants.strWorkstationUserID;
		// Encryption Type
		strRequestGenHeader = strRequestGenHeader + "T" + objConnectSM.GetEncryptionType();
		// Record Identifier
		strRequestGenHeader = strRequestGenHeader + "AB001";

		strRequestResourceHeader = "0000";

		// Object Type Length
		strRequestResourceHeader = strRequestResourceHeader + "0503";
		
		
		// The group name's encoded byte count, from ConvertToHexString with width 3.
		String strGroupLen = SMConstants.ConvertToHexString(strGroup.getBytes(encoding).length, 3);
		// Group name Length
		strRequestResourceHeader = strRequestResourceHeader + strGroupLen;
		// When the name encodes to zero bytes, the length field is followed by nothing.
		if(strGroupLen.equalsIgnoreCase("000")){
			strRequestResourceHeader = strRequestResourceHeader + "";
		}
		else{
			strRequestResourceHeader = strRequestResourceHeader + strGroup;
		}
		
		// Built the same way as the group field: an encoded byte count of width 3, then the text,
		// or nothing when the count is "000".
		String strOELen = SMConstants.ConvertToHexString(strOE.getBytes(encoding).length, 3);
		// OE name Length
		strRequestResourceHeader = strRequestResourceHeader + strOELen;
		if(strOELen.equalsIgnoreCase("000")){
			strRequestResourceHeader = strRequestResourceHeader + "";
		}
		else{
			strRequestResourceHeader = strRequestResourceHeader + strOE;
		}
		
		String strPGLen = SMConstants.ConvertToHexString(strPG.getBytes(encoding).length, 3);
		// PG name Length
		strRequestResourceHeader = strRequestResourceHeader +  strPGLen;
		if(strPGLen.equalsIgnoreCase("000")){
			strRequestResourceHeader = strRequestResourceHeader + "";
		}
		else{
			strRequestResourceHeader = strRequestResourceHeader +  strPG;
		}
		// The pair count is the map size, so entries with null values are still counted and sent
		// with an empty value.
		String includePairs = SMConstants.ConvertToHexString(addInfoKeys.size(), 3);
		// Number of attribute pairs
		strRequestResourceHeader = strRequestResourceHeader + includePairs;
		
		// Pairs are written in the map's own iteration order.
		Set entries = addInfoKeys.entrySet();
        Iterator it = entries.iterator();
        
        // The separator read from the application configuration marks column breaks inside a
        // value. The default "#" is used only when the lookup returns null.
        multiColumnSeperator = SMCommon.getAttribute(app, "multiColumnSeperator", "");
        if(multiColumnSeperator == null){
        	multiColumnSeperator = "#";
        }
        else{
        		//We are adding backslash to avoid regex magic characters to be manipulated in String.replaceAll method
        		char  charArr[] = multiColumnSeperator.toCharArray();
        		String newSepStr = "";
        		for (char ch : charArr) {
        			newSepStr += "\\" + ch;
				}
        		multiColumnSeperator = newSepStr;
        }
        while (it.hasNext()) {
        	Map.Entry m = (Map.Entry)it.next();
        	String key = (String)m.getKey();
        	
    		// The key's encoded byte count, written with width 2.
    		String keyLen = SMConstants.ConvertToHexString(key.getBytes(encoding).length, 2);
        	
        	boolean multi = objSchema.isMultiValued(key);
        	// Character 1 separates values and character 2 separates columns within a value in the
        	// encoded attribute.
        	char delimit = (char)1;
        	char delimitForCol = (char)2;
        	// The schema decides the type tag: "1B" for a multi-valued attribute and "1A" for a
        	// single value.
        	if(multi){
        		//Multi-Value data type
        		strRequestResourceHeader = strRequestResourceHeader + "1B";
        		//Add Length
        		strRequestResourceHeader = strRequestResourceHeader + keyLen;
        		strRequestResourceHeader = strRequestResourceHeader + key;
        		String strValue = "";
        		// A List value is joined element by element. With separator "#", the list ["a#b",
        		// "c"] becomes "a", char 2, "b", char 1, "c". For keys in
        		// groupAttributesWOMultipleColumns, "#" is left as is.
        		if(m.getValue() != null && (m.getValue() instanceof List)){
	        		List value = (List)m.getValue();			
	        		for (int j = 0; j < value.size(); j++) {
	        			String tmpStr = (String)value.get(j);
	    				// Null or empty elements are skipped. A trailing empty element still
	    				// leaves the delimiter added after the element before it, so ["a", ""]
	    				// becomes "a" followed by char 1.
	    				if(tmpStr != null && tmpStr.length() > 0){
	    					if(!SMConstants.groupAttributesWOMultipleColumns.contains(key)){
	    						tmpStr = tmpStr.replaceAll(multiColumnSeperator, String.valueOf(delimitForCol));
	    					}
	    					strValue += tmpStr;
	    					if (j< value.size()-1) {
		    					strValue += delimit;
		    				}
		    			}
					}
        		}
        		else{
         			// A non-List value is converted with String.valueOf. Here newlines act as
         			// value breaks, so "x#y\nz" becomes "x", char 2, "y", char 1, "z". This branch
         			// replaces the separator for every key.
         			strValue = "";
         			if (m.getValue() !=null) {
    					strValue = String.valueOf(m.getValue());
    				}
         			if(strValue != null && strValue.length() > 0){
    					strValue = strValue.replaceAll(multiColumnSeperator, String.valueOf(delimitForCol));
    					char ch;
    					String newVal = "";
		    			for (int k = 0; k < strValue.length(); k++) {
		    				ch = strValue.charAt(k);    					
							if(ch ==  '\n'){
								ch = delimit;
							}
							newVal += ch; 
						}
		    			strValue = newVal;
    				}
        		}
        		// Multi-valued lengths use the width from GetAddInfoLength, while single values
        		// below use width 4.
        		String valueLen = SMConstants.ConvertToHexString(strValue.getBytes(encoding).length, SMConstants.GetAddInfoLength());
        		strRequestResourceHeader = strRequestResourceHeader + valueLen;
        		strRequestResourceHeader = strRequestResourceHeader + strValue;
        	}
        	else{
        		// Single values are sent without separator or newline translation.
        		strRequestResourceHeader = strRequestResourceHeader + "1A";
        		//Add Length
        		strRequestResourceHeader = strRequestResourceHeader + keyLen;
        		strRequestResourceHeader = strRequestResourceHeader + key;
        		String value = "";
        		if (m.getValue() !=null) {
					value = String.valueOf(m.getValue());
				}
        		// Byte count of the value in the connection's charset, so an empty or null value
        		// gets a zero count.
        		String valueLen = SMConstants.ConvertToHexString(value.getBytes(encoding).length, 4);
        		strRequestResourceHeader = strRequestResourceHeader + valueLen;
        		strRequestResourceHeader = strRequestResourceHeader + value;
            }
        }
		
		// Same rule as in getObject: the resource-header byte count plus the 4 characters of this
		// length field.
		strRequestGenHeader = strRequestGenHeader + SMConstants.ConvertToHexString(
				(4 + strRequestResourceHeader.getBytes(encoding).length), 4);

		strRequestGenHeader = strRequestGenHeader + strRequestResourceHeader;

		strRequest = ("a " + SMConstants.ConvertToHexString(strRequestGenHeader.getBytes(encoding).length, 8))
				+ strRequestGenHeader;
		// The transaction is ended also when the request or its reply fails.
		try {
			objConnectSM.Send(strRequest);
			// Incremented only after Send returns, so endTransaction gets 3 after a sent request
			// and 2 if Send threw.
			shortSeqNo++;

			strResponse = objConnectSM.Receive();
		} finally {
			SMConstants.endTransaction(objConnectSM, "T", strSIID, shortSeqNo);
		}

		// Parsing happens after the transaction is closed, and the map is returned as parsed.
		return SMCommon.parseResponse(strResponse.getBytes(encoding), objSchema, encoding, app);

	}
	
	/**
	 * Updates a group's strGroupPR field and extra attributes, and returns the parsed reply map.
	 * Attribute encoding matches AddGroup, but there is no strOE field and a fixed blank field
	 * follows the group name.
	 */
	public Map<String, Object> UpdateGroup(String strGroup, ConnectSM objConnectSM, Map<String, Object> addInfoKeys, 
			String strGroupPR, Schema objSchema, Application app) throws Exception {
		String strRequest;
		String strRequestGenHeader;
		String strRequestResourceHeader;
		String strResponse;
		short shortSeqNo = 2;
		String strTemp;
		String strResponseSIID;
		String strResponseConf;
		String serviceType = SMConstants.strDataCenterID;
		String encoding = objConnectSM.getEbcdicCharset();
		String multiColumnSeperator;
		
		String strSIID = SMConstants.GenerateSIID();
		// Opened with flag "T", which matches the endTransaction call at the end of this method.
		SMConstants.sendStartService(objConnectSM, strSIID, "T", false);
					
		strResponse = objConnectSM.Receive();
		strTemp = "T" + objConnectSM.GetEncryptionType() + "CC";

		boolean cont = true;

		// Same wait as in getObject: skips replies for other SIIDs or confirmation codes until the
		// matching one arrives.
		while (cont) {
			strResponseSIID = strResponse.substring(1, 10);
			strResponseConf = strResponse.substring(29, 33);

			if (strResponseConf.equals(strTemp) && strResponseSIID.equals(strSIID)) {
				cont = false;

			}

			else {
				// Incorrect transaction received on this connection, received
				// transaction with SIID other then expected, log error and
				// receive again.

				log.error("Incorrect transaction received on this connection for expecting SIID :" + strSIID
						+ " received transaction with SIID: " + strResponseSIID);

				strResponse = objConnectSM.Receive();
			}
		}

		strRequestGenHeader = "T";
		strRequestGenHeader = strRequestGenHeader + strSIID;
		// Sequence Number
		strRequestGenHeader = strRequestGenHeader + SMConstants.ConvertToIntString(shortSeqNo, 6);
		// Service Type
		strRequestGenHeader = strRequestGenHeader + serviceType;
		// Message Data Transfer Type
		strRequestGenHeader = strRequestGenHeader + SMConstants.strAppID;
		// Request/Reply Flag
		strRequestGenHeader = strRequestGenHeader + SMConstants.strWorkstationID;
		// Source AgentId
		strRequestGenHeader = strRequestGenHeader + SMConstants.strWorkstationUserID;
		// Encryption Type
		strRequestGenHeader = strRequestGenHeader + "T" + objConnectSM.GetEncryptionType();
		// Record Identifier
		strRequestGenHeader = strRequestGenHeader + "UB001";

		strRequestResourceHeader = "0000";

		// Object Type Length
		strRequestResourceHeader = strRequestResourceHeader + "0503";
		
		// Unlike the strGroupPR field, the group name is appended even when its length is "000". A
		// null strGroup throws at getBytes.
		String strGroupLen = SMConstants.ConvertToHexString(strGroup.getBytes(encoding).length, 3);
		// Group Name Length
		strRequestResourceHeader = strRequestResourceHeader + strGroupLen;
		strRequestResourceHeader = strRequestResourceHeader + strGroup;
		//New Group Name as blank
		strRequestResourceHeader = strRequestResourceHeader + "001" + "\\";
		
		// An empty strGroupPR sends the length "000" with no text after it.
		String strPGLen = SMConstants.ConvertToHexString(strGroupPR.getBytes(encoding).length, 3);
		// PG name Length
		strRequestResourceHeader = strRequestResourceHeader +  strPGLen;
		if(strPGLen.equalsIgnoreCase("000")){
			strRequestResourceHeader = strRequestResourceHeader + "";
		}
		else{
			strRequestResourceHeader = strRequestResourceHeader +  strGroupPR;
		}
		
		String includePairs = SMConstants.ConvertToHexString(addInfoKeys.size(), 3);
		// Number of attribute pairs
		strRequestResourceHeader = strRequestResourceHeader + includePairs;
		
		Set entries = addInfoKeys.entrySet();
        Iterator it = entries.iterator();
        
        // Same separator lookup and regex escaping as in AddGroup.
        multiColumnSeperator = SMCommon.getAttribute(app, "multiColumnSeperator", "");
        if(multiColumnSeperator == null){
        	multiColumnSeperator = "#";
        }
        else{
        		//We are adding backslash to avoid regex magic characters to be manipulated in String.replaceAll method
        		char  charArr[] = multiColumnSeperator.toCharArray();
        		String newSepStr = "";
        		for (char ch : charArr) {
        			newSepStr += "\\" + ch;
				}
        		multiColumnSeperator = newSepStr;
        }
        while (it.hasNext()) {
        	Map.Entry m = (Map.Entry)it.next();
        	String key = (String)m.getKey();
        	
        	// Counts Java characters rather than encoded bytes, so it equals the byte count only
        	// when each character of the key encodes to one byte.
        	String keyLen = SMConstants.ConvertToHexString(key.length(), 2);
        	
        	boolean multi = objSchema.isMultiValued(key);
        	char delimit = (char)1;
        	char delimitForCol = (char)2;
        	if(multi){
        		//Multi-Value data type
        		strRequestResourceHeader = strRequestResourceHeader + "1B";
        		//Add Length
        		strRequestResourceHeader = strRequestResourceHeader + keyLen;
        		strRequestResourceHeader = strRequestResourceHeader + key;
        		String strValue = "";
        		// Same joining rules as in AddGroup: char 1 between list elements, char 2 for the
        		// separator, and newline translation only for non-List values.
        		if(m.getValue() != null && (m.getValue() instanceof List)){
	        		List value = (List)m.getValue();			
	        		for (int j = 0; j < value.size(); j++) {
	        			String tmpStr = (String)value.get(j);
	    				if(tmpStr != null && tmpStr.length() > 0){
	    					if(!SMConstants.groupAttributesWOMultipleColumns.contains(key)){
	    						tmpStr = tmpStr.replaceAll(multiColumnSeperator, String.valueOf(delimitForCol));
	    					}
	    					strValue += tmpStr;
	    					if (j< value.size()-1) {
		    					strValue += delimit;
		    				}
		    			}
					}
        		}
        		else{
         			strValue = "";
         			if (m.getValue() !=null) {
    					strValue = String.valueOf(m.getValue());
    				}
         			if(strValue != null && strValue.length() > 0){
    					strValue = strValue.replaceAll(multiColumnSeperator, String.valueOf(delimitForCol));
    					char ch;
    					String newVal = "";
		    			for (int k = 0; k < strValue.length(); k++) {
		    				ch = strValue.charAt(k);    					
							if(ch ==  '\n'){
								ch = delimit;
							}
							newVal += ch; 
						}
		    			strValue = newVal;
    				}
        		}
        		// Multi-valued lengths use the width from GetAddInfoLength, while single values
        		// use width 4.
        		String valueLen = SMConstants.ConvertToHexString(strValue.getBytes(encoding).length, SMConstants.GetAddInfoLength());
        		strRequestResourceHeader = strRequestResourceHeader + valueLen;
        		strRequestResourceHeader = strRequestResourceHeader + strValue;
        	}
        	else{
        		strRequestResourceHeader = strRequestResourceHeader + "1A";
        		//Add Length
        		strRequestResourceHeader = strRequestResourceHeader + keyLen;
        		strRequestResourceHeader = strRequestResourceHeader + key;
        		String value = "";
        		if (m.getValue() !=null) {
					value = String.valueOf(m.getValue());
				}
        		String valueLen = SMConstants.ConvertToHexString(value.getBytes(encoding).length, 4);
        		strRequestResourceHeader = strRequestResourceHeader + valueLen;
        		strRequestResourceHeader = strRequestResourceHeader + value;
            }
        }
		
		strRequestGenHeader = strRequestGenHeader + SMConstants.ConvertToHexString(
				(4 + strRequestResourceHeader.getBytes(encoding).length), 4);

		strRequestGenHeader = strRequestGenHeader + strRequestResourceHeader;
			
		strRequest = ("a " + SMConstants.ConvertToHexString(strRequestGenHeader.getBytes(encoding).length, 8))
				+ strRequestGenHeader;
		try {
			objConnectSM.Send(strRequest);
			// Incremented only after Send returns, so endTransaction receives 3 after a sent
			// request and 2 if Send threw.
			shortSeqNo++;
			
			strResponse = objConnectSM.Receive();
		} finally {
			SMConstants.endTransaction(objConnectSM, "T", strSIID, shortSeqNo);
		}

		// Returns the parsed map without checking any status flag in it.
		return SMCommon.parseResponse(strResponse.getBytes(encoding), objSchema, encoding, app);

	}
	
	/**
	 * Deletes a group and returns the parsed reply map. Every extra attribute is sent with the
	 * single-value tag, whatever the schema says.
	 */
	public Map<String, Object> DeleteGroup(String strGroup, ConnectSM objConnectSM, Map<String, Object> addInfoKeys, 
			Schema objSchema, Application app) throws Exception {
		String strRequest;
		String strRequestGenHeader;
		String strRequestResourceHeader;
		String strResponse;
		short shortSeqNo = 2;
		String strTemp;
		String strResponseSIID;
		String strResponseConf;
		String serviceType = SMConstants.strDataCenterID;
		String encoding = objConnectSM.getEbcdicCharset();
		
		String strSIID = SMConstants.GenerateSIID();

		// Opened with flag "T", which matches the endTransaction call at the end of this method.
		SMConstants.sendStartService(objConnectSM, strSIID, "T", false);					
		strResponse = objConnectSM.Receive();
		strTemp = "T" + objConnectSM.GetEncryptionType() + "CC";

		boolean cont = true;

		// Same wait as in getObject: skips replies for other SIIDs or confirmation codes until the
		// matching one arrives.
		while (cont) {
			strResponseSIID = strResponse.substring(1, 10);
			strResponseConf = strResponse.substring(29, 33);

			if (strResponseConf.equals(strTemp) && strResponseSIID.equals(strSIID)) {
				cont = false;

			}

			else {
				// Incorrect transaction received on this connection, received
				// transaction with SIID other then expected, log error and
				// receive again.

				log.error("Incorrect transaction received on this connection for expecting SIID :" + strSIID
						+ " received transaction with SIID: " + strResponseSIID);

				strResponse = objConnectSM.Receive();
			}
		}

		strRequestGenHeader = "T";
		strRequestGenHeader = strRequestGenHeader + strSIID;
		// Sequence Number
		strRequestGenHeader = strRequestGenHeader + SMConstants.ConvertToIntString(shortSeqNo, 6);
		// Service Type
		strRequestGenHeader = strRequestGenHeader + serviceType;
		// Message Data Transfer Type
		strRequestGenHeader = strRequestGenHeader + SMConstants.strAppID;
		// Request/Reply Flag
		strRequestGenHeader = strRequestGenHeader + SMConstants.strWorkstationID;
		// Source AgentId
		strRequestGenHeader = strRequestGenHeader + SMConstants.strWorkstationUserID;
		// Encryption Type
		strRequestGenHeader = strRequestGenHeader + "T" + objConnectSM.GetEncryptionType();
		// Record Identifier
		strRequestGenHeader = strRequestGenHeader + "DB001";

		strRequestResourceHeader = "0000";

		// Object Type Length
		strRequestResourceHeader = strRequestResourceHeader + "0503";
		
		// Unlike AddGroup, there is no empty-name branch; the name is appended after its byte
		// count either way.
		String strGroupLen = SMConstants.ConvertToHexString(strGroup.getBytes(encoding).length, 3);
		// Group Name Length
		strRequestResourceHeader = strRequestResourceHeader + strGroupLen;
		strRequestResourceHeader = strRequestResourceHeader + strGroup;
		//New Group Name as blank
		strRequestResourceHeader = strRequestResourceHeader + "001" + "\\" + "001" + "\\";
		Set entries = addInfoKeys.entrySet();
        Iterator it = entries.iterator();
		// The pair count is the map size, so null values are still counted and sent as empty
		// strings.
		String addNum = SMConstants.ConvertToHexString(addInfoKeys.size(), 3);
		strRequestResourceHeader = strRequestResourceHeader + addNum;
		//Append each name value pair
		while (it.hasNext()) {
			// Every pair gets the "1A" tag, and the schema's isMultiValued is not consulted here.
			strRequestResourceHeader = strRequestResourceHeader + "1A";
			Map.Entry m = (Map.Entry)it.next();
			String key = (String)m.getKey();
			// Key Length(2) + Key
			String keyLen = SMConstants.ConvertToHexString(key.length(), 2);
			strRequestResourceHeader = strRequestResourceHeader + keyLen;
			strRequestResourceHeader = strRequestResourceHeader + key;
			String value = "";
			if (m.getValue() !=null) {
				value = String.valueOf(m.getValue());
			}
			// Unlike the "1A" values in AddGroup and UpdateGroup, this value length uses the
			// GetAddInfoLength width.
			String valueLen = SMConstants.ConvertToHexString(value.getBytes(encoding).length, SMConstants.GetAddInfoLength());
			strRequestResourceHeader = strRequestResourceHeader + valueLen;
			strRequestResourceHeader = strRequestResourceHeader + value;

		}
		strRequestGenHeader = strRequestGenHeader + SMConstants.ConvertToHexString(
				(4 + strRequestResourceHeader.getBytes(encoding).length), 4);

		strRequestGenHeader = strRequestGenHeader + strRequestResourceHeader;
			
		strRequest = ("a " + SMConstants.ConvertToHexString(strRequestGenHeader.getBytes(encoding).length, 8))
				+ strRequestGenHeader;
		try {
			objConnectSM.Send(strRequest);
			// Incremented only after Send returns, so endTransaction receives 3 after a sent
			// request and 2 if Send threw.
			shortSeqNo++;
			
			strResponse = objConnectSM.Receive();
		} finally {
			SMConstants.endTransaction(objConnectSM, "T", strSIID, shortSeqNo);
		}
		// Returns the parsed map without checking any status flag in it.
		return SMCommon.parseResponse(strResponse.getBytes(encoding), objSchema, encoding, app);
	}
	
	/*
	 * parameter object type
	 * returns the record type corresponding to the object type
	 * valid record types are I,B, and U. Defaults to B(group).
	 */
	public static String getRecordType(String objectType) {
		// "source" maps to "U", "role" to "I", and every other string, including "group", maps to
		// "B". A null objectType makes the switch throw NullPointerException.
		String recordType;
		
		switch (objectType) {
		case "source":
			recordType = "U";
			break;
		case "role":
			recordType = "I";
			break;
		case "group":
			recordType = "B";
			break;
		default:
			recordType = "B";
		}
		return recordType;
	}

}
