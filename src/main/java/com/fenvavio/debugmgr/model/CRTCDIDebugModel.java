/*
 * Builds and starts a CDT debug target inside a workspace runnable, so construction and start run
 * as one workspace operation. Exceptions raised inside the runnable are captured rather than
 * propagated, then reported after the workspace run returns. If no target was produced, a
 * DebugException carrying the captured cause is thrown.
 */
package com.fenvavio.debugmgr.model;

import com.fenvavio.debugmgr.Activator;

import org.eclipse.cdt.core.IBinaryParser;
import org.eclipse.cdt.debug.core.CDIDebugModel;
import org.eclipse.cdt.debug.core.CDebugCorePlugin;
import org.eclipse.cdt.debug.core.cdi.model.ICDITarget;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IProcess;

public class CRTCDIDebugModel extends CDIDebugModel
{

    public static IDebugTarget newDebugTarget( final ILaunch launch, final IProject project, final ICDITarget cdiTarget, 
                                               final String name, final IProcess debuggeeProcess,
                                               final IBinaryParser.IBinaryObject file, final boolean allowTerminate, 
                                               final boolean allowDisconnect, final String stopSymbol,
                                               final boolean resumeTarget ) throws DebugException 
    {
        // One-element arrays let the anonymous runnable hand its result and failure back, since
        // captured locals must be final.
        final Exception[] exception = new Exception[1];
        final IDebugTarget[] target = new IDebugTarget[1];
        final IWorkspaceRunnable runnable = new IWorkspaceRunnable()
        {

            public void run( IProgressMonitor monitor ) throws CoreException
            {
                try
                {
                    // The target is assigned before start(), so if start() throws, target[0] is
                    // already set and the method still returns it, with the exception held only in
                    // exception[0].
                    target[0] = new CRTCDebugTarget( launch, project, cdiTarget, name, debuggeeProcess, file, allowTerminate, allowDisconnect );
                    ((CRTCDebugTarget) target[0]).start( stopSymbol, resumeTarget );
                }
                catch( Exception ex )
                {
                    exception[0] = ex;
                }
            }
        };
        try
        {
            // A null monitor means no progress is reported for the operation.
            ResourcesPlugin.getWorkspace().run( runnable, null );
        }
        catch( CoreException e )
        {
            CDebugCorePlugin.log( e );
            // A CoreException from the workspace run is logged and rethrown with its own status.
            throw new DebugException( e.getStatus() );
        }
        catch( Exception ex )
        {
            // Other exceptions are only reported; control falls through to the null-target check
            // below.
            Activator.getDefault().reportException( ex );
        }
        // A null target means construction failed or the runnable never ran; exception[0] may then
        // be null, leaving the status without a cause.
        if ( target[0] == null ) {
            if (exception[0] != null)
                Activator.getDefault().reportException( exception[0] );
            throw new DebugException( new Status( IStatus.ERROR, Activator.getDefault().getPluginID(),
                                                  "Debug launch failed", exception[0] ) ); //$NON-NLS-1$
        }
        return target[0];
    }

}
