/*
 * Listens on TCP port 12121 and passes every accepted socket to a new LanveZoThread, then calls
 * start on it; if the port cannot be bound it exits with status -1.
 */
package lanvezo;

import java.io.IOException;
import java.net.ServerSocket;

public class LanveZo {

    public static void main(String[] args) throws IOException {
    	ServerSocket serverSocket = null;
        boolean listening = true;
           
        try {
            serverSocket = new ServerSocket(12121);
        } catch (IOException e) {
            System.err.println("Could not listen on port: 12121.");
            System.exit(-1);
        }
           
        while (listening)
            new LanveZoThread(serverSocket.accept()).start();
           
        serverSocket.close();
	}
}
