/*
 * Runs first on a worker, where fetch leaves either a value or an IOException, and then posts
 * itself. The run on the main looper answers once. Cancelling does not interrupt a read: fetch
 * checks the token before each read and again at the end.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

/**
 * Fetches up to maxBytes of the url into the cache directory while its token is the current
 * generation. Answers true when stored, false when superseded, and error "preload_failed" on an
 * I/O failure, on the main looper, where this task runs again to give the answer.
 */
public final class PreloadTask implements Runnable {
    public final String url;
    public final Map<String, String> headers;
    public final long maxBytes;
    public final int token;
    public final PlatformResult result;
    public final Context context;
    public Boolean stored;
    public IOException failure;

    public PreloadTask(String url, Map<String, String> headers, long maxBytes, int token, PlatformResult result,
            Context context) {
        this.url = url;
        this.headers = headers;
        this.maxBytes = maxBytes;
        this.token = token;
        this.result = result;
        this.context = context;
    }

    @Override
    public final void run() {
        // The worker run sets exactly one of failure and stored, so the main-looper run answers
        // once.
        if (failure != null) {
            result.error("preload_failed", failure.getMessage(), null);
            return;
        }
        if (stored != null) {
            result.success(stored);
            return;
        }
        // On the first run both are unset, so this is the worker pass.
        try {
            stored = fetch();
        } catch (IOException error) {
            failure = error;
        }
        new Handler(Looper.getMainLooper()).post(this);
    }

    public final boolean fetch() throws IOException {
        URLConnection connection = new URL(url).openConnection();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        // The cache file is named from the url's hash in hex, so the same url overwrites its
        // earlier preload.
        File file = new File(context.getCacheDir(), "preload_" + Integer.toHexString(url.hashCode()));
        try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            long total = 0;
            // Reads at most maxBytes: with maxBytes 10000 the reads ask for 8192 bytes and then
            // 1808. A maxBytes of 0 or less leaves an empty file and still answers true while the
            // token is current.
            while (total < maxBytes) {
                // A cancel between chunks answers false, and bytes already written stay in the
                // file.
                if (PreloadManager.generation != token) return false;
                int count = input.read(buffer, 0, (int) Math.min(buffer.length, maxBytes - total));
                if (count == -1) break;
                output.write(buffer, 0, count);
                total += count;
            }
        }
        // A cancel during the last read also answers false.
        return PreloadManager.generation == token;
    }
}
