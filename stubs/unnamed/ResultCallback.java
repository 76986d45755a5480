package unnamed;

/**
 * Stand-in for Flutter's MethodChannel.Result: its answers.
 */
public interface ResultCallback {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);
}
