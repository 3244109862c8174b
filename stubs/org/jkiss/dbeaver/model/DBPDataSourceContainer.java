// Stand-in for the host platform: the configured connection that a data source belongs to.
package org.jkiss.dbeaver.model;

import org.jkiss.dbeaver.model.app.DBPProject;

public interface DBPDataSourceContainer {
    DBPProject getProject();
}
