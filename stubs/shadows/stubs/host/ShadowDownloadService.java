/*
 * Stand-in for the device's download service, which Robolectric lacks (its ShadowDownloadManager,
 * extended here, only records the requests): a Robolectric shadow of DownloadManager (listed in
 * src/test/resources/robolectric.properties) that fetches each enqueued request's URL with the
 * request's headers on a worker thread, writes the answer to the request's destination, marks the
 * download successful (an HTTP 2xx answer written) or failed, and then broadcasts
 * ACTION_DOWNLOAD_COMPLETE with its id on the main looper, as the device's service does.
 */
package stubs.host;

import android.app.DownloadManager;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

@Implements(DownloadManager.class)
public class ShadowDownloadService extends ShadowDownloadManager {

    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        long id = super.enqueue(request);
        ShadowRequest download = Shadow.extract(request);
        download.setStatus(DownloadManager.STATUS_RUNNING);
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            int status = fetch(download) ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED;
            main.post(() -> {
                download.setStatus(status);
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                        .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            });
        }, "download-" + id).start();
        return id;
    }

    private static boolean fetch(ShadowRequest download) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(download.getUri().toString()).openConnection();
            for (Pair<String, String> header : download.getRequestHeaders()) {
                connection.addRequestProperty(header.first, header.second);
            }
            if (connection.getResponseCode() / 100 != 2) {
                return false;
            }
            File file = new File(download.getDestination().getPath());
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream()) {
                long size = Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                download.setTotalSize(size);
                download.setBytesSoFar(size);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
