/*
 * Declares entry points implemented in the tcajni native library, which is loaded once when the
 * class is initialized; nativeException turns a location string and an integer status into a
 * thrown ComponentException.
 */
package com.draleza.cfa.component;

class TcaNative {
    
	static {       System.loadLibrary("tcajni");    }

        native void debugMode(String logPathName) throws ComponentException;
	
	native String nextService(byte[] inParms, byte[] cxParms) throws ComponentException;

	native void returnOutputs(byte[] outParms, byte[] cxParms) throws ComponentException;

	native void returnResultRow(byte[] colBytes) throws ComponentException;

	native void endResults() throws ComponentException;
	
	void nativeException(String where, int status) throws ComponentException {
		throw new ComponentException(where, status);
	}
}
