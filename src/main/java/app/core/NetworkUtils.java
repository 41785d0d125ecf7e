/*
 * Decides whether the device is online, first from the active network's capabilities and then,
 * when asked and a server address is stored, by a HEAD probe run by UrlChecker on a short-lived
 * executor. Results are kept in two static fields shared by every caller. Any cached value younger
 * than ten seconds is returned before either check runs, whatever isCheckServer is.
 */
package app.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import app.scan.AppContext;

public class NetworkUtils
{
	public static Long lastCheckTime = 0L;
	public static Boolean cachedOnline = null;

	public static boolean checkConnectivity(Context context, Boolean isCheckServer)
	{
		long currentTime = System.currentTimeMillis();
		// reuse the last result for 10 seconds
		if (currentTime - lastCheckTime < 10000 && cachedOnline != null)
		{
			return cachedOnline;
		}

		boolean hasNetwork = false;

		if (context != null)
		{
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null)
			{
				// From Android 10 the network must also be validated, not just claim internet
				// access.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
				{
					Network network = cm.getActiveNetwork();
					if (network != null)
					{
						NetworkCapabilities caps = cm.getNetworkCapabilities(network);
						hasNetwork = caps != null &&
							caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
							caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
					}
				}
				else
				{
					Network network = cm.getActiveNetwork();
					if (network != null)
					{
						NetworkCapabilities caps = cm.getNetworkCapabilities(network);
						hasNetwork = caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
					}
				}
			}
		}

		if (!hasNetwork)
		{
			lastCheckTime = currentTime;
			cachedOnline = false;
			return false;
		}

		if (!isCheckServer)
		{
			return true;
		}

		String url = PrefsHelper.getPreference("data", "ServerUrl", "", AppContext.instance.getContext());
		if (url.isEmpty())
		{
			return true;
		}

		ExecutorService executor = Executors.newSingleThreadExecutor();
		Future<Boolean> future = executor.submit(new UrlChecker(url));

		try
		{
			// Waits at most 5 seconds; UrlChecker's own connect and read timeouts are 1.5 and 1
			// second.
			cachedOnline = future.get(5, TimeUnit.SECONDS);
			lastCheckTime = currentTime;
			return cachedOnline;
		}
		catch (Exception e)
		{
			String msg = "网络连通性测试超时: " + e.getMessage();
			Log.d("NetWorkUtils", msg);
			// A timeout, an interruption or a failure inside UrlChecker all land here and count as
			// offline; cancel(true) interrupts a probe that is still running.
			future.cancel(true);
			cachedOnline = false;
			lastCheckTime = currentTime;
			return false;
		}
		finally
		{
			executor.shutdown();
		}
	}

	public static boolean isOnline(Context context)
	{
		return checkConnectivity(context, false);
	}
}
