/*
 * Builds the text request frames that open and close a service exchange through ConnectSM, and
 * holds shared attribute names, keywords and fixed field values. sendStartService and
 * endTransaction each take a header from SMCommon and, for the start request, append fixed and
 * length-prefixed fields. Each then wraps the text as "a " plus an 8-digit hex length and passes
 * it to ConnectSM.Send. Every length field comes from ConvertToHexString, which gives zero-padded
 * uppercase hex. checkNewAgent reads the agent version from a response and can set the
 * connection's disableOnePhaseAggregation flag; getIgnoreCharacter reuses it with no connection.
 */
package branobex.connectorDependencies.sm;

import connector.common.Util;
import connector.common.logging.Untraced;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

@Untraced
public class SMConstants {

	/*Start: Common and Application Header */
	public static final String strDataCenterID = "OG";
	public static final String strAppID = "S";
	public static final String strWorkstationID = "01";
	public static final String strWorkstationUserID = "SAILPOIN";
	public static final String strHotPath = "1";
	public static final String strAddInfoValueLenSize = "004";
	public static final String strTransactionID = "0000";
	public static final String strTransactionIDForUTF8 = "UTF8";
	public static final String strActionID = "0000";
	public static final int nSocketReadSize = 1024;

	public static final String groupAttribute = "groups";
	public static final String strPE2Version = "007PE2V:03";

	public static final String USERGRP_DEFAULT = "UG_DEF";
	public static final String USERGRP_DEFAULT_TSS = "DFLTGRP";
	

	public static final String CONNECTION_OWNER = "CONNECTION_OWNER";
	public static final String CONNECTION_OWNER_SELF = "self";
	
	public static final String APPTYPE_ACF2_FULL = "ACF2 - Full";
	public static final String APPTYPE_TOPSECRET_FULL = "TopSecret - Full";
	public static final String APPTYPE_RACF_FULL = "RACF - Full";

	public static final String KEY_OWNER = "OWNER";
	
	public static final String  setDefaultGroupAndAccountOwner = "setDefaultGroupAndAccountOwner";
	public static final String  removeDefaultGroup = "removeDefaultGroupConnection";
	
	public static final String CONN_OWNER = "CONN_OWNER";

	public static final String SPECIAL = "SPECIAL";
	public static final String OPERATIONS = "OPERATIONS";
	public static final String AUDITOR = "AUDITOR";
	public static final String ROAUDIT = "ROAUDIT";

	public static final String NO = "NO";


	public static final String DOT=".";
	public static final String COMMA = ",";
	
	public static final String CONNECTION_ATTRIBUTES="CONNECTION_ATTRIBUTES";
	
	public static final String SYSTEM_ACCESS="SYSTEM_ACCESS";
	public static final String CG_CERT_SUBJECT = "CGCertSubject";
	
	/** the disableHostnameVerification attribute */
	public static final String DISABLE_HOSTNAME_VERIFICATION = "disableHostnameVerification";
	
	// Code for AccountDirectPermissions Attribute in SM PE2 Connector
	
	public static final String ATTRIBUTE_ACC_DIRECT_PERMISSIONS = "AccountDirectPermissions";
	public static final String ATTRIBUTE_ACC_INDIRECT_PERMISSIONS = "AccountIndirectPermissions";
	public static final String ATTRIBUTE_GRP_DIRECT_PERMISSIONS = "GroupDirectPermissions";
	public static final String ATTRIBUTE_ROLE_DIRECT_PERMISSIONS = "RoleDirectPermissions";
	public static final String ATTRIBUTE_ACC_ROLE_DIRECT_PERMISSIONS = "AccountRoleDirectPermissions";
	public static final String ATTRIBUTE_ACC_ROLE_INDIRECT_PERMISSIONS = "AccountRoleIndirectPermissions";
	public static final String ATTRIBUTE_IS_INCOMPLETE = "isIncomplete";
	public static final String ATTRIBUTE_VALUE_Y = "Y";
	public static final String ATTRIBUTE_SOURCES = "Sources";
	public static final String ATTRIBUTE_ROLES = "Roles";
	public static final String TYPE_SOURCE = "Source";
	public static final String TYPE_ROLE = "Role";
	public static final String TYPE_GROUP = "Group";
	public static final String KEY_TYPE = "TYPE";
	public static final String KEY_REFRESH = "REFRESH";
	
	public static final String KPT_KWD = "KPT";
	public static final String UID_KWD = "UID";
	public static final String VOL_KWD = "VOL";
	public static final String OP_DEL = "DEL";
	public static final String OP_REP = "REP";
	public static final String OP_ADD = "ADD";
	
	public static final String ATTRIBUTE_INCLUDELIST = "IncludeList";
	public static final String ATTRIBUTE_EXCLUDELIST = "ExcludeList";
	public static final String DISABLE_REFRESH = "disableRefresh";
	
