package com.milerio.android.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * Class to help with Internet access
 */
public class InternetHelper
{
	/** Returns the local IP address as InetAddress object or null 
	 * 
	 * @return The local IP address
	 */
	public static InetAddress getLocalInetAddress()
	{
		try
		{
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
			{
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
						.hasMoreElements();)
				{
					InetAddress inetAddress = enumIpAddr.nextElement();
					// OBS: Filter only IP v4 addresses
					if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address))
						return inetAddress;
				}
			}
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
		}
		return null;
	}
}
