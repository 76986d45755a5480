package unnamed;

/**
 * Stand-in for ExoPlayer's MediaItem.Builder.
 */
public final class MediaItemBuilder {
    public String mediaId;
    public String uri;

    /**
     * A null mediaId stays null; ExoPlayer substitutes its default id.
     */
    public MediaItemData build() {
        return new MediaItemData(mediaId, uri);
    }
}
