/*
 * create builds a player from the url and headers, points its video at a new surface producer and
 * prepares it. It then records the player twice under the producer's id: in holders for apply and
 * in bridge.players for the bridge. That id is the answer the Dart side uses in later calls, and
 * dispose passes it on to the bridge. apply throws IllegalStateException for an unknown id.
 */
package unnamed;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import io.flutter.view.TextureRegistry.SurfaceProducer;

/**
 * The video player part: creates players on channel shortdrama/player, each under its texture's
 * id, and hands disposal to the bridge.
 */
public final class PlayerRegistry implements CallHandler {
    public final EngineHandle engine;
    public final Holders holders = new Holders();
    public NativePlaybackBridge bridge;

    public PlayerRegistry(EngineHandle engine) {
        this.engine = engine;
        new PlatformChannel(engine.messenger, "shortdrama/player").setMethodCallHandler(this);
    }

    public PlayerHolder apply(long id) {
        PlayerHolder holder = holders.find(id);
        if (holder == null) throw new IllegalStateException("No player found with id " + id);
        return holder;
    }

    @Override
    public void onMethodCall(PlatformCall call, PlatformResult result) {
        Map<?, ?> args = call.arguments instanceof Map ? (Map<?, ?>) call.arguments : new HashMap<>();
        switch (call.method) {
            case "create": {
                HashMap<String, String> headers = new HashMap<>();
                // A headers value that is not a map is ignored, and each entry of one that is
                // becomes text.
                if (args.get("headers") instanceof Map) {
                    ((Map<?, ?>) args.get("headers")).forEach(new HeaderCopier(headers, 0));
                }
                // A missing url becomes the text null.
                MediaSourceRequest request = new MediaSourceRequest(String.valueOf(args.get("url")), 0, headers, null);
                PlaybackEngineImpl player = new PlaybackEngineImpl();
                SurfaceProducer producer = engine.createSurfaceProducer();
                PlayerHolder holder = new PlayerHolder(player, new BufferConfig(), producer);
                player.setVideoSurface(producer.getSurface());
                MediaItemData item = request.toMediaItem();
                player.setMediaSourcesInternal(Collections.singletonList(
                        request.createFactory(engine.activity).createMediaSource(item)), 0, 0, false);
                player.prepare();
                // Stored only after prepare returned, so a step that fails leaves no entry in
                // either map.
                holders.put(producer.id(), holder);
                bridge.players.put(producer.id(), new PlayerEntry(holder, item));
                result.success(producer.id());
                return;
            }
            case "dispose":
                // A missing playerId reads as -1 and is still passed on, and the call answers null
                // either way.
                bridge.disposePlayer(NativePlaybackBridge.readLong(args, "playerId", -1));
                result.success(null);
                return;
            default:
                result.notImplemented();
        }
    }

    public static final class Holders extends HashMap<Long, PlayerHolder> {
        public PlayerHolder find(long id) {
            // The long id is boxed to Long, matching the keys that create stores from
            // producer.id().
            return get(id);
        }
    }
}
