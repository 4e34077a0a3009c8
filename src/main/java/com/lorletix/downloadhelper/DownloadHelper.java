/*
 * Wraps the system DownloadManager so callers can start, track and cancel downloads by id, with -1
 * as the shared "no download" value. StartDownload only enqueues when write-storage permission is
 * granted; otherwise it asks the Activity for it and returns -1. GetDownloadProgress and
 * CancelDownload both accept that -1 and do nothing with it.
 */
package com.lorletix.downloadhelper;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.DownloadManager.Request;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

public class DownloadHelper {

    private Context mContext;
    private Activity mActivity;
    private DownloadManager manager;

    public DownloadHelper(Context context) {
        mContext = context;
        // The cast throws if the context is not an Activity; the Activity is needed for the
        // permission request in StartDownload.
        mActivity = (Activity) mContext;
        manager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    public int GetDownloadProgress(long downloadId) {
        if (downloadId == -1) {
            return -1;
        }

        int progress = 0;
        DownloadManager.Query q = new DownloadManager.Query();
        q.setFilterById(downloadId);
        Cursor cursor = manager.query(q);
        // An id the manager no longer knows, such as one removed by CancelDownload, gives an empty
        // cursor and is reported as -1.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return -1;
        }
        long bytes_downloaded = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
        long bytes_total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
        // Percent done, e.g. 512 of 2048 bytes gives 25; stays 0 while the total is unknown (0 or -1).
        if (bytes_total > 0) {
            progress = (int) (bytes_downloaded * 100 / bytes_total);
        }
        cursor.close();

        return progress;
    }

    public long StartDownload(String downloadUrl, String fileName, String title) {
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            long downloadId = -1;
            try {
                Request request = new Request(Uri.parse(downloadUrl));
                request.setTitle(title);
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // fileName is parsed as a URI, not as a plain path.
                request.setDestinationUri(Uri.parse(fileName));

                downloadId = manager.enqueue(request);
            } catch (Exception e) {
                Log.e("Exception", e.toString());
            }

            return downloadId;
        } else {
            // No download starts here; the caller gets -1 and must call again once permission is
            // granted.
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1024);
            return -1;
        }
    }

    public void CancelDownload(long downloadId) {
        if (downloadId != -1) {
            manager.remove(downloadId);
        }
    }
}