	// Group attributes that do not have multiple columns
	public static final List<String> groupAttributesWOMultipleColumns = Arrays.asList(ATTRIBUTE_INCLUDELIST,
			ATTRIBUTE_EXCLUDELIST, ATTRIBUTE_ROLE_DIRECT_PERMISSIONS);
	
	public static final String ATTRIBUTE_ROLENAME = "RoleName";
	public static final String ATTRIBUTE_SOURCENAME = "SourceName";
	public static final String ATTRIBUTE_USER_ID = "USER_ID";
	
	public static final String ACC_OPERATION = "OPERATION";
	
	public static final String ACC_STARTS_WITH_FILTER = "accountStartsWithFilter";
	public static final String ROLE= "role";
	public static final String SOURCE= "source";
	public static final String SP_SIID= "SP_SIID";
	
	// Account attributes that do not have multiple columns
	public static final List<String> accAttributesWOMultipleColumns = Arrays.asList("Roles", "RoleGroups", "Sources", "SourceGroups");
	
	public static final String ACCOUNT_PROVISIONING_ERRORMSG = " account failed with error: ";
	
	static final String USER = "account";
	public static final String GROUP = "group";
	static final String USERGROUP = "accountgroup";
	static final String RESOURCE = "res";
	
	
	/*  Start: Common and Application Header  */
	
	public static void sendStartService(ConnectSM objConnectSM, String strSIID, String reqSID, boolean isGetObjectDisabled) throws IOException{
		// The admin group is always sent empty, so its length field is always "000".
		String strMSCSAdminGroup = "";
		// Name, type, admin and user name must be non-null because their length() is taken below;
		// only the password is checked.
		String strMSCSName = objConnectSM.GetMSCSName();
		String strMSCSType = objConnectSM.GetMSCSType();
		String strMSCSAdmin = objConnectSM.GetMSCSAdmin();
		String strAppUserName = objConnectSM.getM_strAppUserName();
		String strAppPassword = objConnectSM.getM_strAppPassword();

		StringBuilder strReqGenHeader = new StringBuilder();
		// General header for sequence 1 of type "RS"; the body length is appended to it only after
		// the body is complete.
		strReqGenHeader.append(SMCommon.createCommonAndApplicationHeader(reqSID,strSIID,1,false,objConnectSM.GetEncryptionType(),"RS",1));

		StringBuilder strReqRSHeader = new StringBuilder();
		strReqRSHeader.append(strTransactionID);
		strReqRSHeader.append(strActionID);
		// Each variable field is a 3-digit hex length followed by the value; a 12-character name
		// gives "00C" and then the name.
		strReqRSHeader.append(ConvertToHexString(strMSCSName.length(), 3));
		strReqRSHeader.append(strMSCSName);
		strReqRSHeader.append(ConvertToHexString(strMSCSType.length(), 3));
		strReqRSHeader.append(strMSCSType);
		strReqRSHeader.append(ConvertToHexString(strMSCSAdmin.length(), 3));
		strReqRSHeader.append(strMSCSAdmin);
		strReqRSHeader.append(ConvertToHexString(strMSCSAdminGroup.length(), 3));
		strReqRSHeader.append(strMSCSAdminGroup);
		strReqRSHeader.append("001");
		// The flag after "001" is "2" when getting objects is disabled, else "1".
		if(isGetObjectDisabled){
			strReqRSHeader.append("2");
		}else{
			strReqRSHeader.append("1");
		}

		strReqRSHeader.append(strAddInfoValueLenSize);
		strReqRSHeader.append("0000000000");
		strReqRSHeader.append(strPE2Version);
		strReqRSHeader.append("PE2EX:");

		// Application user name, followed by the password or an empty length field
		strReqRSHeader.append(ConvertToHexString(2, 1));
		// The preceding ConvertToHexString(2, 1) yields the single digit "2"; the user name
		// follows as a 3-hex-digit length plus the text.
		strReqRSHeader.append(ConvertToHexString(strAppUserName.length(),3));
		strReqRSHeader.append(strAppUserName);
		if(Util.isNotNullOrEmpty(strAppPassword)) {
			strReqRSHeader.append(ConvertToHexString(strAppPassword.length(), 3));
			strReqRSHeader.append(strAppPassword);
		}else {
			// A null or empty password is sent as a zero length "000" with no value, so the field
			// layout stays the same.
			strReqRSHeader.append("000");
		}

		// Body length plus 4, as 4 hex digits: a 300-character body gives 304, written "0130".
		strReqGenHeader.append(ConvertToHexString(strReqRSHeader.length()+4, 4));
		strReqGenHeader.append(strReqRSHeader);

		// The 8-digit hex length counts the general header and body, not the "a " prefix or the
		// length digits themselves.
		String strReq = "a "+ ConvertToHexString(strReqGenHeader.length(),8)+strReqGenHeader;
		objConnectSM.Send(strReq);

	}

