package app.analytics.events;

/**
 * Unchecked exception carrying an error message.
 */
class OptimizeException extends RuntimeException {

    /**
     * Carries only a message; no cause is attached.
     */
    public OptimizeException(String message) {
        super(message);
    }
}
