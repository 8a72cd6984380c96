/*
 * Accepts connections on a listener thread and gives each accepted socket its own TCPDataHandler
 * subclass instance, built by reflection and started at once, with all handlers sharing one
 * BufferPool made in start. start creates the ServerSocket and pool only when they do not exist
 * yet, resets the stop flags and launches the listener. terminate closes the server socket,
 * releases the pool and waits about 30 seconds at most for the listener to report that it stopped.
 * Handlers are not kept here; onTCPConnectionAccepted is the only place that receives them.
 */
package com.telberio.mfs.common.net;

import com.telberio.mfs.common.util.BufferPool;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class TCPServer implements Runnable, ITCPServer{

	protected static Logger log = Logger.getLogger(TCPServer.class);
	
	private static SimpleDateFormat sdfYmdhmsS = new SimpleDateFormat("yyyyMMddHHmmssSSS");

	protected ServerSocket serverSocket = null;
	protected int port = 0;
	/**
	 * Passed as the ServerSocket backlog, the queue of pending connections, not a limit on open
	 * handlers.
	 */
	protected int maxConnectCount = 256;
	/**
	 * Set on the listening socket; accepted sockets get their own sizes from the handler
	 * constructor.
	 */
	protected int serverSocketReceiveBufferSize = 32 * 1024; 
	protected int workSocketSendBufferSize = 0; 
	protected int workSocketReceiveBufferSize = 0;
	protected volatile boolean isEndServer = false;
	protected volatile boolean isListenerStopped = false;
	protected Thread listenThread = null;
	protected BufferPool messageBufferPool = null;
	protected int messageBufferPoolInitSize = 32;
	protected int messageBufferPoolMaxSize = 1024;
	protected int messageMaxByteSize = 1024;
	protected Class typeTcpDataHandler = null;
	/**
	 * Used as the accept timeout, so accept throws every soTimeOutMS ms and the listener loop can
	 * recheck isEndServer.
	 */
	protected int soTimeOutMS = 10000;

	/**
	 * Pause after a failed pass so a repeating error does not spin the listener.
	 */
	private int listenerLoopSleepMinMS = 10;
	
	public int getPort() {
		return port;
	}


	public void setPort(int port) {
		this.port = port;
	}


	public int getMaxConnectCount() {
		return maxConnectCount;
	}


	public void setMaxConnectCount(int maxConnectCount) {
		this.maxConnectCount = maxConnectCount;
	}


	public int getSoTimeOutMS() {
		return soTimeOutMS;
	}


	public void setSoTimeOutMS(int soTimeOutMS) {
		this.soTimeOutMS = soTimeOutMS;
	}


	public int getMessageBufferPoolInitSize() {
		return messageBufferPoolInitSize;
	}


	public void setMessageBufferPoolInitSize(int messageBufferPoolInitSize) {
		this.messageBufferPoolInitSize = messageBufferPoolInitSize;
	}


	public int getMessageBufferPoolMaxSize() {
		return messageBufferPoolMaxSize;
	}


	public void setMessageBufferPoolMaxSize(int messageBufferPoolMaxSize) {
		this.messageBufferPoolMaxSize = messageBufferPoolMaxSize;
	}


	public TCPServer(final int port, final int maxConnectCount, final Class _typeTcpDataHandler,
			final int _messageMaxByteSize, 
			final int _serverSocketReceiveBufferSize, 
			final int _workSocketSendBufferSize, final int _workSocketReceiveBufferSize,
			final int _bufferPoolInitSize,
			final int _bufferPoolMaxSize){
		this.port = port;
		this.maxConnectCount = maxConnectCount;
		this.messageMaxByteSize = _messageMaxByteSize;
		this.serverSocketReceiveBufferSize = _serverSocketReceiveBufferSize;
		
		this.workSocketSendBufferSize = _workSocketSendBufferSize;		
		this.workSocketReceiveBufferSize = _workSocketReceiveBufferSize;
		
		this.messageBufferPoolInitSize = _bufferPoolInitSize;
		this.messageBufferPoolMaxSize = _bufferPoolMaxSize;
		this.typeTcpDataHandler = _typeTcpDataHandler;
	}
	
	
	/**
	 * Setters take effect only before the first start, because the socket and pool are created
	 * just once.
	 */
	public void start() throws IOException{
		if(serverSocket == null){
			serverSocket = new ServerSocket(port, maxConnectCount);
			serverSocket.setReceiveBufferSize(serverSocketReceiveBufferSize);
			serverSocket.setSoTimeout(soTimeOutMS);
		}
		
		if(messageBufferPool == null){
			// The pool name carries the start time.
			messageBufferPool = new BufferPool( 
					new StringBuilder("ReceivedDataBuffer").append(sdfYmdhmsS.format(new Date())).toString(),
					messageBufferPoolInitSize, 
					messageBufferPoolMaxSize,
					messageMaxByteSize);
		}
		
		log.debug(new StringBuilder("tcp server started. port: ").append(port)
				.append(" maxConnectCount:").append(maxConnectCount)
				.append(" serverSocketReceiveBufferSize:") .append(serverSocketReceiveBufferSize)
				.append(" soTimeOutMS:") .append(soTimeOutMS)
				.append(" messageBufferPoolInitSize:") .append(messageBufferPoolInitSize)
				.append(" messageBufferPoolMaxSize:") .append(messageBufferPoolMaxSize)
				.append(" messageMaxByteSize:") .append(messageMaxByteSize).toString());
		
		// Reset before the thread starts so a restarted listener does not exit at once and
		// terminate waits for the new one.
		isEndServer = false;
		isListenerStopped = false;
		startListen();
		
		this.onTCPServerStarted();
	}

	public void terminate() throws IOException{
		log.info("terminate() start");
		
		isEndServer = true;
		// Closing the server socket makes a blocked accept throw, so the listener sees isEndServer
		// without waiting out the accept timeout.
		if(serverSocket != null) serverSocket.close();
		messageBufferPool.releasePool();
		waitForListennerStop();
		
		this.onTCPServerTerminated();
		log.info("terminate() finished");
	}
	
	private void waitForListennerStop(){
		// リスナーのstop待ち
		int waitListenerStopMaxMS = 30000;
		int waitListenerStopLoopMS = 200;
		// Polls every 200 ms while waitedMs runs 0, 200, …, 30000, so there are at most 151
		// sleeps, about 30.2 s.
		for(int waitedMs = 0; waitedMs <= waitListenerStopMaxMS && !isListenerStopped; waitedMs += waitListenerStopLoopMS){
			try{
				Thread.sleep(waitListenerStopLoopMS);
			}catch(InterruptedException e){
			}
		}
	}
	
	private void startListen(){
		listenThread= new Thread(this);
		listenThread.start();		
	}

	public void run(){
		listen();
	}

	private void listen(){
		Socket workSocket = null;
		TCPDataHandler tcpDataHandlerImp = null;
		long startTime = 0;
		long endTime = 0;
		
		while(isEndServer == false){
			try {				
				startTime = System.currentTimeMillis();
				
				// An accept timeout surfaces here as an exception and takes the catch path below.
				workSocket = serverSocket.accept();
				// The handler class needs a public (Socket, int, int, BufferPool) constructor; any
				// failure is logged and the loop goes on.
				tcpDataHandlerImp = (TCPDataHandler) typeTcpDataHandler.getConstructor(Socket.class, int.class,int.class, BufferPool.class)
						.newInstance(workSocket, 
								workSocketSendBufferSize, workSocketReceiveBufferSize, 
								messageBufferPool);
				tcpDataHandlerImp.startReceiveLoop();
				
				this.onTCPConnectionAccepted(tcpDataHandlerImp);

				endTime = System.currentTimeMillis();
				
			} catch (Exception e) {				
				log.error(e);
				// endTime is set only after a successful pass, so it never exceeds startTime here;
				// every failure, timeouts included, therefore sleeps listenerLoopSleepMinMS.
				if( (endTime - startTime) < this.listenerLoopSleepMinMS){
					try {
						Thread.sleep(listenerLoopSleepMinMS);
					} catch (InterruptedException e1) {}				
				}
			}
		}
		// Set after the loop so waitForListennerStop can return.
		isListenerStopped = true;
	}


	@Override
	public void onTCPServerStarted() {
		log.debug("onTCPServerStarted");
	}


	@Override
	public void onTCPServerTerminated() {
		log.debug("onTCPServerTerminated");		
	}


	@Override
	public void onTCPConnectionAccepted(TCPDataHandler dataHandler) {
		log.debug("onTCPConnectionAccepted");		
	}	
	
}
