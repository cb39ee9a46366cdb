// Stand-in for the Eclipse workspace's IProject.
package org.eclipse.core.resources;

public interface IProject {
}
