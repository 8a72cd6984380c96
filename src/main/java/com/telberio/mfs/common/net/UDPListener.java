/*
 * Receives UDP datagrams on a background thread and hands each one to a subclass through
 * handleRecievedData. The constructor binds the socket, sets its receive timeout and allocates one
 * receive buffer of messageMaxSize bytes. startListen runs run() on a new thread. run() creates a
 * BufferPool and then loops: for each datagram it copies the bytes into a pooled buffer, calls the
 * handler with the sender and the length, and calls close() on the pool component. terminate sets
 * endFlag, closes the socket and polls isListenerStopped for up to about 30 seconds; errors inside
 * the loop are logged and the loop keeps running.
 */
package com.telberio.mfs.common.net;

import com.telberio.mfs.common.util.BufferPool;
import com.telberio.mfs.common.util.BufferPoolComponent;
import com.telberio.mfs.common.util.ByteArrayUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public abstract class UDPListener implements Runnable {
	
	protected static Logger log = Logger.getLogger(UDPListener.class);
	/**
	 * Gives each pool a 17-digit timestamp name, taken to the millisecond when run() starts.
	 */
	private static SimpleDateFormat sdfYmdhmsS = new SimpleDateFormat("yyyyMMddHHmmssSSS");

	protected InetAddress bindAddress = null;

	protected int port = 0;

	protected boolean endFlag = false;

	protected DatagramSocket udpSocket = null;
	
	protected BufferPool messageBufferPool = null;
	
	protected byte[] messageRcvBuffer = null;
	
	protected int messageMaxSize = 0;
	
	/**
	 * These two sizes are only read when run() builds the pool, so a subclass must change them
	 * before startListen.
	 */
	protected int messageBufferPoolInitSize = 36;
	
	protected int messagePoolMaxSize = 256;
	
	/**
	 * Starts true, becomes false once run() begins, and is set true again after the loop exits;
	 * waitForListennerStop polls it.
	 */
	protected boolean isListenerStopped = true;
	
	/**
	 * Constructor.
	 * @param receiveTimeoutMS The DatagramSocket will block for this n millisecond if no datagram comes to it.
	 */
	public UDPListener(InetAddress bindAddress, int port, int messageMaxSize,
			int receiveTimeoutMS) throws SocketException, UnknownHostException {
		
		log.debug("bind address:" + bindAddress.getHostAddress());
		log.debug("bind port:" + port);
		log.debug("messageMaxSize size:" + messageMaxSize);
		
		this.bindAddress = bindAddress;
		this.port = port;
		this.messageMaxSize = messageMaxSize;
		
		// Binding happens here, so a port that is already in use makes construction fail with
		// SocketException.
		this.udpSocket = new DatagramSocket(this.port, this.bindAddress);
		// With a timeout set, receive() throws SocketTimeoutException when no datagram arrives in
		// time. The outer catch takes it, and the loop re-checks endFlag.
		this.udpSocket.setSoTimeout(receiveTimeoutMS);
		
		// One buffer is reused for every datagram, and DatagramPacket truncates any datagram
		// longer than messageMaxSize.
		this.messageRcvBuffer = new byte[messageMaxSize];
	}
	
	/**
	 * Start listening.
	 */
	public void startListen(){
		
		Thread udpRcvThread = new Thread(this);
		udpRcvThread.start();
	}
	

	@Override
	public void run() {
		
		this.isListenerStopped = false;
		// init buffer pools with a name
        this.messageBufferPool = new BufferPool("UDPListener" + sdfYmdhmsS.format(new Date()),
        		messageBufferPoolInitSize, messagePoolMaxSize, messageMaxSize);
		
		// receive() overwrites messageRcvBuffer on every call, which is why each datagram is
		// copied out before it is handed on.
		DatagramPacket datagram = new DatagramPacket(this.messageRcvBuffer, this.messageMaxSize);
		
		this.endFlag = false;
		
		// receive datagram in a loop 
		while (!this.endFlag) {
			try {
				this.udpSocket.receive(datagram);
				
				BufferPoolComponent bufferPoolComp = null;
				try {
					bufferPoolComp = this.messageBufferPool.getPoolComponent();
					
					ByteArrayUtil.copyByteArray(
							this.messageRcvBuffer, datagram.getOffset(), bufferPoolComp.getBuffer(), 0, datagram.getLength());
					// Only the first dataByteLen bytes of the buffer come from this datagram.
					// close() runs as soon as the handler returns, so the handler should finish
					// with the buffer before it returns.
					this.handleRecievedData(datagram.getAddress(), datagram.getPort(), bufferPoolComp.getBuffer(), datagram.getLength());

				} catch (Exception e) {
					log.error(e);
				} finally {
					if (bufferPoolComp != null){
						bufferPoolComp.close();
					}
				}

			} catch (Exception e) {
				log.error(e);
			}
		}
		this.isListenerStopped = true;
	}
	
	protected void waitForListennerStop(){
		// Waits at most 30000 ms in 200 ms steps, which is up to 151 checks of the flag.
		// Interrupts are ignored, and on timeout the method returns without signalling anything.
		int waitListenerStopMaxMS = 1000 * 30;
		int waitListenerStopLoopMS = 200;
		
		int waitedMs = 0;
		while(waitedMs <= waitListenerStopMaxMS){
			if(isListenerStopped) break;
			try{
				Thread.sleep(waitListenerStopLoopMS);
			} catch(InterruptedException e){}
			waitedMs = waitedMs + waitListenerStopLoopMS;
		}
	}
    
    protected abstract void handleRecievedData(InetAddress senderAddress, int senderPort, byte[] dataBuffer, int dataByteLen);
	/**
	 * Terminate this server.
	 */
	public void terminate()
	{
		log.info("terminate() start");
		// The flag is set before the socket is closed, so the receive() that close() interrupts
		// returns to a loop check that already sees endFlag.
		this.endFlag = true;
		this.udpSocket.close();
		this.udpSocket = null;
		waitForListennerStop();
		log.info("terminate() finished");
	}

	public InetAddress getLocalAddress() {
		return this.bindAddress;
	}

	public int getLocalPort() {
		return this.port;
	}
	
	public DatagramSocket getUdpSocket(){
		return udpSocket;
	}
}
