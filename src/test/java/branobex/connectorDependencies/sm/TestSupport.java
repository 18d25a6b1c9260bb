package branobex.connectorDependencies.sm;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import branobex.object.Application;
import branobex.object.Schema;

/** What the tests share: key files, an application, the stand-in agent and wrappers for it. */
final class TestSupport {

	private TestSupport() {
	}

	/** A key file of count keys, the same keys for the same name. */
	static String keyFile(Path dir, String name, int count) throws Exception {
		Random random = new Random(name.hashCode());
		StringBuilder text = new StringBuilder(String.format("%04d%n", count));
		for (int i = 0; i < count; i++) {
			text.append(String.format("%016X%n", random.nextLong()));
		}
		return Files.writeString(dir.resolve(name), text).toString();
	}

	/** "key=value" settings; a bare key is set to "true". */
	static Map<String, String> settings(String... settings) {
		Map<String, String> map = new HashMap<String, String>();
		for (String setting : settings) {
			int eq = setting.indexOf('=');
			if (!setting.isEmpty()) {
				map.put(eq < 0 ? setting : setting.substring(0, eq), eq < 0 ? "true" : setting.substring(eq + 1));
			}
		}
		return map;
	}

	/** A started stand-in agent with the seed file, managed system MSCS, logon ADMIN/secret. */
	static SMAgentStandIn agent(String... options) throws Exception {
		Map<String, String> map = settings("seed=stubs/seed.txt");
		map.putAll(settings(options));
		SMAgentStandIn agent = new SMAgentStandIn(map);
		agent.start();
		return agent;
	}

	/** A wrapper for the agent on port; settings name, password, encrypt, keys, charset, ssl, subject, twoPhase, limit. */
	static SMWrapper wrapper(int port, String... settings) throws Exception {
		Map<String, String> map = settings(settings);
		return new SMWrapper("app", "localhost", port, map.getOrDefault("name", "MSCS"), "RACF", "ADMIN",
				map.get("encrypt"), map.get("keys"), 10, map.containsKey("limit"), map.get("charset"), map.containsKey("ssl"),
				map.containsKey("twoPhase"), "0", "1", "ADMIN", map.getOrDefault("password", "secret"), false,
				map.get("subject"));
	}

	/** An application with account, group, role and source schemas. */
	static Application app(String type) {
		Application app = new Application();
		app.setType(type);
		app.setAttribute("MscsType", "RACF");
		app.addSchema(schema("account", "USER_ID", "NAME", "INSTDATA*", "groups*group"));
		app.addSchema(schema("group", "GROUP_ID", "DESCRIPTION", "OWNERS*"));
		app.addSchema(schema("role", "RoleName", "DESCRIPTION", "Sources*"));
		app.addSchema(schema("source", "SourceName", "DESCRIPTION"));
		return app;
	}

	/** Attributes: "NAME", "NAME*" multi-valued, "NAME*type" multi-valued entitlements of type. */
	private static Schema schema(String type, String identity, String... attributes) {
		Schema schema = new Schema(type, type);
		schema.setIdentityAttribute(identity);
		for (String attribute : attributes) {
			String[] parts = attribute.split("\\*", -1);
			schema.addAttribute(parts[0], parts.length > 1, parts.length > 1 && !parts[1].isEmpty() ? parts[1] : null);
		}
		return schema;
	}
}
