package taltevan;

import chat.ChatProtocol;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

/**
 * Conexión con el servidor: abre el socket, arranca el hilo que escucha y envía los mensajes.
 * La conexión de entrada lleva la ventana de conexión; una privada lleva null y el nick del
 * otro usuario.
 */
public class Connect {
    String nick;
    String ip;
    int port;
    ConnectWindowGUI connectWindow;
    ChatWindowGUI window;
    ObjectOutputStream out;
    Socket socket;

    public Connect(String nick, String ip, int port, ConnectWindowGUI window){
        this.nick = nick;
        this.ip = ip;
        this.port = port;
        this.connectWindow = window;
    }

    /**
     * Crea la ventana de chat de esta conexión y luego abre el socket y el hilo que escucha.
     */
    public void initConnection(boolean priv){
        window = new ChatWindowGUI(this);
        try {
            socket = new Socket(ip, port);
            //El de salida antes que el de entrada, que espera la cabecera del otro extremo:
            out = new ObjectOutputStream(socket.getOutputStream());
            out.flush();
            ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
            new ListenerThread(in, out, window, this);
        } catch (IOException ex) {
            ex.printStackTrace();
            if(!priv){
                connectWindow.changeLog("No se pudo conectar");
            }
        }
    }

    /**
     * Respuesta del servidor al tipo 0: el nick aceptado, o vacío si está repetido.
     */
    public void startConnection(String nick){
        if(nick.isEmpty()){
            connectWindow.nickRepetido = true;
            connectWindow.changeLog("Nick repetido");
        } else {
            this.nick = nick;
            window.setTitle(nick);
            window.setVisible(true);
            connectWindow.close();
        }
    }

    public void sendObject(ChatProtocol message){
        if(out == null){
            return;
        }
        try {
            out.writeObject(message);
            out.flush();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
