/*
 * Runs one receive thread per socket that polls the input, gathers bytes in one pooled buffer and
 * cuts out whole messages using framing supplied by the subclass through findMsgBeginningIndex and
 * getMsgByteSize, then passes each to handleReceivedData. Each message is copied into a pooled
 * buffer of its own, and a second pooled scratch buffer is lent for the call; both go back to the
 * pool afterwards. The loop ends when close sets the end flag or when no bytes have arrived for
 * connectionHealthCheckTimeoutMS, and the thread then shuts the socket. ResetSocket lets one
 * instance be restarted on a new socket.
 */
package com.telberio.mfs.common.net;

import com.telberio.mfs.common.util.BufferPool;
import com.telberio.mfs.common.util.BufferPoolComponent;
import com.telberio.mfs.common.util.ByteArrayUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

import org.apache.log4j.Logger;

public abstract class TCPDataHandler implements Runnable{
	protected static Logger log = Logger.getLogger(TCPDataHandler.class);
	protected Socket socket = null;
	protected InputStream inputStream = null;
	protected OutputStream outputStream = null;
	/**
	 * Written by close on the caller's thread and read by the receive loop, hence volatile.
	 */
	protected volatile Boolean endFlg = false;
	protected Thread receiveThread = null;
	/**
	 * Every pass sleeps this long, even right after data arrived, and reads at most the buffer's
	 * free space, so receive throughput per pass is bounded by the pooled buffer size.
	 */
	protected int receiveLoopWaitMs = 100;	 
	protected BufferPool messageBufferPool = null;
	protected boolean isConnectOn = false;
	/**
	 * closeを依頼してから受信ループスレッドが停止する最大待ち時間
	 * */
	protected int waitForStopRcvLoopThreadMs = 30000;
	/**
	 * closeを依頼してから受信ループスレッドが停止することを確認するためのsleep間隔
	 * */
	protected int waitForStopRcvLoopThreadLoopMs = 200;
	/**
	 * handlerを識別するID
	 * */
	protected long dataHandlerID = 0;	

	public long getDataHandlerID() {
		return dataHandlerID;
	}


	public void setDataHandlerID(long dataHandlerID) {
		this.dataHandlerID = dataHandlerID;
	}
	
	/**
	 * 接続の状態を表す、trueの場合は正常（未接続または接続状態を含む）、falseの場合は非接続とみなす。
	 * */
	private volatile boolean	isConnectionHealthy = true;
	/**
	 * 最後にデータを読み取った時間を保存
	 * */
	private long				_lastDataReceivedTime = System.currentTimeMillis();	
	/**
	 * 最後にデータを受信した時からの待ち受け時間
	 * */
	private int					connectionHealthCheckTimeoutMS = 10000;	
	public int getConnectionHealthCheckTimeoutMS() {
		return connectionHealthCheckTimeoutMS;
	}


	public void setConnectionHealthCheckTimeoutMS(
			int connectionHealthCheckTimeoutMS) {
		this.connectionHealthCheckTimeoutMS = connectionHealthCheckTimeoutMS;
	}


	public TCPDataHandler(final Socket _socket, int socketSendBufferSize, 
			int socketReceiveBufferSize, final BufferPool _messageBufferPool)
			throws IOException{			
		this.socket = _socket;
		this.socket.setSendBufferSize(socketSendBufferSize);
		this.socket.setReceiveBufferSize(socketReceiveBufferSize);
		this.messageBufferPool = _messageBufferPool;
		this.inputStream = this.socket.getInputStream();
		this.outputStream = this.socket.getOutputStream();	
		
	}
	public void ResetSocket(Socket _socket, int socketSendBufferSize, int socketReceiveBufferSize) throws IOException{
		this.socket = _socket;		
		this.socket.setSendBufferSize(socketSendBufferSize);
		this.socket.setReceiveBufferSize(socketReceiveBufferSize);
		this.inputStream = this.socket.getInputStream();
		this.outputStream = this.socket.getOutputStream();
		endFlg = false;
		isConnectionHealthy = true;
		_lastDataReceivedTime = System.currentTimeMillis();
	}
	

	/**
	 * 受信ループスレッドを開始する。
	 * */
	public void startReceiveLoop(){
		onStarting();
		receiveThread = new Thread(this);
		receiveThread.start();
	}

