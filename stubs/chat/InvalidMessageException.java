package chat;

/**
 * Stand-in for the chat message library's exception (no registry serves that library): thrown
 * when a ChatProtocol is built with a type, a constructor or an argument that do not fit.
 */
public class InvalidMessageException extends Exception {
    public InvalidMessageException(String message) {
        super(message);
    }
}
