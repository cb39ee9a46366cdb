// Stand-in for SWT's Color: a named RGB colour, no native resource.
package org.eclipse.swt.graphics;

public class Color {
	private final String name;
	private final int red, green, blue;

	public Color(String name, int red, int green, int blue) {
		this.name = name;
		this.red = red;
		this.green = green;
		this.blue = blue;
	}

	public String toString() {
		return String.format("%s(%d,%d,%d)", name, red, green, blue); //$NON-NLS-1$
	}
}
