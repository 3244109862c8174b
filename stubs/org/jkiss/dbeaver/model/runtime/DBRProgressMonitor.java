// Stand-in for the host platform: the progress monitor of a task.
package org.jkiss.dbeaver.model.runtime;

public interface DBRProgressMonitor {
}
