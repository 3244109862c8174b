// Stand-in for the host platform: a workspace.
package org.jkiss.dbeaver.model.app;

public interface DBPWorkspace {
}
