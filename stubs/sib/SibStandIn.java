// Stand-in for a Smart-M3 SIB (Semantic Information Broker): it keeps no triples and runs no queries;
// it answers each SSAP request with a CONFIRM of that request's transaction, and ends the connection
// after a LEAVE, so that the relay has a real TCP peer speaking SSAP.
package sib;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Accepts SSAP connections on a server socket, each served in a thread of its
 * own, until the server socket is closed.
 */
public class SibStandIn extends Thread {
	private static final String END = "</SSAP_message>";
	private static final Pattern MESSAGE = Pattern.compile(
			"<SSAP_message>(.*?)" + END, Pattern.DOTALL);
	private static final String[] ECHOED = { "transaction_type",
			"transaction_id", "node_id", "space_id" };

	private ServerSocket server;

	/**
	 * Creates a SIB stand-in that serves the connections of the server socket
	 * once started.
	 * 
	 * @param server
	 */
	public SibStandIn(ServerSocket server) {
		this.server = server;
	}

	/**
	 * @param args
	 *            the port (default 10010)
	 * @throws IOException
	 *             when the port can't be bound
	 */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 10010;
		new SibStandIn(new ServerSocket(port)).start();
		System.out.println("SIB stand-in listening on port " + port);
	}

	@Override
	public void run() {
		while (true) {
			final Socket socket;
			try {
				socket = server.accept();
			} catch (IOException e) {
				return;
			}
			new Thread() {
				@Override
				public void run() {
					try {
						serve(socket);
					} catch (IOException e) {
					}
					try {
						socket.close();
					} catch (IOException e) {
					}
					System.out.println("SIB stand-in: connection "
							+ socket.getRemoteSocketAddress() + " ended");
				}
			}.start();
		}
	}

	/**
	 * Answers each complete request read from the socket, until end of stream
	 * or a LEAVE.
	 */
	private static void serve(Socket socket) throws IOException {
		Reader in = new InputStreamReader(socket.getInputStream(), "UTF-8");
		OutputStream out = socket.getOutputStream();
		StringBuilder read = new StringBuilder();
		char[] buffer = new char[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			read.append(buffer, 0, n);
			if (read.indexOf(END, read.length() - n - END.length() + 1) < 0) {
				// no request ends in what was just read, or across its start
				continue;
			}
			Matcher request = MESSAGE.matcher(read);
			int end = 0;
			while (request.find()) {
				end = request.end();
				String type = field(request.group(1), "transaction_type");
				out.write(confirm(request.group(1)).getBytes("UTF-8"));
				System.out.println("SIB stand-in: answered " + type + " "
						+ field(request.group(1), "transaction_id")
						+ " of node " + field(request.group(1), "node_id"));
				if (type.equals("LEAVE")) {
					return;
				}
			}
			read.delete(0, end);
		}
	}

	/**
	 * @return the CONFIRM answer to the request
	 */
	private static String confirm(String request) {
		StringBuilder answer = new StringBuilder("<SSAP_message>");
		for (String name : ECHOED) {
			answer.append('<').append(name).append('>')
					.append(field(request, name)).append("</").append(name)
					.append('>');
		}
		return answer.append("<message_type>CONFIRM</message_type>")
				.append("<parameter name=\"status\">m3:Success</parameter>")
				.append(END).toString();
	}

	/**
	 * @return the text of the request's first element of that name, or ""
	 */
	private static String field(String request, String name) {
		Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">",
				Pattern.DOTALL).matcher(request);
		return m.find() ? m.group(1) : "";
	}
}
