package unnamed;

import java.util.Map;

/**
 * Stand-in for ExoPlayer's MediaSource.Factory over an HTTP data source with default headers.
 */
public final class SourceFactory {
    public final Map<String, String> headers;

    public SourceFactory(Map<String, String> headers) {
        this.headers = headers;
    }

    public PlaybackSource createMediaSource(MediaItemData item) {
        return new PlaybackSource(item, headers);
    }
}
