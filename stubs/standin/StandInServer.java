package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Stand-in for the app's web API and its upload store (S3), which can't be had here. It keeps
 * users and their library items in memory and answers the app's XML calls on http://127.0.0.1:PORT/
 * (user/login, library/list, library/update, text/add, aws/temporarycredentials,
 * postuploadprocess/finish). The store takes the S3 client's PUT /bucket/key over HTTPS on
 * STOREPORT, with a self-signed key made by keytool, and the stored objects are served back over
 * plain HTTP at http://127.0.0.1:PORT/files/bucket/key.
 *
 * Run: StandInServer PORT STOREPORT user:password ...
 */
public class StandInServer {

	/** One library item; type is the ObjectTypeID: 11 image, 9 video, 27 note, 10 audio, 12 document. */
	public static class Item {
		public final int id;
		public final int type;
		public volatile String title = "", body = "", thumbnailUrl = "", url = "";

		Item(int id, int type) {
			this.id = id;
			this.type = type;
		}
	}

	static final String BUCKET = "telbeto";
	final int port, storePort;
	String region = "eu-central-1";
	int nextId = 1;
	final Map<String, String> passwords = new ConcurrentHashMap<String, String>();
	final Map<String, String> userIds = new ConcurrentHashMap<String, String>();
	final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
	final Map<String, List<Item>> libraries = new ConcurrentHashMap<String, List<Item>>();
	final Map<String, byte[]> objects = new ConcurrentHashMap<String, byte[]>();
	HttpServer api;
	HttpsServer store;

	public StandInServer(int port, int storePort) {
		this.port = port;
		this.storePort = storePort;
	}

	public static void main(String[] args) throws Exception {
		StandInServer server = new StandInServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
		for (int i = 2; i < args.length; i++) {
			server.addUser(args[i].substring(0, args[i].indexOf(':')), args[i].substring(args[i].indexOf(':') + 1));
		}
		server.start();
		System.out.println("Stand-in server on http://127.0.0.1:" + args[0] + "/, store on https://127.0.0.1:" + args[1] + "/");
	}

	public synchronized String addUser(String name, String password) {
		String id = userIds.get(name);
		if (id == null) {
			id = "" + (1000 + userIds.size() + 1);
			userIds.put(name, id);
			libraries.put(id, new ArrayList<Item>());
		}
		passwords.put(name, password);
		return id;
	}

	/** The user's items, newest first. */
	public List<Item> items(String userId) {
		List<Item> items = libraries.get(userId);
		synchronized (items) {
			return new ArrayList<Item>(items);
		}
	}

	public byte[] object(String key) {
		return objects.get(key);
	}

