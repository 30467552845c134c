package app.analytics.events;

/**
 * Exception thrown to signal that the current attempt to send events should be aborted.
 */
class SendAbortException extends RuntimeException {
    /**
     * EventSendTask catches this and returns at once, leaving the current batch stored.
     */
    public SendAbortException(String msg) {
        super(msg);
    }
}
