package unnamed;

/**
 * Stand-in for Flutter's MethodChannel.Result, with notImplemented.
 */
public interface PlatformResult extends ResultCallback {
    void notImplemented();
}
