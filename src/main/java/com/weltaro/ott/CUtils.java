package com.weltaro.ott;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;

/**
 * Small helpers: the device's IP address and time formatting.
 */
public class CUtils {

	private CUtils() {
	}

	/**
	 * Returns the first non-loopback address of the device, IPv4 when useIPv4 is true, else IPv6
	 * without its zone suffix (e.g. "fe80::1" for "fe80::1%wlan0"); "" when there is none.
	 */
	public static String getIPAddress(boolean useIPv4) {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			if (interfaces == null)
				return "";
			for (NetworkInterface intf : Collections.list(interfaces)) {
				for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
					if (addr.isLoopbackAddress())
						continue;
					// Addresses of the other family are skipped. The first match in enumeration
					// order wins.
					if (useIPv4 && addr instanceof Inet4Address)
						return addr.getHostAddress();
					if (!useIPv4 && addr instanceof Inet6Address) {
						String host = addr.getHostAddress();
						// The part after '%' names the interface, not the address.
						int zone = host.indexOf('%');
						return zone < 0 ? host : host.substring(0, zone);
					}
				}
			}
		} catch (Exception e) {
			CLog.w("Cannot read the IP address", e);
		}
		return "";
	}

	/**
	 * Formats milliseconds as HH:MM:SS, e.g. 3725000 as "01:02:05"; negative values read as 0.
	 */
	public static String MSecToHHMMSS(int msec) {
		// Seconds are truncated, so 1999 ms gives "00:00:01". Hours do not wrap at 24, so 90000000
		// ms gives "25:00:00".
		int sec = Math.max(msec, 0) / 1000;
		return String.format(Locale.US, "%02d:%02d:%02d", sec / 3600, sec / 60 % 60, sec % 60);
	}
}
