/*
 * Tests the lobby client by running a Lobby MIDlet under Midp against a local HTTP server that
 * records each post and replies with the static answer. A temporary jad points the client at that
 * server's port with the API path /api. Request tests set answer, send, then poll with
 * Midp.waitFor until handleResponse or getResult shows the reply. Name tests set the muglet.uri
 * property and read getPcsName from a fresh Lobby, so their asserts also depend on the name kept
 * from earlier calls.
 */
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.Hashtable;

import lobby.client.GLMIDlet;
import org.junit.BeforeClass;
import org.junit.Test;

public class LobbyTest {
	/** What the test's lobby answers, and the path and body of the last post it got. */
	static volatile String answer, posted;

	public static class Lobby extends GLMIDlet {
		volatile Hashtable response;
		volatile Thread thread;
		/**
		 * Records the calling thread so a test can check that the reply arrives off the test
		 * thread.
		 */
		public void handleResponse(Hashtable r) { thread = Thread.currentThread(); response = r; }
		String name() { return getPcsName(); }
		String result() { return getResult(); }
		void send(String params, boolean raw) { sendRequest(params, raw); }
		protected void startApp() {}
		protected void pauseApp() {}
		protected void destroyApp(boolean u) {}
	}

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system pick a free port, which the jad below reads back.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			// Only the first body line is kept, so posted reads "path body".
			posted = ex.getRequestURI() + " " + new BufferedReader(new InputStreamReader(ex.getRequestBody())).readLine();
			// With answer null this throws before any headers are sent, so the client gets no
			// reply.
			byte[] b = answer.getBytes();
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		File jad = File.createTempFile("lobby", ".jad");
		jad.deleteOnExit();
		try (FileWriter w = new FileWriter(jad)) {
			w.write("PCS-Game-Lobby-URI: http://127.0.0.1:" + server.getAddress().getPort() + "\nPCS-Game-Lobby-API: /api\n");
		}
		Midp.start(Lobby.class, "--propertiesjad", jad.getPath());
	}

	static String name(String uri) {
		// A null uri clears the property, leaving only the stored name.
		if (uri == null) System.clearProperty("muglet.uri");
		else System.setProperty("muglet.uri", uri);
		return new Lobby().name();
	}

	@Test
	public void nameFromUri() {
		assertEquals("bob", name("pcs://x?pcs_name=bob&y=1"));
	}

	@Test
	public void storedNameWhenUriHasNone() {
		name("pcs://x?pcs_name=ann");
		assertEquals("ann", name("pcs://x"));
	}

	@Test
	public void uriNameOverwritesStored() {
		name("pcs://x?pcs_name=ann");
		assertEquals("bob", name("pcs://x?pcs_name=bob"));
		assertEquals("bob", name(null));
	}

	@Test
	public void requestPostsParamsAndAnswerReachesHandleResponse() throws Exception {
		answer = "message\nscore=7\n";
		Lobby m = new Lobby();
		m.send("game=x", false);
		assertTrue(Midp.waitFor(() -> m.response != null, 5000));
		assertEquals("/api game=x&class=LobbyTest$Lobby&v=2.0", posted);
		assertNotSame(Thread.currentThread(), m.thread);
		// TreeMap sorts the keys for a stable string; the reply's first line arrives as msgType.
		assertEquals("{msgType=message, score=7}", new java.util.TreeMap(m.response).toString());
	}

	@Test
	public void answerWithNoNewlineIsDroppedUnlessKeptRaw() throws Exception {
		answer = "message";
		Lobby m = new Lobby();
		m.send("a=1", true);
		assertTrue(Midp.waitFor(() -> "message".equals(m.result()), 5000));
		m.send("a=1", false);
		// No response within a second shows that the reply without a newline was dropped.
		assertFalse(Midp.waitFor(() -> m.response != null, 1000));
	}

	@Test
	public void networkFailureReachesHandleResponseAsAnError() throws Exception {
		answer = null; // the lobby drops the connection unanswered
		Lobby m = new Lobby();
		m.send("a=1", false);
		assertTrue(Midp.waitFor(() -> m.response != null, 5000));
		assertEquals("error", m.response.get("msgType"));
		assertEquals("2004", m.response.get("code"));
	}

	@Test
	public void answerOfUnknownTypeComesWithItsType() throws Exception {
		answer = "score\nk=v\n";
		Lobby m = new Lobby();
		m.send("a=1", false);
		assertTrue(Midp.waitFor(() -> m.response != null, 5000));
		assertEquals("{k=v, msgType=score}", new java.util.TreeMap(m.response).toString());
	}
}
