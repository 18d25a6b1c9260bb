package branobex.connectorDependencies.sm;

import branobex.object.Application;

/**
 * Permission requests: each deletes the permissions of a resource that match a holder and an access
 * ("\" matches any) and tells whether any matched.
 */
public class SMUtil {

	public boolean deleteTargetPermission(ConnectSM objConnectSM, String target, String rights, Application app)
			throws Exception {
		return deletePermission(objConnectSM, target, "\\", rights, app);
	}

	public boolean deleteACF2Permission(ConnectSM objConnectSM, String permission, String strAceUserName,
			String strAceType, Application app) throws Exception {
		return deletePermission(objConnectSM, permission, strAceUserName, strAceType, app);
	}

	private static boolean deletePermission(ConnectSM objConnectSM, String resource, String holder, String access,
			Application app) throws Exception {
		String encoding = objConnectSM.getEbcdicCharset();
		String body = SMCommon.field(resource, encoding) + SMCommon.field(holder, encoding)
				+ SMCommon.field(access, encoding) + "000";
		return "1".equals(SMCommon.transaction(objConnectSM, "T", "DG", body, null, app).get("SP_Exist"));
	}
}
