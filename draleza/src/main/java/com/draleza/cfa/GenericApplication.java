package com.draleza.cfa;

import java.net.Socket;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A generic Application Proxy. It extends {@code ApplicationProxy} by providing the capability of
 * creating generic services.
 * 
 */
public class GenericApplication extends ApplicationProxy {
	/**
	 * Stays null until a connect succeeds, and is not cleared by disconnect.
	 */
	private String[] serviceNames = null;
	
    /**
     * Create a new generic service and register it with this application. It can be used
     * to execute any service in a Draleza application, synchronously or asynchronously.
     * 
     * @param svcName the name of this service
     */
    public GenericService getService(String svcName) throws CFAException {
    	GenericService service = new GenericService(svcName);
    	register(service);
    	return service;
    }
    
    /**
     * Connect to the server. Once this operation has been performed it also updates the 
     * serviceNames property of this application.
     * 
     * @param dsn host to connect to
     * @param port the port to connect to
     */
    public void connect(String dsn, int port) throws CFAException {
    	super.connect(dsn, port);
		// This must come after super.connect, which is what creates app; the names are read from
		// the connected Application. In test mode there is none, and serviceNames stays as it is.
		if (isTest())
			return;
		serviceNames = makeServiceNames(app.getApplicationInfo());
	}

	/**
	 * Connect using an existing Socket.
	 * Once this operation has been performed it also updates the 
     * serviceNames property of this application.
	 */
	public void connect(Socket s) throws CFAException {
		super.connect(s);
		if (isTest())
			return;
		serviceNames = makeServiceNames(app.getApplicationInfo());
	}
	
	/**
	 * Retrieve the list of services associated with this application.
	 * 
	 * @return an Array of Strings denoting the available services.
	 */
	public String[] getServiceNames() {
		return serviceNames;
	}

	/**
	 * Tokens alternate between a type and a ';' list, and the types are skipped. Example:
	 * "T1.a;b.T2.c" gives a, b, c. A trailing type with no list ends parsing, and an empty string
	 * gives an empty array.
	 */
	private String[] makeServiceNames(String info) {
		Vector<String> allSvcs = new Vector<String>();
		StringTokenizer st = new StringTokenizer(info, ".");
		// parse info string: a type token followed by a ';' separated list of services
		while (st.hasMoreTokens()) {
			st.nextToken();
			if (st.hasMoreTokens()) {
				StringTokenizer st2 = new StringTokenizer(st.nextToken(), ";");
				while (st2.hasMoreTokens()) {
					allSvcs.add(st2.nextToken());
				}
			} else
				break;
		}
		return allSvcs.toArray(new String[allSvcs.size()]);
	}
}
