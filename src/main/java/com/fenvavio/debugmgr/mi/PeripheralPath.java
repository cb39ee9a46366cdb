package com.fenvavio.debugmgr.mi;

/**
 * Helper class to deal with segmented peripheral path names. A path can be
 * constructed from a peripheral name, group and one/more paths.
 */
	
public class PeripheralPath {
	private String[] segments = null;
	
	public PeripheralPath() {
		segments = new String[0];
	}

	public PeripheralPath(PeripheralPath parent, PeripheralPath child) {
		String[] parentSegs = parent.getSegments();
		String[] childSegs = child.getSegments();

		segments = new String[parentSegs.length + childSegs.length];

		System.arraycopy(parentSegs, 0, segments, 0, parentSegs.length);

		System.arraycopy(childSegs, 0, segments, parentSegs.length,
				childSegs.length);
	}

	public PeripheralPath(String singleSegment) {
		segments = new String[] { singleSegment };
	}

	public PeripheralPath( String peripheral, String register ) {
		segments = new String[] { peripheral, register };
	}
	
	private String[] getSegments() {
		return segments;
	}

	public String toPath() {
		StringBuilder builder = toStringBuilder();
		return builder.toString();
	}
	
	/**
	 * Build the path, optionally with a trailing slash
	 * @return
	 */
	public String toPath( boolean trailingSlash ) {
		StringBuilder builder = toStringBuilder();
		if ( trailingSlash ) {
			builder.append( '/' );
		}
		return builder.toString();
	}

	public String toString() {
		return toPath();
	}

	private StringBuilder toStringBuilder() {
		StringBuilder builder = new StringBuilder();

		for (int i = 0; i < segments.length; i++) {
			if (segments[i] != null) {
				if (builder.length() != 0) {
					builder.append('.');
				}
				builder.append(segments[i]);
			}
		}
		return builder;
	}

}
