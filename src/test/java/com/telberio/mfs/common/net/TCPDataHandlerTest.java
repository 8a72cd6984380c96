/*
 * Runs a real TCPServer whose accepted connections use EchoHandler, and TCPClient connections to
 * it over loopback, exchanging fixed-length TextMsg records that the tests expect back with a "re:
 * " prefix. Clients either decode replies in ClientHandler, which pushes them onto the shared
 * clientReceived queue, or, when built with a null handler type, read them directly with receive.
 * The server callback records each accepted handler so a test can wait for it, close it or tune
 * it. Everything opened is closed in stopAll before the server is terminated.
 */
package com.telberio.mfs.common.net;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import com.telberio.mfs.common.util.BufferPool;
import com.telberio.mfs.common.util.TestRun.EchoHandler;
import com.telberio.mfs.common.util.TestRun.TextMsg;

import java.io.IOException;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeoutException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * TCPServer(TestRun.EchoHandler)とTCPClientを通して、TextMsgを送受信する。
 * */
public class TCPDataHandlerTest {
	/**
	 * Static so the static nested ClientHandler can reach it; cleared in startServer so a reply
	 * left over from an earlier test cannot satisfy a later poll.
	 */
	static final BlockingQueue<String> clientReceived = new LinkedBlockingQueue<String>();

	/**
	 * クライアント側: 受信した応答の文字列をclientReceivedに記録する。
	 * */
	public static class ClientHandler extends EchoHandler {
		public ClientHandler(Socket _socket, int socketSendBufferSize, int socketReceiveBufferSize, BufferPool _messageBufferPool)
				throws IOException {
			super(_socket, socketSendBufferSize, socketReceiveBufferSize, _messageBufferPool);
		}

		@Override
		public void handleReceivedData(byte[] dataBuffer, int dataOffset, int dataLen, byte[] tempBuffer, int tempBufferSize) {
			TextMsg msg = new TextMsg();
			try {
				// A decode failure is recorded as the exception text, so it shows up as a
				// mismatched assertion instead of a silent timeout.
				msg.loadDataFromBuffer(dataBuffer, dataOffset);
			} catch (Exception e) {
				msg.setText(e.toString());
			}
			clientReceived.add(msg.getText());
		}
	}

	private TCPServer server;
	/**
	 * Queue lets a test block until the accept callback fires; serverHandlers keeps every handler
	 * for closing in stopAll, since polling removes it from the queue.
	 */
	private final BlockingQueue<TCPDataHandler> accepted = new LinkedBlockingQueue<TCPDataHandler>();
	/**
	 * Copy-on-write lists because the accept callback runs off the test thread while stopAll
	 * iterates.
	 */
	private final List<TCPDataHandler> serverHandlers = new CopyOnWriteArrayList<TCPDataHandler>();
	private final List<TCPClient> clients = new CopyOnWriteArrayList<TCPClient>();

	@Before
	public void startServer() throws IOException {
		clientReceived.clear();
		server = new TCPServer(0, 8, EchoHandler.class, 256, 8192, 8192, 8192, 4, 64) {
			@Override
			public void onTCPConnectionAccepted(TCPDataHandler dataHandler) {
				serverHandlers.add(dataHandler);
				accepted.add(dataHandler);
			}
		};
		server.start();
	}

	@After
	public void stopAll() throws IOException {
		for (TCPClient client : clients) {
			client.close();
		}
		for (TCPDataHandler handler : serverHandlers) {
			handler.close();
		}
		server.terminate();
	}

	private TCPClient connect(Class handlerType) throws Exception {
		// The port is read back from the server socket rather than fixed.
		TCPClient client = new TCPClient("127.0.0.1", server.serverSocket.getLocalPort(), 8192, 8192,
				new BufferPool("client", 4, 64, 256), handlerType) {
			@Override
			protected void InitDataHandler(TCPDataHandler tcpDataHandler) {}
		};
		client.setSoTimeOutMS(100);
		client.initSocket();
		clients.add(client);
		return client;
	}

