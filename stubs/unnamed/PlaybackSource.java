package unnamed;

import java.util.Map;

/**
 * Stand-in for ExoPlayer's MediaSource: the item and the request headers.
 */
public final class PlaybackSource {
    public final MediaItemData item;
    public final Map<String, String> headers;

    public PlaybackSource(MediaItemData item, Map<String, String> headers) {
        this.item = item;
        this.headers = headers;
    }
}
