/*
 * Sends length-prefixed frames from a file to a server on port 12121. It reads one length byte
 * NDB, then exactly NDB more bytes, writes all NDB + 1 bytes, flushes, and waits two seconds
 * before the next frame. The host comes from the lanvezo.host system property and the file from
 * the first argument, with defaults for both.
 */
package lanvezo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

public class MeteringDataWriter {

	public static void main(String args[]) throws java.io.IOException, Exception {
		
	    Socket meteringSocket = null;
	    BufferedOutputStream out = null;			        	       
	    BufferedInputStream fin=null;
        String filename; 
	        
	    String host=System.getProperty("lanvezo.host", "meter-gateway.example");
	    
        filename = ((args.length > 0) ? args[0] : "c:\\default.dat");
        try {
            meteringSocket = new Socket(host, 12121);
            out = new BufferedOutputStream(meteringSocket.getOutputStream());                
            fin = new BufferedInputStream(new FileInputStream(filename));                
        } catch (UnknownHostException e) {            
            System.err.println("Don't know about host: " + host);
            System.exit(1);
        } catch (IOException e) {
        	System.err.println("Couldn't get I/O for the connection to: " + host);
        	System.exit(1);
        } 

        int i;
	    // NDB is at most 255, so a frame needs at most 256 of these bytes.
	    byte ramka[] = new byte[512];
        do {
        	i = fin.read(ramka,0,1);
        	 
        	// At end of file, continue jumps to the while test, which stops the loop.
        	if (i == -1) 
        		continue;

        	int NDB = ramka[0] & 0xFF;
        	
        	i = fin.read(ramka,1,NDB);
        	// A short read, including -1 at end of file, stops the replay with an exception that
        	// reports both counts.
        	if (i!=NDB)
        		throw new Exception("NDB ramki deklaruje: " + NDB + " bajtów, odczytano natomiast: " + i + " bajtów");
        	out.write(ramka,0,NDB+1);
			out.flush();
						
			Thread.sleep(2000);
		} while(i != -1);
        
        out.flush();
        out.close();
        fin.close();	
        meteringSocket.close();
        
	}
	
}
