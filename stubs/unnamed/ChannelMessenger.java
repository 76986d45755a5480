package unnamed;

import java.util.HashMap;

/**
 * Stand-in for Flutter's BinaryMessenger. The Dart side calls invokeMethod, listen and cancel;
 * objects pass as they are, without an encoding.
 */
public final class ChannelMessenger {
    public final HashMap<String, PlatformChannel> channels = new HashMap<>();

    public void invokeMethod(String channel, String method, Object arguments, PlatformResult result) {
        PlatformChannel target = channels.get(channel);
        if (target == null || target.handler == null) {
            result.notImplemented();
            return;
        }
        target.handler.onMethodCall(new PlatformCall(method, arguments), result);
    }

    public void listen(String channel, EventEmitter sink) {
        channels.get(channel).streamListener.onListen(sink);
    }

    public void cancel(String channel) {
        channels.get(channel).streamListener.onCancel();
    }
}
