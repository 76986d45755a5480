package unnamed;

/**
 * Stand-in for Flutter's EventSink.
 */
public interface EventEmitter {
    /**
     * Only success is declared; Flutter's EventSink also has error and endOfStream.
     */
    void success(Object event);
}
