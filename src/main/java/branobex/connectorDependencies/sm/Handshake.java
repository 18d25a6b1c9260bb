package branobex.connectorDependencies.sm;

import connector.common.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.ConnectorException;
import branobex.object.Application;
import branobex.object.Schema;

/**
 * Performs the 'Keywords' handshake with the Agent, telling it which
 * keywords the connector is interested in for each schema of the application.
 *
 */
public class Handshake{
	
	/** Logger */
	private static Log log = LogFactory.getLog(Handshake.class);
	/**
	 * seqNo numbers every message of the transaction. It starts at 1 for the start-service message
	 * and is never reset by syncKeywords, so a second call on the same instance continues the
	 * count.
	 */
	int seqNo;
	String strSIID;
	
	/** Public default constructor
	 * 
	 */
	public Handshake(){
		seqNo=1;
		strSIID = "";
	}

	/**
	 * Starts the keyword service on the Agent and sends the interesting keywords of every schema of the application.
	 * Interesting keywords indicate that these keywords need to be stored/used for target system.
	 * 
	 * @param app Application obj
	 * @param objConnectSM SM Connection
	 * @throws Exception
	 */
	public void syncKeywords(Application app,ConnectSM objConnectSM) throws Exception{
		try {
			strSIID = SMConstants.GenerateSIID();
			SMConstants.sendStartService(objConnectSM,strSIID,"K",false);
			// The start-service message used 1, so the first schema message goes out as 2.
			seqNo++;
			
			/* Mscs sends the Name/ValuePair keywords which are indicative of the Schema attributes 
			   and can also be Alphanumeric in nature*/
			String strResponse = objConnectSM.Receive();
			// The keyword start-service reply is complete only when a response contains "T" +
			// encryption type + "CC". Every response before that is read and discarded.
			String strTemp = "T"+objConnectSM.GetEncryptionType()+"CC";
			/* Block till receipt of end of Transaction message to confirm that the Mscs is done sending 
			   where there isn't any more data left*/
			while(!strResponse.contains(strTemp)){
				strResponse = objConnectSM.Receive();
			}
			
			/* Some features may not be supported on some versions of backend and those functionalities may not 
			 * be in the schema supported by the backend
			 * Get the new maint version of the Agent and determine the feature support.
			 */
			boolean syncRoleAndSourceSchema = true;
			// Agents of other application types always get the role and source schemas.
			if (app.getType().equals(SMConstants.APPTYPE_ACF2_FULL))
			{
				// The agent check reads the last response, which is the one holding the
				// end-of-transaction marker.
				String clientId = SMConstants.checkNewAgent(strResponse, objConnectSM);
				syncRoleAndSourceSchema = SMCommon.isRoleAndSourceTypeSupportedForAgent(clientId);
			}
				
			try {
				setInterestingKeywords(app, objConnectSM, syncRoleAndSourceSchema);
			} finally {
				// endTransaction takes seqNo after it has been advanced once per schema message, and
				// also ends the transaction when a schema message fails.
				SMConstants.endTransaction(objConnectSM,"K",strSIID,seqNo);
			}
		} catch (Exception e) {
			log.error("ThreadId: " + Thread.currentThread().getId() + " Exception druing syncKeywords: " + e);
			throw e;
		}
	}
	
