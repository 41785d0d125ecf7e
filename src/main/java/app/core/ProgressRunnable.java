/*
 * Runs on the main thread for each chunk copyStream posts, passing the percentage to the listener
 * and, unless it returns false, to the progress dialog if that is still showing.
 */
package app.core;

import android.app.ProgressDialog;

public final class ProgressRunnable implements Runnable
{
	public final Downloader downloader;
	public final int progress;

	public ProgressRunnable(Downloader downloader, int progress)
	{
		this.downloader = downloader;
		this.progress = progress;
	}

	@Override
	public final void run()
	{
		boolean flag = true;
		Downloader.Callback callback = downloader.listener;
		if (callback != null)
		{
			flag = callback.onProgressChanged(progress);
		}
		if (flag)
		{
			ProgressDialog dialog = downloader.progressDialog;
			if (dialog != null && dialog.isShowing())
			{
				downloader.progressDialog.setProgress(progress);
			}
		}
	}
}
