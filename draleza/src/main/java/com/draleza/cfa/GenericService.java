package com.draleza.cfa;

import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * The {@code GenericService} can be used to control the execution of a Draleza service in a uniform way.
 * It is used by the GenericApplication class, and can be used also as a way of testing services 
 * deployed in a Draleza application bus.  
 * 
 * @see GenericApplication#getService(String)
 *  
 */
public class GenericService extends ServiceProxy2 {
	private String serviceName;
	/**
	 * These are null until init runs, and init is skipped in test mode.
	 */
	private Vector inParams = null;
	private Vector outParams = null;
	private Vector rsetParams = null;
	private int inParamCount;
	private int outParamCount;
	private int rsetParamCount;
	private Map inParamTab = null;
	private Map outParamTab = null;
	private Map rsetParamTab = null;

	/**
	 * The name is stored here because init only runs later, when register calls it.
	 */
	GenericService(String s) throws CFAException {
		serviceName = s;
	}

	@Override
	protected void init() throws CFAException {
		// This must run first, because the name arrays read below come from the initialised
		// service.
		service.initGeneric(serviceName);
		String[] inNames = getInParamNames();
		String[] outNames = getOutParamNames();
		String[] rsetNames = getRsetParamNames();
		inParams = new Vector();
		outParams = new Vector();
		rsetParams = new Vector();
		inParamCount = inNames.length;
		outParamCount = outNames.length;
		rsetParamCount = rsetNames.length;
		// setSize fills every slot with null, so set(index) works for each declared position; in
		// execute a null input means "not set".
		inParams.setSize(inParamCount);
		outParams.setSize(outParamCount);
		rsetParams.setSize(rsetParamCount);
		inParamTab = new Hashtable();
		outParamTab = new Hashtable();
		rsetParamTab = new Hashtable();
		makeTable(inParamTab, inNames);
		makeTable(outParamTab, outNames);
		makeTable(rsetParamTab, rsetNames);
	}

	private void makeTable(Map names, String[] s) {
		for (int i = 0; i < s.length; i++) {
			// Keys are lower-cased so that lookups ignore case; two names that differ only in case
			// keep the later index.
			names.put(s[i].toLowerCase(), Integer.valueOf(i));
		}
	}

	private int lookup(Map names, String s) {
		// An unknown name gives null from get, and unboxing it throws the NullPointerException
		// documented on the name-based accessors.
		return ((Integer) names.get(s.toLowerCase())).intValue();
	}

	/**
	 * Sets the value of a parameter identified by its index (from position 0 to {@code getXXXParamCount()}).
	 * 
	 * @param index the parameter index, from 0 on
	 * @param value is the value to be set for this parameter
	 * @throws ArrayIndexOutOfBoundsException
	 */
	public void setInParam(int index, Object value) {
		inParams.set(index, value);
	}

	/**
	 * Obtains the value of an output parameter after a service execution
	 * 
	 * @param index the parameter index, from 0 on
	 * @return the value of the output parameter
	 * @throws ArrayIndexOutOfBoundsException
	 */
	public Object getOutParam(int index) {
		return outParams.get(index);
	}

	/**
	 * Obtains the value of a result parameter
	 * 
	 * @param index the parameter index, from 0 on
	 * @return the value of the result parameter
	 * @throws java.lang.ArrayIndexOutOfBoundsException
	 */
	public Object getRsetParam(int index) {
		return rsetParams.get(index);
	}

	/**
	 * Sets the value of a parameter identified by its name.
	 * 
	 * @param name the parameter name, case independent
	 * @param value is the value to be set for this parameter
	 * @throws NullPointerException if there is no parameter with this name
	 */
	public void setInParam(String name, Object value) {
		setInParam(lookup(inParamTab, name), value);
	}

	/**
	 * Obtains the value of an output parameter after a service execution
	 * 
	 * @param name the parameter name, case independent
	 * @throws NullPointerException if there is no parameter with this name
	 */
	public Object getOutParam(String name) {
		return getOutParam(lookup(outParamTab, name));
	}

	/**
	 * Obtains the value of a result parameter
	 * 
	 * @param name the parameter name, case independent
	 * @throws NullPointerException if there is no parameter with this name
	 */
	public Object getRsetParam(String name) {
		return getRsetParam(lookup(rsetParamTab, name));
	}

	/**
	 * Go and execute the service.
	 * If an error occurs, then it throws a CFAException.
	 */
	public void execute() throws CFAException {
		for (int i = 0; i < inParamCount; i++) {
			Object o = inParams.get(i);
			// Null inputs are skipped rather than sent. Values persist from one call to the next
			// because inParams is never cleared.
			if (o != null)
				service.setInputObj(i, o);
		}
		service.execute();
		// Outputs are copied only after execute returns normally; if it throws, outParams keep the
		// previous call's values.
		for (int i = 0; i < outParamCount; i++) {
			outParams.set(i, service.getOutputObj(i));
		}
	}

	/**
	 * Execute the service asynchronously.
	 * 
	 * @throws CFAException Execution failed
	 * @see ServiceProxy#execute()
	 */
	public void executeAsync() throws CFAException {
		for (int i = 0; i < inParamCount; i++) {
			Object o = inParams.get(i);
			if (o != null)
				service.setInputObj(i, o);
		}
		// No outputs are collected here; poll copies them once it reports completion.
		service.executeAsync();
	}

	/**
	 * Poll an asynchronous service execution.
	 * 
	 * @return {@code true} if the execution is not completed, {@code false} if it is.
	 * @throws CFAException
	 * @see ServiceProxy#poll()
	 */
	public boolean poll() throws CFAException {
		// While the execution is still running, outParams are left untouched.
		if (service.poll())
			return true;
		for (int i = 0; i < outParamCount; i++) {
		      outParams.set(i, service.getOutputObj(i));
		}
		return false;
	}
	  
	/**
	 * Gets a result row. If a row was obtained then this method returns
	 * {@code true}, and this object's result parameters are updated accordingly.
	 * 
	 * @return true if this fetch was successful (a row has been obtained), false otherwise
	 */
	public boolean fetch() throws CFAException {
		if (service.fetch()) {
			for (int i = 0; i < rsetParamCount; i++) {
				// Each successful fetch overwrites every result value; a false return leaves the
				// last row in place.
				rsetParams.set(i, service.getResultObj(i));
			}
			return true;
		}
		else
			return false;
	}

	/**
	 * Number of input parameters
	 * 
	 * @return the number of parameters expected by this service
	 */
	public int getInParamCount() {
		return inParamCount;
	}

	/**
	 * Number of output parameters
	 * 
	 * @return the number of return values expected by this service
	 */
	public int getOutParamCount() {
		return outParamCount;
	}

	/**
	 * Number of result parameters
	 * 
	 * @return the number of result values returned by this service
	 */
	public int getRsetParamCount() {
		return rsetParamCount;
	}

	public String[] getInParamNames() {
		return service.getInParamNames();
	}

	public String[] getOutParamNames() {
		return service.getOutParamNames();
	}

	public String[] getRsetParamNames() {
		return service.getRsetParamNames();
	}
}
