/*
 * Does one of two jobs chosen by mode. Mode 0 runs on the Downloader's executor thread: it
 * downloads the URL, then posts either a DownloadCompleteRunnable with the file or a new
 * DownloadRunnable carrying an error message. Any other mode runs on the main thread through the
 * handler, closes the progress dialog and reports that message.
 */
package app.core;

import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;

import app.ui.DownloadCompleteRunnable;

public final class DownloadRunnable implements Runnable
{
	public final Downloader downloader;
	public final String url;
	/**
	 * 0 means download; every other value means report failure, and then url holds the error
	 * message rather than an address.
	 */
	public final int mode;

	public DownloadRunnable(Downloader downloader, String url, int mode)
	{
		this.mode = mode;
		this.downloader = downloader;
		this.url = url;
	}

	@Override
	public final void run()
	{
		switch (this.mode)
		{
			case 0:
			{
				String errMsg;
				try
				{
					File file = downloader.downloadFile(url);
					downloader.handler.post(new DownloadCompleteRunnable(downloader, file));
					return;
				}
				catch (Exception e)
				{
					// UnknownHostException and MalformedURLException are both IOException
					// subclasses, so they must be tested before the general IOException branch.
					if (e instanceof UnknownHostException)
					{
						errMsg = "网络连接失败，请检查网络";
					}
					else if (e instanceof MalformedURLException)
					{
						errMsg = "无效的下载地址";
					}
					else if (e instanceof IOException)
					{
						String msg = e.getMessage();
						errMsg = msg != null ? msg : "文件读写错误";
					}
					else
					{
						errMsg = "下载失败，请稍后重试";
					}
					// mode 1 reports the failure on the main thread
					downloader.handler.post(new DownloadRunnable(downloader, errMsg, 1));
					return;
				}
			}
			default:
			{
				String errMsg = this.url;
				downloader.dismissProgress();
				boolean showToast = true;
				Downloader.Callback callback = downloader.listener;
				if (callback != null)
				{
					// A listener returning false suppresses the default toast; with no listener
					// the toast is always shown.
					showToast = callback.onDownloadFailed(errMsg);
				}
				if (showToast)
				{
					Toast.makeText(downloader.context, "下载失败: " + errMsg, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
}
