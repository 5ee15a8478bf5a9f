package taltevan;

public class Main {
    /**
     * The dialog is modal, so setVisible blocks here until it is disposed. No windowClosing
     * listener is added, so the close button does nothing.
     */
    public static void main(String[] args){
        //Creamos la primera ventana. 
        javax.swing.JDialog dialog = new ConnectWindowGUI(new javax.swing.JFrame(), true);
        //La hacemos visible:
        dialog.setVisible(true);
        
    }
}
