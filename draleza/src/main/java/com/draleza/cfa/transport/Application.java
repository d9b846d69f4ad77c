/*
 * Manages one client session with a server over a Pipe. connect sends a connect request carrying
 * the target address and the local host address, then reads back a session handle, an application
 * info string and a license error text. disconnect returns the handle with a disconnect or detach
 * command and closes the socket. Serializing an instance detaches the live session and stores the
 * server address, port and the id the server returned; deserializing reconnects with that id.
 */
package com.draleza.cfa.transport;

import com.draleza.cfa.CFAException;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Vector;

public final class Application implements Serializable {
    private Pipe pipe;
    private int handle;
    private Vector services = new Vector();

    private String ErrorMsg;
    private String applicationInfo = null;
    private boolean logging = false;
    private String uniqueId;
    
    static String userName = "Java";
    static String clientType = "2";
    

    public void connect(String dsn, int port) throws CFAException {
	connect(null, dsn, port, "");
    }

    /**
     * When a socket is passed in, dsn is replaced by that socket's remote address before it is
     * sent. The whole request and reply happen while holding the pipe's lock, so other code that
     * locks the same pipe cannot interleave its traffic.
     */
    public void connect(Socket s, String dsn, int port, String uniqueId) throws CFAException {
	String ip;

	// Get the local host address
	try {
            InetAddress ina = InetAddress.getLocalHost();
	    ip = ina.getHostAddress();
	} catch (Exception e) {
	    throw new CFAException("Could not get local host name", e);
	}

	// Initialize the pipe and connect to the server
	pipe = new Pipe();
	synchronized (pipe) {
	    // Logging has to be set here, before the pipe connects, because Pipe.setLogging(true)
	    // throws once a socket exists.
	    pipe.setLogging(logging);
	    if (s == null)
		pipe.connect(dsn, port);
	    else {
		pipe.connect(s);
		dsn = s.getInetAddress().getHostAddress();
	    }

	    // Send the connect command
	    pipe.putCmd("connect");
	    pipe.putStr(dsn);
	    pipe.putStr("8");
	    pipe.putStr(userName);

	    pipe.putStr(ip);
	    pipe.putStr("0");
	    pipe.putStr(clientType);
	    pipe.putStr("0");
	    pipe.putStr("0");
	    pipe.putStr(uniqueId);
	    pipe.exchange();

	    // Reply fields are read in the order they were sent: handle, application info, license
	    // error text.
	    handle = pipe.getInt();
	    applicationInfo = pipe.getStr();
	    String licError = pipe.getStr();
	    if (licError.length() > 0)
		throw new CFAException("Connect failed! License Error: " + licError);
	}
    }

    public Service newService() {
	Service svc;
	svc = new Service(this);
	// The Vector keeps each service until removeService drops its first equal entry.
	services.addElement(svc);
	return svc;
    }

    public void removeService(Service svc) {
	services.removeElement(svc);
    }

    public int getHandle() {
	return handle;
    }

    public Pipe getPipe() {
	return pipe;
    }

    public String getErrorMsg() {
	return ErrorMsg;
    }

    public void disconnect() throws CFAException {
	disconnect(false);
    }

    /**
     * With doBackup the command is "detach" and the returned string is kept as uniqueId for
     * writeObject. The socket is closed in the finally block whether or not the exchange
     * succeeded, and pipe is cleared, so a second call sends nothing.
     */
    public void disconnect(boolean doBackup) throws CFAException {
	if (pipe != null)
	    synchronized (pipe) {
		try {
		    // Send the disconnect command
		    pipe.putCmd(doBackup ? "detach" : "disconnect");
		    pipe.putInt(handle);
		    pipe.exchange();

		    if (doBackup)
			uniqueId = pipe.getStr();
		} finally {
		    // Disconnect from the server, also when the exchange failed
		    pipe.disconnect();
		}
	    }

	pipe = null;
    }

    /**
     * Closes the socket without sending any command to the server.
     */
    public void close() throws CFAException {
	if (pipe != null)
	    pipe.disconnect();
	pipe = null;
    }

    public String getApplicationInfo() {
	return applicationInfo;
    }

    public void finalize() {
	try {
	    disconnect();
	} catch (CFAException ex) {
	}
    }

    public void setLogging(boolean b) {
	logging = b;
    }

    public boolean getLogging() {
	return logging;
    }

    /**
     * Address and port are read from the socket before disconnect(true), because the detach closes
     * that socket and clears pipe; serializing therefore ends this instance's session.
     */
    private void writeObject(java.io.ObjectOutputStream out) throws IOException {
	out.writeUTF(pipe.getSocket().getInetAddress().getHostAddress());
	out.writeInt(pipe.getSocket().getPort());
	disconnect(true);
	out.writeUTF(uniqueId);
    }

    /**
     * Fields are restored in the order writeObject wrote them; the service list starts empty, and
     * connect reopens the session with the saved id.
     */
    private void readObject(java.io.ObjectInputStream in) throws IOException {
	String server = in.readUTF();
	int port = in.readInt();
	uniqueId = in.readUTF();
	services = new Vector();
	connect(null, server, port, uniqueId);
    }

    private void readObjectNoData() throws ObjectStreamException {
	throw new InvalidClassException("Cannot handle invalid serialization info");
    }
    
    private static final long serialVersionUID=1L;
}
