package unnamed;

/**
 * Stand-in for Flutter's MethodChannel and EventChannel: it registers under its name.
 */
public final class PlatformChannel {
    public CallHandler handler;
    public StreamListener streamListener;

    public PlatformChannel(ChannelMessenger messenger, String name) {
        messenger.channels.put(name, this);
    }

    /**
     * The codec is ignored, so messages pass as objects and are never encoded.
     */
    public PlatformChannel(ChannelMessenger messenger, String name, StandardCodecImpl codec) {
        this(messenger, name);
    }

    public void setMethodCallHandler(CallHandler handler) {
        this.handler = handler;
    }

    public void setStreamHandler(StreamListener streamListener) {
        this.streamListener = streamListener;
    }
}
