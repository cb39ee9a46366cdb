// Stand-in for JFace's StructuredSelection: the selected elements, in order.
package org.eclipse.jface.viewers;

public class StructuredSelection implements IStructuredSelection {
	private final Object[] elements;

	public StructuredSelection(Object... elements) {
		this.elements = elements;
	}

	public Object getFirstElement() {
		return elements.length > 0 ? elements[0] : null;
	}
}