	private void setInterestingKeywords(Application app, ConnectSM objConnectSM, boolean syncRoleAndSourceSchema) throws Exception
	{
		// A copy, so that leaving schemas out or adding them here keeps the application's own list
		List<Schema> schemaList = new ArrayList<Schema>(app.getSchemas());
		
		/* Remove role and source schema from schemaList when the agent does not support them */
		if (!syncRoleAndSourceSchema)
		{
			schemaList.remove(app.getSchema(SMConstants.ROLE));
			schemaList.remove(app.getSchema(SMConstants.SOURCE));
		}
		
		/* If there are resource specific attributes, add a schema for resource */
		Schema tmpSchemaForResource = null;
		Map splResourceAttMap = SMCommon.getAttribute(app,"splResourceAttributes", new HashMap());
		if(!Util.isEmpty(splResourceAttMap))
		{
			// Resource, ace and connection schemas are added only for the length of this exchange,
			// so their messages are built from the spl attribute maps.
			tmpSchemaForResource=new Schema("resource", "resource");
			schemaList.add(tmpSchemaForResource);
		}
		
		/* If there are ace specific attributes, add a schema for ace */
		Schema tmpSchemaForAce = null;
		Map splAceAttMap = SMCommon.getAttribute(app,"splAceAttributes", new HashMap());
		if(!Util.isEmpty(splAceAttMap))
		{
			tmpSchemaForAce=new Schema("ace", "ace");
			schemaList.add(tmpSchemaForAce);
		}
		
		/* If there are connection specific attributes, add a schema for connection */
		Schema tmpSchemaForConnection = null;
		Map splCnxAttMap = SMCommon.getAttribute(app,"splConnectionAttributes", new HashMap());
		if(!Util.isEmpty(splCnxAttMap))
		{
			tmpSchemaForConnection=new Schema("connection", "connection");
			schemaList.add(tmpSchemaForConnection);
		}
		
		try {

			StringBuilder msg = null;
			StringBuilder msgToSend = null;
			String strResponse = null;
			String strTemp = null;
			for (Schema schemaObj : schemaList){
				msg = new StringBuilder(
						SMCommon.createCommonAndApplicationHeader("K",
						strSIID, 
						seqNo, 
						false, 
						objConnectSM.GetEncryptionType(),
						"AR", 
						1));
				// Each schema message takes its own sequence number.
				seqNo++;
				msg.append(createRSSHeader(app,schemaObj));
				msgToSend = new StringBuilder("a ");
				// Frame sent to the agent: "a ", then the length of msg as hex in 8 characters,
				// then msg. For example, a 300-character msg gives hex 12C in that field.
				msgToSend.append(SMConstants.ConvertToHexString(msg.length(),8));
				msgToSend.append(msg);
				objConnectSM.Send(msgToSend.toString());
				strResponse = objConnectSM.Receive();
				strTemp = "T"+objConnectSM.GetEncryptionType()+"AR";
				/* Block till receipt of end of Transaction message to confirm that the Mscs is done sending where there isn't any more data left*/
				while(!strResponse.contains(strTemp)){
					strResponse = objConnectSM.Receive();
				}
			}
		} finally{
			//Delete temporary schemas from schemaList
			schemaList.remove(tmpSchemaForResource);
			schemaList.remove(tmpSchemaForAce);
			schemaList.remove(tmpSchemaForConnection);
		}

	}
	
	private String createRSSHeader(Application app, Schema schemaObj) throws ConnectorException {
		
		String msg= createInterestingKwdMsg(app,schemaObj);
		// The 4-character length prefix counts itself. For example, a 40-character keyword message
		// gives 44, hex 2C.
		StringBuilder rssHeader = new StringBuilder(SMConstants.ConvertToHexString(4 + msg.length(), 4));
		rssHeader.append(msg);
		return rssHeader.toString();
	}

	private String createInterestingKwdMsg(Application app, Schema schemaObj) throws ConnectorException {
		// The message starts with eight zeros, then the MscsType length in 3 hex characters, then
		// the MscsType text, then a two-letter code for the object type.
		StringBuilder intKeywordMsg = new StringBuilder("00000000");
		String strMSCSType = SMCommon.getAttribute(app,"MscsType","");
		intKeywordMsg.append(SMConstants.ConvertToHexString(strMSCSType.length(),3));
		intKeywordMsg.append(strMSCSType);
		HashMap<String,KeywordDefinition> keywords = null; 
		String type = null;
		if(schemaObj != null){
			type = schemaObj.getObjectType();			
		}
		// Every schema reaching here must have one of the seven object types below, because
		// keywords is dereferenced right after the switch.
		switch(type){
			case "account":
				intKeywordMsg.append("AA");
				keywords = buildAccountKeywordMap(app,schemaObj);
				break;
			case "group":
				intKeywordMsg.append("AB");
				keywords = buildGroupKeywordMap(app,schemaObj);
				break;
			case "ace":
				intKeywordMsg.append("AG"); 
				keywords = buildAceKeywordMap(app);
				break;			
			case "role":
				intKeywordMsg.append("AI"); 
				keywords = buildRoleKeywordMap(schemaObj);
				break;		
			case "source":
				intKeywordMsg.append("AU"); 
				keywords = buildSourceKeywordMap(schemaObj);
				break;				
			case "connection":
				intKeywordMsg.append("AC");
				keywords = buildConnectionKeywordMap(app);
				break;
			case "resource":
				intKeywordMsg.append("UD");
				keywords = buildResourceKeywordMap(app);
				break;
		}
		// This count, in 3 hex characters, must equal the number of entries addKeywordsToMsg
		// appends, which is one per map key.
		intKeywordMsg.append(SMConstants.ConvertToHexString(keywords.size(),3));
		//Based on what we receive, we should decide what Keywords should the target MSCS hold on to.
		intKeywordMsg.append(addKeywordsToMsg(keywords));
		return intKeywordMsg.toString();
	}
	
