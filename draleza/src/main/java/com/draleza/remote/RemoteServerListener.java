package com.draleza.remote;

import java.util.EventListener;

/**
 * Sent when a component is ending.  NOTE that this is
 * not related to EJB stuff, just a generic way of shutting
 * components down cleanly.
 */
interface RemoteServerListener extends EventListener {
	/**
	 * Used to set this component to be closed
	 */
	void componentEnding(RemoteServerEvent e);
}
