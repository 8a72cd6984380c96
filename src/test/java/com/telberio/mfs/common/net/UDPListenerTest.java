/*
 * Starts a UDPListener on loopback with port 0, finds its actual port through getUdpSocket, sends
 * two datagrams from a separate socket and checks each one reaches handleRecievedData intact, then
 * terminates the listener and checks its stopped flag.
 */
package com.telberio.mfs.common.net;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

public class UDPListenerTest {

	@Test
	public void receivesDatagramsUntilTerminated() throws Exception {
		final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		UDPListener listener = new UDPListener(loopback, 0, 64, 5000) {
			@Override
			protected void handleRecievedData(InetAddress senderAddress, int senderPort, byte[] dataBuffer, int dataByteLen) {
				received.add(new String(dataBuffer, 0, dataByteLen) + "/" + dataByteLen + "/" + senderAddress.getHostAddress() + ":" + senderPort);
			}
		};
		listener.startListen();
		DatagramSocket sender = new DatagramSocket(0, loopback);
		InetSocketAddress target = new InetSocketAddress(loopback, listener.getUdpSocket().getLocalPort());
		for (String text : new String[] { "hi", "a longer text" }) {
			// text.length() equals the byte count here because every character is ASCII.
			sender.send(new DatagramPacket(text.getBytes("US-ASCII"), text.length(), target));
		}
		String from = "/127.0.0.1:" + sender.getLocalPort();
		// Replies are expected in send order.
		assertEquals("hi/2" + from, received.poll(5, SECONDS));
		assertEquals("a longer text/13" + from, received.poll(5, SECONDS));
		sender.close();

		listener.terminate();
		assertTrue(listener.isListenerStopped);
	}
}
