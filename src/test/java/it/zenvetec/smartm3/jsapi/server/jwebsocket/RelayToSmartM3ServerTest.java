/*
 * Runs the relay inside this JVM once for the whole class, on port 18787, and drives it through
 * clients built on Java's HttpClient WebSocket. A SibStandIn or a bare ServerSocket plays the SIB
 * on port 10010. Each test that binds 10010 closes it in a finally block, so the next test finds
 * the port free whatever order JUnit picks; closesClientWhenNoSibListens depends on that. Settings
 * errors are checked by starting the host in child JVMs with a temporary home.
 */
package it.zenvetec.smartm3.jsapi.server.jwebsocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.jwebsocket.server.RelayHost;

import sib.SibStandIn;

/**
 * The relay as the host starts it, with the shipped settings (SIB on
 * localhost:10010), and real WebSocket clients.
 */
public class RelayToSmartM3ServerTest {
	private static final int PORT = 18787;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startRelay() throws Exception {
		// RelayHost.main returns once the engine is started, and the engine listens on a thread of
		// its own, so Client retries its connection until the port is open.
		RelayHost.main(new String[] { String.valueOf(PORT) });
	}

	@Test
	public void relaysEachClientToItsOwnSib() throws Exception {
		ServerSocket sib = new ServerSocket(10010);
		new SibStandIn(sib).start();
		try {
			Client a = new Client();
			Client b = new Client();
			a.send("JOIN", 1);
			a.send("QUERY", 2);
			b.send("JOIN", 3);
			// Answers for a come back in send order, and b has a queue of its own, so only b's
			// transaction id may appear there.
			assertTrue(a.next().contains("<transaction_id>1</transaction_id>"));
			assertTrue(a.next().contains("<transaction_id>2</transaction_id>"));
			assertTrue(b.next().contains("<transaction_id>3</transaction_id>"));

			// the SIB ends a's connection after its LEAVE: the relay closes a only
			a.send("LEAVE", 4);
			assertTrue(a.next().contains("<transaction_id>4</transaction_id>"));
			assertTrue(a.closed.await(5, TimeUnit.SECONDS));
			b.send("QUERY", 5);
			assertTrue(b.next().contains("<transaction_id>5</transaction_id>"));

			// more than the SIB socket takes in one write
			b.socket.sendText("<SSAP_message><transaction_id>6</transaction_id>"
					+ String.format("%04000000d", 0) + "</SSAP_message>", true).join();
			assertTrue(b.next().contains("<transaction_id>6</transaction_id>"));
			// A count still at 1 shows that b's connection survived the large message.
			assertEquals(1, b.closed.getCount());
		} finally {
			sib.close();
		}
	}

	@Test
	public void closesSibConnectionWhenClientCloses() throws Exception {
		ServerSocket sib = new ServerSocket(10010);
		try {
			// Timeouts of 5 seconds on accept and on read make a relay that never connects or
			// never closes fail the test instead of hanging it.
			sib.setSoTimeout(5000);
			Client client = new Client();
			// The relay is expected to open its SIB connection when a client connects, so this
			// accept yields the connection that belongs to client.
			Socket connection = sib.accept();
			connection.setSoTimeout(5000);
			client.socket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
			// A read of -1 is end of stream: the relay closed its SIB socket after the client's
			// close frame.
			assertEquals(-1, connection.getInputStream().read());
		} finally {
			sib.close();
		}
	}

	@Test
	public void closesClientWhenNoSibListens() throws Exception {
		// Nothing listens on 10010 here, so the relay cannot reach a SIB and must close the new
		// client within 5 seconds.
		assertTrue(new Client().closed.await(5, TimeUnit.SECONDS));
	}

	@Test
	public void refusesSettingsWithoutHostOrWithBadPort() throws Exception {
		// The first settings lack SmartM3_Host; the second have a port that is not a number.
		assertTrue(startWith("<property id=\"SmartM3_Port\"><value>10010</value></property>")
				.contains("Error: ip or port not found!"));
		assertTrue(startWith("<property id=\"SmartM3_Host\"><value>localhost</value></property>"
				+ "<property id=\"SmartM3_Port\"><value>abc</value></property>")
				.contains("Error: port not valid (abc)"));
	}

	/**
	 * Starts the host in a process of its own with these settings properties,
	 * and waits for it to fail.
	 * 
	 * @return what it printed
	 */
	private String startWith(String properties) throws Exception {
		File home = tmp.newFolder();
		File dir = new File(home, "conf/Servers");
		dir.mkdirs();
		// The child reads this file from conf/Servers under JWEBSOCKET_HOME, which is set to the
		// temporary folder below.
		FileWriter settings = new FileWriter(new File(dir, "RelayToSmartM3Server.xml"));
		settings.write("<server>" + properties
				+ "<property id=\"rootTag\"><value>SSAP_message</value></property></server>");
		settings.close();
		// The child uses the same java and class path as the test; port 0 lets its engine take any
		// free port, so it cannot clash with the shared relay on 18787.
		ProcessBuilder start = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), RelayHost.class.getName(), "0");
		start.environment().put("JWEBSOCKET_HOME", home.getPath());
		Process host = start.redirectErrorStream(true).start();
		// readAllBytes blocks until the child closes its merged output, so the 30 second wait only
		// confirms the exit, and a nonzero exit value is required.
		String output = new String(host.getInputStream().readAllBytes());
		assertTrue(host.waitFor(30, TimeUnit.SECONDS));
		assertNotEquals(0, host.exitValue());
		return output;
	}

	/**
	 * A WebSocket client of the relay that keeps what it receives.
	 */
	private static class Client implements WebSocket.Listener {
		/**
		 * Whole messages, filled by onText on the HttpClient's thread and drained by next on the
		 * test thread.
		 */
		private final BlockingQueue<String> messages = new LinkedBlockingQueue<String>();
		/**
		 * Fragments of the message being received, kept until its last fragment arrives.
		 */
		private final StringBuilder part = new StringBuilder();
		private final CountDownLatch closed = new CountDownLatch(1);
		private WebSocket socket;

		/** Connects, trying again until the relay listens, for 10 seconds at most. */
		Client() throws Exception {
			// Each attempt uses a fresh HttpClient; join rethrows a failed handshake, which is
			// retried every 100 ms and thrown once the deadline has passed.
			long deadline = System.currentTimeMillis() + 10000;
			while (true) {
				try {
					socket = HttpClient.newHttpClient().newWebSocketBuilder()
							.buildAsync(URI.create("ws://localhost:" + PORT), this).join();
					return;
				} catch (Exception e) {
					if (System.currentTimeMillis() > deadline) {
						throw e;
					}
					Thread.sleep(100);
				}
			}
		}

		void send(String type, int id) {
			socket.sendText("<SSAP_message><transaction_type>" + type
					+ "</transaction_type><message_type>REQUEST</message_type><transaction_id>"
					+ id + "</transaction_id><node_id>kp</node_id><space_id>X</space_id></SSAP_message>", true).join();
		}

		String next() throws InterruptedException {
			// Waits up to 5 seconds for the next whole message; the test fails if none arrives.
			String message = messages.poll(5, TimeUnit.SECONDS);
			assertTrue(message != null);
			return message;
		}

		@Override
		public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
			part.append(data);
			if (last) {
				messages.add(part.toString());
				part.setLength(0);
			}
			// Asks for one more message, without which the WebSocket delivers nothing after this
			// one; returning null releases data at once, which is fine because it was already
			// copied into part.
			webSocket.request(1);
			return null;
		}

		@Override
		public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
			// Counts down on any close, whichever side starts it.
			closed.countDown();
			return null;
		}
	}
}
