/*
 * Exposes operations on a remote service through one ConnectSM that the wrapper holds for its
 * whole life. Each user, connection, group, permission, handshake and admin-password method
 * creates a fresh SMUser, SMEntitlementObject, SMUtil or Handshake helper and hands it the shared
 * connection. It then closes the sockets in a finally block, so the sockets end up closed whether
 * the call returns or throws. Downloads work differently: the first download call starts a
 * Download and later calls fetch further blocks, and the sockets stay open until the Download
 * reports complete as 1 or downLoadEnd cancels the download. getCGDetails builds its own request
 * and decodes the reply with parseCGResponse.
 */
package branobex.connectorDependencies.sm;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.ConnectorException;
import branobex.object.Application;
import branobex.object.Schema;
import branobex.tools.GeneralException;

public class SMWrapper 
{
        
	/**
	 * Used only by downLoadEnd and downLoadEndAgent, to report an IOException raised while ending
	 * a download.
	 */
	private static Log log = LogFactory.getLog(SMWrapper.class);
	/**
	 * The single connection that every method passes to its helper; after each finished operation
	 * its sockets are closed.
	 */
	public ConnectSM m_objConnectSM;
    /**
     * Stays null until the first download call creates it; downloadNext and
     * downloadNextResourceAndAce dereference it, so one of the starting methods must run first.
     */
    Download dwnload;
    /**
     * Set true only after the download request succeeds and set false only in the constructors, so
     * every later download call on this wrapper keeps fetching from the same Download.
     */
    boolean downloadStarted;
    /**
     * Becomes true once downLoadEnd has sent its end request, so later downLoadEnd or
     * downLoadEndAgent calls send nothing more.
     */
    boolean _sentDownload;
    
    @Deprecated
    /*
     * Deprecated constructor - the charset parameter is ignored
     */
    public SMWrapper(String appName,String strHost, int nPort, String strMSCSName, String strMSCSType, String strMSCSAdmin, String strEncrypt, String desKeyFileName, String charset, int sm_timeout, 
            boolean limitNoOftrans, String ebcdicCharset, boolean isSSLEnabled, boolean disableOnePhaseAggregation, String smSocketConnectRetry, String strMaxActiveTrans, String appUserName, String password, boolean disableHostnameVerification, String cgCertSubject) throws GeneralException
    {
    	downloadStarted=false;
    	_sentDownload = false;
    	// Builds ConnectSM from the same arguments as the non-deprecated constructor, so the two
    	// behave identically.
    	m_objConnectSM = new ConnectSM(appName,strHost, nPort, strMSCSName,  strMSCSType,  strMSCSAdmin, strEncrypt, desKeyFileName, sm_timeout, limitNoOftrans,
    				ebcdicCharset, isSSLEnabled, disableOnePhaseAggregation, smSocketConnectRetry, strMaxActiveTrans, appUserName, password, disableHostnameVerification, cgCertSubject);
    }

    
    /**
     * Only stores the connection settings in a new ConnectSM; the wrapper's methods use it later.
     */
    public SMWrapper(String appName,String strHost, int nPort, String strMSCSName, String strMSCSType, String strMSCSAdmin, String strEncrypt, String desKeyFileName, int sm_timeout,
            boolean limitNoOftrans, String ebcdicCharset,boolean isSSLEnabled, boolean disableOnePhaseAggregation, String smSocketConnectRetry, String strMaxActiveTrans, String appUserName, String password, boolean disableHostnameVerification, String cgCertSubject) throws GeneralException
    {
    	downloadStarted=false;
    	_sentDownload = false;
    	m_objConnectSM = new ConnectSM(appName,strHost, nPort, strMSCSName,  strMSCSType,  strMSCSAdmin, strEncrypt, desKeyFileName, sm_timeout, limitNoOftrans,
    				ebcdicCharset, isSSLEnabled, disableOnePhaseAggregation, smSocketConnectRetry, strMaxActiveTrans, appUserName, password, disableHostnameVerification, cgCertSubject);
    }
    
