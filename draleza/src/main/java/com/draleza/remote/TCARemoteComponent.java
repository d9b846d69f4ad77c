package com.draleza.remote;

/**
 * TCARemoteComponent is the base class for components that are
 * meant to be called from TCA but executed remotely.  This class
 * defines a standard interface that the components class 
 * must implement in order to be executed remotely.
 * 
 * The component must have a method called execute(), which 
 * will be called by the framework when the component is needed.
 * 
 * When the component has finished generating the input and outputs
 * it can call the sendResults() method to return the values.
 * Only values that are contained in the output map will be returned
 * to the client.  All other values are ignored.
 * 
 * To report an error condition, call sendError(e) which will
 * throw a TCARemoteException with the message passed. The
 * client will receive this passed message.
 * 
 * &#064;see TCARemoteServer
 */
public abstract class TCARemoteComponent implements Messages
{
	private Logger l = Logger.getReference();
	private TCARemoteServer server;
	private ComponentWrapper owner = null;

	/**
	 * Get a reference to the server
	 */
	public TCARemoteComponent() {
		server = TCARemoteServer.getReference();
	}
	
	/**
	 * Set the component wrapper to the parent
	 */
	void setOwner(ComponentWrapper c) {
		owner = c;
	}

	/** 
	 * A callback that is called when the component is first
	 * executed on the server.  This method allows some setup 
	 * to be done such as creating connections, etc.  
	 */
	public void init() { }

	/**
	 * Return the context that the TCA side set up
	 * @return TCAMap The context map
	 */
	public TCAMap getContext() {
		return owner.getContext();
	}

	/**
	 * Return the inputs as supplied by the client
	 * @return TCAMap The input map
	 */
	public TCAMap getInputs() {
		return owner.getInputs();
	}

	/**
	 * Return the outputs sent by the client
	 * @return TCAMap The output map
	 */
	public TCAMap getOutputs() {
		return owner.getOutputs();
	}

	/**
	 * Return the results that will be sent back to the client
	 * @return TCAMap The results map
	 */
	public TCAMap getResults() {
		return owner.getResults();
	}

	/**
	 * Call this method to return the results back to the client.
	 */
	public void sendResults() {
		owner.sendResults();
	}

	/**
	 * Throw a TCARemoteException, with an error description, and don't
	 * return to the client. Use this method in the case of something going
	 * wrong.
	 * @param e The error message to return to the client
	 */
	public void sendError(String e) {
		owner.sendError(e);
	}

	/**
	 * Lock to allow only this component to process requests.  
	 * This should be used if there is common state between calls
	 * for a component, and only one component can be active at 
	 * any one time.
	 * 
	 * NOTE that <b>you must always unlock in a finally block, 
	 * otherwise the process will never be requested again !</b>
	 */
	public void lock() {
		owner.lock();
	}
	
	/**
	 * Unlock a component. This must always be
	 * done in addition to a lock().
	 */
	public void unlock() {
		owner.unlock();
	}
}
