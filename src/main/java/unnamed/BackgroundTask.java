/*
 * Each job runs twice. The first run, on the worker thread, does the read or save, records a value
 * or an IOException, sets done and then posts itself. The second run, on the main looper, sees
 * done and delivers one success or error. Only IOException is caught, and the error code follows
 * the kind: kind 1 gives read_failed and any other kind gives save_failed.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Kind 1 reads the picked uri (second) through the holder's (first) context and answers its
 * bytes. Kind 2 stores the bytes (first) in the Pictures collection through the request's
 * (second) context and answers the new item's uri. The work runs on the caller's thread; the
 * answer is posted to the main looper, where this task runs again to give it.
 */
public final class BackgroundTask implements Runnable {
    public final Object first;
    public final Object second;
    public final ResultCallback callback;
    public final int kind;
    public Object value;
    public IOException failure;
    public boolean done;

    public BackgroundTask(Object first, Object second, ResultCallback callback, int kind) {
        this.first = first;
        this.second = second;
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // done separates the two runs; without it the main-looper run would repeat the I/O.
        if (done) {
            if (failure == null) {
                callback.success(value);
            } else {
                callback.error(kind == 1 ? "read_failed" : "save_failed", failure.getMessage(), null);
            }
            return;
        }
        try {
            value = kind == 1 ? readBytes() : saveImage();
        } catch (IOException error) {
            failure = error;
        }
        done = true;
        // Posting this same object carries value and failure over to the main thread.
        new Handler(Looper.getMainLooper()).post(this);
    }

    public final byte[] readBytes() throws IOException {
        ContentResolver resolver = ((PendingResultHolder) first).context.getContentResolver();
        InputStream input = resolver.openInputStream((Uri) second);
        // openInputStream may return null, and that is turned into an IOException so it ends in
        // read_failed.
        if (input == null) throw new IOException("Cannot open " + second);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies in 8192-byte chunks: a 20000-byte image is read as 8192, 8192 and 3616 bytes
            // before read returns -1.
            for (int count; (count = input.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toByteArray();
        } finally {
            input.close();
        }
    }

    public final String saveImage() throws IOException {
        ContentResolver resolver = ((PendingRequest) second).context.getContentResolver();
        // The time in milliseconds keeps apart the names of saves made at different moments.
        String name = "shortdrama_" + System.currentTimeMillis() + ".png";
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // Before Android Q the media provider picks the file for a new row itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        }
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // A null uri from insert skips openOutputStream, so both failures end in the same
        // IOException.
        OutputStream output = uri != null ? resolver.openOutputStream(uri) : null;
        if (output == null) throw new IOException("Cannot create an image in Pictures");
        try {
            output.write((byte[]) first);
        } finally {
            output.close();
        }
        return uri.toString();
    }
}
