/*
 * Applies one of two results depending on kind. Kind 0 writes byte 2 and short 22 to the message
 * channel of a PlaybackChain's pipeline. Any other kind marks a PlayerSession disposed and answers
 * its pending callback with true, clearing the callback afterwards so that answer is sent once.
 */
package unnamed;

public final class ActionHandler implements ResultApplier {
    public final int kind;
    public final Object target;

    public ActionHandler(final int kind, final Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void apply(final PlayerHandle playerHandle, final EventFlags eventFlags) {
        switch (this.kind) {
            default:
                final PlayerSession session = (PlayerSession) target;
                session.disposed = true;
                final ResultCallback callback = session.callback;
                if (callback != null) {
                    callback.success(Boolean.TRUE);
                    session.callback = null;
                    return;
                }
                break;
            case 0:
                final MessageChannel messages = ((PlaybackChain) target).pipeline.messages;
                messages.writeByte(2);
                messages.writeShort(22);
                break;
        }
    }
}
