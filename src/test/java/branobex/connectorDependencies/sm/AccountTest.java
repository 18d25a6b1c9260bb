/*
 * Drives SMWrapper's account, connection, logon-password and permission calls against an
 * SMAgentStandIn, then reads back through the same wrapper to check what the agent kept. Each test
 * gets a new agent and a wrapper bound to its port, so accounts and groups made in one test are
 * not seen by another. The addUser helper seeds accounts and their group connections. Some checks
 * look at agent.requests to see what was or was not sent.
 */
package branobex.connectorDependencies.sm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import branobex.connector.ObjectNotFoundException;
import branobex.object.Application;
import branobex.object.Schema;

/** Accounts, connections, the logon password and permissions through SMWrapper against the stand-in. */
class AccountTest {

	SMAgentStandIn agent;
	SMWrapper wrapper;
	/**
	 * Built per test instance from the TestSupport profile; the account schema is taken from it
	 * for every account call.
	 */
	Application app = TestSupport.app("RACF - Full");
	Schema account = app.getSchema("account");

	@BeforeEach
	void startAgent() throws Exception {
		// The agent starts before the wrapper so the wrapper can be given its port.
		agent = TestSupport.agent();
		wrapper = TestSupport.wrapper(agent.getPort());
	}

	@AfterEach
	void stopAgent() throws Exception {
		agent.stop();
	}

	/**
	 * Adds the account with NAME "User <name>" and default group SYS1. It then creates each listed
	 * group and connects the account to it, passing null keywords and attributes.
	 */
	private void addUser(String name, String... groups) throws Exception {
		wrapper.addUser(name, new HashMap<String, Object>(Map.of("NAME", "User " + name, "UG_DEF", "SYS1")), account, app);
		for (String group : groups) {
			wrapper.AddGroup(group, new HashMap<String, Object>(), "", "", app.getSchema("group"), app);
			wrapper.addConnection(name, group, null, null, app, false);
		}
	}

	@Test
	void addsReadsUpdatesAndDeletesAnAccount() throws Exception {
		Map<String, Object> attributes = new HashMap<String, Object>();
		attributes.put("NAME", "Ann Baker");
		attributes.put("UG_DEF", "SYS1");
		// A multivalued attribute. The read below expects both values back in the same order,
		// including the #.
		attributes.put("INSTDATA", new ArrayList<String>(List.of("dept#42", "room 7")));
		assertEquals("1", wrapper.addUser("ABAKER", attributes, account, app).get("SP_Exist"));
		Map<String, Object> user = wrapper.getUser("ABAKER", account, app, false);
		assertEquals("Ann Baker", user.get("NAME"));
		assertEquals("SYS1", user.get("UG_DEF"));
		assertEquals(List.of("dept#42", "room 7"), user.get("INSTDATA"));

		wrapper.updateUser("ABAKER", new HashMap<String, Object>(Map.of("NAME", "Ann Carter")), account, app, false);
		assertEquals("Ann Carter", wrapper.getUser("ABAKER", account, app, false).get("NAME"));

		wrapper.deleteUser("ABAKER", new HashMap<String, Object>(), account, app);
		// After the delete, the read takes inquire's not-found path.
		assertThrows(ObjectNotFoundException.class, () -> wrapper.getUser("ABAKER", account, app, false));
	}

	@Test
	void refusesAnAccountWithoutNameBeforeSending() throws Exception {
		SMException e = assertThrows(SMException.class, () -> wrapper.addUser("", new HashMap<String, Object>(), account, app));
		assertEquals("Missing account identity", e.getMessage());
		// An empty request log shows the empty id was refused before anything was sent.
		assertTrue(agent.requests.isEmpty());
	}

	@Test
	void connectsAnAccountToGroups() throws Exception {
		addUser("ABAKER", "PAYGRP", "AUDGRP");
		// PAYGRP was connected first, yet the groups come back as AUDGRP, PAYGRP.
		assertEquals(List.of("AUDGRP", "PAYGRP"), wrapper.getConnections("ABAKER"));
		// With connections requested, getUser moves the group list under groups.
		assertEquals(List.of("AUDGRP", "PAYGRP"), wrapper.getUser("ABAKER", account, app, true).get("groups"));

		Map<String, Object> updated = wrapper.updateConnection("ABAKER", new HashMap<String, Object>(Map.of("U2UG_ATR", "SPECIAL")),
				app, "PAYGRP", true);
		assertEquals("SPECIAL", updated.get("U2UG_ATR"));
		// The CONNECTION_OWNER keyword goes through connectionPairs and is sent renamed.
		wrapper.deleteConnection("ABAKER", "AUDGRP", null, Map.of(SMConstants.CONNECTION_OWNER, "ADMIN"), app, false);
		assertEquals(List.of("PAYGRP"), wrapper.getConnections("ABAKER"));

		Map<String, Object> unknown = wrapper.addConnection("ABAKER", "NOGRP", null, null, app, false);
		// An unknown group does not throw. The add returns status 3 and the agent's message for
		// the caller to read.
		assertEquals("3", unknown.get("SP_Exist"));
		assertEquals("Group NOGRP not found", unknown.get("SP_ActualMsg"));
	}

	@Test
	void listsTheAccountsThatAMaskMatches() throws Exception {
		addUser("ABAKER", "PAYGRP");
		addUser("ABROWN");
		addUser("XAB");
		// AB* matches ABAKER and ABROWN but not XAB, and the list comes back in name order.
		List<Map<String, Object>> users = wrapper.getUsersUsingFilter("AB*", account, app);
		assertEquals(2, users.size());
		assertEquals("ABAKER", users.get(0).get("USER_ID"));
		assertEquals(List.of("PAYGRP"), users.get(0).get("groups"));
		assertEquals("User ABROWN", users.get(1).get("NAME"));

		// A wildcard that is not at the end is refused and maps to the invalid-wildcard key.
		SMException e = assertThrows(SMException.class, () -> wrapper.getUsersUsingFilter("A*B", account, app));
		assertEquals("err_msg_pe2_invalid_wildcard", GroupTest.mapped(e).getMessage());
	}

	@Test
	void changesTheLogonPassword() throws Exception {
		// The same wrapper keeps working after the change because updateAdminPwd stores the new
		// password.
		wrapper.updateAdminPwd("newSecret");
		addUser("ABAKER");
		assertEquals("User ABAKER", wrapper.getUser("ABAKER", account, app, false).get("NAME"));
		// A new wrapper still configured with the old password is refused with a CTS1081E message.
		SMException e = assertThrows(SMException.class, () -> TestSupport.wrapper(agent.getPort()).getConnections("ABAKER"));
		assertTrue(e.getMessage().startsWith("CTS1081E"));
	}

	@Test
	void deletesPermissionsOfAResource() throws Exception {
		// The first delete removes the matching permissions and returns true; repeating it finds
		// nothing left.
		assertTrue(wrapper.deleteTargetPermission("PAY.DATA", "READ", null, null, app));
		assertFalse(wrapper.deleteTargetPermission("PAY.DATA", "READ", null, null, app));
		// Holder OPER with ALTER matches. Holder CLERK1 with ALTER does not, and neither does an
		// unknown resource.
		assertTrue(wrapper.deleteACF2Permission("PAY.LOAD", "OPER", "ALTER", app));
		assertFalse(wrapper.deleteACF2Permission("PAY.LOAD", "CLERK1", "ALTER", app));
		assertFalse(wrapper.deleteACF2Permission("NO.SUCH", "CLERK1", "READ", app));
	}
}
