/*
 * Test client that connects to a local port and echoes back every byte it receives, on a daemon
 * background thread. The constructor opens the socket, run() starts the thread, and runTest does
 * the read-write loop until end of stream or an I/O error.
 */
package com.fenvavio.debugmgr.swv.test;

import com.fenvavio.debugmgr.Activator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class SwvClientTest {

    Socket 	socket = null;
    private Thread clientThread;
	private static final int 	iMAX_BUFFER = 1024;

public SwvClientTest(int port){

        try {
            // If the connection fails, the exception is reported and socket stays null, so run()
            // later starts nothing.
            socket = new Socket("localhost", port);
        } catch (IOException e) {
    		Activator.getDefault().reportException(e);
         }
        Activator.getDefault().trace("SwvClientTest listening on port=" + port);

    }

    public void run(){
    	
    	// This check makes repeat calls do nothing and skips starting when there is no socket.
    	if(clientThread == null && socket != null){
            clientThread = new Thread(new Runnable() {
                @Override
                public void run() {runTest();}
            }, Activator.getDefault().getPluginID() + ".client");
            clientThread.setDaemon(true);
            clientThread.setPriority(Thread.MIN_PRIORITY);
            clientThread.start();
    	}
    }
        
    // Echoes everything read from the socket back to it until the stream ends
    private void runTest (){
       // Closing the input stream at the end of this block also closes the socket.
       try (InputStream readStream = socket.getInputStream()) {
    	   OutputStream oStream = socket.getOutputStream();
        	int	length;
        	while(true) {
         	   byte[] buffer = new byte[iMAX_BUFFER];
       	       length = readStream.read(buffer);
        	   Activator.getDefault().trace("SwvClientTest: reead length=" + length);
    	      // read returns -1 at end of stream, which ends the loop.
    	      if(length > 0){
    	    	  oStream.write(buffer, 0, length);
    	      } else {
    	    	  Activator.getDefault().trace("End detected - length = " + length);
    	    	  break;
    	      }
    	   }
       } catch(IOException e){
   		Activator.getDefault().reportException(e);
       }
    }

}
