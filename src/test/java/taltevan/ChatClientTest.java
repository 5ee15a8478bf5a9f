/*
 * Drives the login dialog, the chat windows and the listener thread end to end against a
 * ChatServer run in this JVM. Helpers walk the Swing component tree by class and button text, make
 * UI changes on the event dispatch thread through invokeAndWait, and poll conditions, because
 * replies arrive later from socket listener threads. Every test talks to the one server started in
 * startServer, whose logged-in nicks are static, so each test uses nicks no other test uses.
 */
package taltevan;

import chat.ChatServer;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;
import javax.swing.*;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Drives the real dialogs and windows against the server stand-in, started on a free port. */
class ChatClientTest {
    /**
     * Set once before any test; every login connects to it.
     */
    static int port;

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and closing the socket at once leaves it for
        // ChatServer.main to bind.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Thread server = new Thread(() -> {
            try {
                ChatServer.main(new String[]{String.valueOf(port)});
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
        // ChatServer.main loops on accept forever, so the thread must be a daemon for the JVM to
        // exit after the tests.
        server.setDaemon(true);
        server.start();
        // Nothing signals that the server has bound its port, so the first login relies on this
        // pause.
        Thread.sleep(300);
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 100 checks 100 ms apart, about ten seconds, then the assertion fails the test
        // instead of letting it hang.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }

    static void edt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /**
     * Depth-first, so the first match in child order wins and null means none. A non-null text
     * casts the match to AbstractButton, so it only works when type is a button class.
     */
    static <T extends Component> T find(Container c, Class<T> type, String text) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText()))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static ConnectWindowGUI openLogin(String nick, int toPort) throws Exception {
        ConnectWindowGUI login = new ConnectWindowGUI(new JFrame(), true);
        // Queued with invokeLater, so this thread waits only until the dialog is showing and not
        // on the setVisible call itself.
        SwingUtilities.invokeLater(() -> login.setVisible(true));
        waitFor(login::isShowing);
        edt(() -> {
            // The nick row comes first, so the first JTextField found is the nick field, ahead of
            // the JFormattedTextField rows below it.
            find(login, JTextField.class, null).setText(nick);
            field(login, 2).setValue(toPort);
        });
        return login;
    }

    /** Row of the login form: 0 nick, 1 IP, 2 port, 3 log, 4 buttons. */
    static Container row(ConnectWindowGUI login, int index) {
        // The content pane's first child holds the form rows in the order listed above.
        return (Container) ((Container) login.getContentPane().getComponent(0)).getComponent(index);
    }

    static JFormattedTextField field(ConnectWindowGUI login, int index) {
        // The editable field is the second child of its row.
        return (JFormattedTextField) row(login, index).getComponent(1);
    }

    /** A key typed in the field, as its listeners get it. */
    static void type(JFormattedTextField field) {
        for (KeyListener l : field.getKeyListeners()) {
            // The listeners are called directly with a KEY_TYPED event for '1', so they react as
            // to a real keystroke without needing keyboard focus.
            l.keyTyped(new KeyEvent(field, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '1'));
        }
    }

    static String log(ConnectWindowGUI login) {
        return ((JTextField) row(login, 3).getComponent(0)).getText();
    }

    static ChatWindowGUI login(String nick) throws Exception {
        ConnectWindowGUI login = openLogin(nick, port);
        edt(() -> find(login, JButton.class, "Conectar").doClick());
        // The dialog keeps its Connect in the connect field, and that Connect's window is shown
        // only once the server accepts the nick.
        waitFor(() -> login.connect.window.isShowing());
        return login.connect.window;
    }

    static String text(ChatWindowGUI w) {
        return find(w, JTextArea.class, null).getText();
    }

    static boolean listed(ChatWindowGUI w, String nick) {
        ListModel m = find(w, JList.class, null).getModel();
        for (int i = 0; i < m.getSize(); i++) {
            // equals against the list elements, so the model must hold the nicks as plain strings.
            if (nick.equals(m.getElementAt(i))) {
                return true;
            }
        }
        return false;
    }

    static void say(ChatWindowGUI w, String line) throws Exception {
        edt(() -> {
            find(w, JTextField.class, null).setText(line);
            find(w, JButton.class, "Enviar").doClick();
        });
    }

    static Window shown(Class<?> type, String title) {
        for (Window w : Window.getWindows()) {
            // Scans every window in the JVM. A non-null title casts to JFrame, so a title filter
            // needs a JFrame type.
            if (type.isInstance(w) && w.isShowing() && (title == null || title.equals(((JFrame) w).getTitle()))) {
                return w;
            }
        }
        return null;
    }

    @Test
    void logsInRetryingARepeatedNick() throws Exception {
        ChatWindowGUI ana = login("ana");
        assertEquals("ana", ana.getTitle());
        ConnectWindowGUI second = openLogin("ana", port);
        edt(() -> find(second, JButton.class, "Conectar").doClick());
        // The server answers a nick already logged in with an empty nick, which startConnection
        // reports in the dialog log.
        waitFor(() -> "Nick repetido".equals(log(second)));
        Connect first = second.connect;
        edt(() -> {
            find(second, JTextField.class, null).setText("ana2");
            find(second, JButton.class, "Conectar").doClick();
        });
        waitFor(() -> first.window.isShowing() && !second.isDisplayable());
        // The retry reuses the Connect made by the first attempt rather than making a new one, and
        // that Connect now carries the accepted nick as its window title.
        assertSame(first, second.connect);
        assertEquals("ana2", first.window.getTitle());
        waitFor(() -> listed(first.window, "ana") && listed(first.window, "ana2"));
    }

    @Test
    void checksIpAndPortAndReportsNoServer() throws Exception {
        ConnectWindowGUI login = openLogin("nadie", port);
        JButton conectar = find(login, JButton.class, "Conectar");
        edt(() -> {
            field(login, 1).select(13, 15);
            // Cutting characters out of the address makes it invalid, so the click only writes the
            // IP message to the log.
            field(login, 1).replaceSelection("");
            conectar.doClick();
        });
        assertEquals("Dirección IP no válida", log(login));
        edt(() -> {
            type(field(login, 1));
            // 300 is above 255, the largest value an IPv4 octet can take.
            field(login, 1).setText("300.000.000.001");
            conectar.doClick();
        });
        assertEquals("Dirección IP no válida", log(login));
        // A rejected attempt leaves the button disabled. Each later step therefore calls type
        // first, whose keystroke enables it again before the click.
        assertFalse(conectar.isEnabled());
        edt(() -> {
            field(login, 1).setText("127.000.000.001");
            type(field(login, 2));
            field(login, 2).setValue(5);
            conectar.doClick();
        });
        assertEquals("Puerto no válido", log(login));
        int closed;
        // The port was free a moment ago and nothing listens on it now, so the socket cannot
        // connect.
        try (ServerSocket free = new ServerSocket(0)) {
            closed = free.getLocalPort();
        }
        edt(() -> {
            type(field(login, 2));
            field(login, 2).setValue(closed);
            conectar.doClick();
        });
        assertEquals("No se pudo conectar", log(login));
        // initConnection builds the chat window before it opens the socket, so the window exists
        // but is never shown.
        assertFalse(login.connect.window.isShowing());
        // No login succeeded, so nothing closed the dialog.
        edt(login::dispose);
    }

    @Test
    void othersSeeAUserJoinAndLeave() throws Exception {
        ChatWindowGUI bea = login("bea");
        ChatWindowGUI carlos = login("carlos");
        waitFor(() -> listed(bea, "carlos") && text(bea).contains("carlos ha entrado en el chat"));
        // Closing the socket ends the server's read loop. The server then drops the nick and sends
        // type 6 to the users who remain, which the windows show as a leave.
        carlos.connect.socket.close();
        waitFor(() -> !listed(bea, "carlos") && text(bea).contains("carlos ha salido del chat"));
    }

    @Test
    void publicLineReachesEveryone() throws Exception {
        ChatWindowGUI dani = login("dani");
        ChatWindowGUI eva = login("eva");
        say(eva, "hola a todos");
        // The server prefixes the sender's nick and sends the line to every logged-in user, the
        // sender included.
        waitFor(() -> text(dani).contains("eva: hola a todos") && text(eva).contains("eva: hola a todos"));
    }

    static void askPrivate(ChatWindowGUI from, String to) throws Exception {
        // setSelectedValue selects nothing for a value not yet in the list, so this waits for the
        // nick to be listed first.
        waitFor(() -> listed(from, to));
        edt(() -> {
            find(from, JList.class, null).setSelectedValue(to, false);
            find(from, JButton.class, "Privado").doClick();
        });
    }

    @Test
    void acceptedPrivateChatIsSeenAtBothEndsOnly() throws Exception {
        ChatWindowGUI fede = login("fede");
        ChatWindowGUI gala = login("gala");
        askPrivate(fede, "gala");
        waitFor(() -> shown(DialogPrivGUI.class, null) != null);
        DialogPrivGUI dialog = (DialogPrivGUI) shown(DialogPrivGUI.class, null);
        // The accept dialog shows the requester's nick.
        assertEquals("fede", find(dialog, JTextField.class, null).getText());
        edt(() -> find(dialog, JButton.class, "Aceptar").doClick());
        // Each private window is titled with its own nick first and then the other nick.
        waitFor(() -> shown(ChatWindowGUI.class, "Privado: gala - fede") != null);
        ChatWindowGUI fedePriv = (ChatWindowGUI) shown(ChatWindowGUI.class, "Privado: fede - gala");
        ChatWindowGUI galaPriv = (ChatWindowGUI) shown(ChatWindowGUI.class, "Privado: gala - fede");
        say(galaPriv, "solo tú");
        waitFor(() -> text(galaPriv).contains("gala: solo tú") && text(fedePriv).contains("gala: solo tú"));
        // Lines typed in a private window go only to the two paired private connections, never to
        // the login windows.
        assertFalse(text(fede).contains("solo tú") || text(gala).contains("solo tú"));
    }

    @Test
    void refusedPrivateChatClosesTheRequesterWindow() throws Exception {
        ChatWindowGUI hugo = login("hugo");
        login("ines");
        askPrivate(hugo, "ines");
        waitFor(() -> shown(DialogPrivGUI.class, null) != null);
        // The requester's private window is already showing while the answer is pending.
        ChatWindowGUI hugoPriv = (ChatWindowGUI) shown(ChatWindowGUI.class, "Privado: hugo - ines");
        DialogPrivGUI dialog = (DialogPrivGUI) shown(DialogPrivGUI.class, null);
        edt(() -> find(dialog, JButton.class, "Rechazar").doClick());
        // On refusal the server sends type 9 to the requester's private connection and closes it,
        // and that window ends up disposed.
        waitFor(() -> !hugoPriv.isDisplayable());
    }

    static boolean built;

    static class Intruder implements Serializable {
        private void readObject(ObjectInputStream in) {
            // Set only if the stream really constructs an Intruder, which runs this readObject.
            built = true;
        }
    }

    @Test
    void listenerStopsOnAClassOutsideChat() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new Intruder());
        }
        ListenerThread listener = new ListenerThread(
                new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())), null, null, null);
        listener.join(5000);
        // The thread must have ended within five seconds and Intruder's readObject must never have
        // run, so a class outside the chat package is refused before any of its code runs.
        assertFalse(listener.isAlive());
        assertFalse(built);
    }
}
