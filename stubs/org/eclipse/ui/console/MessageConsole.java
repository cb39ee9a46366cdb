// Stand-in for the Eclipse console plug-in's MessageConsole: a named console over a real Document.
package org.eclipse.ui.console;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;

public class MessageConsole implements IConsole {
	private final String name;
	private final IDocument document = new Document();

	public MessageConsole(String name, ImageDescriptor imageDescriptor) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public IDocument getDocument() {
		return document;
	}

	public MessageConsoleStream newMessageStream() {
		return new MessageConsoleStream(this);
	}
}
