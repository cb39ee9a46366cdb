// Stand-in for CDT's CDIDebugModel: the factory of CDI debug targets that the plug-in extends.
package org.eclipse.cdt.debug.core;

public class CDIDebugModel {
}
