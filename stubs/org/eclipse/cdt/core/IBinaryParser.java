// Stand-in for CDT's IBinaryParser: the parsed executable handed to a debug target.
package org.eclipse.cdt.core;

public interface IBinaryParser {
	interface IBinaryObject {
	}
}