	/**
	 * ループで送られてくるbyteデータを読み取るスレッド
	 * */
	@Override
	public void run() {
		int 				availableCnt = 0;
		int					readCount = 0;
		// Held for the whole life of the thread as the reassembly buffer and returned to the pool
		// only after the loop ends.
		BufferPoolComponent	rcvTempBufferPoolComponent = messageBufferPool.getPoolComponent();
		int					rcvTempBufferOffset = 0; 
		int					rcvReadMaxLen = 0;
		int					dataLen = 0;
		int					dataBeginIndex = 0;
		
			while(!endFlg){
				try {
					if(!isConnectHealthy()){
						// 接続が切断状態とみなされた場合は受信ループを終了する
						break;
					}
					// Reading only when available() reports bytes keeps the read from blocking, so
					// the loop keeps checking endFlg and the health timeout.
					availableCnt = inputStream.available();
					if(availableCnt > 0){
						// データある場合は受信用のバイトバッファにコピー
						BufferPoolComponent rcvbufferComp = null;
						BufferPoolComponent tempBufferComp = null;
						
						// 読み取りデータのバッファを受信可能最大長まで制限
						rcvReadMaxLen = rcvTempBufferPoolComponent.getBufferSize() - rcvTempBufferOffset;
						// rcvTempBufferOffset is the count of bytes held, starting at index 0; new
						// bytes are appended after them.
						readCount = inputStream.read( rcvTempBufferPoolComponent.getBuffer(), rcvTempBufferOffset, rcvReadMaxLen);
						rcvTempBufferOffset += readCount;
						UpdateLastReceiveTime(readCount);
						
						// Repeats until no complete message remains, so one read that holds
						// several messages delivers all of them.
						while(rcvTempBufferOffset > 0){
						dataBeginIndex = findMsgBeginningIndex(rcvTempBufferPoolComponent.getBuffer(), 0, rcvTempBufferOffset);
						if(dataBeginIndex >= 0){
							dataLen = getMsgByteSize(rcvTempBufferPoolComponent.getBuffer(), 
									dataBeginIndex, rcvTempBufferOffset);
							// Example: 50 bytes held, start at 10, length 30; 40 <= 50, so the
							// message goes to index 0, 10 bytes remain, and after handling the
							// bytes at 40..49 move to the front.
							if(dataBeginIndex + dataLen <= rcvTempBufferOffset){
								// データ全体の読み取りができた場合
								// コピー対象を先頭に移動
								ByteArrayUtil.moveUpData(rcvTempBufferPoolComponent.getBuffer(),
										dataBeginIndex,
										0, dataLen );
								rcvTempBufferOffset -= (dataBeginIndex + dataLen);
								
								try{
									rcvbufferComp = messageBufferPool.getPoolComponent();
									tempBufferComp = messageBufferPool.getPoolComponent();										
									// メッセージデータはrcvTempBufferの先頭にある
									ByteArrayUtil.copyByteArray( rcvTempBufferPoolComponent.getBuffer(), 0, 
											rcvbufferComp.getBuffer(), 0, dataLen);
									// An exception from the subclass is logged only; the finally
									// still returns both pooled buffers.
									handleReceivedData(rcvbufferComp.getBuffer(), 0, dataLen, 
											tempBufferComp.getBuffer(), tempBufferComp.getBufferSize());										
								}catch(Exception e){
									log.error(e);
								}finally{
									if(rcvbufferComp != null){
										rcvbufferComp.close();
									}
									if(tempBufferComp != null){
										tempBufferComp.close();
									}
								}
								// 後続のデータを先頭に移動
								ByteArrayUtil.moveUpData(rcvTempBufferPoolComponent.getBuffer(),
										dataBeginIndex + dataLen, 0, rcvTempBufferOffset);
							}else{
								// データ未完（部分しか読み取れない）後半のデータがあるはずのため
								// 読み取り開始前に移動後クリア
								rcvTempBufferOffset -= dataBeginIndex;
								// Partial message: bytes before its start are dropped and the
								// fragment moved to index 0. Example: 50 held, start 20, length 40
								// leaves 30 bytes, then the loop waits for more.
								ByteArrayUtil.moveUpData(rcvTempBufferPoolComponent.getBuffer(), 
										dataBeginIndex, 
										0, rcvTempBufferOffset);
								break;
							}
						}else{
							// 対象データなし→クリア 
							rcvTempBufferOffset = 0;
							// No message start anywhere in the held bytes, so all of them are
							// discarded.
							rcvTempBufferPoolComponent.clearBuffer();
						}
						}
					}else{
						// データなし
					}
				} catch (Exception e) {
					// Any failure in a pass is logged and the loop continues; only endFlg or the
					// health timeout ends it.
					log.error(e);
				}finally{
					try {
						Thread.sleep(receiveLoopWaitMs);
					} catch (InterruptedException e) {
					}					
				}
			}

			rcvTempBufferPoolComponent.close();

		// The receive thread, not close, shuts the socket, so close must wait for the thread to
		// see the socket released.
		closeSocket(); 
	}