    /**
     * The group and user are passed to SMUser in reversed order (group first), and the Boolean is
     * forwarded as received, including null.
     */
    public Map<String,Object> addConnection(String strUser, String strGroup, Map<String,Object> addInfoKeys, Map<String,String> connectionKwds, Application app, Boolean isConnectionHotpathDisabled) throws Exception {
    	try 
        {  
        	
            SMUser objUser = new SMUser();
            return objUser.addConnection(m_objConnectSM, strGroup, strUser, addInfoKeys, connectionKwds, app, isConnectionHotpathDisabled);
        } finally {
            // The finally block closes the sockets even when the helper throws, so the next call
            // reopens them.
            m_objConnectSM.closeSockets();
        }
    }
    
    /**
     * Returns the helper's list unchanged; this method only brackets the call with socket cleanup.
     */
    public List<String> getConnections(String strUser) throws Exception 
    {  
    	try 
        {  
            SMUser objUser = new SMUser();
            return objUser.getConnections(m_objConnectSM, strUser);
        } finally {
            m_objConnectSM.closeSockets();
        }
    }
    
    public Map<String,Object> deleteConnection(String strUser, String strGroup, Map<String,Object> addInfoKeys, Map<String,String> connectionKwds, Application app, Boolean isConnectionHotpathDisabled ) throws Exception 
    {
        try {
        SMUser objUser = new SMUser();
        return objUser.deleteConnection(m_objConnectSM, strGroup, strUser, addInfoKeys, connectionKwds, app, isConnectionHotpathDisabled);
        }
        finally {
            m_objConnectSM.closeSockets();
        }
    }
    
    public Map<String, Object> addUser(String strUser, Map<String,Object> addInfoKeys, Schema objSchema, Application app) throws Exception 
    {  
    	try 
        {  
            SMUser objUser = new SMUser();                 
            return objUser.addUser(strUser, m_objConnectSM, addInfoKeys, objSchema, app);
        } finally {
            m_objConnectSM.closeSockets();
        }
        
    }
    
    public Map<String, Object> updateUser(String strUser, Map<String,Object> addInfoKeys, Schema objSchema, Application app, boolean isHotpathDisabled) throws Exception 
    {  
    	try 
        {  
            SMUser objUser = new SMUser();                 
            return objUser.updateUser(strUser, m_objConnectSM, addInfoKeys, objSchema, app, isHotpathDisabled);
        } finally {
            m_objConnectSM.closeSockets();
        }
    }
    
    public Map<String,Object> deleteUser(String strUser, Map<String,Object> addInfoKeys, Schema objSchema, Application app) throws Exception 
    {  
    	try 
        {  
            SMUser objUser = new SMUser();                 
            return objUser.deleteUser(strUser, m_objConnectSM, addInfoKeys, objSchema, app);
        } finally {
            m_objConnectSM.closeSockets();
        }
    }
    
    public Map<String,Object> getUser(String strUser, Schema objSchema, Application app, boolean getConnection) throws Exception 
    {  
    	try 
        {  
            SMUser objUser = new SMUser();
            // The schema's group attribute name, looked up under the key "group", is passed along
            // so the helper can fill group membership into the returned user.
            String strGroupAttr = objSchema.getGroupAttribute("group");
            return objUser.getUser(strUser,m_objConnectSM,objSchema, app, strGroupAttr, getConnection);
        } finally {
            m_objConnectSM.closeSockets();
        }
    }
    
    public List<Map<String,Object>> getUsersUsingFilter(String strUser, Schema objSchema, Application app)  throws Exception 
    {  
    	try 
        {  
    		SMUser objUser = new SMUser();
        
    		objSchema.getAttributes();
    		// The same group attribute lookup as getUser, forwarded to the filtered search.
    		String strGroupAttr = objSchema.getGroupAttribute("group");       
    		return objUser.getUsersUsingFilter(strUser,m_objConnectSM,objSchema, app, strGroupAttr);
        } finally {
            m_objConnectSM.closeSockets();
        }
    }
    
