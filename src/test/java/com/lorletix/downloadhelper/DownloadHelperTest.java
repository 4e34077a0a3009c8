/*
 * Runs DownloadHelper against a Robolectric activity and its shadowed DownloadManager, checking
 * the enqueued request, the permission prompt, percent progress and cancellation. Each test gets a
 * fresh activity, shadow and helper from the instance fields. The start helper grants the storage
 * permission first, while the permission test calls StartDownload directly so it runs without that
 * grant.
 */
package com.lorletix.downloadhelper;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class DownloadHelperTest {

    private static final String URL = "https://example.com/a.zip", FILE = "file:///sdcard/a.zip";
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final ShadowDownloadManager downloads = shadowOf(activity.getSystemService(DownloadManager.class));
    private final DownloadHelper helper = new DownloadHelper(activity);

    private long start(String url) {
        // Granting before the call lets StartDownload pass its permission check; without it the
        // helper is expected to return -1 and prompt instead.
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        return helper.StartDownload(url, FILE, "a");
    }

    @Test
    public void startEnqueuesAValidRequest() {
        // An empty URL is expected to give -1 and enqueue nothing.
        assertEquals(-1, start(""));
        assertEquals(0, downloads.getRequestCount());
        var request = shadowOf(downloads.getRequest(start(URL)));
        assertEquals(URL, request.getUri().toString());
        assertEquals("a", request.getTitle());
        assertEquals(FILE, request.getDestination().toString());
    }

    @Test
    public void startWithoutPermissionAsksForIt() {
        assertEquals(-1, helper.StartDownload(URL, FILE, "a"));
        var asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1024, asked.requestCode);
        assertEquals(WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        assertEquals(0, downloads.getRequestCount());
    }

    @Test
    public void progressIsThePercentDone() {
        assertEquals(-1, helper.GetDownloadProgress(-1));
        long id = start(URL);
        // A fresh request with no sizes set reads as 0.
        assertEquals(0, helper.GetDownloadProgress(id));
        var request = shadowOf(downloads.getRequest(id));
        request.setTotalSize(2048);
        request.setBytesSoFar(512);
        // 512 of 2048 bytes is a quarter, so 512 * 100 / 2048 = 25.
        assertEquals(25, helper.GetDownloadProgress(id));
    }

    @Test
    public void cancelRemovesTheDownload() {
        long id = start(URL);
        // Cancelling id -1 is expected to leave the one queued request in place.
        helper.CancelDownload(-1);
        assertEquals(1, downloads.getRequestCount());
        helper.CancelDownload(id);
        assertEquals(0, downloads.getRequestCount());
        assertEquals(-1, helper.GetDownloadProgress(id));
    }
}
