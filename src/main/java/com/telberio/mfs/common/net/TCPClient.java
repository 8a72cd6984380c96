/*
 * Opens a client TCP connection and, when a handler class is given, builds that TCPDataHandler
 * subclass by reflection on the connected socket so a background thread receives the data. Without
 * a handler class, callers read synchronously through receiveData or ReceiveFixedByteLenData.
 * initSocket must run before any send or receive, because the streams stay null until then.
 * reconnect closes an open socket and handler, then calls initSocket again, which hands the new
 * socket to the existing handler through ResetSocket instead of building another one.
 */
package com.telberio.mfs.common.net;

import com.telberio.mfs.common.util.BufferPool;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.Socket;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

/**
 * 管理ip通信。接收数据线程处理委托给TCPDataHandler
 * */
public abstract class TCPClient {
	private static Logger log = Logger.getLogger(TCPClient.class);
	
	protected String host = "";
	protected int port = 0;
	protected Socket workSocket = null;
	protected InputStream inputStream = null;
	protected OutputStream outputStream = null;
	/**
	 * Applied as the socket read timeout in initSocket, so a blocking read waits at most this many
	 * ms; the setter only affects sockets opened afterwards.
	 */
	protected int soTimeOutMS = 10000;
	protected TCPDataHandler tcpDataHanlder = null;
	
	protected int socketSendBufferSize = 0;
	protected int socketReceiveBufferSize = 0;
	protected BufferPool messageBufferPool = null;
	/**
	 * Must name a TCPDataHandler subclass with a public (Socket, int, int, BufferPool)
	 * constructor, or getConstructor throws NoSuchMethodException; null means no receive thread.
	 */
	protected Class typeTcpDataHandler = null;
	
	public TCPClient(final String host, final int port, 
			final int socketSendBufferSize, final int socketReceiveBufferSize,
			final BufferPool _messageBufferPool, final Class _typeTcpDataHandler){
		this.host = host;
		this.port = port;
		this.socketSendBufferSize = socketSendBufferSize;
		this.socketReceiveBufferSize = socketReceiveBufferSize;
		this.messageBufferPool = _messageBufferPool;
		this.typeTcpDataHandler = _typeTcpDataHandler;
	}
	
	
	public void initSocket() 
			throws IOException, IllegalArgumentException, SecurityException, InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException{
		workSocket = new Socket(host, port);		
		workSocket.setSoTimeout(soTimeOutMS);
		inputStream = workSocket.getInputStream();
		outputStream = workSocket.getOutputStream();
		if(typeTcpDataHandler != null){
			if(tcpDataHanlder == null){
				tcpDataHanlder = (TCPDataHandler) typeTcpDataHandler.getConstructor(Socket.class, int.class, int.class, BufferPool.class)
					.newInstance(workSocket, socketSendBufferSize, socketReceiveBufferSize, messageBufferPool);
			
				// Runs before startReceiveLoop so subclass setup is in place before the receive
				// thread reads; on later reconnects the same handler is reused and this hook is
				// not called again.
				InitDataHandler(tcpDataHanlder);
				tcpDataHanlder.startReceiveLoop();
			}else{
				tcpDataHanlder.ResetSocket(workSocket, socketSendBufferSize, socketReceiveBufferSize);
				tcpDataHanlder.startReceiveLoop();
			}			
		}
		
	}
	
	/**
	 * 再接続する。
	 * */
	public void reconnect() throws IOException, IllegalArgumentException, SecurityException, InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException{
		// 再接続の場合は既存Socketは確実に閉じる。
		if(workSocket != null){
			// A socket that is already closed is only dropped; otherwise close() stops the
			// handler's thread and shuts the socket.
			if(workSocket.isClosed()){
				workSocket = null;
			}else{
				close();
			}
		}
	
		initSocket();		
	}
	
	public void close() throws IOException{
		if(tcpDataHanlder != null){
			tcpDataHanlder.close();
		}
		closeSocket();
	}
	
	/**
	 * 受信による同期処理のため、タイムアウトするTimeOutExceptionが発生してもsocketは切断されない。
	 * 例外処理によってSocketをクリアする場合に本メソッドを使用する。
	 * 
	 * */
	protected void closeSocket(){
		if(workSocket == null) return;
		// Each step has its own catch so that a failure in one, such as input already shut, does
		// not skip the remaining steps or the final null.
		try {
			workSocket.shutdownInput();
		} catch (IOException e) {
		}
	    try {
	    	workSocket.shutdownOutput();
		} catch (IOException e) {
		}
	    try {
			workSocket.close();
		} catch (IOException e) {
		}
	    workSocket  = null;
	}
	
	/**
	 * 与えられたbyte配列をネットワークに送信する。
	 * */
	public void sendData(byte[] dataBuffer, int offset, int len) throws IOException{
		outputStream.write(dataBuffer, offset, len);
		outputStream.flush();		
	}
	
	/**
	 * ネットワークから受け取ったデータを書き込める最大バイト数（byte配列長）を与え、
	 * 実際に受け取ったデータをバイト配列に書き込み、そのバイト数を返す。
	 * 
	 * */
	public int receiveData(byte[] dataBuffer, int offset, int len){
		try {
			// Returns -1 when the peer has closed, and 0 on any IOException, including the read
			// timeout set in initSocket, so a timeout looks like an empty read.
			return inputStream.read(dataBuffer, offset, len);
		} catch (IOException e) {
			log.error(e);
			return 0;
		}
	}
	
	
	public TCPDataHandler getTcpDataHanlder() {
		return tcpDataHanlder;
	}

	/**
	 * socketの受信バッファから指定バイト長取り出すまでループ
	 * @param dataByteLen 取り出すbyte長さ
	 * @param bufferForReceive 受信用バッファ、このバッファに書き込む。
	 * @param waitLoopMs ループ毎の待ち時間
	 * @param waitResponseTimeoutMS タイムアウト
	 * */
	public void ReceiveFixedByteLenData(final int dataByteLen, final byte[] bufferForReceive,
			final int waitLoopMs, final int waitResponseTimeoutMS) throws IOException, TimeoutException{
		int readCnt = 0;
		int offset = 0;
		int leftLen = dataByteLen;
		// waitedMs counts only the sleeps, not time spent blocked in read. Example: 8 bytes,
		// waitLoopMs 100, timeout 1000 allows at most 10 reads; reads of 3, 0 and 5 take leftLen
		// 8, 5, 5, 0 and the loop breaks before a third sleep.
		for(int waitedMs = 0; waitedMs < waitResponseTimeoutMS; waitedMs += waitLoopMs){
			readCnt = receiveData( bufferForReceive, offset, leftLen);
			if(readCnt < 0) throw new IOException("Connection closed by peer");
			leftLen -= readCnt;
			offset += readCnt;
			if(leftLen <= 0) break;
			try{
				Thread.sleep(waitLoopMs);
			}catch(Exception e){}
		}
		if(leftLen != 0){
			throw new TimeoutException("Response from main server is timeout");
		}
	}
	
	/**
	 * そのまま、子クラスは引き数の通信ハンドラーを必要があれば設定する
	 * */
	abstract protected void InitDataHandler(TCPDataHandler tcpDataHandler);
	
	/**
	 * デフォルトの実装。何にもしない。
	 * */
	private void DefaultInitDataHandler(TCPDataHandler tcpDataHandler){
		
	}
	
	public int getSoTimeOutMS() {
		return soTimeOutMS;
	}

	public void setSoTimeOutMS(int soTimeOutMS) {
		this.soTimeOutMS = soTimeOutMS;
	}

}