    public Map<String,Object> getEntitlementObject(String strGroup, Schema objSchema, Application app) throws Exception 
    {  
    	try 
        {  
    		SMEntitlementObject objGroup = new SMEntitlementObject();             
    		// Reads a single entitlement object by name through a new SMEntitlementObject.
    		return objGroup.getObject(strGroup,m_objConnectSM,objSchema, app);   
        } finally {
            m_objConnectSM.closeSockets();
        }
    }
    
    public Map<String, Object> AddGroup(String strGroup, Map<String,Object> addInfoKeys, String strGroupOE, String strParGroup, Schema objSchema, Application app) throws Exception 
    {    
    	try 
        {  
    		SMEntitlementObject objGroup = new SMEntitlementObject(); 
        
    		// Both the OE and the parent group value are forwarded untouched to the helper that
    		// creates the group.
    		return objGroup.AddGroup(strGroup,m_objConnectSM, addInfoKeys, strGroupOE, strParGroup, objSchema, app); 
        } finally {
            m_objConnectSM.closeSockets();
        }
    }
    
    public Map<String, Object> UpdateGroup(String strGroup, Map<String,Object> addInfoKeys, String strGroupPR, Schema objSchema, Application app) throws Exception 
    {  
    	try 
        {  
    		SMEntitlementObject objGroup = new SMEntitlementObject();                
    		// The strGroupPR value is passed through to SMEntitlementObject.UpdateGroup.
    		return objGroup.UpdateGroup(strGroup,m_objConnectSM, addInfoKeys, strGroupPR, objSchema, app);   
        } finally {
            m_objConnectSM.closeSockets();
        }
    }
    
    public Map<String, Object> DeleteGroup(String strGroup, Map<String,Object> addInfoKeys, Schema objSchema, Application app) throws Exception 
    {  
    	try 
        {  
    		SMEntitlementObject objGroup = new SMEntitlementObject();
    		// Removes the group through the helper, then the finally block closes the sockets.
    		return objGroup.DeleteGroup(strGroup,m_objConnectSM, addInfoKeys, objSchema, app);     
        } finally {
            m_objConnectSM.closeSockets();
        }
    }
    
   
    // Deletes a target permission
    public boolean deleteTargetPermission(String target, String rights, Map<String,Object> addInfoKeys, Map<String,String> accountDetails, Application app) throws Exception {
    	try 
        {  
        	SMUtil objTargetPermission = new SMUtil(); 
            
            // The addInfoKeys and accountDetails arguments are not forwarded; only target, rights
            // and app reach SMUtil.
            return objTargetPermission.deleteTargetPermission(m_objConnectSM, target,rights, app);
        } finally {
            m_objConnectSM.closeSockets();
        }
    }
   // Deletes an ACF2 permission
    public boolean deleteACF2Permission(String permission, String strAceUserName, String strAceType, Application app) throws Exception{
    	try 
        {  
        	SMUtil smUtil = new SMUtil(); 
            
            // Forwards the ACF2 permission together with its ACE user name and type.
            return smUtil.deleteACF2Permission(m_objConnectSM, permission, strAceUserName, strAceType, app);
        } finally {
            m_objConnectSM.closeSockets();
        }
    }
    // Downloads resource objects and their permissions
    public List<Map<String,Object>> downloadResourceAndPermissions(String objType, int blockSize, Application app, Map<String,String> objectList) throws Exception
    {
        // Only the first call creates the Download and sends the request; later calls skip
        // straight to fetching the next block.
        if (!downloadStarted)
        {
            dwnload = new Download(objType,blockSize);
            try {
                dwnload.downloadResourceAndAce(m_objConnectSM,objType,app, objectList);
            } catch (Exception e) {
                // downLoadEnd cannot close a transfer that never started, so it is closed here.
                m_objConnectSM.closeSockets();
                throw e;
            }
            // Set only after the request succeeded, so a failed start leaves the flag false and
            // the next call builds a new Download.
            downloadStarted=true;
        }
        // The first call both starts the transfer and returns its first block.
        return downloadNextResourceAndAce(objType, app);
    }

