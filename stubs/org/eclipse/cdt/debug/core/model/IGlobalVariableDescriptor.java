// Stand-in for CDT's IGlobalVariableDescriptor: a global variable of the program.
package org.eclipse.cdt.debug.core.model;

public interface IGlobalVariableDescriptor {
}