	public static void endTransaction(ConnectSM objConnectSM, String serviceID, String strSIID, int seqNo) throws IOException {
		// Closing frame: a header of type "FF" with the caller's sequence number and a true flag,
		// no body, framed like sendStartService.
		String msg = SMCommon.createCommonAndApplicationHeader(serviceID, strSIID, seqNo, true, objConnectSM.GetEncryptionType(), "FF", 1);
		String strReq = "a "+ ConvertToHexString(msg.length(),8)+ msg;
		objConnectSM.Send(strReq);

	}
	
	
	
	public static String checkNewAgent(String msg, ConnectSM objConnectSM){

		// Index 1 holds the text after the first marker; with no marker, or a marker at the very
		// end, split leaves one element because trailing empty strings are dropped.
		String[] version = msg.split("AGENTV:");
		// if the agent version is not present or is lower than the minimum (4000), disable one phase aggregation
		String strAgentVersion = null;
		if(version.length>1) {
			if(Util.isNotNullOrEmpty(version[1])){
				strAgentVersion = version[1];
				// strip the dots from the version, e.g. 07.33.23 -> 073323
				strAgentVersion = strAgentVersion.replace(DOT,"");
			}
		}
		// A missing version skips parseInt; otherwise the remainder must be all digits once dots
		// are removed, or NumberFormatException is thrown. "07.33.23" becomes 73323, not below
		// 4000, so the flag is left alone; it is only ever set here, never cleared.
		if(Util.isNullOrEmpty(strAgentVersion) || Integer.parseInt(strAgentVersion)<4000 || objConnectSM == null ){
			// With a null connection the version is still parsed, but nothing is set.
			if(objConnectSM!=null) {
				objConnectSM.disableOnePhaseAggregation = true;
			}
		}
		return strAgentVersion;
	}
	
	
	public static String ConvertToIntString(int nNumber, int nLen) {
		
		String strLen = Integer.toString(nNumber);
		int nActualLen = strLen.length();
		String strReturn = "";
		
		// Left-pads with zeros to nLen: (42, 5) gives "00042"; a wider number comes back unpadded
		// and untruncated.
		for(int i=0; i<(nLen - nActualLen); i++) {
			strReturn = strReturn + "0";
		}
		strReturn = strReturn + strLen;
		
		return strReturn;
		
	}
	
	public static String ConvertToHexString(int nNumber, int nLen) {
		
		String strLen = Integer.toHexString(nNumber);
		int nActualLen = strLen.length();
		String strReturn = "";
		
		// Same padding on hex digits, then upper-cased: (255, 3) gives "0FF", while 4096 with
		// width 3 gives "1000", four digits.
		for(int i=0; i<(nLen - nActualLen); i++) {
			strReturn = strReturn + "0";
		}
		strReturn = strReturn + strLen;
		
		return strReturn.toUpperCase();
		
	}
	
	
	public static String GenerateSIID() {
		
		String strReturn = "";
		Random rand = new Random();
		
		// The bound is exclusive, so values run 0 to 999999998 and are padded to 9 digits: 12345
		// becomes "000012345".
		String strSIID = Integer.toString(rand.nextInt(999999999));
		for(int i=0; i<9-strSIID.length(); i++) {
			strReturn = strReturn + "0";
		}
		strReturn = strReturn + strSIID;
		
		return strReturn;
		
	}
	
	public static int GetAddInfoLength() {
		// Reads "004" as hex, giving 4.
		return Integer.parseInt(strAddInfoValueLenSize, 16);
	}
	
	/**
	 * Copies the range {@code from} (inclusive) to {@code to} (exclusive)
	 * of the given array into a new array of length {@code to - from}.
	 *
	 * @param original the array from which a range is to be copied
	 * @param from the initial index of the range to be copied, inclusive
	 * @param to the final index of the range to be copied, exclusive
	 * @return a new array containing the specified range from the original array
	 */
	public static byte[] copyOfRange(byte[] original, int from, int to) {
		// A to below from gives NegativeArraySizeException; a to past the end of original throws
		// ArrayIndexOutOfBoundsException, with no padding.
		int newLength = to - from;
		byte[] retVal = new byte[newLength];
		int j = 0;
		for(int i = from; i < to; i++){
			retVal[j] = original[i];
			j++;
		}
		return retVal;
	}

	public static String getIgnoreCharacter(String agentResponse) {

		String ignoreCharacter = "\\";
		// Passing null changes no connection flag; no version text gives a backslash and any
		// version gives "3", but a non-numeric version throws NumberFormatException.
		if (Util.isNullOrEmpty(checkNewAgent(agentResponse, null))) 
			return ignoreCharacter;
		else 
			return "3";
	}
	
	
	
	/* End: Common and Application Header  */
	
}
