package com.ibm.jsse;

import java.security.PrivilegedAction;

/**
 * Reads the debug property of the secure socket layer, as a privileged action.
 */
final class DebugPropertyAction implements PrivilegedAction {

	public Object run() {
		return System.getProperty("");
	}
}
