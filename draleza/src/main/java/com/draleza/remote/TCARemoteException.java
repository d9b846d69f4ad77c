package com.draleza.remote;

import java.io.IOException;

/**
 * Expection that indicates an error. This is thrown by the component
 * on the server and caught back at the client. Any error that occurs on
 * the server side will raise this.
 * <p>It can also be raised from the server or client in error cases.
 */
public class TCARemoteException extends IOException
{
	/**
	 * Just extend IOExeptions with the same methods.
	 */
	public TCARemoteException(String s) {
		super(s);
	}
}