	/**
	 * Messages are packed back to back at a stride of BYTE_LENGTH, e.g. two texts land at offsets
	 * 0 and BYTE_LENGTH; one TextMsg is reused for each slot.
	 */
	private static byte[] encode(String... texts) throws Exception {
		byte[] data = new byte[texts.length * TextMsg.BYTE_LENGTH];
		TextMsg msg = new TextMsg();
		for (int i = 0; i < texts.length; i++) {
			msg.setText(texts[i]);
			msg.writeDataToBuffer(data, i * TextMsg.BYTE_LENGTH);
		}
		return data;
	}

	private static void send(TCPClient client, String... texts) throws Exception {
		byte[] data = encode(texts);
		client.sendData(data, 0, data.length);
	}

	private static String receive(TCPClient client) throws Exception {
		byte[] buffer = new byte[TextMsg.BYTE_LENGTH];
		client.ReceiveFixedByteLenData(buffer.length, buffer, 100, 3000);
		TextMsg msg = new TextMsg();
		msg.loadDataFromBuffer(buffer, 0);
		return msg.getText();
	}

	@Test
	public void echoThroughBothHandlers() throws Exception {
		TCPClient client = connect(ClientHandler.class);
		send(client, "one");
		assertEquals("re: one", clientReceived.poll(5, SECONDS));
		send(client, "two");
		assertEquals("re: two", clientReceived.poll(5, SECONDS));
		// Checked only after the echo, so the accept callback has surely run.
		assertNotNull(accepted.poll(5, SECONDS));
	}

	@Test(timeout = 5000)
	public void twoClientsAnsweredAtOnce() throws Exception {
		TCPClient first = connect(null);
		TCPClient second = connect(null);
		send(first, "a");
		send(second, "b");
		// Reading the second client's reply first shows it is answered without waiting for the
		// first; the timeout catches a hang.
		assertEquals("re: b", receive(second));
		assertEquals("re: a", receive(first));
	}

	@Test
	public void messagesInOneReadAndInTwoParts() throws Exception {
		TCPClient client = connect(null);
		// Both records go out in one send, so the server may receive them in a single read and
		// must split them.
		send(client, "one", "two");
		assertEquals("re: one", receive(client));
		assertEquals("re: two", receive(client));
		byte[] three = encode("three");
		// Only the first three bytes, leaving the server with a partial record to hold until the
		// rest arrives.
		client.sendData(three, 0, 3);
		// 受信ループが前半だけを読むように待つ
		Thread.sleep(300);
		client.sendData(three, 3, three.length - 3);
		assertEquals("re: three", receive(client));
		// 各メッセージは一度だけ処理される: 読むものがなければタイムアウト
		try {
			// Asking for one more byte with short timeouts must fail, proving no record was
			// answered twice.
			client.ReceiveFixedByteLenData(1, new byte[1], 10, 50);
			fail("a message was answered twice");
		} catch (TimeoutException expected) {
		}
	}

	@Test(timeout = 5000)
	public void peerClosingWhileReplyAwaitedThrows() throws Exception {
		TCPClient client = connect(null);
		// The server closes its end; the blocked receive must surface an IOException rather than
		// wait, which the test timeout guards.
		accepted.poll(5, SECONDS).close();
		try {
			receive(client);
			fail("no reply was read");
		} catch (IOException expected) {
		}
	}

	@Test
	public void handlerWorksAfterReconnect() throws Exception {
		TCPClient client = connect(ClientHandler.class);
		// After reconnect the handler type given in connect must still deliver replies.
		client.reconnect();
		send(client, "again");
		assertEquals("re: again", clientReceived.poll(5, SECONDS));
	}

	@Test
	public void silentPeerEndsLoop() throws Exception {
		connect(null);
		TCPDataHandler handler = accepted.poll(5, SECONDS);
		// The client never sends, so with a 300 ms health-check limit the server's receive thread
		// is expected to end well within the 5 s join.
		handler.setConnectionHealthCheckTimeoutMS(300);
		handler.receiveThread.join(5000);
		assertFalse(handler.receiveThread.isAlive());
	}
}
