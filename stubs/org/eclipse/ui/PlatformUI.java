// Stand-in for the Eclipse workbench (PlatformUI): one window whose page holds the Debug view.
// The Debug view's toolbar holds the Suspend action; its status line prints what it is given.
package org.eclipse.ui;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.IToolBarManager;

public final class PlatformUI {
	private static final Workbench workbench = new Workbench();

	public static IWorkbench getWorkbench() {
		return workbench;
	}

	private static class Workbench implements IWorkbench, IWorkbenchWindow, IWorkbenchPage {
		private final DebugView debugView = new DebugView();

		public IWorkbenchWindow getActiveWorkbenchWindow() {
			return this;
		}

		public IWorkbenchPage getActivePage() {
			return this;
		}

		public IViewReference[] getViewReferences() {
			return new IViewReference[] { debugView };
		}

		public IWorkbenchPart getActivePart() {
			return debugView;
		}

		public IViewPart showView(String viewId) {
			System.out.println("[view] shown: " + viewId); //$NON-NLS-1$
			return viewId.equals(DebugView.ID) ? debugView : new View();
		}
	}

	/** Any view but the Debug view: one without toolbar or status line of its own. */
	private static class View implements IViewPart {
		public IViewSite getViewSite() {
			return null;
		}
	}

	private static class DebugView implements IViewReference, IViewPart, IViewSite, IActionBars, IToolBarManager, IStatusLineManager {
		static final String ID = "org.eclipse.debug.ui.DebugView"; //$NON-NLS-1$
		private final IContributionItem[] items = {
				new ActionContributionItem(new Action("org.eclipse.debug.ui.debugview.toolbar.resume")), //$NON-NLS-1$
				new ActionContributionItem(new Action("org.eclipse.debug.ui.debugview.toolbar.suspend")) }; //$NON-NLS-1$

		public IViewPart getView(boolean restore) {
			return this;
		}

		public IViewSite getViewSite() {
			return this;
		}

		public IActionBars getActionBars() {
			return this;
		}

		public IToolBarManager getToolBarManager() {
			return this;
		}

		public IStatusLineManager getStatusLineManager() {
			return this;
		}

		public IContributionItem[] getItems() {
			return items;
		}

		public void setMessage(String message) {
			System.out.println("[status] " + (message == null ? "(cleared)" : message)); //$NON-NLS-1$ //$NON-NLS-2$
		}

		public void setErrorMessage(String message) {
			System.out.println("[status error] " + (message == null ? "(cleared)" : message)); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
