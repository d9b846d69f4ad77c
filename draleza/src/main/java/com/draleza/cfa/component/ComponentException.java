/*
 * Reports a failed native call by where it failed and its numeric error code.
 */
package com.draleza.cfa.component;

public class ComponentException extends Exception {
	public ComponentException(String fromWhere, int errcode) {
		super("Native error in " + fromWhere + ", error code " + errcode);
	}
	
}