	private HashMap<String,KeywordDefinition> buildAccountKeywordMap(Application app, Schema schemaObj) throws ConnectorException {
		//Add the structured keywords.
		HashMap<String,KeywordDefinition> keyMap = new HashMap<String,KeywordDefinition>();
		String[] structuredKeys = new String[] {"USER_ID","USER_OE_PR","UG_DEF","USER_PWD","PWD_LIFE","USER_STA"};
		// Structured keywords are put first, so a splAccountAttributes entry with the same name
		// replaces its definition. Schema attributes are added only when the name is still absent.
		for(String key : structuredKeys) keyMap.put(key, new KeywordDefinition("account","structured",false));
		
		//Get and Add values from the user-provided spl list
		Iterator it = null;
		HashMap splKeyMap = SMCommon.getAttribute(app,"splAccountAttributes", new HashMap());
		if(splKeyMap != null){
			it = splKeyMap.entrySet().iterator();
		}
		if(it != null){
			while (it.hasNext()) { 
				Map.Entry splKey = (Map.Entry)it.next();
				// Each value must be a String, and only "true" (in any case) marks the keyword as
				// multi-valued.
				keyMap.put((String)splKey.getKey(),new KeywordDefinition("account","predefined",Boolean.parseBoolean((String)splKey.getValue())));
			}
		}

		List keywords=schemaObj.getAttributeInternalOrNames();	
		String key;
		for(int i=0;i<keywords.size();i++){
			key = (String)keywords.get(i);
			
			// Absence is checked on the schema's own name, but the entry may be stored under the
			// upper-cased name below.
			if(!keyMap.containsKey(key)){
				boolean isMulti= schemaObj.isMultiValued(key);
				
				/* When the application type is 'ACF2 - Full', send the direct and indirect permission keys in upper case.
				 */
				if(app.getType().equalsIgnoreCase(SMConstants.APPTYPE_ACF2_FULL)){
					// For ACF2 - Full, these permission keys are sent in upper case.
					if(key.equalsIgnoreCase(SMConstants.ATTRIBUTE_ACC_DIRECT_PERMISSIONS)){
						key = SMConstants.ATTRIBUTE_ACC_DIRECT_PERMISSIONS.toUpperCase();
					}else if (key.equalsIgnoreCase(SMConstants.ATTRIBUTE_ACC_INDIRECT_PERMISSIONS)){
						key = SMConstants.ATTRIBUTE_ACC_INDIRECT_PERMISSIONS.toUpperCase();
					}
				}
				
				keyMap.put(key,new KeywordDefinition("account","predefined",isMulti));
			}
		}
		return keyMap;
	}
	
	private HashMap<String,KeywordDefinition> buildRoleKeywordMap(Schema schemaObj) {
		HashMap<String,KeywordDefinition> keyMap = new HashMap<String,KeywordDefinition>();
		keyMap.put(SMConstants.ATTRIBUTE_ROLENAME,new KeywordDefinition("role","structured",false));
		List keywords=schemaObj.getAttributeInternalOrNames();	
		String key;
		for(int i=0;i<keywords.size();i++){
			key = (String)keywords.get(i);
			if(!keyMap.containsKey(key)){
				boolean isMulti= schemaObj.isMultiValued(key);
				keyMap.put(key,new KeywordDefinition("role","predefined",isMulti));
			}
		}
		return keyMap;
	}	
	
