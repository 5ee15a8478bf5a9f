package chat;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Stand-in for the chat server the client needs (none can be had): a small working server.
 * Usage: java -cp target/classes chat.ChatServer [port], port 8000 by default.
 * Keeps the logged-in nicks unique, relays public lines to all of them, and pairs the private
 * connections that one user asks for and the other accepts.
 */
public class ChatServer extends Thread {
    /** Nick logged in -> its login connection. */
    static final Map<String, ChatServer> users = new LinkedHashMap<>();
    /** "requester\nnick asked for" -> the requester's private connection waiting for an answer. */
    static final Map<String, ChatServer> pending = new HashMap<>();

    final Socket socket;
    ObjectOutputStream out;
    /** Own nick: the login nick, or on a private connection the nick of this end. */
    String nick;
    /** Other end of a private chat, once accepted. */
    ChatServer peer;

    ChatServer(Socket socket) {
        this.socket = socket;
    }

    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 8000);
        while (true) {
            new ChatServer(server.accept()).start();
        }
    }

    public void run() {
        try {
            out = new ObjectOutputStream(socket.getOutputStream());
            out.flush();
            ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
            while (true) {
                ChatProtocol message = (ChatProtocol) in.readObject();
                synchronized (users) {
                    handle(message);
                }
            }
        } catch (Exception ex) {
            // The connection ended or sent something that is not a message.
        }
        synchronized (users) {
            if (nick != null && users.get(nick) == this) {
                users.remove(nick);
                toAll((byte) 6, nick);
            }
            pending.values().remove(this);
        }
        close();
    }

    void handle(ChatProtocol message) throws Exception {
        switch (message.getTipo()) {
            case 0:
                String wanted = message.getArg0();
                if (nick != null) {
                    break;
                }
                if (wanted.isEmpty() || users.containsKey(wanted)) {
                    send((byte) 0, "");
                    break;
                }
                nick = wanted;
                send((byte) 0, nick);
                toAll((byte) 5, nick);
                users.put(nick, this);
                send(new ChatProtocol((byte) 4, new Vector(users.keySet())));
                break;

            case 1:
                nick = message.getArg0();
                ChatServer asked = users.get(message.getArg1());
                if (asked == null) {
                    send((byte) 9, message.getArg1());
                    close();
                } else {
                    pending.put(nick + "\n" + message.getArg1(), this);
                    asked.send((byte) 1, nick);
                }
                break;

            case 2:
                String line = nick + ": " + message.getArg0();
                if (peer != null) {
                    send((byte) 2, line);
                    peer.send((byte) 2, line);
                } else if (nick != null && users.get(nick) == this) {
                    toAll((byte) 2, line);
                }
                break;

            case 7:
                nick = message.getArg0();
                peer = pending.remove(message.getArg1() + "\n" + nick);
                if (peer != null) {
                    peer.peer = this;
                }
                break;

            case 9:
                ChatServer requester = pending.remove(message.getArg1() + "\n" + message.getArg0());
                if (requester != null) {
                    requester.send((byte) 9, message.getArg0());
                    requester.close();
                }
                break;
        }
    }

    /** To every user logged in. */
    static void toAll(byte tipo, String arg0) {
        for (ChatServer user : users.values()) {
            user.send(tipo, arg0);
        }
    }

    void send(byte tipo, String arg0) {
        try {
            send(new ChatProtocol(tipo, arg0));
        } catch (InvalidMessageException ex) {
            ex.printStackTrace();
        }
    }

    synchronized void send(ChatProtocol message) {
        try {
            out.writeObject(message);
            out.flush();
        } catch (IOException ex) {
            // A connection that can't be written to ends in its own thread.
        }
    }

    void close() {
        try {
            socket.close();
        } catch (IOException ex) {
            // Already closed.
        }
    }
}
