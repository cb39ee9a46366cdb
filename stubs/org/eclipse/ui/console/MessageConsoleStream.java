// Stand-in for the Eclipse console plug-in's MessageConsoleStream: appends to its console's document
// and prints each write with the stream's colour.
package org.eclipse.ui.console;

import java.io.IOException;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.graphics.Color;

public class MessageConsoleStream {
	private final MessageConsole console;
	private volatile Color color;

	MessageConsoleStream(MessageConsole console) {
		this.console = console;
	}

	public MessageConsole getConsole() {
		return console;
	}

	public boolean isClosed() {
		return false;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public void write(String text) throws IOException {
		IDocument document = console.getDocument();
		synchronized (document) {
			try {
				document.replace(document.getLength(), 0, text);
			} catch (BadLocationException e) {
				throw new IOException(e);
			}
		}
		System.out.print("[console " + color + "] " + text); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