	/**
	 * ソケットを閉じる。
	 * */
	protected void closeSocket(){
		if(socket == null) return;
		try {
			socket.shutdownInput();
		} catch (IOException e) {
		}
	    try {
	    	socket.shutdownOutput();
		} catch (IOException e) {
		}
	    try {
			socket.close();
		} catch (IOException e) {
		}
	    socket  = null;

	}	
	
	/**
	 * Synchronized so concurrent senders do not interleave writes; returns false on any failure
	 * instead of throwing.
	 */
	public synchronized boolean sendData(byte[] dataBuffer, int offset, int len){
		try {
			outputStream.write(dataBuffer, offset, len);
			outputStream.flush();	
			
			return true;
		} catch (Exception ex) {
			// 送信できない場合、接続してない可能性が高い
		}
		return false;
	}
	
	/**
	 * startReceiveLoop must have been called first, since receiveThread is null until then.
	 */
	public void close() {
		// ENDフラグが立つことで受信ループスレッドが終了する
		endFlg = true;
		onClosing();
				
		int waitedMs = 0;
		// Polls every waitForStopRcvLoopThreadLoopMs for up to waitForStopRcvLoopThreadMs, then
		// returns even if the thread is still running.
		while( receiveThread.getState().compareTo(Thread.State.TERMINATED) != 0 
				&& waitedMs < waitForStopRcvLoopThreadMs ){
			try {
				Thread.sleep(waitForStopRcvLoopThreadLoopMs);
			} catch (InterruptedException e) {
				log.error(e);
			}
			waitedMs += waitForStopRcvLoopThreadLoopMs;			
		}
	}
		
	
	
	
	/* 継承しているクラスが実装しなければならない抽象関数*/	
	
	abstract protected void onStarting();
	abstract protected void onClosing();
	abstract public void handleReceivedData(byte[] dataBuffer, int dataOffset, int dataLen, byte[] tempBuffer, int tempBufferSize);	
	/**
	 * A negative result means no message start was found in the given range.
	 */
	abstract public int findMsgBeginningIndex(byte[] buffer, int offset, int len);
	/**
	 * Returns the whole message length counted from beginIndex; it is compared with the bytes held
	 * to detect a partial message.
	 */
	abstract public int getMsgByteSize(byte[] buffer, int beginIndex, int len);
	
	/**
	 * 接続の状態を表す、trueの場合は正常がfalseの場合は切断状態
	 * */
	public boolean isConnectHealthy(){
		// The flag starts true and is set to false only by the timeout check below, so once false
		// it stays false until ResetSocket.
		CheckConnectionHealthStatus();		
		return isConnectionHealthy;
	}
	
	/**
	 * 最後のデータ受信時間を更新する
	 * */
	private void UpdateLastReceiveTime(int receivedDataByteLength){
		// Empty reads leave the time unchanged, so they do not keep an idle connection alive.
		if(receivedDataByteLength != 0){
			_lastDataReceivedTime = System.currentTimeMillis();
		}
	}
	/**
	 * 接続状態をタイムアウト時間でチェックする
	 * */
	private void CheckConnectionHealthStatus(){
		if(isConnectionHealthy){
			long span = (System.currentTimeMillis()- _lastDataReceivedTime);
			// Example: with a 10000 ms limit and the last data at t, the check at t+10001 marks
			// the connection dead; the clock starts at construction or ResetSocket, so a peer that
			// never sends is dropped too.
			if(span > connectionHealthCheckTimeoutMS){
				isConnectionHealthy = false;
			}
		}
	}
}
