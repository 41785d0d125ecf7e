/*
 * Download callback that ignores progress, completion and failure and returns true from each. The
 * constructor's activity argument is not stored.
 */
package app.scan;

import com.example.wlbsdt.OtherActivity;

import java.io.File;

import app.core.Downloader;

public class NoOpDownloadListener implements Downloader.Callback {
    public NoOpDownloadListener(OtherActivity activity) {
    }

    @Override
    public boolean onProgressChanged(int progress) {
        return true;
    }

    @Override
    public boolean onDownloadComplete(File filePath) {
        return true;
    }

    @Override
    public boolean onDownloadFailed(String error) {
        return true;
    }
}
