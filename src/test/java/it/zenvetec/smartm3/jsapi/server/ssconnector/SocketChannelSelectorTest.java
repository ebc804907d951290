/*
 * Drives a SocketChannelSelector with 64-byte reads and the root tag SSAP_message over a real
 * loopback connection, and records what its handler gets in a queue, as strings and as "ended"
 * markers. The test checks that bytes before the root tag are dropped, and that messages split
 * across reads or packed into one read come out whole, one per call. It also checks that both a
 * normal close and a reset from the peer end the channel.
 */
package it.zenvetec.smartm3.jsapi.server.ssconnector;

import static org.junit.Assert.assertEquals;

import it.zenvetec.smartm3.jsapi.server.util.NoConverter;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class SocketChannelSelectorTest {

	@Test
	public void passesOnWholeMessagesOfTheRootTagThenTheEnd() throws Exception {
		final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
		SocketChannelSelector selector = new SocketChannelSelector(64, "SSAP_message", new NoConverter());
		selector.addHandler(new IChannelEventHandler() {
			@Override
			public void receive(SelectionKey key, byte[] msg) {
				events.add(new String(msg));
			}

			@Override
			public void channelEnded(SelectionKey key) {
				events.add("ended");
			}
		});
		selector.start();
		ServerSocket server = new ServerSocket(0);
		SocketChannel channel = SocketChannel.open(new InetSocketAddress("localhost", server.getLocalPort()));
		channel.configureBlocking(false);
		// The channel is made non-blocking before it goes to the selector, as a java.nio Selector
		// requires for registration.
		selector.addChannel(channel);
		Socket sib = server.accept();
		OutputStream out = sib.getOutputStream();

		// longer than the 64 bytes of one read, after junk, with the two bytes
		// of an e acute on either side of byte 64
		String split = "<SSAP_message>" + String.format("%045d", 0) + "\u00e9"
				+ String.format("%034d", 0) + "</SSAP_message>";
		// 4 + 14 + 45 = 63 bytes precede the e acute, so the first 64-byte read stops between its
		// two bytes and the selector must join them before decoding.
		out.write(("junk" + split).getBytes());
		assertEquals(split, events.poll(5, TimeUnit.SECONDS));

		// two messages in one read
		out.write("<SSAP_message>1</SSAP_message><SSAP_message>2</SSAP_message>".getBytes());
		assertEquals("<SSAP_message>1</SSAP_message>", events.poll(5, TimeUnit.SECONDS));
		assertEquals("<SSAP_message>2</SSAP_message>", events.poll(5, TimeUnit.SECONDS));

		sib.close();
		assertEquals("ended", events.poll(5, TimeUnit.SECONDS));

		// a connection reset ends the channel too
		channel = SocketChannel.open(new InetSocketAddress("localhost", server.getLocalPort()));
		channel.configureBlocking(false);
		selector.addChannel(channel);
		sib = server.accept();
		// A linger of zero makes close send a TCP reset instead of a normal end of stream.
		sib.setSoLinger(true, 0);
		sib.close();
		assertEquals("ended", events.poll(5, TimeUnit.SECONDS));
		selector.interrupt();
		server.close();
	}
}
