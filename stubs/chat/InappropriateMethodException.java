package chat;

/**
 * Stand-in for the chat message library's exception (no registry serves that library): thrown
 * when a ChatProtocol is asked for an argument that its type does not carry.
 */
public class InappropriateMethodException extends Exception {
    public InappropriateMethodException(String message) {
        super(message);
    }
}
