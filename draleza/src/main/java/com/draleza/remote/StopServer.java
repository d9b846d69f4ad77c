package com.draleza.remote;

import java.io.FileInputStream;
import java.net.Socket;
import java.util.Properties;

/**
 * Simple program to send a message to the server
 * to interrupt any existing threads and end all components.
 */
public class StopServer implements Messages
{
	public static void main(String[] args)
	{
		try {
			String host = "localhost";
			Properties props = new Properties();
			props.load(new FileInputStream("tcaserver.properties"));
			int port = Integer.parseInt(props.getProperty("remote.port", "8989"));
			
			System.out.println("Ending server on " + host + ":" + port);
	    	Socket s = new Socket(host, port);
	    	Pipe p = new Pipe(s);
			p.putInt(MSG_ENDALL);
			p.Write();
		} catch (Exception e) {
			System.err.println("Failed signalling end to server");
			e.printStackTrace(System.err);
		}
	}
}
