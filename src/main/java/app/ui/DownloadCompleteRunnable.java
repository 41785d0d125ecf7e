package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

import app.core.Downloader;

/**
 * Posted to the main handler after a successful download; the success twin of DownloadRunnable's
 * failure mode. By default it tells the user where the file is and opens it.
 */
public final class DownloadCompleteRunnable implements Runnable
{
	public final Downloader downloader;
	public final File file;

	public DownloadCompleteRunnable(Downloader downloader, File file)
	{
		this.downloader = downloader;
		this.file = file;
	}

	/**
	 * Runs on the main thread, where dialogs and toasts may be touched.
	 */
	@Override
	public final void run()
	{
		// Dismiss before calling the listener so the dialog is gone whatever the callback decides.
		downloader.dismissProgress();
		// With no listener, the file is always announced and opened.
		boolean openFile = true;
		Downloader.Callback callback = downloader.listener;
		if (callback != null)
		{
			// A false return suppresses the default toast and opening the file.
			openFile = callback.onDownloadComplete(file);
		}
		if (openFile)
		{
			Context context = downloader.context;
			Toast.makeText(context, "下载完成: " + file.getPath(), Toast.LENGTH_LONG).show();
			// getUriForFile throws IllegalArgumentException if the file lies outside the
			// provider's configured roots.
			Uri uri = FileProvider.getUriForFile(context, "com.example.wlbsdt.fileprovider", file);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, downloader.getMimeType(file.getName()));
			// Lets the viewing app read the content URI without any storage permission of its own.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			// the application context has no task of its own
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try
			{
				context.startActivity(intent);
			}
			catch (ActivityNotFoundException e)
			{
				// No app handles this MIME type. The file stays where it was saved.
				Toast.makeText(context, "没有可以打开此文件的应用", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
