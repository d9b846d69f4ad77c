package com.draleza.cfa;

import com.draleza.cfa.transport.Application;
import com.draleza.cfa.transport.Service;

import java.io.Serializable;
import java.net.Socket;

/**
* This may be extended into a proxy class that supports a rich API. 
* The "test" boolean field added to this class and to the ServiceProxy(2) class
* are there to to support test scenarios. It causes the operations of the 
* proxy classes to have no effect.
* This may be usefull if people want to run their java locally, outside of
* the Draleza environment *without* connecting to a genuine backend service.
*/
public class ApplicationProxy implements Serializable {
	/**
	* This is where we keep the native character encoding name, if set.
	*/
	private static String charsetName = null;

	/*
	 * the observed application
	 */
	Application app = null;

	/**
	 * When true, connect, register, remove and both disconnects return at once, and registered
	 * services are given the same flag.
	 */
	private boolean test = false;

	/**
	* Set if this is to use a test response rather than a real operation.
	* This is usefull when testing code outside the Draleza environment.
	*/
	public boolean isTest() {
		return test;
	}

	/**
	* Set if this is to use a test response rather than a real operation.
	* This is usefull when testing code outside the Draleza environment.
	*/
	public void setTest(boolean test) {
		this.test = test;
	}

	/**
	 * Read only when connect2 creates a new Application, so changing it later does not affect a
	 * connection already open.
	 */
	private boolean logging = false;

	public ApplicationProxy() {

	}

	public void connect(String dsn, int port) throws CFAException {
		connect2(null, dsn, port);
	}

	public void connect(Socket s) throws CFAException {
		connect2(s, null, 0);
	}

	/**
	 * Connect to server. If connect was already called for this object it is
	 * first disconnected.
	 */
	public void connect(String dsn, int port, boolean test)
		throws CFAException {
		// The flag is stored before the early return, so in test mode no Application is created
		// and app stays null.
		this.test = test;
		if (test)
			return;
		connect(dsn, port);
	}

	/**
	 * Helper for connect. Either dsn or sock must be null.
	 */
	private void connect2(Socket s, String dsn, int port)
		throws CFAException {
		if (test)
			return;
		// Reconnecting disconnects the previous Application first, so one proxy never holds two
		// live connections.
		if (app != null)
			app.disconnect();
		app = new Application();
		// Logging is applied before connect is issued, so the setting is already in effect for the
		// connection attempt.
		app.setLogging(logging);
		// Exactly one of s and dsn is non-null here; the socket overload passes port 0, which is
		// then not used for addressing.
		app.connect(s, dsn, port, "");
	}

	private void checkConnected() throws CFAException {
		if (app == null)
			throw new CFAException("Service Error: Not connected to server");
	}

	/**
	 * Return a new service for this connection. Protected as not apparently
	 * useful to applications.
	 */
	protected Service newService() throws CFAException {
		if (test)
			return null;
		checkConnected();
		return app.newService();
	}

	/**
	 * Register a ServiceProxy with this app.
	 */
	public void register(ServiceProxy service) throws CFAException {
		// The flag is copied before the early return, so in test mode the service also does
		// nothing.
		service.setTest(test);
		if (test)
			return;
		service.init(this);
	}
	
	/**
	 * To be used only for new services like GenericService.
	 * 
	 * @param service
	 * @throws CFAException
	 */
	public void register(ServiceProxy2 service) throws CFAException {
		service.setTest(test);
		if (test)
			return;
		service.init(this);
	}

	/**
	 * Remove a {@code Service} from this app. Once removed it will have no
	 * further use, it cannot be used again with this or any other app.
	 */
	public void remove(ServiceProxy service) throws CFAException {
		if (test)
			return;
		service.drop();
	}

	/**
	 * Disconnect this app. It takes care of disconnecting all the services
	 * currently associated with this app.
	 */
	public void disconnect() throws CFAException {
		if (test)
			return;
		checkConnected();
		app.disconnect();
		// Clearing app makes checkConnected reject later newService calls until connect is called
		// again.
		app = null;
	}

	/**
	 * Doesn't disconnect by the book.
	 * 
	 */
	public void disconnectImmediate() throws CFAException {
		if (test)
			return;
		checkConnected();
		app.close();
		app = null;
	}

	/**
	 * A CFAException from disconnect is swallowed so that finalization never propagates it.
	 */
	protected void finalize() {
		try {
			disconnect();
		} catch (CFAException e) {
			// Application is already closed so we just exit.
		}
	}

	public void setLogging(boolean b) {
		logging = b;
	}
	
	public boolean getLogging() {
		return logging;
	}
	
	public static void setCharsetName(String name){
		charsetName = name;
	}
	
	public static String getCharsetName(){
		return charsetName;
	}
}
