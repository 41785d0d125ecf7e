/*
 * Downloads one URL to the app's external downloads directory while showing a progress dialog.
 * startDownload runs on the main thread: it checks that the activity is alive and, before Android
 * 10, that storage permission is granted, then shows the dialog and submits a mode-0
 * DownloadRunnable. The single-thread executor runs downloads one at a time, in the order they
 * were submitted. On the worker, downloadFile opens the connection and asks parseFileName and
 * prepareTargetFile for the destination. copyStream then posts a ProgressRunnable per chunk
 * through handler, and the outcome is posted back to the main thread, where progressDialog and
 * listener are read.
 */
package app.core;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.scan.DeferredRunnable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

public class Downloader
{
	public final Context context;
	public ProgressDialog progressDialog;
	public final Handler handler;
	public final ExecutorService executor;
	/**
	 * Held weakly so a pending download does not keep a closed activity alive; context keeps the
	 * application context for work that outlives it.
	 */
	public final WeakReference<Activity> activityRef;
	public String cookie;
	public String userAgent;
	/**
	 * Optional, and read by the runnables posted to handler, so it can be set or changed after
	 * startDownload.
	 */
	public Callback listener;

	/**
	 * Each boolean tells the caller whether to go on with its default handling; for progress and
	 * failure, returning false skips the dialog update or the toast.
	 */
	public interface Callback
	{
		boolean onDownloadComplete(File file);

		boolean onProgressChanged(int progress);

		boolean onDownloadFailed(String errorMsg);
	}

