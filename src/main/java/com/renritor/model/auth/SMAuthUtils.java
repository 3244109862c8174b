package com.renritor.model.auth;

import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.auth.SMSessionPersistent;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public class SMAuthUtils {

    /**
     * The persistent session that the project is open in, or null.
     */
    public static SMSessionPersistent findSessionPersistent(DBRProgressMonitor monitor, DBPProject project) {
        return project.getWorkspaceSession() instanceof SMSessionPersistent session ? session : null;
    }
}
