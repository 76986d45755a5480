/*
 * release marks the entry inactive first, then releases the player and its surface producer.
 * revision and mediaItem stay writable for later sources.
 */
package unnamed;

/**
 * The bridge's record of a created player: its source revision and media item.
 */
public final class PlayerEntry {
    public final PlayerHolder holder;
    public long revision;
    public MediaItemData mediaItem;
    public boolean released;

    public PlayerEntry(PlayerHolder holder, MediaItemData mediaItem) {
        this.holder = holder;
        this.mediaItem = mediaItem;
    }

    public boolean isActive() {
        return !released;
    }

    public void release() {
        released = true;
        holder.player.release();
        holder.producer.release();
    }
}
