package chat;

import java.io.Serializable;
import java.util.Vector;

/**
 * Stand-in for the chat message library the client is written against (no registry serves it):
 * a message of type 0-9 carrying one or two strings, or, for type 4 only, a Vector of nicks.
 */
public class ChatProtocol implements Serializable {
    private final byte tipo;
    private final String arg0;
    private final String arg1;
    private final Vector vect;

    public ChatProtocol(byte tipo, String arg0) throws InvalidMessageException {
        this(tipo, tipo != 4 && arg0 != null, arg0, null, null);
    }

    public ChatProtocol(byte tipo, String arg0, String arg1) throws InvalidMessageException {
        this(tipo, tipo != 4 && arg0 != null && arg1 != null, arg0, arg1, null);
    }

    public ChatProtocol(byte tipo, Vector vect) throws InvalidMessageException {
        this(tipo, tipo == 4 && vect != null, null, null, vect);
    }

    private ChatProtocol(byte tipo, boolean fits, String arg0, String arg1, Vector vect) throws InvalidMessageException {
        if (!fits || tipo < 0 || tipo > 9) {
            throw new InvalidMessageException("Mensaje no válido de tipo " + tipo);
        }
        this.tipo = tipo;
        this.arg0 = arg0;
        this.arg1 = arg1;
        this.vect = vect;
    }

    public byte getTipo() {
        return tipo;
    }

    public String getArg0() throws InappropriateMethodException {
        return carried(arg0);
    }

    public String getArg1() throws InappropriateMethodException {
        return carried(arg1);
    }

    public Vector getVect() throws InappropriateMethodException {
        return carried(vect);
    }

    private <T> T carried(T value) throws InappropriateMethodException {
        if (value == null) {
            throw new InappropriateMethodException("El mensaje de tipo " + tipo + " no lleva ese argumento");
        }
        return value;
    }
}
