/*
 * Channel tests for the native playback bridge: each test calls methods on the player and native
 * channels through AppStart helpers and checks the answers, error codes and events that come back.
 * start builds the activity first and then listens on the events channel, so every event after
 * setup lands in events. Most tests then create a player and configure it, which makes it the
 * player the bridge owns. A loopback socket that accepts connections but never answers gives a
 * source that never becomes ready, which holds a replaceSource pending while other calls arrive.
 * Timed behaviour is driven by idling the main looper for set durations.
 */
package com.dorrivan.app;

import static com.dorrivan.app.AppStart.await;
import static com.dorrivan.app.AppStart.bridge;
import static com.dorrivan.app.AppStart.call;
import static com.dorrivan.app.AppStart.map;
import static com.dorrivan.app.AppStart.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.dorrivan.app.AppStart.Answer;
import com.dorrivan.app.AppStart.Events;
import unnamed.EngineCache;
import unnamed.PlaybackEngineImpl;

@RunWith(RobolectricTestRunner.class)
public final class PlaybackChannelTest {
    static final String NATIVE = "shortdrama/playback_native";
    static final String PLAYER = "shortdrama/player";

    final Events events = new Events();
    /**
     * Path of a local media file that the player can open and make ready.
     */
    String media;
    ServerSocket silent;
    String neverReady;

    @Before
    public void start() throws IOException {
        Robolectric.buildActivity(MainActivity.class).setup();
        EngineCache.registry.messenger.listen(NATIVE + "/events", events);
        media = AppStart.mediaFile();
        // Takes connections and never answers them.
        silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // The socket listens on loopback with a backlog of 50 but never accepts, so connections
        // wait with no reply. stop closes it.
        neverReady = "http://127.0.0.1:" + silent.getLocalPort() + "/clip.mp4";
    }

    @After
    public void stop() throws IOException {
        silent.close();
    }

    /**
     * Creates a player on the player channel and returns its id, which the native calls then pass
     * as playerId.
     */
    long create() throws Exception {
        return (Long) call(PLAYER, "create", map("url", media)).value;
    }

    @Test
    public void capabilitiesFollowTheDevice() throws Exception {
        Map<?, ?> capabilities = (Map<?, ?>) call(NATIVE, "capabilities", null).value;
        // Until the device reports the picture-in-picture feature, pip is false and the other four
        // capabilities are true. Setting the feature changes only pip.
        assertEquals(map("pip", false, "backgroundAudio", true, "firstFrame", true, "preload", true,
                "replaceSource", true), capabilities);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        assertEquals(true, ((Map<?, ?>) call(NATIVE, "capabilities", null).value).get("pip"));
    }

    @Test
    public void configureTakesOwnershipAndDisposeEndsThePlayer() throws Exception {
        long id = create();
        // A forward buffer of 12.5 seconds becomes 12_500_000 µs, and configure answers whether
        // pip is supported.
        Answer configured = call(NATIVE, "configure", map("playerId", id, "forwardBufferSeconds", 12.5));
        assertEquals(map("pipSupported", false), configured.value);
        assertEquals(id, bridge().playerId);
        assertEquals(12_500_000L, bridge().currentHolder().bufferConfig.forwardBufferUs);
        // 100 seconds is capped, so the buffer becomes 30 seconds, or 30_000_000 µs.
        call(NATIVE, "updateState", map("playerId", id, "forwardBufferSeconds", 100));
        assertEquals(30_000_000L, bridge().currentHolder().bufferConfig.forwardBufferUs);

        // Disposing the owned player resets the bridge's playerId to -1, and a later configure
        // with that id is refused as stale_source.
        call(PLAYER, "dispose", map("playerId", id));
        assertEquals(-1L, bridge().playerId);
        assertEquals("stale_source", call(NATIVE, "configure", map("playerId", id)).errorCode);
    }

    @Test
    public void configureRefusals() throws Exception {
        // An id that was never created is refused as native_playback.
        assertEquals("native_playback", call(NATIVE, "configure", map("playerId", 7)).errorCode);
        long first = create();
        long second = create();
        // A new player has not reached revision 3, so configure with that revision is refused.
        assertEquals("stale_source", call(NATIVE, "configure", map("playerId", first, "sourceRevision", 3)).errorCode);

        call(NATIVE, "configure", map("playerId", first));
        // send does not wait, so the replace stays pending on the silent source. Configuring the
        // second player must release it with source_released, after which the first player counts
        // as stale.
        Answer pending = send(NATIVE, "replaceSource", map("playerId", first, "url", neverReady));
        call(NATIVE, "configure", map("playerId", second));
        assertEquals("source_released", pending.errorCode);
        assertEquals("stale_player", call(NATIVE, "updateState", map("playerId", first)).errorCode);
    }

    @Test
    public void replaceSourceAnswersWhenReadyAndSendsFirstFrame() throws Exception {
        long id = create();
        call(NATIVE, "configure", map("playerId", id));
        // The answer comes only once the source is ready, with revision 1 for the first replace,
        // and the firstFrame event follows.
        Answer answer = call(NATIVE, "replaceSource", map("playerId", id, "url", media, "play", true, "rate", 1.5));
        assertEquals(map("sourceRevision", 1L, "durationMs", 0L), answer.value);
        assertEquals(Arrays.asList("firstFrame"), events.take("event"));
        PlaybackEngineImpl player = bridge().currentHolder().player;
        assertTrue(player.isPlaying());
        assertEquals(1.5f, player.playbackInfo.playbackParameters.speed, 0f);
        assertEquals("shortdrama:0:1:1", bridge().players.get(id).mediaItem.mediaId);

        // Configuring again reports the current source revision as an event.
        call(NATIVE, "configure", map("playerId", id));
        assertEquals(Arrays.asList(1L), events.take("sourceRevision"));
    }

