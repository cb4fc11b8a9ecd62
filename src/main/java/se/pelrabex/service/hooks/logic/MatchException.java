package se.pelrabex.service.hooks.logic;

/**
 * Thrown when a switch meets a value that none of its cases covers.
 */
public class MatchException extends RuntimeException {

    /**
     * Unchecked, so a switch can throw it without declaring it.
     */
    public MatchException(String message, Throwable cause) {
        super(message, cause);
    }

}
