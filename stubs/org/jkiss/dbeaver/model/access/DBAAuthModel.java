// Stand-in for the host platform: an authentication model of a connection.
package org.jkiss.dbeaver.model.access;

import java.util.Properties;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * The platform interface also declares endAuthentication, which this stub leaves out.
 */
public interface DBAAuthModel<CREDENTIALS> {
    Object initAuthentication(DBRProgressMonitor monitor, DBPDataSource dataSource,
        CREDENTIALS credentials, DBPConnectionConfiguration configuration, Properties connProperties) throws DBException;

    void collectConnectionProperties(DBPDataSourceContainer dataSourceContainer,
        CREDENTIALS credentials, DBPConnectionConfiguration configuration, Properties properties, boolean collectSecuredProps) throws DBException;

    void refreshCredentials(DBRProgressMonitor monitor, DBPDataSourceContainer dataSource,
        DBPConnectionConfiguration configuration, CREDENTIALS credentials) throws DBException;
}
