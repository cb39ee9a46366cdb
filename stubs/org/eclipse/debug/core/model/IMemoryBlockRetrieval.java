// Stand-in for the Eclipse debug platform's IMemoryBlockRetrieval.
package org.eclipse.debug.core.model;

public interface IMemoryBlockRetrieval {
}
