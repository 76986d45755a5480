package unnamed;

/**
 * Stand-in for Flutter's StreamHandler.
 */
public interface StreamListener {
    /**
     * Flutter's StreamHandler methods also receive arguments.
     */
    void onListen(EventEmitter sink);

    void onCancel();
}
