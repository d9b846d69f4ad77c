package com.draleza.remote;

import java.util.EventObject;

/**
 * Message sent from a component to the server telling it that 
 * the component has finished processing and is about to end
 */
class RemoteServerEvent extends EventObject {
	boolean endAll;
	/**
	 * @param source The component wrapper that is ending
	 * @param b Set to true if ALL threads should end
	 */
	RemoteServerEvent(ComponentWrapper source, boolean b) {
		super(source);
		endAll = b;
	}

	/**
	 * Inform the server whether all threads should end, not just
	 * the calling one.
	 * @return True if server should end all components.
	 */
	boolean closeAll() {
		return endAll;
	}
}