	private HashMap<String,KeywordDefinition> buildSourceKeywordMap(Schema schemaObj) {
		HashMap<String,KeywordDefinition> keyMap = new HashMap<String,KeywordDefinition>();
		keyMap.put(SMConstants.ATTRIBUTE_SOURCENAME,new KeywordDefinition("source","structured",false));
		List keywords=schemaObj.getAttributeInternalOrNames();	
		String key;
		for(int i=0;i<keywords.size();i++){
			key = (String)keywords.get(i);
			if(!keyMap.containsKey(key)){
				boolean isMulti= schemaObj.isMultiValued(key);
				keyMap.put(key,new KeywordDefinition("source","predefined",isMulti));
			}
		}
		return keyMap;
	}		

	private HashMap<String,KeywordDefinition> buildGroupKeywordMap(Application app, Schema schemaObj) throws ConnectorException {
		//Add the structured keywords.
		HashMap<String,KeywordDefinition> keyMap = new HashMap<String,KeywordDefinition>();
		String[] structuredKeys = new String[] {"GROUP_ID","GROUP_OE_PR","GROUP_PR"};
		for(String key : structuredKeys) keyMap.put(key, new KeywordDefinition("group","structured",false));

		//Get and Add values from the user-provided spl list
		Iterator it = null;
		Map splKeyList = SMCommon.getAttribute(app,"splGroupAttributes",new HashMap());
		if(splKeyList != null){
			it = splKeyList.entrySet().iterator();
		}
		if(it != null){
			while (it.hasNext()) { 
				Map.Entry splKey = (Map.Entry)it.next();
				keyMap.put((String)splKey.getKey(),new KeywordDefinition("group","predefined",Boolean.parseBoolean((String)splKey.getValue())));
			}
		}
		List keywords=schemaObj.getAttributeInternalOrNames();	
		String key;
		for(int i=0;i<keywords.size();i++){
			key = (String)keywords.get(i);
			
			if(!keyMap.containsKey(key)){
				boolean isMulti= schemaObj.isMultiValued(key);
				
				/* When the application type is 'ACF2 - Full', send the "GroupDirectPermissions" key in upper case.
				 */
				if(app.getType().equalsIgnoreCase(SMConstants.APPTYPE_ACF2_FULL))
				{
					// For ACF2 - Full, this permission key is sent in upper case.
					if(key.equalsIgnoreCase(SMConstants.ATTRIBUTE_GRP_DIRECT_PERMISSIONS)){
						key = SMConstants.ATTRIBUTE_GRP_DIRECT_PERMISSIONS.toUpperCase();
					}
				}
				
				keyMap.put(key,new KeywordDefinition("group","predefined",isMulti));
			}
		}
		return keyMap;
	}
	
	private HashMap<String,KeywordDefinition> buildConnectionKeywordMap(Application app) throws ConnectorException {
		//Add the structured keywords.
		HashMap<String,KeywordDefinition> keyMap = new HashMap<String,KeywordDefinition>();
		String[] structuredKeys = new String[] {"USER_ID","GROUP_ID", "U2UG_MSC", "U2UG_ATR", "U2UG_DEFUG"};
		for(String key : structuredKeys) keyMap.put(key, new KeywordDefinition("connection","structured",false));

		//Get and Add values from the user-provided spl list
		Iterator it = null;
		HashMap splKeyList = SMCommon.getAttribute(app,"splConnectionAttributes", new HashMap());
		if(splKeyList != null){
			if(log.isTraceEnabled()){
				log.trace("splConnectionAttributes "+splKeyList);
			}
			it = splKeyList.entrySet().iterator();
		}
		if(it != null){
			String connKey = null;
			while (it.hasNext()) { 
				Map.Entry splKey = (Map.Entry)it.next();
				connKey = (String)splKey.getKey();
				// The agent expects OWNER rather than CONNECTION_OWNER for this keyword.
				if (connKey.equals(SMConstants.CONNECTION_OWNER)){
					//Make sure to use OWNER here
					keyMap.put(SMConstants.KEY_OWNER,new KeywordDefinition("connection","predefined",Boolean.parseBoolean((String)splKey.getValue())));
				} else {
					keyMap.put(connKey,new KeywordDefinition("connection","predefined",Boolean.parseBoolean((String)splKey.getValue())));
				}
			}
		}
		return keyMap;
	}
	
