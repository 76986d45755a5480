package unnamed;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for ExoPlayer's engine. It keeps the player's state and opens each source off the main
 * thread to learn whether it can be read, but decodes nothing: the duration and video size stay
 * unknown. States: 1 idle, 2 buffering, 3 ready, 4 ended.
 */
public final class PlaybackEngineImpl {
    public final CopyOnWriteArrayList<PlaybackListener> listeners = new CopyOnWriteArrayList<>();
    public final PlaybackInfo playbackInfo = new PlaybackInfo();
    public final ComponentListener componentListener = new ComponentListener(this);
    public VideoDimensions videoSize = new VideoDimensions(0, 0, 1f);
    public TextureView videoTextureView;
    public Surface ownedSurface;
    public Object videoOutput;
    public PlaybackSource source;
    public int playbackState = 1;
    public boolean playWhenReady;
    public boolean firstFrameRendered;
    public long positionMs;
    public int loadGeneration;

    public void verifyApplicationThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Player is accessed on the wrong thread");
        }
    }

    public void setMediaSourcesInternal(List<PlaybackSource> sources, int startIndex, long startPositionMs,
            boolean resetPosition) {
        source = sources.get(startIndex);
        positionMs = startPositionMs;
        loadGeneration++;
        firstFrameRendered = false;
        // Setting sources always drops the player back to idle (1), so it needs prepare again;
        // ExoPlayer moves a player that is not idle straight to buffering (2) with the new
        // sources. The resetPosition argument is not read.
        updateState(1, playWhenReady);
    }

    public void prepare() {
        // With no source this returns and the state stays idle (1); ExoPlayer's prepare moves an
        // empty playlist to ended (4).
        if (playbackState != 1 || source == null) return;
        updateState(2, playWhenReady);
        new Thread(new SourceLoader(this, source, loadGeneration)).start();
    }

    public void onSourceLoaded(int generation, IOException error) {
        if (generation != loadGeneration) return;
        if (error != null) {
            updateState(1, playWhenReady);
            // Listeners get the IOException itself, while ExoPlayer wraps player errors in a
            // PlaybackException.
            for (PlaybackListener listener : listeners) listener.onPlayerError(error);
            return;
        }
        updateState(3, playWhenReady);
        renderFirstFrame();
    }

    public void updateState(int state, boolean play) {
        boolean wasPlaying = isPlaying();
        boolean stateChanged = state != playbackState;
        playbackState = state;
        playWhenReady = play;
        boolean playing = isPlaying();
        for (PlaybackListener listener : listeners) {
            if (stateChanged) listener.onPlaybackStateChanged(state);
            if (playing != wasPlaying) listener.onIsPlayingChanged(playing);
        }
    }

    public void renderFirstFrame() {
        // This fires as soon as the player is ready and has an output, though nothing is decoded;
        // ExoPlayer fires it once a frame is drawn.
        if (playbackState != 3 || videoOutput == null || firstFrameRendered) return;
        firstFrameRendered = true;
        for (PlaybackListener listener : listeners) listener.onRenderedFirstFrame();
    }

    public void setPlayWhenReady(boolean play) {
        updateState(playbackState, play);
    }

    public boolean isPlaying() {
        return playWhenReady && playbackState == 3;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    public long getCurrentPosition() {
        // The position stays at the start position set with the sources, even while playing, and
        // ended (4) is never entered.
        return positionMs;
    }

    // Unknown, as C.TIME_UNSET: nothing is decoded.
    public long getDuration() {
        return -9223372036854775807L;
    }

    public void setPlaybackParameters(PlaybackRate parameters) {
        // No listener is told of the new parameters, unlike ExoPlayer, which calls
        // onPlaybackParametersChanged.
        playbackInfo.playbackParameters = parameters;
    }

    public void removeSurfaceCallbacks() {
        if (videoTextureView == null) return;
        if (videoTextureView.getSurfaceTextureListener() == componentListener) {
            videoTextureView.setSurfaceTextureListener(null);
        }
        videoTextureView = null;
    }

    public void setVideoOutputInternal(Object output) {
        if (ownedSurface != null && ownedSurface != output) {
            ownedSurface.release();
            ownedSurface = null;
        }
        videoOutput = output;
        firstFrameRendered = false;
        renderFirstFrame();
    }

    // Nothing is drawn, so the surface size is not kept.
    public void onSurfaceSizeChanged(int width, int height) {
    }

    public void setVideoSurface(Surface surface) {
        verifyApplicationThread();
        removeSurfaceCallbacks();
        setVideoOutputInternal(surface);
    }

    public void removeListener(PlaybackListener listener) {
        listeners.remove(listener);
    }

    public void release() {
        loadGeneration++;
        removeSurfaceCallbacks();
        setVideoOutputInternal(null);
        listeners.clear();
        playbackState = 1;
        playWhenReady = false;
    }

    public static final class PlaybackInfo {
        public PlaybackRate playbackParameters = new PlaybackRate(1f, 1f);
    }

    public static final class ComponentListener implements TextureView.SurfaceTextureListener {
        public final PlaybackEngineImpl player;

        public ComponentListener(PlaybackEngineImpl player) {
            this.player = player;
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            Surface surface = new Surface(texture);
            player.setVideoOutputInternal(surface);
            player.ownedSurface = surface;
            player.onSurfaceSizeChanged(width, height);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            player.onSurfaceSizeChanged(width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            player.setVideoOutputInternal(null);
            player.onSurfaceSizeChanged(0, 0);
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }
    }

    /**
     * Opens the source with its headers on its own thread, then runs again on the main looper to
     * report the outcome.
     */
    public static final class SourceLoader implements Runnable {
        public final PlaybackEngineImpl player;
        public final PlaybackSource source;
        public final int generation;
        public IOException error;
        public boolean done;

        public SourceLoader(PlaybackEngineImpl player, PlaybackSource source, int generation) {
            this.player = player;
            this.source = source;
            this.generation = generation;
        }

        @Override
        public void run() {
            if (done) {
                player.onSourceLoaded(generation, error);
                return;
            }
            try {
                URLConnection connection = new URL(source.item.uri).openConnection();
                for (Map.Entry<String, String> header : source.headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                connection.getInputStream().close();
            } catch (IOException failure) {
                error = failure;
            }
            done = true;
            new Handler(Looper.getMainLooper()).post(this);
        }
    }
}
