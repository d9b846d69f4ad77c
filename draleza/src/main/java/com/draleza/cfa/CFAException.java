package com.draleza.cfa;

import java.io.IOException;

/**
 * Signals some kind of problem operating against the CFA. A CFAException may be
 * generated as a result of another exception. The originating exception is
 * saved with this exception for later retrieval by the getOriginatingException
 * method.
 */
public class CFAException extends IOException {
    /**
     * Store the originating exception, if any.
     */
    Exception origException = null;

    /**
     * Construct a CFAException with a detail message.
     */
    public CFAException(String s) {
	super(s);
    }

    /**
     * Construct a CFAException with a detail message and an originating
     * exception.
     */
    public CFAException(String s, Exception e) {
	super(s);
	// This is not passed to super, so getCause does not report it; it can only be read through
	// getOriginatingException.
	origException = e;
    }

    /**
     * Retrieve originating exception. If this CFAException was created as a
     * result of catching another exception, this retrieves that originating
     * exception.
     */
    public Exception getOriginatingException() {
	return origException;
    }

    /**
     * Description of this exception.
     */
    public String toString() {
        String s;
        if(origException == null) {
	  s = super.toString();
        } else {
	  // Example: wrapping an IOException gives "com.draleza.cfa.CFAException: Initialisation
	  // failed : Originating Exception was java.io.IOException: ...".
	  s = super.toString() + " : Originating Exception was " + origException.toString();
        }
	return s;
    }
}
