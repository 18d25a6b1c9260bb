/*
 * Stand-in for the managed system's agent and its gateway: NOT the real server. It answers the
 * library's messages from an in-memory store of accounts, groups, connections, roles, sources and
 * resources, so that the library can be run and tested here. Loopback only. It lives in the
 * library's package because the encryption types are package-private.
 *
 * Start: mvn -q compile exec:java@agent -Dexec.args="port=4090 seed=stubs/seed.txt"
 * Options (key=value): port (0: any free one), name (managed-system name), user, password,
 * version (agent version), keys (key file), charset, keystore and storepass (TLS), seed (a file of
 * lines "letter|KEY=value|KEY=value", a repeated key multi-valued, '#' inside a value a column break).
 */
package branobex.connectorDependencies.sm;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SMAgentStandIn {

	/** The pair that carries an object's name, by record type. */
	private static final Map<String, String> IDENTITY = Map.of("A", "USER_ID", "B", "GROUP_ID", "I", "RoleName",
			"U", "SourceName", "D", "RES_ID");
	/** The keys under which an add's second and third fields are kept, by record type. */
	private static final Map<String, String[]> ADD_FIELDS = Map.of("A", new String[] { "USER_OE_PR", "UG_DEF" },
			"B", new String[] { "GROUP_OE_PR", "GROUP_PR" });
	private static final String UNCHANGED = "\\";

	/** Every request taken, one line each, as printed. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	private final Map<String, String> options;
	private final String charset;
	private final ENC_KEYS_rec_typ keyList;
	private final SMEncrypt encrypt = new SMEncrypt();
	/** Objects by record type and name; each pair's value is its tag ("1A", "1B") and its text. */
	private final Map<String, TreeMap<String, Map<String, String>>> store = new HashMap<String, TreeMap<String, Map<String, String>>>();
	private final List<Socket> clients = Collections.synchronizedList(new ArrayList<Socket>());
	private volatile String password;
	private ServerSocket server;

	public SMAgentStandIn(Map<String, String> options) throws IOException {
		this.options = options;
		charset = Charset.forName(option("charset", "UTF-8")).name();
		password = option("password", "secret");
		keyList = options.containsKey("keys") ? encrypt.loadDesKeyFile(options.get("keys")) : null;
		if (options.containsKey("seed")) {
			for (String line : Files.readAllLines(Paths.get(options.get("seed")))) {
				if (!line.isBlank() && !line.startsWith("#")) {
					seed(line.trim().split("\\|"));
				}
			}
		}
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> options = new HashMap<String, String>();
		for (String arg : args) {
			options.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
		}
		SMAgentStandIn agent = new SMAgentStandIn(options);
		System.out.println("Stand-in agent " + agent.option("name", "MSCS") + " listening on 127.0.0.1:" + agent.start());
		Thread.currentThread().join();
	}

	/** Starts listening on loopback and returns the port. */
	public int start() throws Exception {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		int port = Integer.parseInt(option("port", "0"));
		if (options.containsKey("keystore")) {
			char[] storePass = option("storepass", "changeit").toCharArray();
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(KeyStore.getInstance(new File(options.get("keystore")), storePass), storePass);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keys.getKeyManagers(), null, null);
			server = context.getServerSocketFactory().createServerSocket(port, 50, loopback);
		} else {
			server = new ServerSocket(port, 50, loopback);
		}
		daemon(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					clients.add(socket);
					daemon(() -> serve(socket));
				} catch (IOException e) {
					// closed by stop
				}
			}
		});
		return server.getLocalPort();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void stop() throws IOException {
		server.close();
		synchronized (clients) {
			for (Socket socket : clients) {
				socket.close();
			}
		}
	}

	private String option(String name, String fallback) {
		return options.getOrDefault(name, fallback);
	}

	private static void daemon(Runnable task) {
		Thread thread = new Thread(task);
		thread.setDaemon(true);
		thread.start();
	}

	private void seed(String[] parts) {
		Map<String, String> pairs = new LinkedHashMap<String, String>();
		for (int i = 1; i < parts.length; i++) {
			String key = parts[i].substring(0, parts[i].indexOf('='));
			String value = parts[i].substring(key.length() + 1).replace("#", SMCommon.COLUMN_DELIMITER);
			String old = pairs.get(key);
			pairs.put(key, old == null ? "1A" + value : "1B" + old.substring(2) + SMCommon.VALUE_DELIMITER + value);
		}
		objects(parts[0]).put(pairs.get(IDENTITY.get(parts[0])).substring(2), pairs);
	}

	private TreeMap<String, Map<String, String>> objects(String recordType) {
		return store.computeIfAbsent(recordType, type -> new TreeMap<String, Map<String, String>>());
	}

	/** Takes the messages of one connection; a list goes out on its own thread until SD or FF. */
	private void serve(Socket socket) {
		AtomicBoolean listStopped = new AtomicBoolean();
		try (Socket client = socket) {
			DataInputStream in = new DataInputStream(client.getInputStream());
			OutputStream out = new BufferedOutputStream(client.getOutputStream());
			while (true) {
				byte[] prefix = new byte[10];
				in.readFully(prefix);
				byte[] data = new byte[Integer.parseInt(new String(prefix, charset).substring(2), 16)];
				in.readFully(data);
				String header = new String(data, 0, ConnectSM.HEADER_LENGTH, charset);
				String siid = header.substring(1, 10);
				char enc = header.charAt(30);
				byte[] body = Arrays.copyOfRange(data, ConnectSM.HEADER_LENGTH, data.length);
				if (enc != '-' && body.length > 0) {
					body = encrypt.DecryptString(body, key(siid), ConnectSM.algorithm(enc));
				}
				String type = header.substring(31, 33);
				Reply reply = new Reply(out, header.substring(0, 1), siid, enc);
				if (type.equals("SD") || type.equals("FF")) {
					listStopped.set(true);
					log(header.charAt(0) + " " + type);
				} else {
					if (type.startsWith("I") && header.charAt(0) == 'D') {
						listStopped = new AtomicBoolean();
					}
					handle(type, new SMCommon.Reader(body, charset), reply, listStopped);
				}
			}
		} catch (Exception e) {
			// the connection ended
		} finally {
			clients.remove(socket);
		}
	}

	private ENC_SYNC_DTLS_rec_typ key(String siid) throws IOException {
		return encrypt.SelectKey(siid.getBytes(charset), keyList);
	}

	private void log(String line) {
		requests.add(line);
		System.out.println(line);
	}

	private void handle(String type, SMCommon.Reader body, Reply reply, AtomicBoolean listStopped) throws Exception {
		switch (type) {
		case "RS":
			startService(body, reply);
			return;
		case "AR":
			keywords(body, reply);
			return;
		case "CG":
			log(reply.service + " CG");
			String details = cg("Connector Gateway Version", "stand-in") + cg("Managed System", option("name", "MSCS"))
					+ cg("Agent Version", option("version", "07.33.23"));
			reply.send("CG", SMConstants.ConvertToHexString(details.length() + 4, 4) + details);
			return;
		default:
			object(type, body, reply, listStopped);
		}
	}

	private void startService(SMCommon.Reader body, Reply reply) throws IOException {
		body.text(12);
		String name = body.field();
		body.field();
		body.field();
		body.field();
		body.text(34);
		String user = body.field();
		String pwd = body.field();
		log(reply.service + " RS " + user);
		if (!name.equals(option("name", "MSCS"))) {
			reply.send("ER", "CTS1301E Managed System name is invalid");
		} else if (!user.equals(option("user", "ADMIN")) || !pwd.equals(password)) {
			reply.send("ER", "CTS1081E Invalid administrator or password");
		} else {
			reply.send("CC", "AGENTV:" + option("version", "07.33.23"));
		}
	}

	private void keywords(SMCommon.Reader body, Reply reply) throws IOException {
		body.text(12);
		body.field();
		String objectType = body.text(2);
		List<String> keys = new ArrayList<String>();
		for (int count = body.hex(3); count > 0; count--) {
			body.text(3);
			keys.add(body.text(body.hex(2)));
		}
		Collections.sort(keys);
		log(reply.service + " AR " + objectType + " " + String.join(",", keys));
		reply.send("AR", "");
	}

	private static String cg(String keyword, String value) {
		return SMConstants.ConvertToHexString(keyword.length(), 2) + keyword + SMConstants.ConvertToHexString(value.length(), 2) + value;
	}

	/** Inquiries, adds, updates and deletes of one object type. */
	private void object(String type, SMCommon.Reader body, Reply reply, AtomicBoolean listStopped) throws Exception {
		String op = type.substring(0, 1);
		String record = type.substring(1);
		body.text(12);
		String[] fields = new String[op.equals("I") ? 8 : 3];
		for (int i = 0; i < fields.length; i++) {
			fields[i] = body.field();
		}
		if (op.equals("I")) {
			body.text(3);
		}
		Map<String, String> pairs = new LinkedHashMap<String, String>();
		for (int count = body.hex(3); count > 0; count--) {
			String[] pair = body.pair();
			pairs.put(pair[1], pair[0] + pair[2]);
		}
		log(reply.service + " " + type + " " + String.join(" ", Arrays.copyOf(fields, op.equals("I") ? 1 : 3)));
		String name = fields[0];
		if (op.equals("I")) {
			int star = name.indexOf('*');
			if (star >= 0 && star != name.length() - 1) {
				reply.send("ER", "Invalid wild card specified");
			} else if (reply.service.equals("D")) {
				list(record, name, fields[1].equals("Y"), pairs, reply, listStopped);
			} else {
				synchronized (store) {
					Map<String, String> found = objects(record).get(name);
					reply.send(type, found == null ? answer("0", name + " not found", null)
							: answer("1", "", withGroups(record, found, fields[1].equals("Y"))));
				}
			}
			return;
		}
		synchronized (store) {
			if (record.equals("G")) {
				reply.send(type, deletePermissions(name, fields[1], fields[2]));
			} else if (record.equals("C")) {
				reply.send(type, connection(op, name, fields[1], pairs));
			} else {
				reply.send(type, change(op, record, fields, pairs));
			}
		}
	}

	private String change(String op, String record, String[] fields, Map<String, String> pairs) throws IOException {
		String name = fields[0];
		TreeMap<String, Map<String, String>> objects = objects(record);
		Map<String, String> found = objects.get(name);
		if (op.equals("A")) {
			if (found != null) {
				return answer("3", name + " already exists", null);
			}
			found = new LinkedHashMap<String, String>();
			found.put(IDENTITY.get(record), "1A" + name);
			for (int i = 1; ADD_FIELDS.containsKey(record) && i < 3; i++) {
				if (!fields[i].isEmpty() && !fields[i].equals(UNCHANGED)) {
					found.put(ADD_FIELDS.get(record)[i - 1], "1A" + fields[i]);
				}
			}
			found.putAll(pairs);
			objects.put(name, found);
			return answer("1", "", found);
		}
		if (op.equals("U") && record.equals("A") && name.equals(option("user", "ADMIN")) && pairs.containsKey("USER_PWD")) {
			password = pairs.get("USER_PWD").substring(2);
			return answer("1", "Password changed", null);
		}
		if (found == null) {
			return answer("0", name + " not found", null);
		}
		if (op.equals("U")) {
			found.putAll(pairs);
			return answer("1", "", found);
		}
		objects.remove(name);
		if (record.equals("A")) {
			objects("C").values().removeIf(connection -> connection.get("USER_ID").equals("1A" + name));
		}
		return answer("1", name + " deleted", null);
	}

	private String connection(String op, String account, String group, Map<String, String> pairs) throws IOException {
		String key = account + "/" + group;
		Map<String, String> found = objects("C").get(key);
		if (op.equals("A")) {
			if (!objects("A").containsKey(account) || !objects("B").containsKey(group)) {
				return answer("3", (objects("A").containsKey(account) ? "Group " + group : "Account " + account) + " not found", null);
			}
			if (found != null) {
				return answer("3", account + " is already connected to " + group, null);
			}
			found = new LinkedHashMap<String, String>();
			found.put("USER_ID", "1A" + account);
			found.put("GROUP_ID", "1A" + group);
			objects("C").put(key, found);
		} else if (found == null) {
			return answer("0", account + " is not connected to " + group, null);
		} else if (op.equals("D")) {
			objects("C").remove(key);
			return answer("1", account + " removed from " + group, null);
		}
		found.putAll(pairs);
		return answer("1", "", found);
	}

	/** Removes a resource's permissions that match the holder and access ("\" matches any). */
	private String deletePermissions(String resource, String holder, String access) throws IOException {
		Map<String, String> found = objects("D").get(resource);
		if (found == null || !found.containsKey("ACE")) {
			return answer("0", resource + " has no permissions", null);
		}
		String ace = found.get("ACE");
		String[] values = ace.substring(2).split(SMCommon.VALUE_DELIMITER);
		List<String> kept = new ArrayList<String>();
		for (String value : values) {
			String[] columns = value.split(SMCommon.COLUMN_DELIMITER, -1);
			if (!(holder.equals(UNCHANGED) || holder.equals(columns[0]))
					|| !(access.equals(UNCHANGED) || (columns.length > 1 && access.equals(columns[1])))) {
				kept.add(value);
			}
		}
		found.put("ACE", ace.substring(0, 2) + String.join(SMCommon.VALUE_DELIMITER, kept));
		return kept.size() < values.length ? answer("1", "", found)
				: answer("0", "No permission of " + resource + " matched", null);
	}

	/** Sends one answer per object that the mask (and for resources the type masks) select, then ED. */
	private void list(String record, String mask, boolean connections, Map<String, String> typeMasks, Reply reply,
			AtomicBoolean stopped) throws IOException {
		List<String> answers = new ArrayList<String>();
		synchronized (store) {
			for (Map.Entry<String, Map<String, String>> entry : objects(record).entrySet()) {
				if (matches(mask, entry.getKey()) && (typeMasks.isEmpty() || typeMatches(entry.getValue(), typeMasks))) {
					answers.add(answer("1", "", withGroups(record, entry.getValue(), connections)));
				}
			}
		}
		String type = "I" + record;
		daemon(() -> {
			try {
				for (String answer : answers) {
					if (stopped.get()) {
						return;
					}
					reply.send(type, answer);
				}
				reply.send("ED", "");
			} catch (IOException e) {
				// the connection ended
			}
		});
	}

	private static boolean matches(String mask, String name) {
		return mask.endsWith("*") ? name.startsWith(mask.substring(0, mask.length() - 1)) : name.equals(mask);
	}

	private static boolean typeMatches(Map<String, String> resource, Map<String, String> typeMasks) {
		String resourceType = resource.getOrDefault("RES_TYP", "1A").substring(2);
		String mask = typeMasks.get(resourceType);
		return mask != null && matches(mask.substring(2), resource.get("RES_ID").substring(2));
	}

	/** An account asked for with its connections carries its groups in a multi-valued GROUP_ID. */
	private Map<String, String> withGroups(String record, Map<String, String> found, boolean connections) {
		if (!record.equals("A") || !connections) {
			return found;
		}
		List<String> groups = new ArrayList<String>();
		for (Map<String, String> connection : objects("C").values()) {
			if (connection.get("USER_ID").equals(found.get("USER_ID"))) {
				groups.add(connection.get("GROUP_ID").substring(2));
			}
		}
		Map<String, String> result = new LinkedHashMap<String, String>(found);
		result.put("GROUP_ID", "1B" + String.join(SMCommon.VALUE_DELIMITER, groups));
		return result;
	}

	/** An object answer: length, status, message and the object's pairs. */
	private String answer(String status, String message, Map<String, String> pairs) throws IOException {
		StringBuilder body = new StringBuilder(status).append(SMCommon.field(message, charset));
		body.append(SMConstants.ConvertToHexString(pairs == null ? 0 : pairs.size(), 3));
		if (pairs != null) {
			for (Map.Entry<String, String> pair : pairs.entrySet()) {
				body.append(SMCommon.pair(pair.getValue().substring(0, 2), pair.getKey(), pair.getValue().substring(2), charset));
			}
		}
		return SMConstants.ConvertToHexString(body.toString().getBytes(charset).length + 4, 4) + body;
	}

	/** Sends answers of one transaction, with its service, SIID and encryption. */
	private class Reply {
		final String service;
		final String siid;
		final char enc;
		final OutputStream out;

		Reply(OutputStream out, String service, String siid, char enc) {
			this.out = out;
			this.service = service;
			this.siid = siid;
			this.enc = enc;
		}

		void send(String type, String text) throws IOException {
			byte[] header = SMCommon.createCommonAndApplicationHeader(service, siid, 1, false, String.valueOf(enc), type, 1)
					.getBytes(charset);
			byte[] body = text.getBytes(charset);
			if (enc != '-' && body.length > 0) {
				body = encrypt.EncryptString(body, key(siid), ConnectSM.algorithm(enc));
			}
			synchronized (out) {
				out.write(("a " + SMConstants.ConvertToHexString(header.length + body.length, 8)).getBytes(charset));
				out.write(header);
				out.write(body);
				out.flush();
			}
		}
	}
}
