package branobex.connectorDependencies.sm;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import branobex.object.Application;
import branobex.object.Schema;

public class Download {

	public boolean hasMore;
	public int complete;

	public Download(String objType, int blockSize) { throw new UnsupportedOperationException("not yet"); }
	public void download(ConnectSM cs, String objType, Application app) throws Exception { throw new UnsupportedOperationException("not yet"); }
	public void downloadResourceAndAce(ConnectSM cs, String objType, Application app, Map<String, String> objectList) throws Exception { throw new UnsupportedOperationException("not yet"); }
	public List<Map<String, Object>> downloadNext(ConnectSM cs, Schema schema, String objType, Application app) throws Exception { throw new UnsupportedOperationException("not yet"); }
	public List<Map<String, Object>> downloadNextResourceAndAce(ConnectSM cs, String objType, Application app) throws Exception { throw new UnsupportedOperationException("not yet"); }
	public void DownloadEnd(ConnectSM cs) throws IOException { throw new UnsupportedOperationException("not yet"); }
	public void DownloadEndAgent(ConnectSM cs) throws IOException { throw new UnsupportedOperationException("not yet"); }
}
