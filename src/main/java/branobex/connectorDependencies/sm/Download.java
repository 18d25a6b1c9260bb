package branobex.connectorDependencies.sm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import branobex.object.Application;
import branobex.object.Schema;

/**
 * Lists the objects of a type in blocks: one transaction on service D whose inquiry the agent
 * answers with one object a message, then ED. The transaction is ended at ED or by DownloadEnd.
 */
public class Download {

	public boolean hasMore;
	public int complete;

	private final int blockSize;
	private String strSIID;
	private int seqNo;

	public Download(String objType, int blockSize) {
		this.blockSize = blockSize;
	}

	/** Starts the list; accounts come with their groups unless one-phase aggregation is off. */
	public void download(ConnectSM objConnectSM, String objType, Application app) throws Exception {
		String recordType = objType.equals(SMConstants.USER) ? "A"
				: objType.equals("connection") ? "C" : SMEntitlementObject.getRecordType(objType);
		start(objConnectSM, recordType, "*",
				objType.equals(SMConstants.USER) && !objConnectSM.disableOnePhaseAggregation, Map.of(), app);
	}

	/** Starts the list of resources with their permissions; objectList maps resource types to name masks. */
	public void downloadResourceAndAce(ConnectSM objConnectSM, String objType, Application app,
			Map<String, String> objectList) throws Exception {
		start(objConnectSM, "D", "*", false, objectList == null ? Map.of() : objectList, app);
	}

	public List<Map<String, Object>> downloadNext(ConnectSM objConnectSM, Schema schema, String objType,
			Application app) throws Exception {
		return next(objConnectSM, schema,
				objType.equals(SMConstants.USER) ? schema.getGroupAttribute(SMConstants.GROUP) : null, app);
	}

	public List<Map<String, Object>> downloadNextResourceAndAce(ConnectSM objConnectSM, String objType,
			Application app) throws Exception {
		return next(objConnectSM, null, null, app);
	}

	/** Ends the transaction. */
	public void DownloadEnd(ConnectSM objConnectSM) throws IOException {
		SMConstants.endTransaction(objConnectSM, "D", strSIID, seqNo++);
	}

	/** Asks the agent to stop sending; the transaction stays open for DownloadEnd. */
	public void DownloadEndAgent(ConnectSM objConnectSM) throws IOException {
		String msg = SMCommon.createCommonAndApplicationHeader("D", strSIID, seqNo++, false,
				objConnectSM.GetEncryptionType(), "SD", 1);
		objConnectSM.Send("a " + SMConstants.ConvertToHexString(msg.length(), 8) + msg);
	}

	void start(ConnectSM objConnectSM, String recordType, String mask, boolean connections,
			Map<String, String> resourceMasks, Application app) throws Exception {
		String encoding = objConnectSM.getEbcdicCharset();
		strSIID = SMCommon.startTransaction(objConnectSM, "D");
		SMCommon.sendRequest(objConnectSM, "D", strSIID, 2, "I" + recordType, SMCommon.inquiry(mask, connections, encoding)
				+ SMCommon.pairs(resourceMasks, null, app, encoding, null));
		seqNo = 3;
	}

	/** Reads up to blockSize objects; an account's groups go under groupAttr. At ED the transaction ends. */
	List<Map<String, Object>> next(ConnectSM objConnectSM, Schema schema, String groupAttr, Application app)
			throws Exception {
		String encoding = objConnectSM.getEbcdicCharset();
		List<Map<String, Object>> objects = new ArrayList<Map<String, Object>>();
		while (objects.size() < blockSize) {
			String answer = objConnectSM.Receive();
			if (answer.startsWith("ED", 31)) {
				DownloadEnd(objConnectSM);
				complete = 1;
				hasMore = false;
				return objects;
			}
			Map<String, Object> object = SMCommon.parseResponse(answer.getBytes(encoding), schema, encoding, app);
			if (groupAttr != null && object.containsKey("GROUP_ID")) {
				object.put(groupAttr, object.remove("GROUP_ID"));
			}
			objects.add(object);
		}
		hasMore = true;
		return objects;
	}
}
