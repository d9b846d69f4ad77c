package com.draleza.remote;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * TCARemoteServer controls the handling of requests from the
 * client.  It is responsible for loading components and passing
 * the client command to the corresponding component.
 */
public class TCARemoteServer extends ServerSocket {
	/* The only instance of this server
	 */
	private static TCARemoteServer server = null;
	private static Properties props = null;
	
	private Logger l = Logger.getReference();
	
	private HashMap svcMethods = null;
	private Pipe pipe = null;
	private int m_port;
	private int timeout = 5;
	private ThreadGroup componentThreads;
	private Thread serverThread;
	private Class[] compClasses = null;

	/**
	 * Create the server that listens on the specified port.
	 */
	private TCARemoteServer(int port) throws IOException {
		super(port);
		
		m_port = port;
		componentThreads = new ThreadGroup("Components");
		serverThread = Thread.currentThread();
		
		/* If this is set then the ServerSocket.accept() call will always
		 * time out after a given time (specified in ms).  This is so
		 * that the server can check every timeout interval to see if
		 * the thread has been interrupted by the components
		 */
		setSoTimeout(timeout * 1000);
	}
	
	/**
	 * Get a reference to the server
	 */	
	static TCARemoteServer getReference() {
		if (server == null) {
			try {
				server = new TCARemoteServer(Integer.parseInt(props.getProperty("remote.port", "8989")));
			} catch (IOException e) {
				Logger.getReference().log(Logger.ERROR, e);
			}
		}
		return server;
	}

	/**
	 * Called to initialise the server.
	 * 
	 * The properties are read from the file tcaserver.properties
	 * in the current directory:
	 * 
	 * <pre>
	 * remote.component    Comma separated component class names         Mandatory
	 * remote.port         The port number, default: 8989                Optional
	 * remote.loglevel     The loglevel, default: 3                      Optional
	 * remote.logfile      Name of log file to use                       Optional
	 * </pre>
	 */
	public static void main(String[] args) throws Exception {
		props = new Properties();
		try (FileInputStream in = new FileInputStream("tcaserver.properties")) {
			props.load(in);
		}
		getReference();
		server.initServer();
		server.mainLoop();
	}
	
	/**
	 * Public method to return properties from the TCARemoteServer properties
	 */
	public static String getProperty(String name, String dflt) {
		return props.getProperty(name, dflt);
	}

	private void initServer() throws Exception {
		l.setLoglevel(Integer.parseInt(props.getProperty("remote.loglevel", "3")));
		String s = null;
		if ((s = props.getProperty("remote.logfile")) != null)
			l.setLogFile(s);

		String classNames;
		if ((classNames = props.getProperty("remote.component")) == null)
			throw new TCARemoteException("You must specify a remote.component value");

		svcMethods = new HashMap();
		
		/* Make sure that the component is a valid subclass of TCARemoteComponent
		 */
		StringTokenizer st = new StringTokenizer(classNames, ", ");
		
		compClasses = new Class[st.countTokens()];
		int c = 0;
		while (st.hasMoreTokens()) {
			String className = st.nextToken();
			Class compClass = Class.forName(className);

			if (!TCARemoteComponent.class.isAssignableFrom(compClass)) {
				throw new TCARemoteException("Specified class " + className + " is not a subclass of TCARemoteComponent");
			}

			compClasses[c++] = compClass;
			Method[] m = compClass.getDeclaredMethods();
			for (int i = 0; i < m.length; i++) {
				String svcn;
				if ((svcn = methodIsValid(m[i], "execute")) != null) {
					l.log(Logger.INFO, "Found method for service " + svcn);
					ComponentMethod cm = new ComponentMethod();
					cm.compClass = compClass;
					cm.method = m[i];
					
					svcMethods.put(svcn.toLowerCase(), cm);
				}
			}
		}
	}
	
	/**
	 * Return the service name (method name without the prefix) if the method
	 * is a public, non-static, parameterless method starting with the prefix,
	 * otherwise null.
	 */
	private String methodIsValid(Method m, String prefix) {
		String name = m.getName();
		
		if (name.length() <= prefix.length())
			return null;
	
		if (!name.startsWith(prefix))
			return null;

		if (m.getParameterTypes().length > 0)
			return null;
				
		int mod = m.getModifiers();
		if (!Modifier.isPublic(mod))
			return null;

		if (Modifier.isStatic(mod))
			return null;
			
		return name.substring(prefix.length());
	}
	
	/**
	 * Called to retrieve a method object from the specified component
	 * service name.
	 * @param name The name of the service (method name without 'execute') 
	 */
	Method getSvcMethod(String name) {
		ComponentMethod cm = (ComponentMethod)svcMethods.get(name);
		if (cm == null)
			return null;
		return cm.method;
	}
	
	/**
	 * Called to retrieve the component class for the specified
	 * service name.
	 * @param name The name of the service (method name without 'execute')
	 * @return The component class, or null if the service is unknown
	 */
	Class getSvcClass(String name) {
		ComponentMethod cm = (ComponentMethod)svcMethods.get(name);
		if (cm == null)
			return null;
		return cm.compClass;
	}
	
	private void mainLoop() throws IOException {
		l.log(Logger.INFO, "Waiting for connections on " + getLocalPort());		
		while (!Thread.interrupted()) {
			try {
				/* Wait for and accept the next client connection
				 */
				pipe = acceptPipe();
				
				TCARemoteComponent[] comps = new TCARemoteComponent[compClasses.length];
				
				for (int i = 0; i < compClasses.length; i++)
					comps[i] = instantiateComp(compClasses[i]);
					
				if (comps != null) {
					ComponentWrapper cw = new ComponentWrapper(pipe, comps);
					cw.addRemoteServerListener(new RemoteServerListener() {
						public void componentEnding(RemoteServerEvent e) {
							l.log(Logger.DEBUG, "Component Ending Message received");
							if (e.closeAll()) {
								l.log(Logger.INFO, "Ending all threads");
								componentThreads.interrupt();
								serverThread.interrupt();
							}
						}
					});
					
					Thread t = new Thread(componentThreads, cw);
					t.start();
				}
			} catch (InterruptedIOException e) {
				l.log(Logger.SYSTEM, "Checking main thread status");
			}
		}
		l.log(Logger.SYSTEM, "Ending server thread");
	}
	
	/**
	 * Accept a pipe from the client
	 */
	private Pipe acceptPipe() throws IOException {
		Socket s = accept();
		s.setSoTimeout(timeout * 1000);
		l.log(Logger.INFO, "Accepted connection on port " + s.getPort());
		return new Pipe(s);
	}
	
	/**
	 * Retrieve the current pipe
	 */
	Pipe getCurrentPipe() {
		return pipe;
	}
	
	/*
     * Instantiate a copy of the given component class.
     */
	private TCARemoteComponent instantiateComp(Class compClass) {
		try {
			return (TCARemoteComponent)compClass.newInstance();
		} catch (Exception e) {
			l.log(Logger.ERROR, e);
			return null;
		}
	}
	
	/**
	 * The classes and methods for this component
	 */
	class ComponentMethod {
		Class compClass = null;
		Method method = null;
	}

	void endAll() {
		System.out.println("End message received");		
	}
}
