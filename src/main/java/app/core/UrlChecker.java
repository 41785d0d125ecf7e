/*
 * Probes a server with one HEAD request and reports true only for a 2xx response; NetworkUtils
 * runs it on an executor and bounds the wait.
 */
package app.core;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

public final class UrlChecker implements Callable<Boolean>
{
	public final String url;

	public UrlChecker(String url)
	{
		this.url = url;
	}

	@Override
	public final Boolean call()
	{
		// Stays false when the URL is malformed or the connection fails or times out, since those
		// IOExceptions are caught.
		boolean result = false;
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(1500);
			connection.setReadTimeout(1000);
			connection.setRequestMethod("HEAD");
			connection.setUseCaches(false);
			// Redirects are not followed, so a 3xx answer counts as unreachable.
			connection.setInstanceFollowRedirects(false);
			int responseCode = connection.getResponseCode();
			result = responseCode >= HttpURLConnection.HTTP_OK && responseCode < HttpURLConnection.HTTP_MULT_CHOICE;
		}
		catch (IOException e)
		{
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
		return result;
	}
}
