package it.zenvetec.smartm3.jsapi.server.ssconnector;

import it.zenvetec.smartm3.jsapi.server.util.IConverter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Thread implementation that manages multiple connections to smart M3 by using
 * a java.nio.Selector. It checks that received messages have at least a string
 * that represent the rootStag of a sparql message.
 */
public class SocketChannelSelector extends Thread implements IChannelSelector {
	private byte[] byteArray;
	private ByteBuffer buffer;
	private List<IChannelEventHandler> handlers;
	private Hashtable<SelectionKey, StringBuffer> stringBuffers;
	private Selector selector;
	/**
	 * The semaphore has a single permit. The selector thread holds it while handling selected
	 * keys, and addChannel holds it while registering.
	 */
	private Semaphore go;
	private String tagBegin;
	private String tagEnd;
	private IConverter converter;

	/**
	 * Creates a new instance of SocketChannelSelector.
	 * 
	 * @param bufferSize
	 *            reserved for each read operation (size of the array)
	 * @param rootTag
	 *            Root tag of messages that we have to check
	 * @param converter
	 *            used to check messages that arrive from Smart M3
	 * @throws IOException
	 */
	public SocketChannelSelector(int bufferSize, String rootTag,
			IConverter converter) throws IOException {
		// The buffer is shared by all channels. Only the selector thread reads into it.
		this.byteArray = new byte[bufferSize];
		this.buffer = ByteBuffer.wrap(byteArray);

		this.handlers = new LinkedList<IChannelEventHandler>();
		this.selector = Selector.open();
		this.go = new Semaphore(1);

		this.stringBuffers = new Hashtable<SelectionKey, StringBuffer>();
		this.tagBegin = new StringBuilder("<").append(rootTag).append(">")
				.toString();
		this.tagEnd = new StringBuilder("</").append(rootTag).append(">")
				.toString();
		this.converter = converter;
	}

	@Override
	public SelectionKey addChannel(SelectableChannel channel)
			throws ClosedChannelException {
		try {
			// check the go
			this.go.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// add the channel with a wakeup service call
		this.selector.wakeup();
		SelectionKey ret = channel.register(this.selector, SelectionKey.OP_READ);
		this.stringBuffers.put(ret, new StringBuffer());

		// release the go
		this.go.release();

		return ret;
	}

	@Override
	public void addHandler(IChannelEventHandler handler) {
		this.handlers.add(handler);
	}

	/**
	 * Standard implementation of the Thread. Checks for each new connected
	 * smart M3 socket if there are messages to process.
	 */
	@Override
	public void run() {
		int sel;
		Iterator<SelectionKey> it;
		SelectionKey key;

		while (true) {
			sel = 0;
			try {
				sel = this.selector.select();
				go.acquire();
			} catch (IOException e) {
				// Each of these exceptions ends the thread. interrupt() closes the selector, which
				// makes select throw ClosedSelectorException.
				return;
			} catch (ClosedSelectorException e) {
				return;
			} catch (InterruptedException e) {
				return;
			}

			if (sel > 0) {
				it = this.selector.selectedKeys().iterator();

				while (it.hasNext()) {
					key = it.next();
					it.remove();
					this.analyze(key);
				}
			}

			// release the go
			go.release();
		}
	}

	@Override
	public void interrupt() {
		super.interrupt();

		try {
			this.selector.close();
		} catch (IOException e) {
		}
	}

	/**
	 * analyzes one selection key by accessing the Socket to read bytes.
	 * 
	 * @param key
	 *            to check
	 */
	private void analyze(SelectionKey key) {
		SocketChannel channel = null;

		try {
			if (key.isValid() && key.isReadable()) {
				channel = (SocketChannel) key.channel();

				this.buffer.clear();
				int red = channel.read(this.buffer);

				// A negative count means end of stream; the peer closed the connection.
				if (red < 0) {
					// connection interrupted
					this.cancelChannel(key);
					channel.close();

					// notify handlers that the channel is closed
					this.notifyClosed(key);
				} else if (red > 0) {
					// incoming message
					StringBuffer sBuff = this.stringBuffers.get(key);
					// one char for each byte, so that a character split between
					// reads is decoded once its message is whole
					sBuff.append(new String(this.buffer.array(), 0, red, "ISO-8859-1"));

					String xml;
					// One read may hold several messages, so the loop runs until no complete one
					// is left. Any tail is kept for the next read.
					while ((xml = this.checkIfComplete(sBuff)) != null) {
						// This turns the one-char-per-byte text back into bytes and decodes them
						// with the platform default charset.
						xml = new String(xml.getBytes("ISO-8859-1"));
						// check if we have to send message
						String toSend = this.converter.convert(xml);

						// The converter only decides whether to forward. The original xml is sent,
						// not the converted value.
						if (toSend != null) {
							// complete message
							this.notifyMsg(key, xml.getBytes());
						}
					}
				}
			}
		} catch (IOException e) {
			this.cancelChannel(key);
			if (channel != null) {
				try {
					channel.close();
				} catch (IOException e1) {
				}
			}

			// notify handlers that the channel is closed
			this.notifyClosed(key);
		}
	}

	/**
	 * Takes the string read from a message and analyze it in order to check the
	 * type of message we had received.
	 * 
	 * @param sBuff
	 * @return string arrived if it is a complete message or null if the message
	 *         is not complete
	 */
	private String checkIfComplete(StringBuffer sBuff) {
		/*
		 * 1. delete junk characters from the head of the string (look for
		 * opening tag)
		 */
		int startIndex = sBuff.indexOf(tagBegin);
		// Without an opening tag nothing is trimmed. A later closing tag then returns everything
		// before it, including any junk.
		if (startIndex == -1) {
			// no opening tag found: keep the buffer as it is
			startIndex = 0;
		}
		// delete the substring
		sBuff.delete(0, startIndex);

		// 2. look for the next closing Tag </tagName>
		int endIndex = sBuff.indexOf(tagEnd);
		if (endIndex == -1) {
			// incomplete message
			return null;
		}

		// With rootTag "r" and buffer "xx<r>a</r><r>b", the leading "xx" is deleted, "<r>a</r>" is
		// returned, and "<r>b" stays buffered.
		String ret = sBuff.substring(0, endIndex + tagEnd.length());
		sBuff.delete(0, endIndex + tagEnd.length());

		return ret;
	}

	// -------------------------------
	// | Communication to handlers |
	// -------------------------------
	private void cancelChannel(SelectionKey key) {
		key.cancel();
		// After this, the key has no buffer, so it must not be analyzed again.
		this.stringBuffers.remove(key);
	}

	private void notifyMsg(SelectionKey key, byte[] msg) {
		Iterator<IChannelEventHandler> it = this.handlers.iterator();
		while (it.hasNext()) {
			// Handlers run on the selector thread while the permit is held. They must not call
			// addChannel, since the semaphore is not reentrant.
			it.next().receive(key, msg);
		}

	}

	private void notifyClosed(SelectionKey key) {
		Iterator<IChannelEventHandler> it = this.handlers.iterator();
		while (it.hasNext()) {
			it.next().channelEnded(key);
		}
	}

}
