package branobex.connectorDependencies.sm;

import branobex.object.Application;

public class SMUtil {

	public boolean deleteTargetPermission(ConnectSM cs, String target, String rights, Application app) throws Exception { throw new UnsupportedOperationException("not yet"); }
	public boolean deleteACF2Permission(ConnectSM cs, String permission, String aceUserName, String aceType, Application app) throws Exception { throw new UnsupportedOperationException("not yet"); }
}
