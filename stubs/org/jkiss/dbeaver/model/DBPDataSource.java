// Stand-in for the host platform: a connected data source.
package org.jkiss.dbeaver.model;

public interface DBPDataSource {
    DBPDataSourceContainer getContainer();
}