	private HashMap<String,KeywordDefinition> buildResourceKeywordMap(Application app) throws ConnectorException {
		//Add the structured keywords.
		HashMap<String,KeywordDefinition> keyMap = new HashMap<String,KeywordDefinition>();
		String[] structuredKeys = new String[] {"RES_ID","RES_TYP", "RES_OE_PR"};
		for(String key : structuredKeys) keyMap.put(key, new KeywordDefinition("resource","structured",false));

		//Get and Add values from the user-provided spl list
		Iterator it = null;
		HashMap splKeyList = SMCommon.getAttribute(app,"splResourceAttributes", new HashMap());
		if(splKeyList != null){
			if(log.isDebugEnabled()){
				log.debug("splResourceAttributes "+splKeyList);
			}
			it = splKeyList.entrySet().iterator();
		}
		if(it != null){
			while (it.hasNext()) { 
				Map.Entry splKey = (Map.Entry)it.next();
				keyMap.put((String)splKey.getKey(),new KeywordDefinition("resource","predefined",Boolean.parseBoolean((String)splKey.getValue())));
			}
		}
			
		return keyMap;
	}
	
	private HashMap<String,KeywordDefinition> buildAceKeywordMap(Application app) throws ConnectorException {
		//Add the structured keywords.
		HashMap<String,KeywordDefinition> keyMap = new HashMap<String,KeywordDefinition>();
		String[] structuredKeys = new String[] {"ACE_TYPE", "ACE_UG", "ACE_USR", "ACE_OE", "ACE_ATTR", "ACE_PLCE"};
		for(String key : structuredKeys) keyMap.put(key, new KeywordDefinition("ace","structured",false));

		//Get and Add values from the user-provided spl list
		Iterator it = null;
		HashMap splKeyList = SMCommon.getAttribute(app,"splAceAttributes", new HashMap());
		if(splKeyList != null){
			if(log.isTraceEnabled()){
				log.trace("splAceAttributes "+splKeyList);
			}
			it = splKeyList.entrySet().iterator();
		}
		if(it != null){
			while (it.hasNext()) { 
				Map.Entry splKey = (Map.Entry)it.next();
				keyMap.put((String)splKey.getKey(),new KeywordDefinition("ace","predefined",Boolean.parseBoolean((String)splKey.getValue())));
			}
		}
			
		return keyMap;
	}
	
	private String addKeywordsToMsg(HashMap<String,KeywordDefinition> keyList){
		StringBuilder addinfoKeys= new StringBuilder();
		// HashMap iteration order is unspecified, so keyword entries can appear in any order
		// within a message.
		Iterator it = keyList.entrySet().iterator();
		Map.Entry pair = null;
		String key=null;
		KeywordDefinition keyDef=null;
		if(it != null){
			while (it.hasNext()) {
				pair = (Map.Entry)it.next();
				key=(String)pair.getKey();
				keyDef=(KeywordDefinition)pair.getValue();

				// Each keyword entry is a type code, then the fixed value 2 as 1 hex character,
				// then the key length as 2 hex characters, then the key. Type codes are "00" for
				// structured, "1A" for single-valued predefined and "1B" for multi-valued
				// predefined.
				if(keyDef.keywordType.equalsIgnoreCase("structured")){
					addinfoKeys.append("00");
				}else if(keyDef.keywordType.equalsIgnoreCase("predefined")) {
					if(!keyDef.isMultivalued){
						addinfoKeys.append("1A");
					}else{
						addinfoKeys.append("1B");
					}
				}
				addinfoKeys.append(SMConstants.ConvertToHexString(2,1));
				addinfoKeys.append(SMConstants.ConvertToHexString(key.length(),2));
				addinfoKeys.append(key); 
			}
		}
		return addinfoKeys.toString();
	}
	/**
	 * Describes one keyword. keywordType is "structured" or "predefined", and the multi-valued
	 * flag matters only for predefined keywords.
	 */
	protected class KeywordDefinition{
		public String keywordType;
		public boolean isMultivalued;
		public String nativeObjectType;
		public KeywordDefinition(String nativeType,String keyType,boolean multivalued){
			nativeObjectType=nativeType;
			keywordType=keyType;
			isMultivalued=multivalued;
		}
	}
}
