package unnamed;

/**
 * Stand-in for ExoPlayer's MediaItem.
 */
public final class MediaItemData {
    public final String mediaId;
    public final String uri;

    public MediaItemData(String mediaId, String uri) {
        this.mediaId = mediaId;
        this.uri = uri;
    }

    public MediaItemBuilder buildUpon() {
        MediaItemBuilder builder = new MediaItemBuilder();
        builder.mediaId = mediaId;
        builder.uri = uri;
        return builder;
    }
}
