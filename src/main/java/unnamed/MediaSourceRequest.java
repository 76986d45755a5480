/*
 * Describes a source to open: the url becomes a media item with an empty id, and the headers go to
 * the SourceFactory that builds the media source for that item.
 */
package unnamed;

import android.content.Context;

import java.util.Map;

public final class MediaSourceRequest {
    public final String url;
    public final int format;
    public final Map<String, String> headers;
    public final String userAgent;

    public MediaSourceRequest(String url, int format, Map<String, String> headers, String userAgent) {
        this.url = url;
        this.format = format;
        this.headers = headers;
        this.userAgent = userAgent;
    }

    public MediaItemData toMediaItem() {
        return new MediaItemData("", url);
    }

    public SourceFactory createFactory(Context context) {
        return new SourceFactory(headers);
    }
}
