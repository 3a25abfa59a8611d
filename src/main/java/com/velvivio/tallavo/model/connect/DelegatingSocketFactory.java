/*
 * Every createSocket overload forwards its arguments unchanged to delegate and then runs the
 * returned socket through configureSocket, so callers get the delegate's own Socket object, not a
 * wrapper.
 */
package com.velvivio.tallavo.model.connect;

import android.net.TrafficStats;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;

/**
 * Wraps another SocketFactory and sets a TrafficStats tag on the thread
 * for every socket it creates.
 */
public class DelegatingSocketFactory extends SocketFactory {
	
	/**
	 * Supplies every socket; this class adds no connection logic of its own.
	 */
	public final SocketFactory delegate;
	
	public DelegatingSocketFactory(SocketFactory delegate) {
		this.delegate = delegate;
	}
	
	public Socket configureSocket(Socket socket) {
        // The tag is set on the calling thread, not on the socket passed in, and stays on that
        // thread after this returns.
        TrafficStats.setThreadStatsTag(0x2710);
        return socket;
    }
	
	@Override
	public Socket createSocket() throws IOException {
		// If the delegate throws, configureSocket is skipped and the thread's tag is left as it
		// was.
		return configureSocket(delegate.createSocket());
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return configureSocket(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(
			String host, int port, InetAddress localAddress, int localPort) 
			throws IOException {
		return configureSocket(delegate.createSocket(
				host, port, localAddress, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return configureSocket(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port,
			InetAddress localAddress, int localPort) throws IOException {
		return configureSocket(delegate.createSocket(
				address, port, localAddress, localPort));
	}
}
