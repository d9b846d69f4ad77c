package com.draleza.cfa;

import com.draleza.cfa.transport.DataItem;
import com.draleza.cfa.transport.Service;

/**
 * A ServiceProxy allows to run a specific service on an application bus.
 * 
 * This proxy is based on exactly *one* (specific) service call, so to use a family of
 * services it is desirable to create different instances of this kind of objects.
 * 
 * @see ApplicationProxy
 */
public abstract class ServiceProxy implements DataItem.Constants {
	/**
	 * The Service this ServiceProxy is dealing with.
	 */
	protected Service service = null;

	/**
	 * Set by init and cleared by drop.
	 */
	private ApplicationProxy app = null;

	private boolean test = false;

	/**
	 * To be modified only for testing purposes.
	 * When it is set then the methods of this class have no effect, just as if
	 * the application was not connected.
	 */
	public boolean isTest() {
		return test;
	}

	/**
	 * To be modified only for testing purposes.
	 * When it is set then the methods of this class have no effect, just as if
	 * the application was not connected.
	 */
	public void setTest(boolean test) {
		this.test = test;
	}

	/*
	 * protected constructor: these Services are not meant to be
	 * instantiated by the Application programmer
	 */
	protected ServiceProxy() {
	}

	/**
	 * Final, so newService always runs before the subclass's no-argument init, which can therefore
	 * rely on service being assigned.
	 */
	final protected void init(ApplicationProxy applicationProxy)
		throws CFAException {
		// In test mode service stays null and no application is kept.
		if (test)
			return;
		app = applicationProxy;
		service = app.newService();
		try {
			// A CFAException passes through unchanged; any other exception is wrapped, so callers
			// only ever see CFAException.
			init();
		} catch (CFAException e) {
			throw e;
		} catch (Exception e) {
			throw new CFAException("Initialisation failed", e);
		}
	}

	/**
	 * This Service contains a specific service implementation
	 * 
	 * @throws Exception error initializing service
	 */
	protected abstract void init() throws Exception;

	/**
	 * Go and execute the service.
	 * If an error occurs, then it throws a CFAException.
	 * 
	 * @throws Exception Execution failed
	 */
	public abstract void execute() throws Exception;  

	/**
	 * Go and execute the service asynchronously.
	 * The service will be executed asynchronously, and the this thread can continue not waiting
	 * for the service to end. 
	 * 
	 * @throws Exception Execution failed
	 */
	public abstract void executeAsync() throws Exception;

	/**
	 * Poll an asynchronous service execution.
	 * It polls a service execution asynchronously; the task (or process) that executes the service needs not
	 * wait for it to end, and so can perform useful work in the meantime, polling the service for a result.
	 * The result is set as soon as the execution is complete, and can be obtained whenever needed.
	 * 
	 * @return {@code true} if the execution is not completed, {@code false} if it is.
	 * @throws CFAException 
	 */
	public abstract boolean poll() throws CFAException;

	/**
	 * Cancel an asynchronous service execution.
	 * A currently running service can be canceled in this way.
	 * 
	 * @throws CFAException Cancel failed
	 */
    public void cancel() throws CFAException  {
    	if (test)
    		return;
    	service.cancel();
    }

	/**
	 * Gets a result row. If a row was obtained then this method returns
	 * {@code true}; in test mode it always returns {@code false}.
	 * 
	 * @return true if this fetch was successful (a row has been obtained),
	 * 		   false otherwise.
	 */
	public boolean fetch() throws Exception {
		if (test)
			return false;
		return service.fetch();
	}

	/**
	 * Drop this service. Ensures that this service is actually dropped on the
	 * server and is no longer available.
	 */
	public void drop() throws CFAException {
		if (test)
			return;
		service.drop();
		// The references are cleared only after service.drop returns; if that throws, the proxy
		// keeps them.
		service = null;
		app = null;
	}

	/**
	 * Drops the service when this proxy is garbage collected. Any further use
	 * of this service after a drop operation has been performed is an error condition.
	 */
	@Override	
	protected void finalize() {
		try {
			// Called during garbage collection; a CFAException from drop is ignored because the
			// proxy is unreachable anyway.
			drop();
		} catch (CFAException e) {
			// If anything happens when dropping the service we do nothing.
			// The service must not be used anymore
		}
	}

}
