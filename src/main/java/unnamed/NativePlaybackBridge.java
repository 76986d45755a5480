/*
 * Bridges two Flutter platform channels to a native player, and lets one player at a time, the one
 * in playerId, own system playback: the media session, the background-audio service, expiry timers
 * and the picture-in-picture overlay. Method calls arrive in onMethodCall, where "configure" must
 * succeed for a player before its other calls are accepted, because those calls are refused unless
 * they name the current owner. Per-player source revisions in players, sourceRevisions and
 * firstFrameRevisions let the bridge reject stale requests and stamp every outgoing event.
 * releasePlayer undoes everything configure and replaceSource set up, and disposePlayer also
 * forgets the player's bookkeeping.
 */
package unnamed;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Rational;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import io.flutter.plugins.videoplayer.NativePlaybackService;
import io.flutter.view.TextureRegistry.SurfaceProducer;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class NativePlaybackBridge implements CallHandler, StreamListener {
  public final Context context;
  public final PlayerRegistry playerRegistry;
  public final PlatformChannel methodChannel;
  public final PlatformChannel eventChannel;
  /**
   * Runs the expiry and source-timeout tasks on the main looper, and receives media session
   * callbacks there.
   */
  public final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Entries keyed by player id; configure and replaceSource both refuse a player with no entry,
   * and disposePlayer is the only place here that removes one.
   */
  public final HashMap<Long, PlayerEntry> players = new HashMap<>();
  /**
   * Last accepted source revision per player; sendEvent stamps it on every event, with 0 when none
   * is known.
   */
  public final HashMap<Long, Long> sourceRevisions = new HashMap<>();
  /**
   * Revision whose first frame has already rendered, per player; configure and onListen replay
   * "firstFrame" only when it equals the active revision.
   */
  public final HashMap<Long, Long> firstFrameRevisions = new HashMap<>();

  public EventEmitter eventSink;
  public Activity activity;
  public PlayerStateListener playerListener;
  public TextureView textureView;
  public FrameLayout overlayLayout;
  public boolean enabled = true;
  /**
   * -1 means no player owns system playback; most methods return early on a negative value before
   * calling currentHolder.
   */
  public long playerId = -1;
  public long sourceRevision;
  /**
   * Grows by one on every replacement, so each media id is distinct even when a revision is
   * reused.
   */
  public long revisionCounter;
  /**
   * 0 means no expiry is scheduled; releasePlayer resets it to 0.
   */
  public long expiresAtMs;
  public boolean backgroundAudio;
  public boolean autoPip;
  public boolean pipEntered;
  public boolean pipReady;
  public boolean inPictureInPicture;
  public boolean nextEnabled;
  public boolean previousEnabled;
  public MediaSession mediaSession;
  public PictureInPictureParams pipParams;
  /**
   * Non-null exactly while a source replacement is in flight, which holds this result unanswered.
   */
  public PlatformResult pendingResult;
  public SourceEventListener sourceListener;
  public PlaybackEngineImpl sourcePlayer;
  public DelayedTask sourceTimeoutTask;
  public ExpiryTask earlyExpiryTask;
  public ExpiryTask expiryTask;

  /**
   * Registers this object as the method handler and the stream handler, so calls and listener
   * changes on both channels reach it. The event channel uses the standard codec for its map
   * payloads.
   */
  public NativePlaybackBridge(Context context, ChannelMessenger messenger, PlayerRegistry playerRegistry) {
    this.context = context;
    this.playerRegistry = playerRegistry;
    methodChannel = new PlatformChannel(messenger, "shortdrama/playback_native");
    eventChannel = new PlatformChannel(messenger, "shortdrama/playback_native/events",
        StandardCodecImpl.INSTANCE);
    methodChannel.setMethodCallHandler(this);
    eventChannel.setStreamHandler(this);
  }

  /**
   * Looks up the holder of the owning player; callers check playerId >= 0 first when no owner may
   * be set.
   */
  public final PlayerHolder currentHolder() {
    return playerRegistry.holders.find(playerId);
  }

  @Override
  public final void onMethodCall(PlatformCall call, PlatformResult result) {
    // Non-map arguments become an empty map, so every readLong below falls back to its default.
    Map<?, ?> args = call.arguments instanceof Map ? (Map<?, ?>) call.arguments : new HashMap<>();
    try {
      // Fixed feature flags; only "pip" depends on the device.
      if (call.method.equals("capabilities")) {
        Map<String, Object> output = new HashMap<>();
        output.put("pip", isPipSupported());
        output.put("backgroundAudio", true);
        output.put("firstFrame", true);
        output.put("preload", true);
        output.put("replaceSource", true);
        result.success(output);
        return;
      }
      if (call.method.equals("cancelPreload")) {
        PreloadManager.cancelAll();
        result.success(null);
        return;
      }
      // Preloading does not need an owner, so it runs before any player check, and the task
      // answers the result later from the executor.
      if (call.method.equals("preload")) {
        HashMap<String, String> headers = new HashMap<>();
        if (args.get("headers") instanceof Map) {
          ((Map<?, ?>) args.get("headers")).forEach(new HeaderCopier(headers, 1));
        }
        String url = String.valueOf(args.get("url"));
        long maxBytes = readLong(args, "maxBytes", 1024 * 1024);
        PreloadManager.cancelAll();
        // Read after cancelAll, so the task carries the generation that is current once older
        // preloads are cancelled.
        int token = PreloadManager.generation;
        // Clamps the byte budget to 64 KiB..1 MiB: 4 MiB becomes 1,048,576, 10,000 becomes 65,536
        // and a missing value gives 1 MiB.
        long preloadBytes = Math.max(64 * 1024, Math.min(1024 * 1024, maxBytes));
        PreloadManager.executor.execute(
            new PreloadTask(url, headers, preloadBytes, token, result, context));
        return;
      }
      // A missing or non-numeric playerId reads as -1.
      long requestedPlayer = readLong(args, "playerId", -1);
      if (call.method.equals("configure")) {
        playerRegistry.apply(requestedPlayer);
        // Without an explicit revision, the last revision recorded for this player is used, or 0,
        // and it must match the entry's revision exactly.
        long revision = readLong(args, "sourceRevision", sourceRevisions.getOrDefault(requestedPlayer, 0L));
        PlayerEntry entry = players.get(requestedPlayer);
        if (entry == null || revision != entry.revision) {
          result.error("stale_source", "Source revision is no longer active", null);
          return;
        }
        // Taking ownership for a different player first tears down the previous owner's session,
        // overlay and timers.
        if (playerId != requestedPlayer) releasePlayer();
        playerId = requestedPlayer;
        sourceRevision = revision;
        sourceRevisions.put(playerId, sourceRevision);
        backgroundAudio = Boolean.TRUE.equals(args.get("backgroundAudio"));
        autoPip = Boolean.TRUE.equals(args.get("autoPip"));
        applyOptions(args);
        configureSession(args);
        updatePipParams();
        // Replays a first frame that rendered before this configure, since the client may have
        // missed it.
        if (Long.valueOf(sourceRevision).equals(firstFrameRevisions.get(playerId))) {
          sendEvent(playerId, "firstFrame");
        }
        Map<String, Object> output = new HashMap<>();
        output.put("pipSupported", isPipSupported());
        result.success(output);
        return;
      }
      // Every remaining method is accepted only from the player that currently owns system
      // playback.
      if (requestedPlayer != playerId) {
        result.error("stale_player", "Player does not own system playback", null);
        return;
      }
      switch (call.method) {
        case "replaceSource":
          replaceSource(args, result);
          return;
        case "updateState": {
          // The old flags are kept so that only a real change of background audio restarts or
          // stops the service; otherwise just the metadata and state refresh.
          boolean previousBackgroundAudio = backgroundAudio;
          boolean previousAutoPip = autoPip;
          applyOptions(args);
          if (previousBackgroundAudio != backgroundAudio) configureSession(args);
          else updateMediaSession(args);
          // A change of autoPip rebuilds the PiP params, which carry the auto-enter setting.
          if (previousAutoPip != autoPip) updatePipParams();
          result.success(null);
          return;
        }
        case "enterPip":
          result.success(enterPictureInPicture());
          return;
        case "exitPip":
          // Brings the app's existing task forward from PiP through its launch intent; true is
          // answered even when nothing was started.
          if (activity != null && inPictureInPicture) {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (intent != null) {
              intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                  | Intent.FLAG_ACTIVITY_SINGLE_TOP);
              activity.startActivity(intent);
            }
          }
          result.success(true);
          return;
        case "release":
          releasePlayer();
          result.success(null);
          return;
        default:
          result.notImplemented();
      }
    } catch (RuntimeException error) {
      // A replacement that throws once under way gives up its held result and its listener.
      if (pendingResult == result) {
        pendingResult = null;
        if (sourceListener != null) sourceListener.finish();
      }
      // Any other runtime failure is reported with the exception message, which may be null.
      result.error("native_playback", error.getMessage(), null);
    }
  }

  @Override
  public final void onListen(EventEmitter sink) {
    // Events sent while no sink is attached are dropped, so a new listener gets the owner's first
    // frame again when it already rendered for the active revision.
    eventSink = sink;
    PlayerEntry entry = players.get(playerId);
    if (entry != null && entry.isActive() &&
        Long.valueOf(entry.revision).equals(firstFrameRevisions.get(playerId))) {
      sendEvent(playerId, "firstFrame");
    }
  }

  @Override
  public final void onCancel() {
    eventSink = null;
  }

  /**
   * Creates the session once per owner, with callbacks on the main handler and a state listener on
   * the owner's player. The static session is published before the service starts, so the service
   * can read it. The service then runs in the foreground on API 26+ for background audio, and is
   * stopped otherwise.
   */
  public final void configureSession(Map<?, ?> args) {
    if (mediaSession == null) {
      mediaSession = new MediaSession(context, "shortdrama");
      mediaSession.setCallback(new MediaSessionCallback(this), mainHandler);
      mediaSession.setActive(true);
      playerListener = new PlayerStateListener(this);
      currentHolder().player.listeners.add(playerListener);
    }
    updateMediaSession(args);
    NativePlaybackService.mediaSession = mediaSession;
    Intent service = new Intent(context, NativePlaybackService.class);
    if (backgroundAudio) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        NotificationChannelHelper.startForegroundService(context, service);
      } else {
        context.startService(service);
      }
      return;
    }
    context.stopService(service);
  }

  /**
   * Metadata is rebuilt only when a title is passed. A missing subtitle gives an empty artist, and
   * the duration comes from "durationMs" or else the player's duration, floored at 0. The playback
   * state is refreshed in every case.
   */
  public final void updateMediaSession(Map<?, ?> args) {
    if (mediaSession == null) return;
    if (args.containsKey("title")) {
      MediaMetadata metadata = new MediaMetadata.Builder()
          .putString(MediaMetadata.METADATA_KEY_TITLE, String.valueOf(args.get("title")))
          .putString(MediaMetadata.METADATA_KEY_ARTIST, String.valueOf(args.containsKey("subtitle")
              ? args.get("subtitle") : ""))
          .putLong(MediaMetadata.METADATA_KEY_DURATION, readLong(args, "durationMs",
              Math.max(0, currentHolder().player.getDuration())))
          .build();
      mediaSession.setMetadata(metadata);
    }
    updatePlaybackState();
  }

  /**
   * Buffering takes priority over playing, so a buffering player that will play reports
   * STATE_BUFFERING. Play, pause, seek, stop and toggle are always offered, and the skip actions
   * follow nextEnabled and previousEnabled. When the service is running, its notification 8101 is
   * rebuilt so its controls match the new state.
   */
  public final void updatePlaybackState() {
    if (mediaSession == null || playerId < 0) return;
    PlaybackEngineImpl player = currentHolder().player;
    boolean playing = player.isPlaying();
    // Player state 2 means the player is buffering.
    boolean buffering = player.getPlaybackState() == 2;
    int state = buffering ? PlaybackState.STATE_BUFFERING :
        playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED;
    long actions =
        PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE |
        PlaybackState.ACTION_SEEK_TO | PlaybackState.ACTION_STOP |
        PlaybackState.ACTION_PLAY_PAUSE |
        (nextEnabled ? PlaybackState.ACTION_SKIP_TO_NEXT : 0) |
        (previousEnabled ? PlaybackState.ACTION_SKIP_TO_PREVIOUS : 0);
    long position = player.getCurrentPosition();
    // The thread is checked before playbackInfo is read directly for the speed.
    player.verifyApplicationThread();
    PlaybackState playbackState = new PlaybackState.Builder()
        .setActions(actions)
        .setState(state, position, player.playbackInfo.playbackParameters.speed)
        .build();
    mediaSession.setPlaybackState(playbackState);
    NativePlaybackService service = NativePlaybackService.instance;
    if (service != null && NativePlaybackService.mediaSession != null) {
      ((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE))
          .notify(8101, service.buildNotification());
    }
  }

  /**
   * Only keys present in args change a field; absent keys keep the old value, which lets
   * "updateState" send partial updates.
   */
  public final void applyOptions(Map<?, ?> args) {
    if (args.get("forwardBufferSeconds") instanceof Number) {
      PlayerHolder holder = currentHolder();
      double seconds = ((Number) args.get("forwardBufferSeconds")).doubleValue();
      BufferConfig bufferConfig = holder.bufferConfig;
      // A missing buffer config or a NaN or infinite value leaves the buffer unchanged; 2 seconds
      // becomes 5,000,000 and 45 becomes 30,000,000.
      if (bufferConfig != null && Double.isFinite(seconds)) {
        // Clamped to 5..30 seconds, stored in microseconds.
        bufferConfig.forwardBufferUs = (long) (Math.max(5.0, Math.min(30.0, seconds)) * 1_000_000);
      }
    }
    if (args.containsKey("backgroundAudio")) {
      backgroundAudio = Boolean.TRUE.equals(args.get("backgroundAudio"));
    }
    if (args.containsKey("autoPip")) {
      autoPip = Boolean.TRUE.equals(args.get("autoPip"));
    }
    if (args.containsKey("nextEnabled")) {
      nextEnabled = Boolean.TRUE.equals(args.get("nextEnabled"));
    }
    if (args.containsKey("previousEnabled")) {
      previousEnabled = Boolean.TRUE.equals(args.get("previousEnabled"));
    }
    // Timers are rescheduled only when the expiry value changes, and a value of 0 or below just
    // cancels both tasks.
    long nextExpiry = expiresAtMs;
    if (args.containsKey("expiresAtMs")) {
      nextExpiry = readLong(args, "expiresAtMs", 0);
    }
    if (nextExpiry != expiresAtMs) {
      expiresAtMs = nextExpiry;
      if (earlyExpiryTask != null) mainHandler.removeCallbacks(earlyExpiryTask);
      if (expiryTask != null) mainHandler.removeCallbacks(expiryTask);
      if (expiresAtMs > 0) {
        // The tasks keep the owner id from when they were scheduled, not whatever owns playback
        // when they run.
        long playerSnapshot = playerId;
        earlyExpiryTask = new ExpiryTask(this, playerSnapshot, expiresAtMs, 0);
        expiryTask = new ExpiryTask(this, playerSnapshot, expiresAtMs, 1);
        // The early task fires a lead before expiry, the lead being the smaller of 30 s and half
        // the time left: 100 s left fires at 70 s and 100 s, while 20 s left fires at 10 s and 20
        // s. An expiry already past runs both at once.
        long span = Math.max(0, expiresAtMs - System.currentTimeMillis());
        long lead = Math.min(30_000, span / 2);
        mainHandler.postDelayed(earlyExpiryTask, Math.max(0, span - lead));
        mainHandler.postDelayed(expiryTask, Math.max(0,
            expiresAtMs - System.currentTimeMillis()));
      }
    }
  }

  public final void replaceSource(Map<?, ?> args, PlatformResult result) {
    // Only one replacement may be in flight. This method never answers the result itself: it is
    // held in pendingResult and answered later, or failed with "source_released" by releasePlayer.
    // If this throws, onMethodCall's catch answers it and clears pendingResult.
    if (pendingResult != null) {
      result.error("source_busy", "A source replacement is already active", null);
      return;
    }
    String url = String.valueOf(args.get("url"));
    HashMap<String, String> headers = new HashMap<>();
    if (args.get("headers") instanceof Map) {
      ((Map<?, ?>) args.get("headers")).forEach(new HeaderCopier(headers, 0));
    }
    MediaSourceRequest request = new MediaSourceRequest(
        url,
        1,
        new HashMap<>(headers),
        null);
    // Defaults to one past the current revision; a lower revision is stale, an equal one is
    // accepted. With sourceRevision 4, a missing value gives 5, 3 is refused and 4 replaces the
    // source again.
    long revision = readLong(args, "sourceRevision", sourceRevision + 1);
    if (revision < sourceRevision) {
      result.error("stale_source", "Source revision is no longer active", null);
      return;
    }
    PlayerEntry entry = players.get(playerId);
    if (entry == null) {
      result.error("stale_player", "Player is no longer registered", null);
      return;
    }
    MediaItemBuilder builder = request.toMediaItem().buildUpon();
    // Example id "shortdrama:7:5:12" for player 7, revision 5 and counter 12.
    builder.mediaId = "shortdrama:" + playerId + ":" + revision + ":" + ++revisionCounter;
    MediaItemData item = builder.build();
    // Bookkeeping is updated before the load, so events from the new source carry the new
    // revision, and the old first-frame record is cleared so it is not replayed for this source.
    sourceRevision = revision;
    sourceRevisions.put(playerId, sourceRevision);
    entry.mediaItem = item;
    entry.revision = sourceRevision;
    firstFrameRevisions.remove(playerId);
    pendingResult = result;
    PlaybackEngineImpl player = currentHolder().player;
    // The listener is bound to this revision, and the timeout task gets the same player and
    // listener so it can end the replacement if it stalls.
    SourceEventListener listener = new SourceEventListener(
        this,
        player,
        sourceRevision);
    sourceTimeoutTask = new DelayedTask(this, player, listener, 6);
    sourceListener = listener;
    sourcePlayer = player;
    // The player is paused during the swap; the requested "play" flag is applied only after the
    // new source and rate are set.
    player.setPlayWhenReady(false);
    player.listeners.add(listener);
    PlaybackSource source = request.createFactory(context).createMediaSource(item);
    // A missing position starts the new source at 0 ms.
    long positionMs = readLong(args, "positionMs", 0);
    player.verifyApplicationThread();
    List<PlaybackSource> sources = Collections.singletonList(source);
    player.setMediaSourcesInternal(sources, 0, positionMs, false);
    // A missing rate means normal speed, and the current pitch is kept.
    float rate = args.get("rate") instanceof Number ? ((Number) args.get("rate")).floatValue() : 1f;
    player.verifyApplicationThread();
    PlaybackRate current = player.playbackInfo.playbackParameters;
    player.setPlaybackParameters(new PlaybackRate(rate, current.pitch));
    player.setPlayWhenReady(Boolean.TRUE.equals(args.get("play")));
    player.prepare();
    // The timeout is posted last, 15 s after prepare; releasePlayer cancels it.
    mainHandler.postDelayed(sourceTimeoutTask, 15_000);
  }

  /**
   * Null, strings and other non-numbers give the fallback; doubles are truncated, so 2.9 reads as
   * 2.
   */
  public static long readLong(Map<?, ?> map, String key, long fallback) {
    Object value = map.get(key);
    return value instanceof Number ? ((Number) value).longValue() : fallback;
  }

  /**
   * Tells the client a control action happened, optionally with a position, then republishes the
   * session state so the system controls match.
   */
  public final void sendCommand(String command, Long position) {
    if (position == null) sendEvent(playerId, "command", "command", command);
    else sendEvent(playerId, "command", "command", command, "positionMs", position);
    updatePlaybackState();
  }

  /**
   * Extra fields must come in key/value pairs, with a String key at each even index. The event is
   * dropped when no listener is attached.
   */
  public final void sendEvent(long id, String type, Object... fields) {
    Map<String, Object> event = new HashMap<>();
    event.put("playerId", id);
    event.put("event", type);
    event.put("sourceRevision", sourceRevisions.getOrDefault(id, 0L));
    for (int index = 0; index < fields.length; index += 2) {
      event.put((String) fields[index], fields[index + 1]);
    }
    EventEmitter sink = eventSink;
    if (sink != null) sink.success(event);
  }

  /**
   * PiP needs API 26+ and the device feature; both are checked on every call.
   */
  public final boolean isPipSupported() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
        context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
  }

  public final void updatePipParams() {
    if (!isPipSupported() || activity == null) return;
    PlaybackEngineImpl player = currentHolder().player;
    player.verifyApplicationThread();
    VideoDimensions size = player.videoSize;
    // An unknown video height falls back to 9:16. The ratio is clamped to the allowed range and
    // expressed in thousandths: 1920x1080 gives 1.7778, sent as 1778/1000.
    float ratio = size.height > 0 ? (float) size.width / size.height : 9f / 16f;
    ratio = Math.max(0.41841003f, Math.min(2.39f, ratio));
    PictureInPictureParams.Builder params = PipParamsFactory.newBuilder()
        .setAspectRatio(new Rational(Math.round(ratio * 1000), 1000));
    // Auto-enter exists only on API 31+, and follows autoPip.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      PipCompat.applyAutoEnter(params.setAutoEnterEnabled(autoPip));
    }
    pipParams = params.build();
    activity.setPictureInPictureParams(pipParams);
  }

  /**
   * The overlay is added first so video has a window surface in PiP; if the system refuses, it is
   * removed again and false is returned.
   */
  public final boolean enterPictureInPicture() {
    if (!isPipSupported() || activity == null || playerId < 0) return false;
    addOverlay();
    updatePipParams();
    if (!activity.enterPictureInPictureMode(pipParams)) {
      removeOverlay();
      return false;
    }
    return true;
  }

  public final void addOverlay() {
    // Returns early when an overlay already exists, so repeated calls add no second view.
    if (activity == null || overlayLayout != null || playerId < 0) return;
    overlayLayout = new FrameLayout(activity);
    overlayLayout.setBackgroundColor(Color.BLACK);
    textureView = new TextureView(activity);
    textureView.addOnLayoutChangeListener(new TextureLayoutListener(this));
    overlayLayout.addView(textureView, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
    decorView.addView(overlayLayout, new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    // Video output is moved onto the overlay's texture view; until its SurfaceTexture exists, the
    // player gets no surface and a 0x0 size, and the surface arrives later through
    // componentListener.
    currentHolder().surfaceEnabled = true;
    TextureView view = textureView;
    PlaybackEngineImpl player = currentHolder().player;
    player.verifyApplicationThread();
    if (view == null) {
      player.removeSurfaceCallbacks();
      player.setVideoOutputInternal(null);
      player.onSurfaceSizeChanged(0, 0);
      return;
    }
    // Route the player's video output to the overlay texture.
    player.removeSurfaceCallbacks();
    player.videoTextureView = view;
    if (view.getSurfaceTextureListener() != null) {
      Logs.warn("ExoPlayerImpl", "Replacing existing SurfaceTextureListener.");
    }
    view.setSurfaceTextureListener(player.componentListener);
    SurfaceTexture surfaceTexture = view.isAvailable() ? view.getSurfaceTexture() : null;
    if (surfaceTexture == null) {
      player.setVideoOutputInternal(null);
      player.onSurfaceSizeChanged(0, 0);
      return;
    }
    Surface surface = new Surface(surfaceTexture);
    player.setVideoOutputInternal(surface);
    // The player keeps the Surface it was given in ownedSurface.
    player.ownedSurface = surface;
    player.onSurfaceSizeChanged(view.getWidth(), view.getHeight());
  }

  /**
   * Video is detached only when the player still targets this overlay's view, then handed back to
   * the Flutter producer's surface. The view is removed from its parent even when no player owns
   * playback.
   */
  public final void removeOverlay() {
    if (overlayLayout == null) return;
    if (playerId >= 0) {
      TextureView view = textureView;
      PlaybackEngineImpl player = currentHolder().player;
      player.verifyApplicationThread();
      if (view != null && view == player.videoTextureView) {
        player.removeSurfaceCallbacks();
        player.setVideoOutputInternal(null);
        player.onSurfaceSizeChanged(0, 0);
      }
      currentHolder().surfaceEnabled = false;
      PlayerHolder holder = currentHolder();
      SurfaceProducer producer = holder.producer;
      if (producer != null) {
        // Hand the video output back to the Flutter texture.
        holder.player.setVideoSurface(producer.getSurface());
      }
    }
    if (overlayLayout.getParent() instanceof ViewGroup) {
      ((ViewGroup) overlayLayout.getParent()).removeView(overlayLayout);
    }
    overlayLayout = null;
    textureView = null;
  }

  /**
   * Letterboxes the video inside the texture view by scaling one axis about the centre; the pixel
   * ratio corrects for non-square pixels.
   */
  public final void updateTextureTransform() {
    if (textureView == null || playerId < 0 || textureView.getWidth() <= 0
        || textureView.getHeight() <= 0) return;
    PlaybackEngineImpl player = currentHolder().player;
    player.verifyApplicationThread();
    VideoDimensions size = player.videoSize;
    if (size.width <= 0 || size.height <= 0) return;
    float width = textureView.getWidth();
    float height = textureView.getHeight();
    float videoRatio = size.width * size.pixelRatio / size.height;
    float viewRatio = width / height;
    Matrix matrix = new Matrix();
    // Example: a 1080x1920 view (ratio 0.5625) showing 1920x1080 video (1.778) scales y to
    // (1080/1.778)/1920, about 0.316, leaving black bands above and below.
    if (videoRatio > viewRatio) {
      matrix.setScale(1f, (width / videoRatio) / height, width / 2, height / 2);
    } else {
      matrix.setScale((height * videoRatio) / width, 1f, width / 2, height / 2);
    }
    textureView.setTransform(matrix);
  }

  /**
   * Acts once per PiP entry because pipEntered is cleared first. A finished exit asks the client
   * to restore, any other exit closes the player.
   */
  public final void onLeavePip(boolean finished) {
    if (!pipEntered || playerId < 0) return;
    pipEntered = false;
    if (finished) sendCommand("restore", null);
    else closePlayer();
  }

  /**
   * Pauses and tells the client before releasing, since releasePlayer resets playerId and later
   * events would no longer name this player.
   */
  public final void closePlayer() {
    if (playerId < 0) return;
    currentHolder().player.setPlayWhenReady(false);
    sendCommand("close", null);
    releasePlayer();
  }

  /**
   * The overlay and player listener are removed while playerId is still set, because both need
   * currentHolder; the id is reset only near the end. A held replacement result is failed with
   * "source_released" so its caller is answered.
   */
  public final void releasePlayer() {
    if (playerId < 0) return;
    pipEntered = false;
    inPictureInPicture = false;
    if (earlyExpiryTask != null) mainHandler.removeCallbacks(earlyExpiryTask);
    if (expiryTask != null) mainHandler.removeCallbacks(expiryTask);
    expiresAtMs = 0;
    if (sourceListener != null && sourcePlayer != null) {
      sourcePlayer.removeListener(sourceListener);
    }
    sourceListener = null;
    sourcePlayer = null;
    if (sourceTimeoutTask != null) mainHandler.removeCallbacks(sourceTimeoutTask);
    if (pendingResult != null) {
      pendingResult.error("source_released", "Playback session released", null);
      pendingResult = null;
    }
    removeOverlay();
    if (playerListener != null) {
      currentHolder().player.removeListener(playerListener);
    }
    if (mediaSession != null) {
      mediaSession.setActive(false);
      mediaSession.release();
      mediaSession = null;
    }
    NativePlaybackService.mediaSession = null;
    context.stopService(new Intent(context, NativePlaybackService.class));
    playerId = -1;
    backgroundAudio = false;
    autoPip = false;
    playerListener = null;
  }

  /**
   * Drops the player's entry and revision records, and releases system playback only when this
   * player is the current owner.
   */
  public final void disposePlayer(long id) {
    PlayerEntry entry = players.remove(id);
    if (entry != null) entry.release();
    sourceRevisions.remove(id);
    firstFrameRevisions.remove(id);
    if (id == playerId) releasePlayer();
  }
}
