// Stand-in for the host platform: a project of a workspace.
package org.jkiss.dbeaver.model.app;

public interface DBPProject {
    String getDisplayName();

    DBPWorkspace getWorkspace();

    /** The session the project is open in, or null. */
    Object getWorkspaceSession();
}
