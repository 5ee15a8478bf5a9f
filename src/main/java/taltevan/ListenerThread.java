/*
 * Reads ChatProtocol objects from the input stream on its own thread and sends each one, by its
 * type code, to the chat window, the Connect object or a new private dialog. The constructor
 * installs a deserialization filter and starts the thread itself, so both streams must be ready
 * before it is built. The output stream is used only by the private dialog.
 */
package taltevan;

import chat.ChatProtocol;
import chat.InappropriateMethodException;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

/**
 * Hilo que sirve para recibir los mensajes.
 * 
 */
public class ListenerThread extends Thread{
    ObjectInputStream in;
    ObjectOutputStream out;
    ChatWindowGUI window;
    Connect connect;
    boolean flag;
    
    public ListenerThread(ObjectInputStream input, ObjectOutputStream output, ChatWindowGUI window, Connect connection){
        this.in = input;
        // The filter allows classes in package chat, java.util.Vector and java.lang. The final !*
        // rejects every other class, so readObject throws InvalidClassException, an IOException,
        // which ends the loop.
        this.in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("chat.*;java.util.Vector;java.lang.*;!*"));
        this.out = output;
        this.flag = true;
        this.window = window;
        this.connect = connection;
        // All fields are set before this call, so run never sees them unset.
        start();
    }
    
    public void run(){
        // The loop runs until an IOException clears flag. Other failures skip one message and keep
        // reading.
        do{
            try {
                //Leemos el objeto input recibido:
                ChatProtocol message_in = (ChatProtocol)in.readObject();
           
                // A type code with no case, such as 3, is read and silently dropped.
                switch(message_in.getTipo()){
                    case 0:
                        connect.startConnection(message_in.getArg0());
                        break;
                    
                    case 1:
                        //Abrimos la ventana de dialogo:
                        DialogPrivGUI dialogpriv = new DialogPrivGUI(new javax.swing.JFrame(), true, message_in.getArg0(), window.getNick(), window.getIp(), window.getPort(), out);
                        dialogpriv.setVisible(true);
                        break;
                        
                    case 2:         
                        window.writeText(message_in.getArg0());
                        break;
                        
                    case 4:
                        // For a vector of three entries, setModel runs once, then addUser runs
                        // three times with each entry's toString.
                        Vector lista = message_in.getVect();
                        window.setModel();
                        for(int i = 0; i < lista.size(); i ++){
                            window.addUser(lista.get(i).toString());
                        }
                        break;
                        
                    case 5:
                        // On a join the user is added before the arrival is announced. On a leave
                        // the departure is announced before the user is removed.
                        window.addUser(message_in.getArg0());
                        window.userIn(message_in.getArg0());
                        break;
                        
                    case 6:
                        window.userOut(message_in.getArg0());
                        window.deleteUser(message_in.getArg0());
                        break;
                    
                    case 9:
                        // Disposing the window does not clear flag, so reading continues.
                        window.dispose();
                        break;
                }
            } catch (InappropriateMethodException ex) {
                ex.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
                // The stream cannot be read any more; stop listening
                flag = false;
            } catch (ClassNotFoundException ex) {
                ex.printStackTrace();
            }
        }while(flag);
    }
}
