/*
 * Implements the downloader callback by returning true from all three notifications, ignoring the
 * activity given to the constructor and every progress, file or message value.
 */
package app.scan;

import com.example.wlbsdt.MainActivity;

import java.io.File;

import app.core.Downloader;

public class AllowAllFilter implements Downloader.Callback {

    public AllowAllFilter(MainActivity mainActivity) {
    }

    @Override
    public boolean onProgressChanged(int progress) {
        return true;
    }

    @Override
    public boolean onDownloadComplete(File file) {
        return true;
    }

    @Override
    public boolean onDownloadFailed(String message) {
        return true;
    }
}
