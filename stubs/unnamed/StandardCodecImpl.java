package unnamed;

/**
 * Stand-in for Flutter's StandardMethodCodec: objects pass as they are.
 */
public final class StandardCodecImpl {
    public static final StandardCodecImpl INSTANCE = new StandardCodecImpl();
}