	public void startDownload(String url)
	{
		Activity activity = this.activityRef.get();
		// Returns silently if the activity is gone or closing, since both the dialog and the
		// permission request need a live activity.
		if (activity == null || activity.isFinishing() || activity.isDestroyed())
		{
			return;
		}
		boolean hasPerm;
		if (activity == null)
		{
			hasPerm = false;
		}
		else
		{
			// storage permission is only needed before Android 10
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
			{
				int perm = PermissionChecker.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
				hasPerm = perm == PackageManager.PERMISSION_GRANTED;
			}
			else
			{
				hasPerm = true;
			}
		}
		if (!hasPerm)
		{
			if (activity != null)
			{
				// The download is not started here; nothing in this method retries after the user
				// answers request code 1001, so startDownload must be called again.
				ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1001);
			}
		}
		else
		{
			if (activity != null && !activity.isFinishing() && !activity.isDestroyed())
			{
				this.progressDialog = new ProgressDialog(activity);
				this.progressDialog.setMessage("正在下载...");
				this.progressDialog.setMax(100);
				this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				this.progressDialog.setIndeterminate(false);
				this.progressDialog.setCancelable(false);
				this.progressDialog.setCanceledOnTouchOutside(false);
				this.progressDialog.show();
			}
			this.executor.execute(new DownloadRunnable(this, url, 0));
		}
	}

	public Downloader(Activity activity)
	{
		this.activityRef = new WeakReference<>(activity);
		this.context = activity.getApplicationContext();
		this.executor = Executors.newSingleThreadExecutor();
		// Main-looper handler, so every runnable posted from the worker touches views on the UI
		// thread.
		this.handler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Returns a file in the app's external downloads directory that does not exist yet; it only
	 * picks the name and does not create the file.
	 */
	public final File prepareTargetFile(String originalFileName) throws IOException
	{
		File directory = this.context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		if (directory == null)
		{
			throw new IOException("无法访问下载目录");
		}
		if (!directory.exists() && !directory.mkdirs())
		{
			throw new IOException("无法创建下载目录");
		}
		File file = new File(directory, originalFileName);
		if (file.exists())
		{
			int dotIndex = originalFileName.lastIndexOf('.');
			String baseName;
			String extension;
			// dotIndex > 0 keeps a leading-dot name such as .config whole, so it gets the suffix
			// at the end: .config(1).
			if (dotIndex > 0)
			{
				baseName = originalFileName.substring(0, dotIndex);
				extension = originalFileName.substring(dotIndex);
			}
			else
			{
				baseName = originalFileName;
				extension = "";
			}
			// append (1), (2), ... until the name is free
			int counter = 1;
			File newFile;
			while (file.exists())
			{
				// Each try builds from the original base: if report.pdf is taken this gives
				// report(1).pdf, then report(2).pdf, never report(1)(2).pdf.
				String newName = baseName + "(" + counter + ")" + extension;
				newFile = new File(directory, newName);
				counter++;
				file = newFile;
			}
		}
		return file;
	}

	/**
	 * Clears the field only when the dialog was showing; otherwise the reference is left as is.
	 */
	public final void dismissProgress()
	{
		if (this.progressDialog != null && this.progressDialog.isShowing())
		{
			this.progressDialog.dismiss();
			this.progressDialog = null;
		}
	}

	public final File downloadFile(String urlStr) throws IOException
	{
		HttpURLConnection connection = null;
		try
		{
			URL url = new URL(urlStr);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(30000);
			connection.setInstanceFollowRedirects(true);
			if (this.cookie != null && !this.cookie.isEmpty())
			{
				connection.setRequestProperty("Cookie", this.cookie);
			}
			if (this.userAgent != null && !this.userAgent.isEmpty())
			{
				connection.setRequestProperty("User-Agent", this.userAgent);
			}
			int responseCode = connection.getResponseCode();
			// Only exactly 200 is accepted, so other 2xx codes such as 206 also fail; this message
			// with the code reaches the toast through DownloadRunnable's IOException branch.
			if (responseCode != HttpURLConnection.HTTP_OK)
			{
				throw new IOException("服务器响应错误: " + responseCode);
			}
			String contentDisposition = connection.getHeaderField("Content-Disposition");
			String fileName = parseFileName(contentDisposition, urlStr);
			try (InputStream inputStream = connection.getInputStream())
			{
				File outputFile = prepareTargetFile(fileName);
				// Is -1 when the server sends no length, which makes copyStream take its
				// unknown-size branch.
				long contentLength = connection.getContentLengthLong();
				copyStream(inputStream, outputFile, contentLength);
				return outputFile;
			}
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	/**
	 * Maps the text after the last dot to a MIME type, case-insensitively: a.PDF gives
	 * application/pdf. With no dot the whole URL becomes the suffix, and anything unlisted,
	 * including a suffix followed by a query string, yields application/octet-stream.
	 */
	public final String getMimeType(String url)
	{
		int idx = url.lastIndexOf(".");
		String suffix = url.substring(idx + 1).toLowerCase();
		switch (suffix)
		{
			case "txt":
				return "text/plain";
			case "htm":
			case "html":
				return "text/html";
			case "rtf":
				return "application/rtf";
			case "rtx":
				return "text/richtext";
			case "gif":
				return "image/gif";
			case "pdf":
				return "application/pdf";
			case "doc":
			case "dot":
				return "application/msword";
			case "docx":
				return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
			case "dotx":
				return "application/vnd.openxmlformats-officedocument.wordprocessingml.template";
			case "bmp":
				return "image/bmp";
			case "jpg":
			case "jpeg":
				return "image/jpeg";
			case "png":
				return "image/png";
			case "mpeg":
				return "video/mpeg";
			case "avi":
				return "video/avi";
			case "flv":
				return "video/x-flv";
			case "webm":
				return "video/webm";
			case "ppt":
			case "pps":
				return "application/vnd.ms-powerpoint";
			case "pptx":
				return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
			case "ppsx":
				return "application/vnd.openxmlformats-officedocument.presentationml.slideshow";
			case "potx":
				return "application/vnd.openxmlformats-officedocument.presentationml.template";
			case "xlt":
			case "xls":
				return "application/vnd.ms-excel";
			case "xlsx":
				return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
			case "xltx":
				return "application/vnd.openxmlformats-officedocument.spreadsheetml.template";
			case "mp3":
				return "audio/mpeg";
			case "mpg":
				return "video/mpg";
			case "mp4":
				return "video/mp4";
			case "ogv":
				return "video/ogg";
			case "gd":
				return "application/gd";
			default:
				return "application/octet-stream";
		}
	}

	public final String parseFileName(String contentDisposition, String url)
	{
		if (contentDisposition != null)
		{
			// handles filename*=charset'lang'value, filename="value" and filename=value
			String regex = "filename\\*?=((?:[^']+)'(?:[^']*)'([^;]+)|([\"']?)(.*?)\\3\\s*(?:;|$))";
			Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(contentDisposition);
			if (matcher.find())
			{
				// Group 2 is the value of the charset'lang'value form; otherwise group 4 holds the
				// plain or quoted value.
				String fileName = matcher.group(2) != null ? matcher.group(2) : matcher.group(4);
				try
				{
					// Always decodes as UTF-8 whatever charset the header names, and turns + into
					// a space; if decoding throws, the raw value is kept.
					fileName = URLDecoder.decode(fileName, StandardCharsets.UTF_8.name());
				}
				catch (Exception e)
				{
				}
				// keep only the last path segment so the file stays in the download directory
				fileName = new File(fileName).getName();
				return fileName;
			}
		}
		// The fallback is the text after the last slash, query included: /a/f.zip?x=1 gives
		// f.zip?x=1, and a URL ending in / gives download_ plus the current time in milliseconds.
		String fileName = url.substring(url.lastIndexOf("/") + 1);
		return fileName.isEmpty() ? "download_" + System.currentTimeMillis() : fileName;
	}

	public final void copyStream(InputStream inputStream, File outputFile, long contentLength) throws IOException
	{
		try (FileOutputStream outputStream = new FileOutputStream(outputFile))
		{
			byte[] buffer = new byte[4096];
			long totalRead = 0;
			int bytesRead;
			while ((bytesRead = inputStream.read(buffer)) != -1)
			{
				outputStream.write(buffer, 0, bytesRead);
				totalRead += bytesRead;
				if (contentLength > 0)
				{
					// The product is taken in long before dividing, so large files do not
					// overflow: 4096 of 10000 bytes gives 40, 8192 gives 81, 10000 gives 100.
					int progress = (int) (totalRead * 100 / contentLength);
					// One post per chunk read, each chunk up to 4096 bytes.
					handler.post(new ProgressRunnable(this, progress));
				}
				else
				{
					// total size unknown
					handler.post(new DeferredRunnable(this));
				}
			}
		}
	}
}
