/*
 * Plain checked exception; ComponentServer.main throws it for missing arguments.
 */
package com.draleza.cfa.component;

public class TcaException extends Exception {

	public TcaException(String msg) {
		super(msg);
	}
}
