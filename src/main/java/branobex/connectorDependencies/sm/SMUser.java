package branobex.connectorDependencies.sm;

import java.util.List;
import java.util.Map;

import branobex.object.Application;
import branobex.object.Schema;

public class SMUser {

	public Map<String, Object> addConnection(ConnectSM cs, String strGroup, String strUser, Map<String, Object> addInfoKeys, Map<String, String> connectionKwds, Application app, Boolean hotpathDisabled) throws Exception { throw new UnsupportedOperationException("not yet"); }
	public List<String> getConnections(ConnectSM cs, String strUser) throws Exception { throw new UnsupportedOperationException("not yet"); }
	public Map<String, Object> deleteConnection(ConnectSM cs, String strGroup, String strUser, Map<String, Object> addInfoKeys, Map<String, String> connectionKwds, Application app, Boolean hotpathDisabled) throws Exception { throw new UnsupportedOperationException("not yet"); }
	public Map<String, Object> addUser(String strUser, ConnectSM cs, Map<String, Object> addInfoKeys, Schema schema, Application app) throws Exception { throw new UnsupportedOperationException("not yet"); }
	public Map<String, Object> updateUser(String strUser, ConnectSM cs, Map<String, Object> addInfoKeys, Schema schema, Application app, boolean hotpathDisabled) throws Exception { throw new UnsupportedOperationException("not yet"); }
	public Map<String, Object> deleteUser(String strUser, ConnectSM cs, Map<String, Object> addInfoKeys, Schema schema, Application app) throws Exception { throw new UnsupportedOperationException("not yet"); }
	public Map<String, Object> getUser(String strUser, ConnectSM cs, Schema schema, Application app, String strGroupAttr, boolean getConnection) throws Exception { throw new UnsupportedOperationException("not yet"); }
	public List<Map<String, Object>> getUsersUsingFilter(String strUser, ConnectSM cs, Schema schema, Application app, String strGroupAttr) throws Exception { throw new UnsupportedOperationException("not yet"); }
	public void updateAdminPwd(ConnectSM cs, String password) throws Exception { throw new UnsupportedOperationException("not yet"); }
	public Map<String, Object> updateConnection(String strUser, ConnectSM cs, Map<String, Object> addInfoKeys, Application app, String group, Boolean hotpathDisabled) throws Exception { throw new UnsupportedOperationException("not yet"); }
}
