package com.welvilin.elvis.ringtones;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Network state without a Context, read from the device's network interfaces.
 */
public final class NetworkCheck {
	private NetworkCheck() {
	}

	/**
	 * True when an interface other than loopback is up.
	 */
	public static boolean isAvailable() {
		return check(false);
	}

	/**
	 * True when an interface other than loopback is up and has an address beyond link-local.
	 */
	public static boolean isConnected() {
		return check(true);
	}

	private static boolean check(boolean needAddress) {
		try {
			final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// getNetworkInterfaces() gives null when the device has no interfaces.
			if(interfaces == null) {
				return false;
			}
			for(NetworkInterface networkInterface : Collections.list(interfaces)) {
				// A device whose only interface is loopback counts as offline.
				if(!networkInterface.isUp() || networkInterface.isLoopback()) {
					continue;
				}
				if(!needAddress) {
					return true;
				}
				for(InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
					// Link-local addresses are assigned without any network, so they do not count
					// as connected.
					if(!address.isLoopbackAddress() && !address.isLinkLocalAddress()) {
						return true;
					}
				}
			}
		}
		catch(SocketException e) {
			// A failure to list the interfaces counts as no network.
			e.printStackTrace();
		}
		return false;
	}
}