    @Test
    public void replaceSourceRefusalsAndFailures() throws Exception {
        long id = create();
        call(NATIVE, "configure", map("playerId", id));
        // This replace asks for revision 5, and its source never becomes ready.
        Answer pending = send(NATIVE, "replaceSource", map("playerId", id, "url", neverReady, "sourceRevision", 5));
        // A second replace while one is pending is refused at once as source_busy.
        assertEquals("source_busy", send(NATIVE, "replaceSource", map("playerId", id, "url", media)).errorCode);
        // Nothing has answered at 14 seconds; by 15 the pending replace has failed with
        // source_timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertEquals(0, pending.count);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("source_timeout", pending.errorCode);

        // Revision 4 is below the 5 already asked for, so it is stale.
        assertEquals("stale_source", call(NATIVE, "replaceSource", map("playerId", id, "url", media,
                "sourceRevision", 4)).errorCode);
        assertEquals("source_error", call(NATIVE, "replaceSource", map("playerId", id,
                "url", "file:///missing/clip.mp4")).errorCode);
        // A rate of 0 makes the replace fail with native_playback, and failed.count later shows it
        // was answered only once.
        Answer failed = call(NATIVE, "replaceSource", map("playerId", id, "url", media, "rate", 0));
        assertEquals("native_playback", failed.errorCode);

        // release answers null, ends the pending replace with source_released and resets playerId
        // to -1. After that, pip calls for this id are stale_player.
        Answer released = send(NATIVE, "replaceSource", map("playerId", id, "url", neverReady));
        assertEquals(null, call(NATIVE, "release", map("playerId", id)).value);
        assertEquals("source_released", released.errorCode);
        assertEquals(1, failed.count);
        assertEquals(-1L, bridge().playerId);
        assertEquals("stale_player", call(NATIVE, "enterPip", map("playerId", id)).errorCode);
    }

    @Test
    public void unknownMethodIsNotImplemented() throws Exception {
        long id = create();
        call(NATIVE, "configure", map("playerId", id));
        // A method the native channel does not know answers notImplemented rather than an error
        // code.
        assertTrue(call(NATIVE, "rewind", map("playerId", id)).notImplemented);
    }

    @Test
    public void expiryEventsComeBeforeAndAtTheExpiry() throws Exception {
        long id = create();
        call(NATIVE, "configure", map("playerId", id));
        // With the expiry 100 s ahead, nothing is sent in the first 68 s, and sourceExpiring
        // arrives by 72 s, about 30 s early. By 102 s an event carries the expiry time itself.
        long expiresAt = System.currentTimeMillis() + 100_000;
        call(NATIVE, "updateState", map("playerId", id, "expiresAtMs", expiresAt));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(68));
        assertEquals(0, events.received.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(Arrays.asList("sourceExpiring"), events.take("event"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(Arrays.asList(expiresAt), events.take("expiresAtMs"));
    }

    @Test
    public void preloadFetchesTheClampedBytesWithTheHeaders() throws Exception {
        final List<String> tokens = new ArrayList<>();
        final CountDownLatch hold = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        // Records each request's X-Token and answers /missing with 404 and no body. Any other path
        // streams 16 KiB then 2 MiB, and /slow waits on hold between the two so its preload stays
        // in progress.
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                tokens.add(exchange.getRequestHeaders().getFirst("X-Token"));
                boolean missing = exchange.getRequestURI().getPath().equals("/missing");
                exchange.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : 0);
                try (OutputStream body = exchange.getResponseBody()) {
                    body.write(new byte[16 * 1024]);
                    if (exchange.getRequestURI().getPath().equals("/slow")) hold.await();
                    body.write(new byte[2 * 1024 * 1024]);
                } catch (InterruptedException | IOException ignored) {
                    // The preload may stop reading before the end.
                }
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // maxBytes 10 is raised, so exactly 65536 bytes land in the single cache file, and the
            // header reaches the server.
            Answer stored = call(NATIVE, "preload", map("url", base + "/clip", "maxBytes", 10,
                    "headers", map("X-Token", "abc")));
            assertEquals(true, stored.value);
            assertEquals("abc", tokens.get(0));
            File[] cached = RuntimeEnvironment.getApplication().getCacheDir().listFiles();
            assertEquals(1, cached.length);
            assertEquals(64 * 1024, cached[0].length());

            // Both preloads hang on /slow. The second supersedes the first, cancelPreload ends the
            // second, and both answer false.
            Answer superseded = send(NATIVE, "preload", map("url", base + "/slow"));
            Answer cancelled = send(NATIVE, "preload", map("url", base + "/slow"));
            call(NATIVE, "cancelPreload", null);
            // Releasing hold lets the server threads finish writing before the server stops.
            hold.countDown();
            assertEquals(false, await(superseded).value);
            assertEquals(false, await(cancelled).value);

            // A 404 answers with the preload_failed error code rather than false.
            assertEquals("preload_failed", call(NATIVE, "preload", map("url", base + "/missing")).errorCode);
        } finally {
            // stop(0) shuts the server down even when an assertion has failed.
            server.stop(0);
        }
    }
}
