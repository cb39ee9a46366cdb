/*
 * Extends the CDT debug target so that startup extensions run against each launch, a custom memory
 * block retrieval replaces the inherited one, and an optional handler is terminated along with the
 * target. initialize installs the retrieval through reflection, then creates each "startup"
 * element registered under the plugin's extension point id and hands it the launch and this target
 * before the superclass initializes. cleanup disposes the startups tied to this launch. A lazily
 * created Properties map lets collaborators store objects by key, and getAdapter uses it to expose
 * the memory block addition.
 */
package com.fenvavio.debugmgr.model;

import com.fenvavio.debugmgr.Activator;
import com.fenvavio.debugmgr.memory.CRTCMemoryBlockRetrievalExtension;
import com.fenvavio.debugmgr.memory.ICRTMemoryBlockExtensionAddition;
import com.fenvavio.debugmgr.mi.ICRTDebugStartup;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Properties;

import org.eclipse.cdt.core.IBinaryParser;
import org.eclipse.cdt.debug.core.cdi.model.ICDITarget;
import org.eclipse.cdt.debug.core.model.IGlobalVariableDescriptor;
import org.eclipse.cdt.debug.internal.core.CMemoryBlockRetrievalExtension;
import org.eclipse.cdt.debug.internal.core.model.CDebugTarget;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IMemoryBlockRetrieval;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.ITerminate;

public class CRTCDebugTarget extends CDebugTarget {
	
	private	Properties	properties = null;
	/**
	 * Filled by createExtensions during initialize and emptied of this launch's entries by
	 * cleanupExtensions.
	 */
	private ArrayList<ICRTDebugStartup>	startupList;
	private ITerminate terminator = null;

	public CRTCDebugTarget( ILaunch launch, IProject project, ICDITarget target, String name, IProcess process, IBinaryParser.IBinaryObject executable, boolean threads, boolean solib ) {
		super( launch, project, target, name, process, executable, threads, solib );
	}

	protected void cleanup() {
		cleanupExtensions();
		super.cleanup();
	}


	/**
	 * Walks by index while removing, so i is stepped back after each removal. For example, with
	 * [a, b] both matching, a is removed at i=0, b shifts to index 0, and the decrement lets it be
	 * checked too.
	 */
	private void cleanupExtensions() {
		for ( int i = 0; i < startupList.size(); i++ )	{
			ICRTDebugStartup startup = startupList.get( i );
			if ( startup.getLaunch() == this.getLaunch() ) {
				startup.dispose();
				startupList.remove( startup );
				startup = null;
				// the next element has moved into this slot
				i--;
			}
		}
	}

	/**
	 * A CoreException from creating or starting one extension is traced, and that extension is
	 * left out of the list while the rest still start.
	 */
	private void createExtensions( ILaunch launch ) 	{
		if ( startupList == null ){
			startupList = new ArrayList<ICRTDebugStartup>();
		}
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IConfigurationElement[] configurationElementsFor = registry.getConfigurationElementsFor( "com.fenvavio.debugmgr" );
		for ( int i = 0; i < configurationElementsFor.length; i++ ) {
			IConfigurationElement element = configurationElementsFor[i];
			// Elements with any other name under the extension point are ignored.
			if ( "startup".equals( element.getName() ) ) {
				try {
					ICRTDebugStartup debugStartup = (ICRTDebugStartup) element.createExecutableExtension( "class" );
					debugStartup.debugStartup( launch, this);
					startupList.add( debugStartup );
				}
				catch ( CoreException ex ) {
					Activator.getDefault().trace( ex );
				}
			}
		}
	}

	public Object get(Object key) {
		return getProperties().get(key);
	}

	/**
	 * Checks the memory block addition first, then the memory block retrieval, and falls back to
	 * the superclass for all other adapters.
	 */
	@SuppressWarnings("unchecked")
	public Object getAdapter(Class adapter) {


		if( adapter.equals( ICRTMemoryBlockExtensionAddition.class ) ) {
			// Yields whatever was stored with put under this class object as the key, or null if
			// nothing was.
			return get(ICRTMemoryBlockExtensionAddition.class);
		}
		
		if( adapter.equals( IMemoryBlockRetrieval.class) ) {
			// Returns the value held in the superclass's retrieval field, or null if the
			// reflective read fails.
			return getMemoryBlockRetrieval();
		}
		
		return super.getAdapter( adapter );
	}

	public IGlobalVariableDescriptor[] getGlobals() throws DebugException	{
		return super.getGlobals();
	}

	private Properties getProperties()	{
		if (properties == null) {
			properties = new Properties();
		}
		return properties;
	}

	/**
	 * The retrieval is replaced before the startups run, so each startup handed this target
	 * already finds the replacement in place.
	 */
	protected void initialize()	{
		setMemoryBlockRetrieval();
		createExtensions( getLaunch() );

		super.initialize();
	}

	public void put(Object key, Object value)	{
		getProperties().put(key, value);
	}
	
	public void resume() throws DebugException	{
		super.resume();
	}

	private CMemoryBlockRetrievalExtension getMemoryBlockRetrieval() {
		CMemoryBlockRetrievalExtension extension = null;
		try {
			// Reads a private superclass field. Any reflection or cast failure is reported, and
			// null is returned.
			Field memoryBlockRetrieval = CDebugTarget.class.getDeclaredField("fMemoryBlockRetrieval"); 
			memoryBlockRetrieval.setAccessible(true);
			extension = (CMemoryBlockRetrievalExtension) memoryBlockRetrieval.get(this);
		} catch (Exception e) {
			Activator.getDefault().reportException(e);
		}
		return extension;
	}
	
	private void setMemoryBlockRetrieval() {
		try {
			// Calls the superclass's private setter. A failure is reported, and initialization
			// continues anyway.
			Method setMemoryBlockRetrieval = CDebugTarget.class.getDeclaredMethod("setMemoryBlockRetrieval", CMemoryBlockRetrievalExtension.class);
			setMemoryBlockRetrieval.setAccessible(true);
			setMemoryBlockRetrieval.invoke(this, new CRTCMemoryBlockRetrievalExtension(this));
		} catch (Exception e) {
			Activator.getDefault().reportException(e);
		}
	}

	/*
	 * Registers a handler that is terminated together with this target.
	 */
	public void setTerminateHandler(ITerminate process) {
		terminator = process;
	}
	
	/**
	 * The handler is terminated before the target. If it throws DebugException, super.terminate is
	 * not reached.
	 */
	public void terminate() throws DebugException {
		if (terminator != null) {
			terminator.terminate();
		}
		super.terminate();

	}	
}