	public void start() throws Exception {
		api = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		api.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				handleApi(exchange);
			}
		});
		api.setExecutor(Executors.newCachedThreadPool());
		api.start();

		store = HttpsServer.create(new InetSocketAddress("127.0.0.1", storePort), 0);
		// keytool makes a self-signed certificate here, whereas S3 presents a certificate signed
		// by a public authority that clients trust by default.
		store.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
		store.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				handleStore(exchange);
			}
		});
		store.setExecutor(Executors.newCachedThreadPool());
		store.start();
	}

	public void stop() {
		api.stop(0);
		store.stop(0);
	}

	private static SSLContext selfSignedContext() throws Exception {
		File keyFile = File.createTempFile("standin", ".p12");
		keyFile.delete();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
				"-dname", "CN=127.0.0.1", "-storetype", "PKCS12", "-keystore", keyFile.getPath(),
				"-storepass", "standin", "-keypass", "standin").inheritIO().start();
		if (keytool.waitFor() != 0) {
			throw new IOException("keytool failed");
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(keyFile);
		keyStore.load(in, "standin".toCharArray());
		in.close();
		keyFile.delete();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, "standin".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	// ==========================================================================
	//   UPLOAD STORE: PUT /bucket/key over HTTPS, answered with the MD5 as ETag
	// ==========================================================================

	void handleStore(HttpExchange exchange) throws IOException {
		byte[] body = readAll(exchange.getRequestBody());
		// Every other method gets 405 here, while S3 also answers GET, HEAD and DELETE on a stored
		// object.
		if (!exchange.getRequestMethod().equals("PUT")) {
			send(exchange, 405, "text/plain", "Method not allowed");
			return;
		}
		try {
			// No Authorization header or signature is checked and no bucket is looked up, so every
			// PUT is stored. S3 refuses a request whose signature does not match with 403, and one
			// to an unknown bucket with 404.
			String md5 = hex(MessageDigest.getInstance("MD5").digest(body));
			objects.put(exchange.getRequestURI().getPath().substring(1), body);
			exchange.getResponseHeaders().set("ETag", "\"" + md5 + "\"");
			send(exchange, 200, "text/plain", "");
		} catch (Exception e) {
			send(exchange, 500, "text/plain", e.toString());
		}
	}

	// ==========================================================================
	//   WEB API: XML posted to /path; stored objects read back at /files/
	// ==========================================================================

	void handleApi(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = readAll(exchange.getRequestBody());
		if (path.startsWith("/files/")) {
			byte[] object = objects.get(path.substring("/files/".length()));
			if (object == null) {
				send(exchange, 404, "text/plain", "Not found");
			} else {
				exchange.sendResponseHeaders(200, object.length);
				exchange.getResponseBody().write(object);
				exchange.close();
			}
			return;
		}
		Document request;
		try {
			request = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body));
		} catch (Exception e) {
			send(exchange, 400, "text/plain", "Malformed request");
			return;
		}
		try {
			String reply = answer(path.substring(1), request);
			send(exchange, reply.startsWith("<ErrorResponse>") ? 400 : 200, "text/xml", reply);
		} catch (Exception e) {
			send(exchange, 500, "text/plain", "Server error: " + e);
		}
	}

	String answer(String path, Document request) throws Exception {
		if (path.equals("user/login")) {
			String name = text(request, "strUserName");
			String password = passwords.get(name);
			if (password == null || !password.equals(text(request, "strPassword"))) {
				return error("The user name or password is incorrect");
			}
			String security = UUID.randomUUID().toString();
			sessions.put(security, userIds.get(name));
			return "<UserLoginResponse><UserID>" + userIds.get(name) + "</UserID><SecurityString>" + security
					+ "</SecurityString></UserLoginResponse>";
		}
		String userId = sessions.get(text(request, "strSecurityString"));
		if (userId == null) {
			return error("Unknown security string");
		}
		List<Item> items = libraries.get(userId);
		if (path.equals("library/list")) {
			int page = Integer.parseInt(text(request, "intPageNumber"));
			int size = Integer.parseInt(text(request, "intPageSize"));
			StringBuilder reply = new StringBuilder("<LibraryListResponse><LibraryItems>");
			List<Item> all = items(userId);
			for (int i = all.size() - 1 - (page - 1) * size; i >= 0 && i > all.size() - 1 - page * size; i--) {
				Item item = all.get(i);
				reply.append("<LibraryItem ObjectTypeID=\"" + item.type + "\"><ObjectID>" + item.id + "</ObjectID><Title>"
						+ escape(item.title) + "</Title><Body>" + escape(item.body) + "</Body><ThumbnailUrl>"
						+ escape(item.thumbnailUrl) + "</ThumbnailUrl><Url>" + escape(item.url) + "</Url></LibraryItem>");
			}
			return reply.append("</LibraryItems></LibraryListResponse>").toString();
		} else if (path.equals("library/update")) {
			int id = Integer.parseInt(text(request, "intObjectID"));
			for (Item item : items(userId)) {
				if (item.id == id) {
					if (request.getElementsByTagName("txtText").getLength() > 0) {
						item.body = text(request, "txtText");
					} else {
						item.title = text(request, "strCaption");
					}
					return "<LibraryUpdateResponse><ObjectID>" + id + "</ObjectID></LibraryUpdateResponse>";
				}
			}
			return error("No such item");
		} else if (path.equals("text/add")) {
			Item item = add(items, 27);
			item.body = text(request, "txtText");
			return "<CreateTextResponse><ObjectID>" + item.id + "</ObjectID></CreateTextResponse>";
		} else if (path.equals("aws/temporarycredentials")) {
			return "<AWSTemporaryCredentialsResponse><AccessKeyID>STANDIN" + userId + "</AccessKeyID><SecretAccessKey>"
					+ UUID.randomUUID() + "</SecretAccessKey><SessionToken>" + UUID.randomUUID() + "</SessionToken><Region>"
					+ region + "</Region><UploadUrl>https://127.0.0.1:" + storePort + "/" + BUCKET + "/</UploadUrl><BucketName>"
					+ BUCKET + "</BucketName><Key>users/" + userId + "/</Key></AWSTemporaryCredentialsResponse>";
		} else if (path.equals("postuploadprocess/finish")) {
			String key = BUCKET + "/users/" + userId + "/" + text(request, "strFileName");
			if (!objects.containsKey(key)) {
				return error("The file was not uploaded");
			}
			Item item = add(items, Integer.parseInt(text(request, "intContentObjectTypeID")));
			item.title = text(request, "strCaption");
			item.url = "http://127.0.0.1:" + port + "/files/" + key;
			if (item.type == 11) {
				item.thumbnailUrl = item.url;
			}
			return "<PostUploadProcessFinishResponse><ObjectID>" + item.id + "</ObjectID></PostUploadProcessFinishResponse>";
		}
		return error("Unknown call " + path);
	}

	private synchronized Item add(List<Item> items, int type) {
		Item item = new Item(nextId++, type);
		synchronized (items) {
			items.add(item);
		}
		return item;
	}

	private static String text(Document request, String tag) {
		return request.getElementsByTagName(tag).item(0).getTextContent();
	}

	private static String error(String message) {
		return "<ErrorResponse><Message>" + escape(message) + "</Message></ErrorResponse>";
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
