/*
 * Checks that the host starts the debug manager's activator, that its plug-in id is reported, and
 * that its extension point is registered.
 */
package com.fenvavio.debugmgr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.junit.jupiter.api.Test;

import host.EclipseHost;

class ActivatorTest {

	@Test
	void hostStartsTheManifestsActivator() throws Exception {
		EclipseHost.startPlugin();
		Activator activator = Activator.getDefault();
		assertEquals("com.fenvavio.debugmgr", activator.getPluginID());
		assertNotNull(Platform.getExtensionRegistry().getExtensionPoint("com.fenvavio.debugmgr"));
		ImageDescriptor image = activator.getImageDescriptor("Suspend.GIF");
		// The same descriptor object is expected for both spellings, so an image lookup must
		// ignore letter case.
		assertSame(image, activator.getImageDescriptor("suspend.gif"));
	}
}
