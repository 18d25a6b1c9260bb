/*
 * Drives one SMWrapper through a fixed order of calls: a handshake with the application, creating
 * group PAYGRP, adding three accounts each connected to PAYGRP, reading one account back, then
 * downloading accounts in blocks of two. The handshake comes first, and every later call passes
 * the same Application and Schema objects built at the start.
 */
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import branobex.connectorDependencies.sm.SMWrapper;
import branobex.object.Application;
import branobex.object.Schema;

/**
 * Plays the connector that calls the library: builds the application and its schemas, then runs
 * the main jobs against the agent at the host and port given (default: the stand-in agent's).
 */
public class SMExample {

	public static void main(String[] args) throws Exception {
		// With no arguments the host is localhost and the port is 4090; a non-numeric second
		// argument makes parseInt throw before anything connects.
		String host = args.length > 0 ? args[0] : "localhost";
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 4090;

		Application app = new Application();
		app.setType("RACF - Full");
		app.setAttribute("MscsType", "RACF");
		Schema account = new Schema("account", "account");
		account.setIdentityAttribute("USER_ID");
		account.addAttribute("NAME", false, null);
		account.addAttribute("groups", true, "group");
		Schema group = new Schema("group", "group");
		group.setIdentityAttribute("GROUP_ID");
		group.addAttribute("DESCRIPTION", false, null);
		app.addSchema(account);
		app.addSchema(group);

		SMWrapper wrapper = new SMWrapper("example", host, port, "MSCS", "RACF", "ADMIN", "None", null, 30, false,
				null, false, false, "1", "5", "ADMIN", "secret", false, null);
		wrapper.handshake(app);
		System.out.println("Handshake: done");
		System.out.println("Gateway: " + wrapper.getCGDetails());

		Map<String, Object> groupAttributes = new HashMap<String, Object>();
		groupAttributes.put("DESCRIPTION", "Payroll team");
		wrapper.AddGroup("PAYGRP", groupAttributes, "", "SYS1", group, app);
		System.out.println("Group: " + wrapper.getEntitlementObject("PAYGRP", group, app));

		// Each account is created with PAYGRP as UG_DEF and then connected to PAYGRP by its own
		// call.
		for (String name : List.of("ABAKER", "CDAVIS", "EFOX")) {
			Map<String, Object> attributes = new HashMap<String, Object>();
			attributes.put("NAME", "User " + name);
			attributes.put("UG_DEF", "PAYGRP");
			System.out.println("Add " + name + ": " + wrapper.addUser(name, attributes, account, app).get("SP_Exist"));
			wrapper.addConnection(name, "PAYGRP", null, null, app, false);
		}
		System.out.println("Account: " + wrapper.getUser("ABAKER", account, app, true));

		// A block shorter than asked for is the last one.
		List<Map<String, Object>> block;
		// With only the three accounts added here, the blocks hold two and then one. If the total
		// were a multiple of two, the last call would return an empty block, which also ends the
		// loop.
		do {
			block = wrapper.download("account", 2, account, app);
			System.out.println("Downloaded: " + block);
		} while (block.size() == 2);
	}
}
