// Stand-in for CDT's CDI ICDITarget: the debugger back end's target.
package org.eclipse.cdt.debug.core.cdi.model;

public interface ICDITarget {
}
