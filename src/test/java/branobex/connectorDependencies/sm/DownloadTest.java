/*
 * Checks block-wise downloads through SMWrapper.download and downloadResourceAndPermissions.
 * Before each test, a separate setup wrapper creates group PAYGRP and accounts ACC1 to ACC5, each
 * connected to it, so the wrapper under test starts with a fresh connection and download state.
 * Tests page through accounts, compare the twoPhase option, read groups, roles, sources and
 * filtered resources, and end a download early.
 */
package branobex.connectorDependencies.sm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import branobex.object.Application;

/** Block-wise downloads through SMWrapper against the stand-in. */
class DownloadTest {

	SMAgentStandIn agent;
	Application app = TestSupport.app("RACF - Full");

	@BeforeEach
	void startAgentWithFiveAccounts() throws Exception {
		agent = TestSupport.agent();
		// Setup uses its own wrapper, so its connection is not the one the downloads use.
		SMWrapper setup = TestSupport.wrapper(agent.getPort());
		setup.AddGroup("PAYGRP", new HashMap<String, Object>(), "", "", app.getSchema("group"), app);
		for (String name : List.of("ACC1", "ACC2", "ACC3", "ACC4", "ACC5")) {
			setup.addUser(name, new HashMap<String, Object>(Map.of("NAME", "User " + name)), app.getSchema("account"), app);
			setup.addConnection(name, "PAYGRP", null, null, app, false);
		}
	}

	@AfterEach
	void stopAgent() throws Exception {
		agent.stop();
	}

	/**
	 * Collects one key from each object in list order; an object without the key adds null.
	 */
	private static List<Object> values(List<Map<String, Object>> objects, String key) {
		List<Object> values = new ArrayList<Object>();
		for (Map<String, Object> object : objects) {
			values.add(object.get(key));
		}
		return values;
	}

	@Test
	void downloadsAccountsInBlocksWithTheirGroups() throws Exception {
		SMWrapper wrapper = TestSupport.wrapper(agent.getPort());
		// Block size 2 over five accounts gives blocks of 2, 2 and 1. hasMore is true after the
		// first block and false after the last.
		List<Map<String, Object>> first = wrapper.download("account", 2, app.getSchema("account"), app);
		assertEquals(List.of("ACC1", "ACC2"), values(first, "USER_ID"));
		assertEquals(List.of("User ACC1", "User ACC2"), values(first, "NAME"));
		// In this mode each account carries its groups under groups.
		assertEquals(List.of(List.of("PAYGRP"), List.of("PAYGRP")), values(first, "groups"));
		assertTrue(wrapper.dwnload.hasMore);
		assertEquals(List.of("ACC3", "ACC4"), values(wrapper.download("account", 2, app.getSchema("account"), app), "USER_ID"));
		assertEquals(List.of("ACC5"), values(wrapper.download("account", 2, app.getSchema("account"), app), "USER_ID"));
		assertFalse(wrapper.dwnload.hasMore);
		// Once the last block is read the connection is closed, so a further Receive fails with
		// the broken-connection message.
		IOException closed = assertThrows(IOException.class, () -> wrapper.m_objConnectSM.Receive());
		assertEquals("Connection with Connector Gateway broken", closed.getMessage());
	}

	@Test
	void listsConnectionsOnTheirOwnWithoutOnePhaseAggregation() throws Exception {
		// With twoPhase, accounts come without groups, and connections are downloaded as their own
		// objects carrying USER_ID and GROUP_ID.
		List<Map<String, Object>> accounts = TestSupport.wrapper(agent.getPort(), "twoPhase")
				.download("account", 10, app.getSchema("account"), app);
		assertEquals(5, accounts.size());
		assertFalse(accounts.get(0).containsKey("groups"));
		List<Map<String, Object>> connections = TestSupport.wrapper(agent.getPort(), "twoPhase")
				.download("connection", 10, app.getSchema("account"), app);
		assertEquals(List.of("ACC1", "ACC2", "ACC3", "ACC4", "ACC5"), values(connections, "USER_ID"));
		assertEquals("PAYGRP", connections.get(4).get("GROUP_ID"));
	}

	@Test
	void downloadsGroupsRolesAndSources() throws Exception {
		// Roles AUDIT and PAYROLL and source PAYSRC exist in the agent without any setup; only
		// PAYGRP was created here.
		assertEquals(List.of("PAYGRP"), values(TestSupport.wrapper(agent.getPort())
				.download("group", 10, app.getSchema("group"), app), "GROUP_ID"));
		assertEquals(List.of("AUDIT", "PAYROLL"), values(TestSupport.wrapper(agent.getPort())
				.download("role", 10, app.getSchema("role"), app), "RoleName"));
		assertEquals(List.of("PAYSRC"), values(TestSupport.wrapper(agent.getPort())
				.download("source", 10, app.getSchema("source"), app), "SourceName"));
	}

	@Test
	void downloadsTheSelectedResourcesWithTheirPermissions() throws Exception {
		List<Map<String, Object>> selected = TestSupport.wrapper(agent.getPort())
				.downloadResourceAndPermissions("resource", 10, app, Map.of("DATASET", "PAY.D*"));
		assertEquals(List.of("PAY.DATA"), values(selected, "RES_ID"));
		assertEquals(List.of("CLERK1#READ", "CLERK2#UPDATE", "AUDIT#READ"), selected.get(0).get("ACE"));
		// An empty filter map returns all three resources.
		assertEquals(List.of("CICSPAY", "PAY.DATA", "PAY.LOAD"), values(TestSupport.wrapper(agent.getPort())
				.downloadResourceAndPermissions("resource", 10, app, Map.of()), "RES_ID"));
	}

	@Test
	void endsADownloadEarly() throws Exception {
		SMWrapper wrapper = TestSupport.wrapper(agent.getPort());
		assertEquals(2, wrapper.download("account", 2, app.getSchema("account"), app).size());
		// Ends the download on the agent side and then locally, after only the first block. The
		// agent still serves a new wrapper afterwards.
		wrapper.downLoadEndAgent();
		wrapper.downLoadEnd();
		assertEquals(List.of("PAYGRP"), TestSupport.wrapper(agent.getPort()).getConnections("ACC3"));
		// Polls up to 50 times at 100 ms, about five seconds, because the D FF request may be
		// recorded after the calls return.
		for (int wait = 0; wait < 50 && !agent.requests.contains("D FF"); wait++) {
			Thread.sleep(100);
		}
		assertTrue(agent.requests.containsAll(List.of("D SD", "D FF")));
	}
}