    public List<Map<String,Object>> download(String objType, int blockSize, Schema schema, Application app) throws Exception 
    {
        if (!downloadStarted)
        {
        	// blockSize is given to the Download, which uses it when handing out blocks.
        	dwnload = new Download(objType,blockSize);
        	schema.getAttributes();
        	try {
        		dwnload.download(m_objConnectSM, objType, app);
        	} catch (Exception e) {
        		// On a failed start, the sockets are closed here because downLoadEnd does nothing
        		// while downloadStarted is still false.
        		m_objConnectSM.closeSockets();
        		throw e;
        	}
        	downloadStarted=true;
        }
        return downloadNext(schema, objType, app);
    }
    
    public List<Map<String,Object>> downloadNext(Schema schema, String objType, Application app) throws Exception
    {
        // hasMore is cleared before every block request, so no value left over from the previous
        // block remains.
        dwnload.hasMore=false;
        List<Map<String,Object>> listKeywords = dwnload.downloadNext(m_objConnectSM, schema, objType, app);
        // A complete value of 1 marks the last block and closes the sockets; any other value
        // leaves them open for the next call.
        if (dwnload.complete==1)
        	m_objConnectSM.closeSockets();
        return listKeywords;
    }
    
    public List<Map<String,Object>> downloadNextResourceAndAce(String objType, Application app) throws Exception
    {
       	// The same per-block reset as downloadNext, applied to the resource-and-ACE stream.
       	dwnload.hasMore=false;
        List<Map<String,Object>> resourceList = dwnload.downloadNextResourceAndAce(m_objConnectSM, objType, app);
        // Closes the sockets after the final block, so they are not left open after the transfer
        // ends.
        if (dwnload.complete==1)
        	m_objConnectSM.closeSockets();
        return resourceList;
    }
    
    public void downLoadEnd()
    {
    	// There is nothing to cancel if no download started, if it already completed (its sockets
    	// are already closed), or if the end request was already sent.
    	if (downloadStarted && dwnload.complete != 1 && !_sentDownload)
        {
            try
            {
                dwnload.DownloadEnd(m_objConnectSM);
                // Set before closing the sockets; if DownloadEnd throws, the flag stays false, the
                // sockets stay open and the failure is only logged as a warning.
                _sentDownload = true;
                m_objConnectSM.closeSockets();
            }
            catch (IOException ioex)
            {
            	if(log.isWarnEnabled())
            		log.warn(ioex.getMessage(), ioex);
            }
        }
    }
    public void downLoadEndAgent()
    {
    	// Uses the same guard as downLoadEnd, but neither sets _sentDownload nor closes the
    	// sockets, so a later downLoadEnd can still send its own end request.
    	if (downloadStarted && dwnload.complete != 1 && !_sentDownload)
        {
            try
            {
                dwnload.DownloadEndAgent(m_objConnectSM);
            }
            catch (IOException ioex)
            {
            	// Errors are logged at error level and swallowed, so callers never see the
            	// IOException.
            	log.error("IOException in downLoadEndAgent: "+ioex.getMessage(), ioex);
            }
        }
    }
    
    public void handshake(Application app) throws Exception 
    {  
    	
    	try 
        {          
    		Handshake handshake = new Handshake();
            handshake.syncKeywords(app, m_objConnectSM);           
        } finally {
            m_objConnectSM.closeSockets();
        }
    }
    public void updateAdminPwd(String password) throws Exception 
    {  
    	
    	try 
        {          
    		SMUser objUser = new SMUser();              
            objUser.updateAdminPwd(m_objConnectSM, password);           
        } finally {
            m_objConnectSM.closeSockets();
        }
    }
    
