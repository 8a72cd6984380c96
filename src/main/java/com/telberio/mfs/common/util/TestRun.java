package com.telberio.mfs.common.util;

import com.telberio.mfs.common.net.TCPClient;
import com.telberio.mfs.common.net.TCPDataHandler;
import com.telberio.mfs.common.net.TCPServer;
import com.telberio.mfs.common.net.data.MsgData;
import com.telberio.mfs.common.net.data.MsgFieldType;

import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.BasicConfigurator;

/**
 * 使用例: 127.0.0.1のTCPServerにTCPClientがメッセージを送り、サーバーの応答を表示する。
 * 引数: [port [text ...]]
 * */
public class TestRun {

	/**
	 * 固定長メッセージ: 開始バイトMARKと30バイトの文字列。
	 * */
	public static class TextMsg extends MsgData {
		public static final byte MARK = 0x02;
		public static final int BYTE_LENGTH = 31;
		private byte mark = MARK;
		private String text = "";

		public byte getMark() { return mark; }
		public void setMark(byte mark) { this.mark = mark; }
		public String getText() { return text; }
		public void setText(String text) { this.text = text; }

		@Override
		protected List<MsgFieldType> getFieldTypes() {
			return Arrays.asList(new MsgFieldType("mark", 1), new MsgFieldType("text", BYTE_LENGTH - 1));
		}
	}

	/**
	 * サーバー側: 受信したメッセージごとに応答を返す。
	 * */
	public static class EchoHandler extends TCPDataHandler {
		public EchoHandler(Socket _socket, int socketSendBufferSize, int socketReceiveBufferSize, BufferPool _messageBufferPool)
				throws IOException {
			super(_socket, socketSendBufferSize, socketReceiveBufferSize, _messageBufferPool);
		}

		@Override
		protected void onStarting() {}

		@Override
		protected void onClosing() {}

		@Override
		public int findMsgBeginningIndex(byte[] buffer, int offset, int len) {
			// Returns the first index from offset up to len whose byte equals MARK, or -1 when
			// none is found.
			for (int i = offset; i < len; i++) {
				if (buffer[i] == TextMsg.MARK) return i;
			}
			return -1;
		}

		@Override
		public int getMsgByteSize(byte[] buffer, int beginIndex, int len) {
			// Every message is taken as BYTE_LENGTH bytes from its mark, whatever the buffer
			// holds.
			return TextMsg.BYTE_LENGTH;
		}

		@Override
		public void handleReceivedData(byte[] dataBuffer, int dataOffset, int dataLen, byte[] tempBuffer, int tempBufferSize) {
			try {
				TextMsg msg = new TextMsg();
				msg.loadDataFromBuffer(dataBuffer, dataOffset);
				// The reply is built in the same object, so it keeps the received mark byte.
				msg.setText("re: " + msg.getText());
				// tempBuffer is reused for the reply from index 0, and exactly BYTE_LENGTH bytes
				// of it are sent.
				msg.writeDataToBuffer(tempBuffer, 0);
				sendData(tempBuffer, 0, TextMsg.BYTE_LENGTH);
			} catch (Exception e) {
				log.error(e);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		BasicConfigurator.configure();
		// With no arguments the demo uses port 15432 and sends "hello" then "world".
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 15432;
		List<String> texts = args.length > 1 ? Arrays.asList(args).subList(1, args.length) : Arrays.asList("hello", "world");

		// Filled by the server's accept callback so that main can close every server-side handler
		// before terminating the server.
		final List<TCPDataHandler> accepted = new CopyOnWriteArrayList<TCPDataHandler>();
		TCPServer server = new TCPServer(port, 8, EchoHandler.class, 256, 8192, 8192, 8192, 4, 64) {
			@Override
			public void onTCPConnectionAccepted(TCPDataHandler dataHandler) {
				accepted.add(dataHandler);
			}
		};
		server.start();

		TCPClient client = new TCPClient("127.0.0.1", port, 8192, 8192, null, null) {
			@Override
			protected void InitDataHandler(TCPDataHandler tcpDataHandler) {}
		};
		client.initSocket();
		byte[] buffer = new byte[TextMsg.BYTE_LENGTH];
		TextMsg msg = new TextMsg();
		for (String text : texts) {
			msg.setText(text);
			msg.writeDataToBuffer(buffer, 0);
			client.sendData(buffer, 0, TextMsg.BYTE_LENGTH);
			// The reply overwrites the same buffer that held the request, and loadDataFromBuffer
			// below reads it from index 0.
			client.ReceiveFixedByteLenData(TextMsg.BYTE_LENGTH, buffer, 10, 3000);
			msg.loadDataFromBuffer(buffer, 0);
			System.out.println("answer: " + msg.getText());
		}
		client.close();
		for (TCPDataHandler handler : accepted) {
			handler.close();
		}
		server.terminate();
	}
}