    public Map<String,Object> getCGDetails() throws Exception 
    {
    	try
    	{
    		Map<String,Object> response=null;
    		// The header is built as "T", a generated SIID, the fixed counter "000001", the data
    		// center, application, workstation and workstation user IDs, then "T-" and the request
    		// code "CG001".
    		StringBuffer strReqGenHeader=new StringBuffer("T");
    	
    		strReqGenHeader.append(SMConstants.GenerateSIID());
    		strReqGenHeader.append("000001"); 
    		strReqGenHeader.append(SMConstants.strDataCenterID);
    		strReqGenHeader.append(SMConstants.strAppID);
    		strReqGenHeader.append(SMConstants.strWorkstationID);
    		strReqGenHeader.append(SMConstants.strWorkstationUserID);
    		strReqGenHeader.append("T-");
    		strReqGenHeader.append("CG001");
    		// The frame is "a ", then the header length converted by ConvertToHexString with width
    		// 8, then the header.
    		String strReq = "a " + SMConstants.ConvertToHexString(strReqGenHeader.length(), 8) + strReqGenHeader;
    		String strResponse = "";
            m_objConnectSM.Send(strReq);
            try {
                strResponse = m_objConnectSM.Receive();
                // Parsing starts at strReq.length()-10, which equals the header length when the
                // length field is 8 characters; for example, a 50-character header gives a
                // 60-character request and parsing from offset 50.
                response=parseCGResponse(strResponse.substring((strReq.length()-10)));
                // Added after parsing, so it replaces any keyword with the same name in the reply.
                response.put("Connector Gateway Status","Running");
            } catch (Exception e) {
   
            	// Any failure while receiving or parsing is wrapped in ConnectorException; a
            	// failing Send is not wrapped, but the sockets still close in the finally block.
            	throw new ConnectorException(e);
            }
    		
    		
    		return response;
    	} finally {
            m_objConnectSM.closeSockets();
        }
    }
    
    // Parses a response of hex length-prefixed keyword/value pairs
    public Map<String,Object> parseCGResponse(String strRes)
    {
    	
    	// Each entry becomes one map entry, and a repeated keyword keeps only its last value.
    	Map<String,Object> response=new HashMap<String,Object>();
    	int lenKeyword;
    	int lenValue;
    	String keyword;
    	String value;
    	int currentIndex=0;
    	int startIndex=currentIndex;
		currentIndex=currentIndex+4;
		
		// The first four characters give, in hex, the end offset counted from the start of the
		// string, including those four characters.
		int totalLength=Integer.valueOf(strRes.substring(startIndex, currentIndex), 16);

		// Example: "0010" followed by "03ABC05HELLO" moves the index 4, 6, 9, 11, 16; since 16 is
		// not below 16 the loop stops with {ABC=HELLO}.
		while(currentIndex<totalLength)
		{
			startIndex=currentIndex;
			currentIndex=currentIndex+2;
			// Keyword and value lengths are two hex digits each, so neither can exceed 255
			// characters.
			lenKeyword=Integer.valueOf(strRes.substring(startIndex, currentIndex), 16);
			startIndex=currentIndex;
			currentIndex+=lenKeyword;
			keyword=strRes.substring(startIndex, currentIndex);
			startIndex=currentIndex;
			currentIndex=currentIndex+2;
			lenValue=Integer.valueOf(strRes.substring(startIndex, currentIndex), 16);
			startIndex=currentIndex;
			currentIndex+=lenValue;
			// A truncated or non-hex reply makes substring or Integer.valueOf throw, and
			// getCGDetails wraps that in ConnectorException.
			value=strRes.substring(startIndex, currentIndex);
			response.put(keyword, value);
		}
		
		return response;
    	
    }
    

    public Map<String, Object> updateConnection(String strUser, Map<String,Object> addInfoKeys, Application app, String group, Boolean isConnectionHotpathDisabled) throws Exception 
    {  
    	try {
            SMUser objUser = new SMUser();                 
            // Unlike addConnection and deleteConnection, the user comes first and the group is
            // passed later, after app.
            return objUser.updateConnection(strUser, m_objConnectSM, addInfoKeys, app, group, isConnectionHotpathDisabled);
        } finally {
            m_objConnectSM.closeSockets();
        }
    }

}
